/*
 * Loads a proto file in stages, each loader wrapping the one before it. ProtoFileLoader reads and
 * parses a file and then, recursively, every file it imports, building an ImportTree.
 * FullNameProtoFileLoader turns that tree into one FullNameProtoFile, and RichProtoFileLoader and
 * AccurateProtoFileLoader convert the result further with their element creators. Each load call
 * builds a new instance of the previous stage and chains through Try.flatMap, so the first failing
 * step's error is what the caller gets.
 */
package jalmenex.pbjson.proto

import jalmenex.pbjson.io._
import cats.implicits._

import scala.util.Try

/**
 * One node per loaded file, with one child subtree for each of its imports, in the order
 * importFiles lists them.
 */
case class ImportTree[T](current: T, imports: List[ImportTree[T]])

class ProtoFileLoader(enableFloat: Boolean) {
  import jalmenex.pbjson.ListOps._
  def load(pathString: String, loader: FileLoader): Try[ImportTree[RawProtoFile]] = rec(pathString, Nil, loader)

  // Loads a file and its imports recursively; fails when a file imports itself through the chain in `processing`.
  private def rec(pathString: String, processing: List[String], loader: FileLoader): Try[ImportTree[RawProtoFile]] = {
    for {
      // Shadows the parameter with the chain extended by this path, so the recursive calls below
      // check against it.
      processing     <- processing appendWithoutRecursive pathString
      // Import names reach the loader exactly as written in the file, with no path resolution
      // here.
      content        <- loader.apply(pathString)
      protoFile      <- ProtoParsers(enableFloat).parseFileContent(content, pathString)
      // Nothing is cached across branches, so a file imported from two places is loaded and parsed
      // once for each place.
      relations      <- protoFile.importFiles.map(i => rec(i.importName, processing, loader)).ensureAll
    } yield ImportTree(protoFile, relations)
  }
}

object ProtoFileLoader {
  def apply(enableFloat: Boolean) = new ProtoFileLoader(enableFloat)
}

class FullNameProtoFileLoader(enableFloat: Boolean) {
  def load(pathString: String, loader: FileLoader): Try[FullNameProtoFile] = {
    ProtoFileLoader(enableFloat).load(pathString, loader).flatMap(FullNameElementCreator.convertImportTree)
  }
}

object FullNameProtoFileLoader {
  def apply(enableFloat: Boolean) = new FullNameProtoFileLoader(enableFloat)
}

class RichProtoFileLoader(defaultStyle: ContentStyle, acceptNameWithIllegalChars: Boolean, enableFloat: Boolean) {
  def load(pathString: String, loader: FileLoader): Try[RichProtoFile] = {
    val loaded = FullNameProtoFileLoader(enableFloat).load(pathString, loader)
    val creator = RichElementCreator(defaultStyle, acceptNameWithIllegalChars)
    loaded.flatMap { protoFile =>
      creator.convertProtoFile(protoFile)
    }
  }
}

object RichProtoFileLoader {
  def apply(defaultStyle: ContentStyle, acceptNameWithIllegalChars: Boolean, enableFloat: Boolean) =
    new RichProtoFileLoader(defaultStyle, acceptNameWithIllegalChars, enableFloat)
}

class AccurateProtoFileLoader(
  predicate: AccurateElementCreator.FilterPredicate,
  defaultStyle: ContentStyle,
  acceptNameWithIllegalChars: Boolean,
  enableFloat: Boolean
) {
  def load(pathString: String, jsEngine: JSEngine, loader: FileLoader): Try[AccurateProtoFile] = {
    val loaded = RichProtoFileLoader(defaultStyle, acceptNameWithIllegalChars, enableFloat).load(pathString, loader)
    val creator = AccurateElementCreator(jsEngine, predicate)
    loaded.flatMap { protoFile =>
      creator.convertProtoFile(protoFile)
    }
  }
}

object AccurateProtoFileLoader {
  def apply(predicate: AccurateElementCreator.FilterPredicate, defaultStyle: ContentStyle, acceptNameWithIllegalChars: Boolean, enableFloat: Boolean) =
    new AccurateProtoFileLoader(predicate, defaultStyle, acceptNameWithIllegalChars, enableFloat)
}
