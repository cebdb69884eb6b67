/*
 * Turns command-line arguments into a Config with a scopt parser, hands it to
 * CmdHandler.HandleAll, logs the outcome and picks the process exit status. It also defines the
 * CliMainException family, whose messages put context in front of an underlying error's message.
 * The App body runs from top to bottom, so the log handler and parser are set up before the final
 * branch parses anything. A lone "interact" argument starts a loop that reads standard input one
 * line at a time and sends each line through the same parse-and-dispatch path, but without exiting
 * the process.
 */
package jalmenex.pbjson.cli

import cats.data.NonEmptyList
import jalmenex.pbjson.{ColorLogFormatter, NoColorLogFormatter}
import wvlet.log.{ConsoleLogHandler, LogSupport, Logger}

import scala.io.StdIn
import scala.util.{Failure, Success}
import scala.util.control.Breaks.{break, breakable}

/**
  * Common parent of all errors raised by the CLI.
  */
sealed trait CliMainException extends RuntimeException

/**
 * Every wrapper extends RuntimeException and mixes in the sealed marker trait, so callers can
 * match on CliMainException. Each getMessage puts its own context first and the wrapped error's
 * message after a comma.
 */
object CliMainExceptions {

  case class LoadProtoMetaFail(internal: Throwable) extends RuntimeException with CliMainException {
    override def getMessage(): String = s"fail to load proto meta, ${internal.getMessage}"
  }

  case class ConvertExcelMetaFail(internal: Throwable) extends RuntimeException with CliMainException {
    override def getMessage(): String = s"fail to convert Excel meta, ${internal.getMessage}"
  }

  case class CreateExcelFileFail(path: String, internal: Throwable) extends RuntimeException with CliMainException {
    override def getMessage(): String = s"fail to create Excel file $path, ${internal.getMessage}"
  }

  case class UpdateExcelFileFail(path: String, internal: Throwable) extends RuntimeException with CliMainException {
    override def getMessage(): String = s"fail to update Excel file $path, ${internal.getMessage}"
  }

  /**
   * For example, messageName "Item", path "a.xlsx" and an inner message "bad cell" give "fail to
   * load Excel config Item from file a.xlsx, bad cell".
   */
  case class LoadExcelDataFail(messageName: String, path: String, internal: Throwable)
      extends RuntimeException
      with CliMainException {
    override def getMessage(): String =
      s"fail to load Excel config $messageName from file $path, ${internal.getMessage}"
  }

  case class GenerateTemplateMetaDataFail(internal: Throwable) extends RuntimeException with CliMainException {
    override def getMessage(): String =
      s"fail to generate code template meta data, ${internal.getMessage}"
  }

  /**
   * The tag names the kind of output in the message, so one class covers every output format.
   */
  case class WriteOutputFileFail(tag: String, path: String, internal: Throwable)
      extends RuntimeException
      with CliMainException {
    override def getMessage(): String =
      s"fail to write output $tag file $path, ${internal.getMessage}"
  }

  /**
   * This is the only wrapper without an inner Throwable; the message ends with the expected
   * MESSAGE_NAME:EXCEL_NAME(JSON_NAME) form, in which the Excel and JSON parts are optional.
   */
  case class TargetMessageParseFail(name: String, message: String) extends RuntimeException with CliMainException {
    override def getMessage(): String =
      s"fail to parse target message $name, $message, should have style " +
        "MESSAGE_NAME:EXCEL_NAME(JSON_NAME), " +
        "where EXCEL_NAME and (JSON_NAME) is optional"
  }
}

/**
  * CLI主程序，解析参数并转调至[[CmdHandler]].
  */
object CliMain extends App with LogSupport {

  import scala.util.Properties.isWin

  /**
   * On Windows the handler uses the formatter without color and elsewhere the colored one; the
   * choice is made once, when the object starts.
   */
  val logHandler =
    if (isWin) new ConsoleLogHandler(NoColorLogFormatter) else new ConsoleLogHandler(ColorLogFormatter)
  // This is installed as the default before any parsing or command runs, so every later log line
  // goes through this handler.
  Logger.setDefaultHandler(logHandler)

  import java.io.File
  import java.net.URLDecoder

  /**
   * Undoes URL encoding with UTF-8; for example "my%20dir" becomes "my dir", and by URLDecoder's
   * rules a "+" also becomes a space. It is applied to the directory options given as File values,
   * but not to the proto file names.
   */
  def decodePath(pathStr: String): String = URLDecoder.decode(pathStr, "UTF-8")

  /**
   * The parser is built once and reused for every parse, including each line in interactive mode.
   */
  val parser = {
    // The builder is typed on Config, so each option's action returns an updated copy of the
    // Config that parsing began with.
    val builder = scopt.OParser.builder[Config]

    val baseOpts = {
      import ConstText.Global._
      import builder._
      // These options are shared by every subcommand except interact, so -p is required for each
      // of them. Options named disable_ or no_ switch a default-true flag to false. An empty
      // config_extension_names list cannot form a NonEmptyList, so it falls back to the default
      // names.
      List(
        opt[Seq[String]]('p', "proto_files")
          .required()
          .valueName("FILE1,FILE2...")
          .action((fs, c) => c.copy(protoFiles = fs.toList))
          .text(protoFileHint),
        opt[Seq[File]]('I', "proto_paths")
          .valueName("DIR1,DIR2...")
          .action((fs, c) => c.copy(importDirs = fs.toList.map(f => decodePath(f.getPath))))
          .text(protoPathsHint),
        opt[Seq[File]]('L', "library_paths")
          .valueName("DIR1,DIR2...")
          .action((fs, c) => c.copy(libraryDirs = fs.toList.map(f => decodePath(f.getPath))))
          .text(libraryPathsHint),
        opt[String]("log_level")
          .valueName("LEVEL")
          .action((x, c) => c.copy(logLevel = x))
          .text(logLevelHint),
        opt[File]('o', "output_path")
          .valueName("DIR")
          .action((f, c) => c.copy(outDir = decodePath(f.getPath)))
          .text(outputDirHint),
        opt[Unit]("ignore_package")
          .action((_, c) => c.copy(ignorePackage = true))
          .text(ignorePackageHint),
        opt[String]("filter_tag")
          .valueName("TAG")
          .action((t, c) => c.copy(filterTag = Some(t)))
          .text(ConstText.Convert.filterTagHint),
        opt[String]("default_style")
          .valueName("STYLE")
          .action((s, c) => c.copy(defaultStyle = s))
          .text(defaultStyleHint),
        opt[Seq[String]]("config_extension_names")
          .valueName("NAME")
          .action((ns, c) =>
            c.copy(configExtensionNames =
              NonEmptyList.fromList(ns.toList).getOrElse(Config.default.configExtensionNames)
            ))
          .text(configExtensionNamesHint),
        opt[String]("output_extension_name")
          .valueName("NAME")
          .action((s, c) => c.copy(outputExtensionName = s))
          .text(ConstText.Convert.outputExtensionNameHint),
        opt[Int]("array_start_index")
          .valueName("INDEX")
          .action((i, c) => c.copy(arrayStartIndex = i))
          .text(arrayStartIndexHint),
        opt[Unit]("expand_reference_array")
          .valueName("INDEX")
          .action((_, c) => c.copy(expandReferenceArray = true))
          .text(expandReferenceArrayHint),
        opt[Unit]("disable_float_type")
          .action((_, c) => c.copy(enableFloatType = false))
          .text(disableFloatTypeHint),
        opt[Unit]("no_column_full_name_separator")
          .action((_, c) => c.copy(hasColumnFullNameSeparator = false))
          .text(noColumnFullNameSeparatorHint),
        opt[Unit]("no_array_name_separator")
          .action((_, c) => c.copy(hasArrayNameSeparator = false))
          .text(noArrayNameSeparatorHint),
        opt[Unit]("no_oneof_name_separator")
          .action((_, c) => c.copy(hasOneofNameSeparator = false))
          .text(noOneofNameSeparatorHint),
        opt[Unit]("accept_name_with_special_chars")
          .action((_, c) => c.copy(acceptNameWithSpecialChars = true))
          .text(acceptNameWithSpecialCharsHint)
      )
    }

    import builder._

    // Each cmd stores its command marker in the Config, and its children are the shared options
    // plus its own. The -m option is declared again for each command so that each can carry its
    // own help text. Interact takes no options and sets CmdEmpty, so checkConfig rejects it when
    // it reaches the parser with other arguments, just as it rejects a run with no command.
    scopt.OParser.sequence(
      programName("java -jar pbjson.jar"),
      head("PB-JSON", "0.10.3"),
      help("help").text(ConstText.Global.helpHint),
      cmd("listwrapper")
        .action((_, c) => c.copy(cmd = CmdListWrapper))
        .text(ConstText.Commands.listWrapperHint)
        .children(
          (baseOpts ++ List(
            opt[Seq[String]]('m', "message_names")
              .valueName("NAME1,NAME2...")
              .action((ns, c) => c.copy(messageNames = ns.toList))
              .text(ConstText.InitExcel.messageNamesHint)
          )): _*
        ),
      cmd("initexcel")
        .action((_, c) => c.copy(cmd = CmdInitExcel))
        .text(ConstText.Commands.initExcelHint)
        .children(
          (baseOpts ++ List(
            opt[Seq[String]]('m', "message_names")
              .valueName("NAME1,NAME2...")
              .action((ns, c) => c.copy(messageNames = ns.toList))
              .text(ConstText.InitExcel.messageNamesHint),
            opt[Int]("table_sheet_tag_row_index")
              .valueName("INDEX")
              .action((i, c) => c.copy(tableSheetTagRowIndex = i))
              .text(ConstText.InitExcel.tableSheetTagRowIndexHint),
            opt[Int]("dependent_sheet_tag_row_index")
              .valueName("INDEX")
              .action((i, c) => c.copy(dependentSheetTagRowIndex = i))
              .text(ConstText.InitExcel.dependentSheetTagRowIndexHint),
            opt[Int]("array_size")
              .valueName("SIZE")
              .action((i, c) => c.copy(arraySize = i))
              .text(ConstText.Global.arraySizeHint)
          )): _*
        ),
      cmd("initjson")
        .action((_, c) => c.copy(cmd = CmdInitJson))
        .text(ConstText.Commands.initJsonHint)
        .children(
          (baseOpts ++ List(
            opt[Seq[String]]('m', "message_names")
              .valueName("NAME1,NAME2...")
              .action((ns, c) => c.copy(messageNames = ns.toList))
              .text(ConstText.InitJson.messageNamesHint),
            opt[Unit]("add_exemplar")
              .action((_, c) => c.copy(addExemplar = true))
              .text(ConstText.Convert.addExemplarHint),
            opt[String]("json_style")
              .valueName("STYLE")
              .action((s, c) => c.copy(jsonStyle = s))
              .text(ConstText.Convert.jsonStyleHint),
            opt[String]("enum_style")
              .valueName("STYLE")
              .action((s, c) => c.copy(enumStyle = s))
              .text(ConstText.Convert.enumStyleHint)
          )): _*
        ),
      cmd("update")
        .action((_, c) => c.copy(cmd = CmdUpdate))
        .text(ConstText.Commands.updateHint)
        .children(
          (baseOpts ++ List(
            opt[Seq[File]]('i', "input_paths")
              .valueName("DIR1,DIR2...")
              .action((fs, c) => c.copy(inDirs = fs.toList.map(f => decodePath(f.getPath))))
              .text(ConstText.Update.inputPathsHint),
            opt[Seq[String]]('m', "message_names")
              .valueName("NAME1,NAME2...")
              .action((ns, c) => c.copy(messageNames = ns.toList))
              .text(ConstText.Update.messageNamesHint),
            opt[Unit]("init_if_not_existed")
              .action((_, c) => c.copy(initIfNotExisted = true))
              .text(ConstText.Update.initIfNotExistedHint),
            opt[Int]("table_sheet_tag_row_index")
              .valueName("INDEX")
              .action((i, c) => c.copy(tableSheetTagRowIndex = i))
              .text(ConstText.Update.tableSheetTagRowIndexHint),
            opt[Int]("dependent_sheet_tag_row_index")
              .valueName("INDEX")
              .action((i, c) => c.copy(dependentSheetTagRowIndex = i))
              .text(ConstText.Update.dependentSheetTagRowIndexHint),
            opt[Int]("array_size")
              .valueName("SIZE")
              .action((i, c) => c.copy(arraySize = i))
              .text(ConstText.Global.arraySizeHint)
          )): _*
        ),
      cmd("convert")
        .action((_, c) => c.copy(cmd = CmdConvert))
        .text(ConstText.Commands.convertHint)
        .children(
          (baseOpts ++ List(
            opt[Seq[File]]('i', "input_paths")
              .valueName("DIR1,DIR2...")
              .action((fs, c) => c.copy(inDirs = fs.toList.map(f => decodePath(f.getPath))))
              .text(ConstText.Convert.inputPathsHint),
            opt[Seq[String]]('m', "message_names")
              .valueName("NAME1,NAME2...")
              .action((ns, c) => c.copy(messageNames = ns.toList))
              .text(ConstText.Convert.messageNamesHint),
            opt[Unit]("add_exemplar")
              .action((_, c) => c.copy(addExemplar = true))
              .text(ConstText.Convert.addExemplarHint),
            opt[Unit]("fill_in_empty_data")
              .action((_, c) => c.copy(fillInEmptyData = true))
              .text(ConstText.Convert.fillInEmptyDataHint),
            opt[String]("json_style")
              .valueName("STYLE")
              .action((s, c) => c.copy(jsonStyle = s))
              .text(ConstText.Convert.jsonStyleHint),
            opt[String]("enum_style")
              .valueName("STYLE")
              .action((s, c) => c.copy(enumStyle = s))
              .text(ConstText.Convert.enumStyleHint),
            opt[String]("force_timestamp_format")
              .valueName("FORMAT")
              .action((s, c) => c.copy(forceTimestampFormat = Some(s)))
              .text(ConstText.Convert.forceTimestampFormatHint),
            opt[Int]("table_sheet_tag_row_index")
              .valueName("INDEX")
              .action((i, c) => c.copy(tableSheetTagRowIndex = i))
              .text(ConstText.Convert.tableSheetTagRowIndexHint),
            opt[Int]("dependent_sheet_tag_row_index")
              .valueName("INDEX")
              .action((i, c) => c.copy(dependentSheetTagRowIndex = i))
              .text(ConstText.Convert.dependentSheetTagRowIndexHint),
            opt[Unit]("unwrap_single_field_object")
              .action((_, c) => c.copy(unwrapSingleFieldObject = true))
              .text(ConstText.Convert.unwrapSingleFieldObjectHint),
            opt[Unit]("check_key_conflict")
              .action((_, c) => c.copy(checkKeyConflict = true))
              .text(ConstText.Convert.checkKeyConflictHint)
          )): _*
        ),
      cmd("codegen")
        .action((_, c) => c.copy(cmd = CmdCodeGen))
        .text(ConstText.Commands.codeGenHint)
        .children(
          (baseOpts ++ List(
            opt[Seq[String]]("templates")
              .required()
              .valueName("NAME1,NAME2...")
              .action((ts, c) => c.copy(templateNames = ts.toList))
              .text(ConstText.CodeGen.templatesHint),
            opt[String]("language")
              .required()
              .valueName("LANG")
              .action((l, c) => c.copy(language = l))
              .text(ConstText.CodeGen.languageHint),
            opt[Seq[File]]('i', "input_paths")
              .valueName("DIR1,DIR2...")
              .action((fs, c) => c.copy(inDirs = fs.toList.map(f => decodePath(f.getPath))))
              .text(ConstText.CodeGen.inputPathsHint),
            opt[Unit]("dump_data")
              .action((_, c) => c.copy(dumpCodeGenData = true))
              .text(ConstText.CodeGen.dumpDataHint)
          )): _*
        ),
      cmd("transproto")
        .action((_, c) => c.copy(cmd = CmdTransProto))
        .text(ConstText.Commands.transProtoHint)
        .children((baseOpts ++ Nil): _*),
      cmd("interact")
        .action((_, c) => c.copy(cmd = CmdEmpty))
        .text(ConstText.Commands.interactHint),
      note(ConstText.Global.example),
      checkConfig(
        c =>
          if (c.cmd != CmdEmpty) success
          else failure("no command is specified")
      )
    )
  }

  /**
   * Parsing starts from Config.default. The exit status is 0 on success, -2 when the command fails
   * and -1 when the arguments don't parse, but exit happens only when autoExit is true. In
   * interactive mode control returns to the loop instead.
   */
  def handleNonInteractArgs(arguments: Seq[String], autoExit: Boolean): Unit = {
    scopt.OParser.parse(parser, arguments, Config.default) match {
      case Some(config) =>
        // HandleAll returns a Try of Unit, so a failure arrives as a value instead of a thrown
        // exception.
        CmdHandler.HandleAll(config) match {
          case Success(()) =>
            logger.info(s"##### ${config.cmd.toString} SUCCESS\n")
            if (autoExit) System.exit(0)
          case Failure(thw) =>
            // The full stack trace is logged only at debug level, while the error report below
            // shows just the message chain built by the wrapper classes.
            logger.debug(thw.getStackTrace.mkString("\n"))
            logger.error(
              s"""##### ${config.cmd.toString} FAIL !
                            |##### ERROR INFO: ${thw.getMessage}
                            |""".stripMargin
            )
            if (autoExit) System.exit(-2)
        }

      // scopt has already printed its own error by the time None comes back, so only the short
      // usage example is added.
      case _ =>
        // arguments are bad, error message will have been displayed
        System.err.println(ConstText.Global.simpleExample)
        if (autoExit) System.exit(-1)
    }
  }

  /**
   * This is true only for exactly one argument equal to "interact"; something like "interact -p x"
   * goes to the parser and is rejected there.
   */
  def isInteract(args: Seq[String]) =
    args.size == 1 && args.head == "interact"

  // The launch arguments decide the mode: a lone "interact" starts the loop, and anything else is
  // one run that exits.
  if (isInteract(args)) {
    // Interactive mode runs until standard input ends.
    breakable { while (true) {
      // This is logged before every read, so it appears again before each line is read.
      logger.info("start interacting mode ...")
      // readLine blocks until a line arrives and returns null once standard input is closed.
      val line = StdIn.readLine()
      // break leaves the enclosing breakable block, which ends the loop and with it the program.
      if (line == null) break
      // Surrounding spaces are trimmed and runs of whitespace split the arguments, so "convert  -p
      // a.proto" gives three arguments. A blank line gives one empty-string argument, not none.
      // Quoting is not understood, so a path containing spaces is split.
      val args = line
        .trim
        .split("\\s+")
      // Starting a nested session is refused and logged, and the loop goes on to the next line.
      if (isInteract(args)) {
        logger.error("can't start interacting mode in interacting mode")
      } else {
        // autoExit is false, so a failing or badly formed command only logs its error and the
        // session keeps reading.
        handleNonInteractArgs(args, false)
      }
    } }
  } else {
    // Launch arguments are handled once, and the process exits with the status chosen in
    // handleNonInteractArgs.
    handleNonInteractArgs(args, true)
  }

}
