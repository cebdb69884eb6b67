/*
 * Loads simple.proto through a JS engine, derives Excel metadata from it, and reads one workbook
 * per wrapper message from the out directory. Each loaded config is converted to JSON and printed
 * pretty-formatted, with divider lines between configs.
 */
package jalmenex.examples

import jalmenex.pbjson._
import jalmenex.pbjson.ListOps._
import jalmenex.pbjson.NameOps._
import jalmenex.pbjson.excel.{ExcelLoader, ExcelMetaCreator}
import jalmenex.pbjson.io.{FileFinder, FileLoader}
import jalmenex.pbjson.json.JsonFormatter._
import jalmenex.pbjson.proto.{AccurateElementCreator, AccurateProtoFileLoader, ContentStyles, JSEngine}

object LoadExcelFiles extends App {
    val engine = JSEngine(FileFinder("res/example"))
    val pred = AccurateElementCreator.ignoreFilterPredicate
    val afLoader = AccurateProtoFileLoader(
        pred,
        ContentStyles.Expand,
        acceptNameWithIllegalChars = false,
        enableFloat = true
    )
    val res = for {
        protoFile <- afLoader.load("simple.proto", engine, FileLoader("res/example"))
        metas <- ExcelMetaCreator().convertAccurateProtoFile(protoFile, true)
        configs <- metas.map{meta =>
            // The workbook name is the wrapper message's type part as code plus ".xlsx".
            val excelName = meta.wrapperMessage.fullNameTypePart.toCodeString + ".xlsx"
            (meta, excelName)
        }
        .map{case (meta, excelName) =>
            // A fresh loader is built for every workbook, and each one looks up files under out.
            val excelLoader = ExcelLoader(FileFinder("out"), None, 1, 1, true)
            excelLoader.loadExcelFile(excelName, meta)
        }
        .ensureAll
    } yield configs
    engine.closeAll()
    // Prints the mapped result as a whole, so the configs appear inside the result's success or
    // failure wrapper.
    println(
        res.map(configs =>
            configs.map{config =>
                prettyFormatJson(config.convertJsonConfig(EnumStyles.NameString))
            }
            .mkString("\n==============================\n")
        )
    )
}
