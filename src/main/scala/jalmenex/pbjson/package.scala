/*
 * Package-wide defaults and helpers: an implicit UTF-8 codec, the default content style and array
 * size, and regexes for validating names and file paths. It also holds two wvlet log formatters
 * that differ only in coloring the level, and marker types for enum and JSON output styles.
 * WrapperPath pairs one or more Excel paths with a single JSON path.
 */
package jalmenex

import jalmenex.pbjson.proto.{ContentStyle, ContentStyles}
import wvlet.log.LogFormatter._
import wvlet.log.{LogFormatter, LogRecord, LogTimestampFormatter}

import scala.io.Codec
import scala.util.matching.Regex
import cats.data.NonEmptyList

package object pbjson{
  /**
   * Supplies UTF-8 wherever scala.io needs an implicit Codec in this package.
   */
  implicit val defaultCodec: Codec = Codec.UTF8

  val defaultStyle: ContentStyle = ContentStyles.Expand
  val defaultArraySize: Int = 3
  /**
   * A whole-string match accepts only names free of whitespace and the listed punctuation.
   */
  val legalNameRegex: Regex = """[^\t\f\r\n $#=\\|\[{\]};:'",<>/.]+""".r
  val noSpaceNameRegex: Regex = "[^\\t\\f\\r\\n ]+".r
  /**
   * Flags leading "./" or "..", segments made only of dots such as "/./" or "//", a trailing "/"
   * or "/.", backslashes, and the listed special characters.
   */
  val illegalFilePath: Regex = "(^\\.+/)|(^\\.+$)|(/\\.*/)|(/\\.*$)|(\\\\)|[\"|:<>?*\\n\\r\\f\\t,;]".r

  object NoColorLogFormatter extends java.util.logging.Formatter with LogFormatter {
    override def formatLog(r: LogRecord): String = {
      val log = s"${r.level} ${LogTimestampFormatter.formatTimestamp(r.getMillis)} ${r.getMessage}"
      appendStackTrace(log, r)
    }
  }

  /**
   * Same layout as NoColorLogFormatter, but highlightLog colors the level text.
   */
  object ColorLogFormatter extends java.util.logging.Formatter with LogFormatter {
    override def formatLog(r: LogRecord): String = {
      val log =
        s"${highlightLog(r.level, r.level.toString)} ${LogTimestampFormatter.formatTimestamp(r.getMillis)} ${r.getMessage}"
      appendStackTrace(log, r)
    }
  }

  sealed trait EnumStyle
  object EnumStyles {
    object NameString extends EnumStyle
    object ValueNumber extends EnumStyle
  }

  sealed trait JsonStyle
  object JsonStyles {
    case object Pretty extends JsonStyle
    case object Compact extends JsonStyle
  }

  /**
   * NonEmptyList guarantees at least one Excel source per JSON path.
   */
  case class WrapperPath(excelPaths: NonEmptyList[String], jsonPath: String)
}
