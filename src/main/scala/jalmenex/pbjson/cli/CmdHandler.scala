/*
 * Turns command-line settings into work on protobuf definitions: each proto file is loaded into an
 * accurate model, converted into per-wrapper-message Excel metadata, and then handed to the
 * handler picked by the command. The commands list wrapper messages, create blank Excel or JSON
 * templates, update existing workbooks, convert workbooks to JSON, render code templates, or
 * re-print the proto. HandleAll prepares the shared file loader, library finder and jar directory
 * once, then runs HandleOne for each proto file in order. Every step returns a Try, and failures
 * are wrapped in the CLI exception types so the failing path or name reaches the caller.
 */
package jalmenex.pbjson.cli

import java.io.PrintWriter
import java.nio.file.{Path, Paths}

import cats.implicits._
import org.apache.commons.io.FilenameUtils
import jalmenex.pbjson.{EnumStyle, JsonStyle, JsonStyles, RichName, WrapperPath, defaultArraySize, defaultCodec, defaultStyle}
import jalmenex.pbjson.excel._
import jalmenex.pbjson.io.{FileFinder, FileLoader}
import jalmenex.pbjson.json._
import jalmenex.pbjson.proto.{AccurateProtoFile, _}
import wvlet.log.LogSupport

import scala.util.{Failure, Success, Try}
import jalmenex.pbjson.NameOps._
import jalmenex.pbjson.ListOps._
import jalmenex.pbjson.StringInterpolations._
import cats.data.NonEmptyList
import jalmenex.pbjson.codegen.CodeGenerator
import org.json4s.JsonAST.{JArray, JObject, JString}

/**
 * The command chosen on the command line; HandleOne matches on it to choose which handler runs.
 */
sealed trait Command

/**
 * Placeholder command used by Config.default; HandleOne has no case for it, so running it fails
 * with "illegal cmd: CmdEmpty!".
 */
case object CmdEmpty extends Command

case object CmdListWrapper extends Command {
  override def toString(): String = "List Wrapper Messages"
}

case object CmdInitExcel extends Command {
  override def toString(): String = "Initialize Excel Config Files"
}

case object CmdInitJson extends Command {
  override def toString(): String = "Initialize JSON Config Templates"
}

case object CmdUpdate extends Command {
  override def toString(): String = "Update Excel Config Files"
}

case object CmdConvert extends Command {
  override def toString(): String = "Convert Excel Config Files to JSON"
}

case object CmdCodeGen extends Command {
  override def toString(): String = "Generate Code"
}

case object CmdTransProto extends Command {
  override def toString(): String = "Transform Proto Files"
}

/**
 * Every option the handlers read, as strings, flags and numbers straight from the command line;
 * the string-valued styles, language and log level are only turned into typed values by the
 * convert methods below.
 */
case class Config(
  cmd: Command,
  inDirs: List[String],
  outDir: String,
  importDirs: List[String],
  libraryDirs: List[String],
  protoFiles: List[String],
  messageNames: List[String],
  filterTag: Option[String],
  logLevel: String,
  templateNames: List[String],
  language: String,
  associateFilePath: Option[String],
  ignorePackage: Boolean,
  defaultStyle: String,
  enumStyle: String,
  hasColumnFullNameSeparator: Boolean,
  hasArrayNameSeparator: Boolean,
  hasOneofNameSeparator: Boolean,
  expandReferenceArray: Boolean,
  acceptNameWithSpecialChars: Boolean,
  arrayStartIndex: Int,
  arraySize: Int,
  initIfNotExisted: Boolean,
  addExemplar: Boolean,
  jsonStyle: String,
  dumpCodeGenData: Boolean,
  fillInEmptyData: Boolean,
  tableSheetTagRowIndex: Int,
  dependentSheetTagRowIndex: Int,
  unwrapSingleFieldObject: Boolean,
  enableFloatType: Boolean,
  forceTimestampFormat: Option[String],
  configExtensionNames: NonEmptyList[String],
  outputExtensionName: String,
  checkKeyConflict: Boolean
)

object Config {

  /**
   * Starting values for parsing: no command, output to the current directory, pretty JSON, string
   * enums, tag rows at index 1, and config files searched as ".xlsx", then ".xlsm", then ".xls".
   */
  val default: Config = Config(
    cmd = CmdEmpty,
    inDirs = Nil,
    outDir = ".",
    importDirs = Nil,
    libraryDirs = Nil,
    protoFiles = Nil,
    messageNames = Nil,
    filterTag = None,
    logLevel = "info",
    templateNames = Nil,
    language = "",
    associateFilePath = None,
    ignorePackage = false,
    defaultStyle = "expand",
    enumStyle = "string",
    hasColumnFullNameSeparator = true,
    hasArrayNameSeparator = true,
    hasOneofNameSeparator = true,
    expandReferenceArray = false,
    acceptNameWithSpecialChars = false,
    arrayStartIndex = 0,
    arraySize = defaultArraySize,
    initIfNotExisted = false,
    addExemplar = false,
    jsonStyle = "pretty",
    dumpCodeGenData = false,
    fillInEmptyData = false,
    tableSheetTagRowIndex = 1,
    dependentSheetTagRowIndex = 1,
    unwrapSingleFieldObject = false,
    enableFloatType = true,
    forceTimestampFormat = None,
    configExtensionNames = NonEmptyList.of(".xlsx", ".xlsm", ".xls"),
    outputExtensionName = ".pb.json",
    checkKeyConflict = false
  )
}

object CmdHandler extends LogSupport {

  import jalmenex.pbjson.cli.CliMainExceptions._
  import AccurateElementCreator.FilterPredicate
  import CodeGenerator.Lang

  /**
   * Runs the configured command for one proto file: parses the target message list, loads the
   * proto, builds Excel metadata, then dispatches. The first failing step ends the
   * for-comprehension and its Failure is returned unchanged by the later steps.
   */
  def HandleOne(
    protoFile: String,
    fileLoader: FileLoader,
    libFinder: FileFinder,
    tryJarParentPath: Try[String],
    config: Config
  ): Try[Unit] = {

    // A JS engine is created per proto file from the library finder and passed into proto loading;
    // it is closed once the whole command has finished.
    val engine: JSEngine = JSEngine(libFinder)

    // generate files by file
    val predicate = genFilterPredicate(config.filterTag)
    // The fallback style when a field has no explicit cell content style; an unknown string falls
    // back to the package default with a warning.
    val defStyle = convertContentStyle(config.defaultStyle)
    // With the separator flag on, None leaves ExcelMetaCreator with its own column-name converter;
    // with it off, a converter built with an empty separator is supplied instead. The two values
    // below follow the same rule for array and oneof names.
    val columnSep =
      if (config.hasColumnFullNameSeparator) None
      else Some(ExcelMetaCreator.columnFullNameConverterWithSeparator(""))
    val arraySep =
      if (config.hasArrayNameSeparator) None
      else Some(ExcelMetaCreator.arrayNameConverterWithSeparator(""))
    val oneofSep =
      if (config.hasOneofNameSeparator) None
      else Some(ExcelMetaCreator.oneofNameConverterWithSeparator(""))
    val res = for {
      targetMessages <- parseTargetMessages(config.messageNames)
      // Load failures are wrapped as LoadProtoMetaFail so the caller can tell proto parsing errors
      // from later conversion errors.
      accurateFile <- AccurateProtoFileLoader(predicate, defStyle, config.acceptNameWithSpecialChars, config.enableFloatType).load(protoFile, engine, fileLoader)
        .recoverWith {
          case thw => Failure(LoadProtoMetaFail(thw))
        }
      excelMetas <- ExcelMetaCreator(columnSep, arraySep, oneofSep, config.arrayStartIndex, config.expandReferenceArray)
        .convertAccurateProtoFile(accurateFile, config.ignorePackage)
        .recoverWith {
          case thw => Failure(ConvertExcelMetaFail(thw))
        }
      res <- config.cmd match {
        case CmdListWrapper =>
          doListWrapperMessages(
            protoFile,
            excelMetas,
            targetMessages,
            config.configExtensionNames,
            config.outputExtensionName,
            config.outDir
          )

        case CmdInitExcel =>
          doCreateExcelFiles(
            excelMetas,
            targetMessages,
            config.configExtensionNames,
            config.outputExtensionName,
            config.tableSheetTagRowIndex,
            config.dependentSheetTagRowIndex,
            config.arraySize,
            config.outDir
          )

        case CmdInitJson =>
          doCreateJsonFiles(
            excelMetas,
            targetMessages,
            config.configExtensionNames,
            config.outputExtensionName,
            config.addExemplar,
            config.jsonStyle,
            config.enumStyle,
            config.outDir
          )

        case CmdUpdate =>
          doUpdateExcelFile(
            excelMetas,
            targetMessages,
            config.configExtensionNames,
            config.outputExtensionName,
            config.tableSheetTagRowIndex,
            config.dependentSheetTagRowIndex,
            config.arraySize,
            config.initIfNotExisted,
            config.inDirs,
            config.outDir
          )

        case CmdConvert =>
          doConvertConfigFile(
            excelMetas,
            targetMessages,
            config.configExtensionNames,
            config.outputExtensionName,
            config.addExemplar,
            config.jsonStyle,
            config.enumStyle,
            config.forceTimestampFormat,
            config.tableSheetTagRowIndex,
            config.dependentSheetTagRowIndex,
            config.checkKeyConflict,
            config.fillInEmptyData,
            config.unwrapSingleFieldObject,
            config.inDirs,
            config.outDir
          )

        // Code generation is the only command that also needs the accurate proto model and the jar
        // location, the latter for finding templates when no input directories are given.
        case CmdCodeGen =>
          doGenerateCode(
            accurateFile,
            excelMetas,
            config.configExtensionNames,
            config.outputExtensionName,
            config.language.trim(),
            config.templateNames,
            config.dumpCodeGenData,
            tryJarParentPath,
            config.inDirs,
            config.outDir
          )

        case CmdTransProto =>
          doTransformProto(accurateFile, config.outDir)

        // Reached for CmdEmpty, the one command object without a case above.
        case _ =>
          Failure(new RuntimeException(s"illegal cmd: ${config.cmd.toString}!"))
      }
    } yield res

    // Runs whether or not the command succeeded, because res is an already evaluated Try and
    // nothing above throws past it.
    engine.closeAll()
    res
  }

  /**
   * Entry point for a whole run: sets the global log level, builds shared helpers, then processes
   * protoFiles one at a time. Once one file fails, the fold's flatMap skips every later file and
   * that Failure is the result.
   */
  def HandleAll(config: Config): Try[Unit] = {

    wvlet.log.Logger.setDefaultLogLevel(convertLogLevel(config.logLevel))

    // Import directories are made absolute before the loader is built; a path that cannot be
    // resolved makes tryLoader a Failure, which stops the run before any proto file is read.
    val tryLoader = config.importDirs
      .map(
        path => Try(Paths.get(path).toAbsolutePath.toString)
      )
      .ensureAll
      .map(
        dirs => FileLoader(dirs)
      )

    // Directory containing the running jar, used as the default library and template directory. It
    // is computed once and kept as a Try, so a failure here only matters to the steps that fall
    // back to it.
    val tryJarParentPath = Try {
      val jarUrl = CliMain.getClass.getProtectionDomain.getCodeSource.getLocation
      val jarPath = Paths.get(jarUrl.toURI)
      debug(s"jar file is ${jarPath.toString}")
      CliMain.decodePath(jarPath.getParent.toString)
    }

    // Explicit library directories take precedence; only when none are given does the jar
    // directory become the single library path.
    val tryLibPaths =
      if (config.libraryDirs.isEmpty)
        tryJarParentPath.map(
          List(_)
        )
      else Success(config.libraryDirs)

    val tryLibFinder = tryLibPaths.map(
      FileFinder(_)
    )

    for {
      loader <- tryLoader
      finder <- tryLibFinder
      res <- config.protoFiles
        .foldLeft(Try(())) { (b, protoFile) =>
          b.flatMap { _ =>
            HandleOne(protoFile, loader, finder, tryJarParentPath, config)
          }
        }
    } yield res
  }

  /**
   * Writes a JSON summary of the wrapper messages in one proto file, keyed by each message's full
   * code name. Every entry gives its name forms and, for each output, the candidate Excel paths
   * and the JSON path. For "cfg/item.proto" the file goes to outDir/cfg/item.info.json.
   */
  def doListWrapperMessages(
    pbFileName: String,
    metas: List[ExcelFileMeta],
    targetMessages: Map[String, List[WrapperName]],
    configExts: NonEmptyList[String],
    outputExt: String,
    outDir: String
  ): Try[Unit] = {

    // Metas with no selected outputs are still listed, just with an empty "files" array.
    val metaWithPaths = determineAllMetasOutput(metas, targetMessages, configExts, outputExt)

    val content = metaWithPaths.map {
      case (meta, paths) =>
        val msg = meta.wrapperMessage
        // An empty package part has no non-empty list, so it is written as an empty string.
        val pkgPart = msg.fullNamePackagePart.toNel
          .map(_.toCodeString)
          .getOrElse("")
        val typePart = msg.fullNameTypePart.toCodeString

        val files = paths.map { path =>
          JObject(
            "excelPaths" -> JArray(path.excelPaths.toList.map(JString)),
            "jsonPath" -> JString(path.jsonPath)
          )
        }

        meta.wrapperMessage.fullName.toCodeString -> JObject(
          "name" -> JString(meta.wrapperName.toCodeString),
          "info" -> JString(meta.wrapperName.toInfoString),
          "fullName" -> JString(msg.fullName.toCodeString),
          "fullNamePackagePart" -> JString(pkgPart),
          "fullNameTypePart" -> JString(typePart),
          "files" -> JArray(files)
        )
    }

    val json = JsonFormatter.formatJson(JObject(content), JsonStyles.Pretty)
    // Set inside the Try once the path has been built, so the error message shows the real path,
    // or the "<illegal path: …>" form if Paths.get itself threw.
    var optOutPath: Option[Path] = None
    val dumpOutputName = FilenameUtils.removeExtension(pbFileName) + ".info.json"
    Try {
      val dumpOutputPath = Paths.get(outDir, dumpOutputName)
      optOutPath = Some(dumpOutputPath)
      val dumpOutputFile = dumpOutputPath.toFile
      // Creates any missing parent directories of the output file before the writer opens it.
      dumpOutputFile.getParentFile.mkdirs()
      val writer = new PrintWriter(dumpOutputFile, defaultCodec.name)
      writer.write(json)
      writer.close()
      info(s"dump wrapper info data to path $outDir/$dumpOutputName success")
    }.recoverWith {
      case thw =>
        Failure(
          WriteOutputFileFail(
            "info",
            formatErrPath(optOutPath, outDir, dumpOutputName),
            thw
          )
        )
    }
  }

  /**
   * Curried predicate over any element type: an empty name set accepts everything, otherwise the
   * element's full code name must be in the set.
   */
  def filterByMessageNames[T](
    messageNames: Set[String]
  )(getFullName: T => NonEmptyList[RichName])(meta: T): Boolean = {
    messageNames.isEmpty || messageNames(getFullName(meta).toCodeString)
  }

  /**
   * Creates a fresh Excel workbook for each selected wrapper output, always at the first candidate
   * path, so with the default extensions a new workbook is an ".xlsx".
   */
  def doCreateExcelFiles(
    metas: List[ExcelFileMeta],
    targetMessages: Map[String, List[WrapperName]],
    configExts: NonEmptyList[String],
    outputExt: String,
    tableSheetTagRowIndex: Int,
    dependentSheetTagRowIndex: Int,
    arraySize: Int,
    outDir: String
  ): Try[Unit] = {

    val metaWithPaths = determineAllMetasOutput(metas, targetMessages, configExts, outputExt).flatMap {
      case (m, ps) => ps.map(p => (m, p.excelPaths.head))
    }

    // Every file is attempted, because map runs all the Trys before ensureAll combines them into
    // the single result.
    metaWithPaths.map {
      case (meta, path) =>
        var optOutPath: Option[Path] = None
        Try {
          val outputPath = Paths.get(outDir, path)
          optOutPath = Some(outputPath)
          val outputFile = outputPath.toFile
          outputFile.getParentFile.mkdirs()
          val creator =
            ExcelCreator(tableSheetTagRowIndex, dependentSheetTagRowIndex, arraySize)
          // get rethrows a creator failure inside this Try, so it is wrapped as
          // CreateExcelFileFail with the target path.
          creator.createExcelFile(meta, outputFile).get
          info(s"create init Excel file in ${outputFile.getPath} success")
        }.recoverWith {
          case thw =>
            Failure(
              CreateExcelFileFail(
                formatErrPath(optOutPath, outDir, path),
                thw
              )
            )
        }
    }.ensureAll.map(_ => Unit)
  }

  /**
   * Writes an initial JSON template for each selected wrapper output, optionally with exemplar
   * values, formatted in the requested JSON style.
   */
  def doCreateJsonFiles(
    metas: List[ExcelFileMeta],
    targetMessages: Map[String, List[WrapperName]],
    configExts: NonEmptyList[String],
    outputExt: String,
    addExemplar: Boolean,
    jsonStyleStr: String,
    enumStyleStr: String,
    outDir: String
  ): Try[Unit] = {

    val jsonStyle = convertJsonStyle(jsonStyleStr)
    val enumStyle = convertEnumStyle(enumStyleStr)
    val metaWithPaths = determineAllMetasOutput(metas, targetMessages, configExts, outputExt).flatMap {
      case (m, ps) => ps.map(p => (m, p.jsonPath))
    }
    // Files are written in order; the first write failure returns from the whole method, so files
    // written before it stay on disk and later ones are not attempted.
    for ((meta, name) <- metaWithPaths) {
      val initJson = InitJsonCreator(enumStyle).convertWrapperMessage(meta.wrapperMessage, addExemplar)
      val jsonString = JsonFormatter.formatJson(initJson.jvalue, jsonStyle)

      var optOutPath: Option[Path] = None
      Try {
        val outputPath = Paths.get(outDir, name)
        optOutPath = Some(outputPath)
        val outputFile = outputPath.toFile
        outputFile.getParentFile.mkdirs()
        val writer = new PrintWriter(outputFile, defaultCodec.name)
        writer.write(jsonString)
        writer.close()
        info(
          s"write output JSON file for ${initJson.origin.fullName.toInfoString} to ${optOutPath.get.toString} success"
        )
      }.recoverWith {
        case thw =>
          // A return inside the closure leaves doCreateJsonFiles itself, not just the recoverWith.
          return Failure(
            WriteOutputFileFail(
              "JSON",
              formatErrPath(optOutPath, outDir, name),
              thw
            )
          )
      }
    }
    Success()
  }

  /**
   * Resolves the first candidate path that the finder can locate and returns it with its relative
   * string, which callers reuse to place output under outDir. With candidates a.xlsx, a.xlsm,
   * a.xls where only a.xls exists, the result is ("a.xls", its resolved Path). If none exist, the
   * head's failure is returned and the others' errors are dropped.
   */
  def findExcel(
    finder: FileFinder,
    paths: NonEmptyList[String]
  ): Try[(String, Path)] = {

    // Walks the remaining candidates in order and stops at the first one the finder resolves.
    def findInList(pathList: List[String]): Option[(String, Path)] = {
      pathList match {
        case Nil => None
        case path :: ps =>
          finder(path) match {
            case Success(p) => Some((path, p))
            case Failure(_) => findInList(ps)
          }
      }
    }

    val hd = paths.head
    finder(hd) match {
      case Success(p) => Success((hd, p))
      case Failure(thw) =>
        findInList(paths.tail) match {
          case Some(p) => Success(p)
          case None => Failure(thw)
        }
    }
  }

  /**
   * Rewrites existing workbooks against the current metadata, reading each from the input
   * directories and writing it to the same relative path under outDir. Outputs are handled in
   * sequence and the first failure stops the rest.
   */
  def doUpdateExcelFile(
    metas: List[ExcelFileMeta],
    targetMessages: Map[String, List[WrapperName]],
    configExts: NonEmptyList[String],
    outputExt: String,
    tableSheetTagRowIndex: Int,
    dependentSheetTagRowIndex: Int,
    arraySize: Int,
    initIfNotExisted: Boolean,
    inDirs: List[String],
    outDir: String
  ): Try[Unit] = {

    val fileFinder = FileFinder(inDirs)

    val metaWithPaths = determineAllMetasOutput(metas, targetMessages, configExts, outputExt).flatMap {
      case (m, ps) => ps.map(p => (m, p.excelPaths))
    }

    metaWithPaths.foldLeft(Try(())) {
      case (b, (meta, pathStrs)) =>
        b.flatMap { _ =>
          findExcel(fileFinder, pathStrs) match {
            // pathStr is the candidate that was found, so the updated file keeps the extension of
            // the existing workbook.
            case Success((pathStr, path)) =>
              Try {
                val inFile = path.toFile
                val fullOutputPath = Paths.get(outDir, pathStr)
                val outFile = fullOutputPath.toFile
                outFile.getParentFile.mkdirs()
                val creator = ExcelCreator(
                  tableSheetTagRowIndex,
                  dependentSheetTagRowIndex,
                  arraySize
                )
                creator.expandExcelFile(meta, inFile, outFile).get
                info(
                  s"update Excel file ${inFile.getPath} to ${outFile.getPath} success"
                )
              }.recoverWith {
                case thw => Failure(UpdateExcelFileFail(pathStr, thw))
              }

            // No candidate workbook exists for this output.
            case Failure(thw) =>
              if (initIfNotExisted) {
                // A missing workbook is created at the first candidate path, as doCreateExcelFiles
                // would do, and any error is reported as an update failure wrapping the creation
                // failure.
                val pathStr = pathStrs.head
                info(s"${thw.getMessage()}, create init Excel file $pathStr")

                var optOutPath: Option[Path] = None

                Try {
                  val outputPath = Paths.get(outDir, pathStr)
                  optOutPath = Some(outputPath)
                  val outputFile = outputPath.toFile
                  outputFile.getParentFile.mkdirs()
                  val creator = ExcelCreator(
                    tableSheetTagRowIndex,
                    dependentSheetTagRowIndex,
                    arraySize
                  )
                  creator.createExcelFile(meta, outputFile).get
                  info(s"create init Excel file in ${outputFile.getPath} success")
                }.recoverWith {
                  case thw2 =>
                    Failure(
                      UpdateExcelFileFail(
                        pathStr,
                        CreateExcelFileFail(
                          formatErrPath(optOutPath, outDir, pathStr),
                          thw2
                        )
                      )
                    )
                }

              } else {
                // Without initIfNotExisted a missing workbook only logs a warning and the loop
                // continues with the next output.
                val msg = pathStrs.toList.mkString(",")
                warn(s"${thw.getMessage()}, fail to update Excel files $msg, ignore")
                Success(Unit)
              }
          }
        }
    }

  }

  /**
   * Loads each selected wrapper's workbook and writes it as JSON. A missing workbook is skipped
   * with a warning, while a load or write failure returns immediately and leaves the remaining
   * outputs unprocessed.
   */
  def doConvertConfigFile(
    metas: List[ExcelFileMeta],
    targetMessages: Map[String, List[WrapperName]],
    configExts: NonEmptyList[String],
    outputExt: String,
    addExemplar: Boolean,
    jsonStyleStr: String,
    enumStyleStr: String,
    forceTimestampFormat: Option[String],
    tableTagRowIndex: Int,
    depTagRowIndex: Int,
    checkKeyConflict: Boolean,
    fillInEmptyData: Boolean,
    unwrapSingleFieldObject: Boolean,
    inDirs: List[String],
    outDir: String
  ): Try[Unit] = {

    val jsonStyle = convertJsonStyle(jsonStyleStr)
    val enumStyle = convertEnumStyle(enumStyleStr)
    val fileFinder = FileFinder(inDirs)

    val metaWithPaths = determineAllMetasOutput(metas, targetMessages, configExts, outputExt).flatMap {
      case (m, ps) => ps.map(p => (m, p))
    }

    // Separator line of 70 '=' characters that frames each file's log messages.
    val splitLine = "=" * 70

    for ((meta, path) <- metaWithPaths) {
      val infoName = meta.wrapperName.toInfoString
      info(splitLine)
      info(s"start loading Excel config $infoName from file ${path.excelPaths.toList.mkString(",")}")

      findExcel(fileFinder, path.excelPaths) match {
        case Failure(thw) =>
          warn(s"${thw.getMessage()}, fail to load $infoName, ignore")
          info(splitLine)

        case Success((excelPathStr, _)) =>
          // A new loader is built for every workbook, using the same finder so the loader can
          // search the input directories.
          val loader = ExcelLoader(
            fileFinder,
            forceTimestampFormat,
            tableTagRowIndex,
            depTagRowIndex,
            checkKeyConflict = checkKeyConflict
          )
          val loadRes = loader
            .loadExcelFile(excelPathStr, meta)
            .recoverWith {
              case thw =>
                Failure(LoadExcelDataFail(infoName, excelPathStr, thw))
            }

          // An early return keeps later workbooks from being converted once one fails to load.
          if (loadRes.isFailure) return loadRes.map(_ => Unit)
          val jsonConfig = loadRes.get

          info(s"load Excel config $infoName from file $excelPathStr success")

          var optOutPath: Option[Path] = None

          Try {
            val fullOutputPath = Paths.get(outDir, path.jsonPath)
            optOutPath = Some(fullOutputPath)
            val outputFile = fullOutputPath.toFile
            outputFile.getParentFile.mkdirs()
            val convertedJson = jsonConfig.convertJsonConfig(enumStyle)
            val filledJson =
              // With fillInEmptyData, the converted JSON is filled in against the wrapper
              // message's definition before it is shaped and written.
              if (fillInEmptyData) JsonFiller(enumStyle).fillMessage(convertedJson, meta.wrapperMessage)
              else convertedJson
            val jsonString = JsonFormatter.formatJson(
              if (unwrapSingleFieldObject && filledJson.obj.size == 1) filledJson.obj.head._2
              else if (addExemplar) {
                val exemplar = InitJsonCreator(enumStyle).genExemplarForMessage(meta.wrapperMessage)
                JObject(("_exemplar", exemplar) :: filledJson.obj)
              }
              else filledJson,
              jsonStyle
            )

            val writer = new PrintWriter(outputFile, defaultCodec.name)
            writer.write(jsonString)
            writer.close()
            info(s"write output JSON file for $infoName to ${path.jsonPath} success")
            info(splitLine)
          }.recoverWith {
            case thw =>
              return Failure(
                WriteOutputFileFail(
                  "JSON",
                  formatErrPath(optOutPath, outDir, path.jsonPath),
                  thw
                )
              )
          }
      }

    }
    Success()
  }

  /**
   * Renders each named template against the proto model and writes the result under outDir. The
   * metadata is built once before any template, and can be dumped first as "<proto
   * name>.meta.json"; the first failure stops the remaining templates.
   */
  def doGenerateCode(
    protoMeta: AccurateProtoFile,
    excelMetas: List[ExcelFileMeta],
    configExts: NonEmptyList[String],
    outputExt: String,
    lang: String,
    templateNames: List[String],
    dumpCodeGenData: Boolean,
    tryJarParentPath: Try[String],
    inDirs: List[String],
    outDir: String
  ): Try[Unit] = {

    // Paths for every wrapper message are given to the generator, whatever message list was chosen
    // on the command line.
    val wrapperPaths =
      excelMetas.map(meta => (meta.wrapperMessage.fullName, meta.getWrapperPaths(configExts, outputExt)))

    val tryTemplatePaths =
      // Templates are read from the input directories, or from the jar's directory when none are
      // given.
      if (inDirs.isEmpty)
        tryJarParentPath.map(List(_))
      else Success(inDirs)

    val tryFileLoader = tryTemplatePaths.map(
      FileLoader(_)
    )

    // convertLang exits the process on an unknown language, so nothing after this line runs in
    // that case.
    val generator = CodeGenerator.create(convertLang(lang), protoMeta, wrapperPaths.toMap)

    val tryCodeGenMetaData = generator.codeGenMetaData
    if (tryCodeGenMetaData.isFailure) return tryCodeGenMetaData.map(_ => Unit)
    val codeGenMetaData = tryCodeGenMetaData.get

    if (dumpCodeGenData) {
      var optOutPath: Option[Path] = None
      val outName = FilenameUtils.removeExtension(protoMeta.fileName) + ".meta.json"
      val tryDumpRes = Try {
        val outPath = Paths.get(outDir, outName)
        optOutPath = Some(outPath)
        val outFile = outPath.toFile
        outFile.getParentFile.mkdirs()
        val writer = new PrintWriter(outFile, defaultCodec.name)
        writer.write(codeGenMetaData)
        writer.close()
        info(
          s"dump code gen meta data to path $outDir/$outName success"
        )
      }
      if (tryDumpRes.isFailure) {
        return tryDumpRes.recoverWith {
          case thw =>
            Failure(
              WriteOutputFileFail(
                "dump",
                formatErrPath(optOutPath, outDir, outName),
                thw
              )
            )
        }
      }
    }

    // Loads and renders one template; a loader, read or render failure is wrapped as
    // GenerateTemplateMetaDataFail. A broken template directory only shows up here, so it goes
    // unnoticed when there are no templates.
    val codeGenerator = { tmplName: String =>
      (for {
        fileLoader <- tryFileLoader
        templateSrc <- fileLoader(tmplName)
        res <- generator.generate(templateSrc)
      } yield res).recoverWith {
        case thw => Failure(GenerateTemplateMetaDataFail(thw))
      }
    }

    for (tmplName <- templateNames) {

      var optOutPath: Option[Path] = None
      // The output name follows the proto file's base name while keeping the template's directory
      // and extension, as traced in convertTmplExtension.
      val fileName = convertTmplExtension(
        Paths.get(protoMeta.fileName),
        Paths.get(tmplName)
      ).toString

      val writeRes = codeGenerator(tmplName).flatMap { genRes =>
        Try {
          val outputPath = Paths.get(outDir, fileName)
          optOutPath = Some(outputPath)
          val outputFile = outputPath.toFile
          outputFile.getParentFile.mkdirs()
          val writer = new PrintWriter(outputFile, defaultCodec.name)
          writer.write(genRes)
          writer.close()
          info(s"write output code file to path ${optOutPath.get.toString} success")
        }
      }

      // writeRes also carries rendering failures, so these reach the caller wrapped as a "code"
      // write failure around GenerateTemplateMetaDataFail, with optOutPath still unset.
      if (writeRes.isFailure) {
        return writeRes.recoverWith {
          case thw =>
            Failure(
              WriteOutputFileFail(
                "code",
                formatErrPath(optOutPath, outDir, fileName),
                thw
              )
            )
        }
      }
    }

    Success()
  }

  /**
   * Writes the loaded proto model back out as proto text indented with two spaces, to the proto's
   * own relative file name under outDir.
   */
  def doTransformProto(
    protoMeta: AccurateProtoFile,
    outDir: String
  ): Try[Unit] = {

    val protoString = ProtoFormatter().formatFileToString(protoMeta, "  ")

    var optOutPath: Option[Path] = None
    Try {
      val outputPath = Paths.get(outDir, protoMeta.fileName)
      optOutPath = Some(outputPath)
      val outputFile = outputPath.toFile
      outputFile.getParentFile.mkdirs()
      val writer = new PrintWriter(outputFile, defaultCodec.name)
      writer.write(protoString)
      writer.close()
      info(
        s"write output proto file for ${protoMeta.fileName} to ${optOutPath.get.toString} success"
      )
    }.recoverWith {
      case thw =>
        Failure(
          WriteOutputFileFail(
            "proto",
            formatErrPath(optOutPath, outDir, protoMeta.fileName),
            thw
          )
        )
    }

  }

  /**
   * Maps the language option to a generator language through ci patterns. For any other value it
   * logs an error and exits the process with status -21; the trailing null only satisfies the
   * return type.
   */
  def convertLang(lang: String): Lang = {
    lang match {
      case ci"cpp" => CodeGenerator.LangCpp
      case ci"js" | ci"javascript" => CodeGenerator.LangJavaScript
      case ci"cs" | ci"csharp" => CodeGenerator.LangCSharp
      case ci"go" | ci"golang" => CodeGenerator.LangGo
      case other =>
        error(s"invalid lang type: $other")
        System.exit(-21)
        null
    }
  }

  /**
   * Builds a generated file's relative path from the proto name and template path. For
   * "cfg/item.proto" and "tmpl/cpp/config.h.tmpl": ".tmpl" is stripped to "config.h", the text
   * after the first dot gives "h", and the result is "tmpl/cpp/item.h". A dotless name such as "h"
   * is used whole as the extension.
   */
  def convertTmplExtension(pbFilePath: Path, templatePath: Path): Path = {
    val tmplFileNameStr = Option(templatePath.getFileName)
      .map { namePath =>
        val name = namePath.toString
        if (name.endsWith(".tmpl"))
          FilenameUtils.removeExtension(name)
        else name
      }
      .getOrElse("")

    // A template given with no directory has a null parent, which becomes "" so Paths.get returns
    // just the file name.
    val tmplParentStr = Option(templatePath.getParent)
      .map(_.toString)
      .getOrElse("")

    // split with limit 2 yields at most two pieces, so for "a.b.c" the extension is "b.c" and only
    // the first segment is replaced.
    val extension = tmplFileNameStr.split("\\.", 2).toList match {
      case Nil => ""
      case x :: Nil => x
      case x :: xs => xs.mkString(".")
    }

    val name = FilenameUtils.removeExtension(pbFilePath.getFileName.toString) + "." + extension

    Paths.get(tmplParentStr, name)
  }

  /**
   * Maps the log level option to a wvlet level through ci patterns; anything else logs a warning
   * and falls back to INFO instead of failing.
   */
  def convertLogLevel(str: String): wvlet.log.LogLevel = {
    str match {
      case ci"off" => wvlet.log.LogLevel.OFF
      case ci"error" => wvlet.log.LogLevel.ERROR
      case ci"warn" => wvlet.log.LogLevel.WARN
      case ci"info" => wvlet.log.LogLevel.INFO
      case ci"debug" => wvlet.log.LogLevel.DEBUG
      case ci"trace" => wvlet.log.LogLevel.TRACE
      case ci"all" => wvlet.log.LogLevel.ALL
      case other =>
        warn(s"illegal log level '$other', reset to info")
        wvlet.log.LogLevel.INFO
    }
  }

  /**
   * Unrecognised JSON styles warn and fall back to pretty printing.
   */
  def convertJsonStyle(str: String): JsonStyle = {
    str match {
      case ci"pretty" => JsonStyles.Pretty
      case ci"compact" => JsonStyles.Compact
      case other =>
        warn(s"illegal JSON style '$other', reset to pretty")
        JsonStyles.Pretty
    }
  }

  /**
   * Unrecognised enum styles warn and fall back to writing enum names as strings.
   */
  def convertEnumStyle(str: String): EnumStyle = {
    str match {
      case ci"string" => jalmenex.pbjson.EnumStyles.NameString
      case ci"number" => jalmenex.pbjson.EnumStyles.ValueNumber
      case other =>
        warn(s"illegal enum style '$other', reset to string")
        jalmenex.pbjson.EnumStyles.NameString
    }
  }

  /**
   * Unrecognised cell content styles warn and fall back to the package-level defaultStyle.
   */
  def convertContentStyle(str: String): ContentStyle = {
    str match {
      case ci"expand" => ContentStyles.Expand
      case ci"inline" => ContentStyles.Inline
      case ci"reference" => ContentStyles.Reference
      case other =>
        warn(s"illegal cell content style '$other', reset to ${defaultStyle.toString}")
        defaultStyle
    }
  }

  /**
   * Gives the resolved path for error messages, or "<illegal path: dir/name>" when building the
   * path failed before optPath was set.
   */
  def formatErrPath(optPath: Option[Path], dir: String, fileName: String): String = {
    optPath
      .map(_.toString)
      .getOrElse(s"<illegal path: $dir/$fileName>")
  }

  /**
   * Without a filter tag every element is kept through the ignore predicate. With tag "server", an
   * element tagged {} or {"client","server"} is kept and one tagged only {"client"} is dropped.
   */
  def genFilterPredicate(filterTag: Option[String]): FilterPredicate = {
    filterTag match {
      case None => AccurateElementCreator.ignoreFilterPredicate
      case Some(t) => tags: Set[String] => tags.isEmpty || tags(t)
    }
  }

  /**
   * Parses one target message option. "pkg.Item" selects every declared output, while
   * "pkg.Item:rest" hands rest to the wrapper comment parser for config and output names.
   * Splitting with limit 2 keeps any later colons in rest.
   */
  def parseTargetMessage(name: String): Try[(String, WrapperName)] = {
    val sp = name.split(":", 2)
    if (sp.length == 1)
      Success((name, WrapperName(None, None)))
    else
      CommentLineParsers.parseWrapper(sp(1)) match {
        case CommentLineParsers.Success(x, _) => Success((sp(0), WrapperName(x.configName, x.outputName)))
        case CommentLineParsers.NoSuccess(msg, _) => Failure(TargetMessageParseFail(name, msg))
      }
  }

  /**
   * Parses every option and groups the wrapper names by message, so repeating a message adds
   * entries instead of replacing them; a single parse error fails the whole map.
   */
  def parseTargetMessages(names: List[String]): Try[Map[String, List[WrapperName]]] = {
    names
      .map(parseTargetMessage)
      .ensureAll
      .map(_.groupBy(_._1).mapValues(_.map(_._2)))
  }

  /**
   * Decides which outputs one wrapper message produces. With no targets, all declared paths are
   * used; with targets, an unlisted message gets Nil and so produces nothing.
   */
  def determineMetaOutput(
    meta: ExcelFileMeta,
    targets: Map[String, List[WrapperName]],
    configExts: NonEmptyList[String],
    outputExt: String
  ): List[WrapperPath] = {
    val codeName = meta.wrapperMessage.fullName.toCodeString
    if (targets.isEmpty) {
      meta.getWrapperPaths(configExts, outputExt)
    } else {
      targets.getOrElse(codeName, Nil).flatMap { name =>
        (name.configName, name.outputName) match {
          // A target with neither name selects all declared paths.
          case (None, None) => meta.getWrapperPaths(configExts, outputExt)
          // Both names given: the target is used as-is, whether or not the message declares it.
          case (Some(_), Some(_)) =>
            ExcelFileMeta.getWrapperPaths(meta.wrapperName, name :: Nil, configExts, outputExt)

          case (Some(c), None) =>
            // Only a config name: the declared wrapper names with that config name are used; if
            // none match, the target itself is used, its output name left unset.
            val xs = meta.wrapperMessage.attribute.wrapperNames.filter { name =>
              name.configName.contains(c)
            }
            if (xs.isEmpty) ExcelFileMeta.getWrapperPaths(meta.wrapperName, name :: Nil, configExts, outputExt)
            else ExcelFileMeta.getWrapperPaths(meta.wrapperName, xs, configExts, outputExt)

          case (None, Some(o)) =>
            // Only an output name: the same rule applies, matching declared names by output name.
            val xs = meta.wrapperMessage.attribute.wrapperNames.filter { name =>
              name.outputName.contains(o)
            }
            if (xs.isEmpty) ExcelFileMeta.getWrapperPaths(meta.wrapperName, name :: Nil, configExts, outputExt)
            else ExcelFileMeta.getWrapperPaths(meta.wrapperName, xs, configExts, outputExt)
        }
      }
    }
  }

  /**
   * Pairs every meta with its chosen outputs and keeps metas whose list is empty, so callers that
   * flatten skip them and the listing command still shows them.
   */
  def determineAllMetasOutput(
    metas: List[ExcelFileMeta],
    targets: Map[String, List[WrapperName]],
    configExts: NonEmptyList[String],
    outputExt: String
  ): List[(ExcelFileMeta, List[WrapperPath])] = {
    metas.map(
      meta => meta -> determineMetaOutput(meta, targets, configExts, outputExt)
    )
  }

}
