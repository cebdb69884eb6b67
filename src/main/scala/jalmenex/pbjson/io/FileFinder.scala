package jalmenex.pbjson.io

import scala.util.Try
import scala.util.Success
import scala.util.Failure
import java.nio.file.Path
import java.nio.file.Paths

import jalmenex.pbjson.illegalFilePath

/**
 * Sealed, so every subtype is declared in this file; Paths.get failures returned by apply are not
 * among them.
 */
sealed trait FileFinderException extends RuntimeException

object FileFinderExceptions {

  /**
   * if virtualPath is illegal in any way like the [[jalmenex.pbjson.illegalFilePath]] RE
   */
  case class IllegalVirtualFilePath(virtualPath: String, illegalPart: String)
      extends FileFinderException {
    override def getMessage(): String =
      s"file path ${virtualPath} is illegal because of part: ${illegalPart}, " +
        "file path can't contain backslashes, consecutive slashes, '.', '..' or illegal chars"
  }

  case class FileNoFound(virtualPath: String, dirPaths: List[String]) extends FileFinderException {
    override def getMessage(): String = {
      val pathsStr = dirPaths.mkString(",")
      s"file ${virtualPath} is not found in any of the given paths: ${pathsStr}"
    }
  }

  case class NotARegularFile(virtualPath: String, actualPath: Path) extends FileFinderException {
    override def getMessage(): String =
      s"file ${virtualPath} found at ${actualPath.toString()} is not a regular file"
  }

}

/**
 * Find a file by virtual path from given dirPaths in the constructor.
 * dirPaths can be absolute or relative, when it's
 * relative, current working directory is used as parent directory
 * This class is thread safe with no state
 *
 * @param dirPaths search root paths by their given order.
 *                 Default is current directory. Dir Path should point to existed directory,
 *                 Otherwise it would be skipped in [[apply]]
 */
class FileFinder(val dirPaths: List[String]) {

  import FileFinderExceptions._

  /**
   * Find the file from given dirPaths. [[java.nio.file.Paths.get]] is used to get final target file path.
   * The first failure while building a target file path is returned as is.
   *
   * @param pathStr virtual file path
   * @return [[Failure[IllegalVirtualFilePath]]] or [[Failure[FileNoFound]]] or [[Failure[NotARegularFile]]]
   *         or [[Success[Path]]]
   */
  def apply(pathStr: String): Try[Path] = {
    // Checked before any filesystem access, so a rejected path never touches the disk.
    illegalFilePath.findFirstIn(pathStr) match {
      case Some(illegalPart) =>
        Failure(IllegalVirtualFilePath(pathStr, illegalPart))
      case None => {
        // The searched dir paths (current directory if none were given) are reported in the exception
        val actualDirPaths = if (dirPaths.isEmpty) List(".") else dirPaths
        // Existence and regular-file checks are separate, so the first dir holding anything at the
        // path wins: a directory there yields NotARegularFile even if a later dir holds a regular
        // file.
        findFirstExisted(pathStr, actualDirPaths, actualDirPaths).flatMap { path =>
          path.toFile().isFile() match {
            case true  => Success(path)
            case false => Failure(NotARegularFile(pathStr, path))
          }
        }
      }
    }
  }

  private def findFirstExisted(
      pathStr: String,
      dirs: List[String],
      actualDirPaths: List[String]): Try[Path] = {
    dirs match {
      // The full list is reported, not the dirs left unsearched, which is why actualDirPaths is
      // passed through unchanged.
      case Nil           => Failure(FileNoFound(pathStr, actualDirPaths))
      case dir :: remain => {
        Try(Paths.get(dir, pathStr)) match {
          // A path that Paths.get rejects ends the search here; later dirs are not tried.
          case Failure(thw) => Failure(thw)
          case Success(path) => {
            path.toFile().exists() match {
              case true  => Success(path)
              case false => findFirstExisted(pathStr, remain, actualDirPaths)
            }
          }
        }
      }
    }
  }

}

object FileFinder {
  /**
   * FileFinder() with no arguments gives an empty list, which apply treats as searching the
   * current directory.
   */
  def apply(dirPaths: String*): FileFinder = {
    new FileFinder(dirPaths.toList)
  }

  def apply(dirPaths: List[String]): FileFinder = {
    new FileFinder(dirPaths)
  }

}
