/*
 * Rebuilds the Excel metadata from simple.proto and, for each meta, expands the workbook in out
 * that has the matching name, using ExcelCreator(3, 1, 5). The workbooks must already be there,
 * under the names CreateExcelFiles gives them. The per-file results are merged into one Try, which
 * is printed after the engine is closed.
 */
package jalmenex.examples

import java.io.File

import jalmenex.pbjson.defaultCodec
import jalmenex.pbjson.ListOps.TryListOps
import jalmenex.pbjson.NameOps.PrettyShowFullNameOps
import jalmenex.pbjson.excel._
import jalmenex.pbjson.io._
import jalmenex.pbjson.proto._

object ExpandExcelFile extends App {
  val outDir = new File("out")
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
          // the expanded workbook overwrites the input file
          val inFile  = new File(outDir.getPath + File.separator + meta.wrapperMessage.fullNameTypePart.toCodeString + ".xlsx")
          val outFile = new File(outDir.getPath + File.separator + meta.wrapperMessage.fullNameTypePart.toCodeString + ".xlsx")
          ExcelCreator(3, 1, 5).expandExcelFile(meta, inFile, outFile)
        }
        .ensureAll
    } yield res

  // Try evaluates eagerly, so every expansion has finished or failed before the engine is closed.
  engine.closeAll()
  println(res)
}
