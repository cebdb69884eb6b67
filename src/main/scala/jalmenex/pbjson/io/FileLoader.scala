/*
 * Loads a text file located by a FileFinder, decoding it with the given codec and dropping a
 * leading byte-order mark. Lookup, open and read errors come back as a Failure rather than being
 * thrown. FakeFileLoader replaces the whole lookup with an in-memory function.
 */
package jalmenex.pbjson.io

import scala.io.Codec
import scala.io.Source
import scala.util.Try
import scala.util.Success
import scala.util.Failure
import java.io.FileNotFoundException

class FileLoader(fileFinder: FileFinder)(codec: Codec) {
  def apply(pathStr: String): Try[String] = {
    val absPathStr: String = fileFinder(pathStr) match {
      case Failure(thw)      => return Failure(thw)
      case Success(filePath) => filePath.toAbsolutePath().toString()
    }

    val src = Try(Source.fromFile(absPathStr)(codec)) match {
      case Failure(thw) => return Failure(thw)
      case Success(v)   => v
    }

    val content = Try(src.mkString)

    // Close is tried even when reading failed, and its own error is discarded, so the read result
    // decides the outcome.
    Try(src.close())

    content.map { s =>
      // After decoding, the byte-order mark is the single character U+FEFF, so substring(1)
      // removes exactly it.
      if (s.startsWith("\uFEFF")) {
        // starts with BOM
        s.substring(1)
      } else {
        s
      }
    }
  }
}

object FileLoader {
  def apply(
      dirPaths: String*
  )(implicit codec: Codec): FileLoader = {
    new FileLoader(FileFinder(dirPaths.toList))(codec)
  }
  def apply(
      dirPaths: List[String]
  )(implicit codec: Codec): FileLoader = {
    new FileLoader(FileFinder(dirPaths))(codec)
  }

}

class FakeFileLoader(converter: String => Try[String])
    extends FileLoader(null)(null) {
  override def apply(pathStr: String): Try[String] = converter(pathStr)
}

object FakeFileLoader {

  /** return a loader always return same content
    */
  def always(content: String): FakeFileLoader =
    new FakeFileLoader(_ => Success(content))

  def choose(map: Map[String, String]): FakeFileLoader = {
    new FakeFileLoader(path =>
      map.get(path) match {
        case None =>
          Failure(new FileNotFoundException(s"fail to find file '$path' in map"))
        case Some(content) => Success(content)
      }
    )
  }
}
