/*
 * Turns the text of one spreadsheet cell into a typed CellValue, choosing the grammar from the
 * cell's CellType. normalCellValue dispatches on the type, and arrays and inline messages call
 * back into it for each element with isRootLevel false. Nested strings must therefore be quoted
 * and nested arrays or messages bracketed, while the outermost value may drop its quotes, brackets
 * or braces. Whitespace is skipped only where a parser asks for it. The companion object runs
 * whole-input parses and turns parse failures into Try failures carrying ContentParseException.
 */
package jalmenex.pbjson
package excel

import proto._
import CellTypes._
import CellValues._

import org.apache.commons.text.StringEscapeUtils

import scala.util.Try

sealed trait CellContentParseException extends RuntimeException

object CellContentParseExceptions {

  case class ContentParseException(content: String, internalMessage: String) extends RuntimeException with CellContentParseException {
    /**
     * Puts the offending cell text before the parser's message, e.g. content abc and message x
     * give "fail to parse content: abc, x".
     */
    override def getMessage(): String = "fail to parse content: " + content + ", " + internalMessage
  }
}

class CellContentParsers extends ValueParsers {
  /**
   * \z matches only at the very end of the input and consumes nothing; together with eol it ends
   * each line of unquoted text.
   */
  private val eoi = "\\z".r
  private val eol = "\\n".r
  private val separator = eoi | eol

  /**
   * Skips whitespace after p, not before; leading whitespace of the whole cell is skipped in
   * parseNormalContent.
   */
  def consumeWhiteSpaces[T](p: Parser[T]): Parser[T] =
    p <~ "\\s*".r

  def token(t: String): Parser[Unit] =
    consumeWhiteSpaces(t).map(_ => ())

  /**
   * Automatic whitespace skipping is off so unquoted strings keep their inner spaces; any parser
   * that should ignore whitespace must go through consumeWhiteSpaces or token.
   */
  override val skipWhitespace: Boolean = false

  def idLit: Parser[String] = legalNameRegex

  /**
   * The result also swallows trailing whitespace, newlines included, so a following comma, bracket
   * or brace can match directly.
   */
  def normalCellValue(typ: CellType, isRootLevel: Boolean): Parser[CellValue] =
    consumeWhiteSpaces {
      typ match {
        case Base(baseType) => cellBase(baseType, isRootLevel)
        case Enum(_, vals) => cellEnum(vals)
        case Array(typ) => cellInlineArray(typ, isRootLevel)
        case MessageRef(message, externalPath) => cellMessageRef(message, externalPath)
        case MessageInline(_, typeInfos) => cellInlineMessage(typeInfos, isRootLevel)
        case UserParsed(originType, parser) => cellUserParsed(originType, parser, isRootLevel)
      }
    }

  def cellBase(baseType: ProtoBaseType, isRootLevel: Boolean): Parser[CellValue] = baseType match {
    case ProtoBaseTypes.PbBool => this.bool.map(CellBoolValue)
    case ProtoBaseTypes.PbInt32 => this.int32.map(CellInt32Value)
    case ProtoBaseTypes.PbInt64 => this.int64.map(CellInt64Value)
    case ProtoBaseTypes.PbUInt32 => this.uint32.map(CellUInt32Value)
    case ProtoBaseTypes.PbUInt64 => this.uint64.map(CellUInt64Value)
    case ProtoBaseTypes.PbFloat => this.float.map(CellFloatValue)
    case ProtoBaseTypes.PbDouble => this.double.map(CellDoubleValue)
    case ProtoBaseTypes.PbString => cellString(isRootLevel).map(CellStringValue)
  }

  /**
   * The cell text is read as a string (quoted unless at root) and handed to the user parser; a
   * Failure becomes a parse failure carrying the exception's message.
   */
  def cellUserParsed(originType: AccurateType, parser: UserDefinedParser, isRootLevel: Boolean) =
    cellString(isRootLevel).flatMap{ content=>
      parser.parse(content, originType) match {
        case scala.util.Success(pbVal) => success(CellValue.fromProtoValue(pbVal, None))
        case scala.util.Failure(thw) => failure(thw.getMessage)
      }
    }

  def cellMessageRef(message: AccurateMessage, externalPath: Option[String]) =
    idLit.map(CellMessageRefValue(message.fullName, externalPath, _))

  def cellString(isRootLevel: Boolean): Parser[String] =
    if(isRootLevel) rootLevelCellString else nonRootLevelCellString

  def nonRootLevelCellString =
    stringLit.map(StringEscapeUtils.unescapeJava)

  //any string could end with "\\z"
  def rootLevelCellString: Parser[String] = {
    // unquoted text: the lines are joined with "\n", blank lines kept empty
    def stringWithoutQuote: Parser[String] = {
      // For "a\n\nb" the items are a, an empty string and b, rejoined as "a\n\nb". The dot does
      // not match a newline, so each .+ takes one line; if nothing matches, rep yields the empty
      // string.
      rep((".+".r <~ separator) | eol.map(_ => "")).map(_.mkString("\n"))
    }

    // A quoted literal counts only when the input ends right after its closing quote; otherwise
    // the whole text, quotes included, is read as unquoted lines.
    nonRootLevelCellString <~ eoi | stringWithoutQuote
  }

  def cellEnum(valsMap: List[(RichName, Int)]): Parser[CellEnumValue] =
    idLit.flatMap{ str=>
      // Matches by readable name only, taking the first entry with that name; numeric tags are not
      // accepted.
      valsMap.find(_._1.readableName == str) match {
        case Some((richName, value)) => success(CellEnumValue(richName, value))
        case None => failure("unknown enum tag " + str)
      }
    }

  def cellInlineArray(typ: CellType, isRootLevel: Boolean): Parser[CellArrayValue] = {
    if(isRootLevel)
      rootLevelInlineArray(typ).map(items => CellArrayValue(items))
    else
      nonRootLevelInlineArray(typ).map(items => CellArrayValue(items))
  }

  def inlineArrayWithoutBrackets(typ: CellType): Parser[List[CellValue]] =
    // Elements are parsed as nested values, so strings inside must be quoted; an empty element
    // list is allowed.
    repsep(normalCellValue(typ, isRootLevel = false), this.token(","))

  def nonRootLevelInlineArray(typ: CellType): Parser[List[CellValue]] = token("[") ~> inlineArrayWithoutBrackets(typ) <~ token("]")

  /**
   * The bracketed form is tried first, then bare comma-separated elements.
   */
  def rootLevelInlineArray(typ: CellType): Parser[List[CellValue]] = nonRootLevelInlineArray(typ) | inlineArrayWithoutBrackets(typ)

  def inlineMessageWithoutCurlyBraces(typeInfos: List[(RichName, CellType)]): Parser[List[TaggedCellValue]] = {

    // Every remaining field needs its comma even when its value is left out, so for fields a, b, c
    // the text 1,,3 sets a and c, while 1 alone fails.
    def inlineMessageTailingElems(namedTypes: List[(RichName, CellType)]): Parser[List[TaggedCellValue]] = namedTypes match {
      case Nil => success(Nil)
      case (rname, ctyp) :: remain =>
        (token(",") ~> normalCellValue(ctyp, isRootLevel = false).?) ~ inlineMessageTailingElems(remain) ^^ {
          case None ~ tail => tail
          case Some(cVal) ~ tail => TaggedCellValue(rname, cVal, None) :: tail
        }
    }

    // Fields are positional in typeInfos order, and an empty slot drops that field rather than
    // giving it a value.
    typeInfos match {
      case Nil => success(Nil)
      case (rname, ctyp) :: ts =>
        normalCellValue(ctyp, isRootLevel = false).? ~ inlineMessageTailingElems(ts) ^^ {
          case None ~ tail => tail
          case Some(cVal) ~ tail => TaggedCellValue(rname, cVal, None) :: tail
        }
    }
  }

  def cellInlineMessage(typeInfos: List[(RichName, CellType)], isRootLevel: Boolean): Parser[CellMessageValue] = {
    if(isRootLevel)
      rootLevelInlineMessage(typeInfos).map(fields => CellMessageValue(fields))
    else
      nonRootLevelInlineMessage(typeInfos).map(fields => CellMessageValue(fields))
  }

  def nonRootLevelInlineMessage(typeInfos: List[(RichName, CellType)]): Parser[List[TaggedCellValue]] =
    token("{") ~> inlineMessageWithoutCurlyBraces(typeInfos) <~ token("}")

  def rootLevelInlineMessage(typeInfos: List[(RichName, CellType)]): Parser[List[TaggedCellValue]] =
    nonRootLevelInlineMessage(typeInfos) | inlineMessageWithoutCurlyBraces(typeInfos)

}

object CellContentParsers extends CellContentParsers {
  import CellContentParseExceptions._

  /**
   * Success and Failure here are the parser result classes, hence the scala.util prefix for Try.
   */
  def parseID(str: String): Try[String] =
    parseAll(idLit, str) match {
      case Success(name, _) => scala.util.Success(name)
      case fail: Failure => scala.util.Failure(ContentParseException(str, fail.toString))
      case err: Error => scala.util.Failure(ContentParseException(str, err.toString))
    }

  def parseNormalContent(str: String, typ: CellType): Try[CellValue] =
    // Leading whitespace is skipped here because the value parsers only skip trailing whitespace;
    // parseAll fails if any text remains unparsed.
    parseAll("\\s*".r ~> normalCellValue(typ, isRootLevel = true), str) match {
      case Success(res, _) => scala.util.Success(res)
      case fail: Failure => scala.util.Failure(ContentParseException(str, fail.msg))
      case err: Error => scala.util.Failure(ContentParseException(str, err.msg))
    }

}
