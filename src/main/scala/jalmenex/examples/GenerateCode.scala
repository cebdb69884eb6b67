/*
 * Generates C++, JavaScript and TypeScript declaration source from simple.proto and prints it. The
 * proto is loaded from res/example and converted to Excel metadata, whose wrapper messages supply
 * the data file paths. Each of three template files is then fed to a CodeGenerator built from the
 * same proto and path map. One Try chain runs every step, so the first failure skips the rest and
 * is printed instead of the generated code.
 */
package jalmenex.examples

import jalmenex.pbjson._
import jalmenex.pbjson.codegen.CodeGenerator
import jalmenex.pbjson.excel.ExcelMetaCreator
import jalmenex.pbjson.io.{FileFinder, FileLoader}
import jalmenex.pbjson.proto.{AccurateElementCreator, AccurateProtoFileLoader, ContentStyles, JSEngine}

import scala.io.Source
import scala.util.{Failure, Success, Try}

import cats.data.NonEmptyList

object GenerateCode extends App {

    // protoLoader的工作路径设为res/example
    val loader   = FileLoader("res/example")
    val engine   = JSEngine(FileFinder("res/example"))
    val pred     = AccurateElementCreator.ignoreFilterPredicate
    val afLoader = AccurateProtoFileLoader(
      pred,
      ContentStyles.Expand,
      acceptNameWithIllegalChars = false,
      enableFloat = true
    )
    val res =
        for {
            protoFile <- afLoader.load("simple.proto", engine, loader)
            excelMetas <- ExcelMetaCreator().convertAccurateProtoFile(protoFile, false)
            // Keys each wrapper message's full name to paths built from the ".xlsx" and ".pb.json"
            // extensions; with toMap, a repeated name keeps only its last entry.
            wrapperPaths = excelMetas.map(m => m.wrapperMessage.fullName -> m.getWrapperPaths(NonEmptyList.one(".xlsx"), ".pb.json")).toMap
            cppSrc <- Try(Source.fromFile("res/cppgen/template.pj.h"))
            cppTemplate = cppSrc.mkString
            // Closes each template before the next one is opened; a failed close also ends the
            // chain.
            _ <- Try(cppSrc.close())
            jsSrc <- Try(Source.fromFile("res/jsgen/template.js"))
            jsTemplate = jsSrc.mkString
            _ <- Try(jsSrc.close())
            dtsSrc <- Try(Source.fromFile("res/jsgen/template.d.ts"))
            dtsTemplate = dtsSrc.mkString
            _ <- Try(dtsSrc.close())
            cppGen = CodeGenerator.create(CodeGenerator.LangCpp, protoFile, wrapperPaths)
            cppRes <- cppGen.generate(cppTemplate)
            jsGen = CodeGenerator.create(CodeGenerator.LangJavaScript, protoFile, wrapperPaths)
            jsRes <- jsGen.generate(jsTemplate)
            dtsGen = CodeGenerator.create(CodeGenerator.LangJavaScript, protoFile, wrapperPaths)
            dtsRes <- dtsGen.generate(dtsTemplate)
        } yield (cppRes, jsRes, dtsRes)
    // Closes the engine once the chain has ended, on success or failure, before any output.
    engine.closeAll()
    res match{
        case Success((cppRes, jsRes, dtsRes)) =>
            println(Utils.removeBlankLines(cppRes))
            println("=============================================")
            println(Utils.removeBlankLines(jsRes))
            println("=============================================")
            println(Utils.removeBlankLines(dtsRes))
        case Failure(thw) =>
            println(thw)
    }
}
