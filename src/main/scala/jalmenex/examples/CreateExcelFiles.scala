/*
 * Loads simple.proto from res/example with a JSEngine over the same directory, derives Excel
 * metadata from it and writes one .xlsx workbook per meta into out. Each step yields a Try, so the
 * for-comprehension stops at the first failure. The engine is closed after that chain has run,
 * then the result is printed, or the error message and stack trace.
 */
package jalmenex.examples

import java.io.File

import jalmenex.pbjson.{defaultArraySize, defaultCodec}
import jalmenex.pbjson.ListOps.TryListOps
import jalmenex.pbjson.NameOps.PrettyShowFullNameOps
import jalmenex.pbjson.excel._
import jalmenex.pbjson.io._
import jalmenex.pbjson.proto._
import wvlet.log.LogSupport

import scala.util.Failure
import scala.util.Success

object CreateExcelFiles extends App with LogSupport {
  val outDir = new File("out")
  // Makes sure the parent of the paths built below exists; mkdirs just returns false if out is
  // already there.
  outDir.mkdirs()

  val loader = FileLoader("res/example")
  val engine = JSEngine(FileFinder("res/example"))

  val pred = AccurateElementCreator.ignoreFilterPredicate

  val afLoader = AccurateProtoFileLoader(
    pred,
    ContentStyles.Expand,
    acceptNameWithIllegalChars = false,
    enableFloat = true
  )

  val res =
    for {
      protoFile <- afLoader.load("simple.proto", engine, loader)

      metas <- ExcelMetaCreator().convertAccurateProtoFile(protoFile, ignorePackageName = true)

      res <- metas
        .map { meta =>
          // The name comes from the wrapper message's type part, so a message shown as Foo becomes
          // out/Foo.xlsx.
          val path = outDir.getPath + File.separator + meta.wrapperMessage.fullNameTypePart.toCodeString + ".xlsx"
          ExcelCreator(1, 1, defaultArraySize).createExcelFile(meta, new File(path))
        }
        .ensureAll
    } yield res

  engine.closeAll()
  res match {
    case Success(value) => println(value)
    case Failure(thw) =>
      println(thw.getMessage)
      thw.printStackTrace()
  }
}
