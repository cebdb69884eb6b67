/*
 * Holds the fixed help and usage texts of the pbjson command line as string constants, grouped
 * into nested objects. Global has the usage examples and the hints for options shared across
 * subcommands, Commands has one description per subcommand, and each later object has the option
 * hints of a single subcommand. Every text is built with stripMargin, so the source indentation up
 * to each '|' is dropped. Five hints embed the shared switchWarning through string interpolation.
 * The objects only hold values and call nothing else.
 */
package jalmenex.pbjson.cli

object ConstText {

  /**
   * Shared warning line that is interpolated into the hints of risky switches. It contains no '|'
   * margin character, so stripMargin leaves it exactly as written. Being private to ConstText, it
   * is still visible to the nested objects below.
   */
  private val switchWarning = """[WARN] Turn on it only if you really need this !""".stripMargin

  /**
   * Texts that are not tied to one subcommand: the usage examples and the hints for options that
   * several subcommands accept.
   */
  object Global {
    /**
     * Short usage listing with one plain invocation per subcommand. It starts with an empty line
     * because the literal opens with a newline before the first '|'.
     */
    val simpleExample: String =
      """
        |Simple Examples:
        |java -jar pbjson.jar --help
        |java -jar pbjson.jar listwrapper -p main.proto
        |java -jar pbjson.jar initexcel -p main.proto
        |java -jar pbjson.jar initjson -p main.proto
        |java -jar pbjson.jar update -p main.proto -i excel_dir
        |java -jar pbjson.jar convert -p main.proto -i excel_dir
        |java -jar pbjson.jar codegen -p main.proto --templates tmpl.js --language js
        |""".stripMargin
    /**
     * Longer usage listing that pairs each minimal invocation with fuller ones. It shows
     * comma-separated -m message lists, repeated -I proto paths and the enum and JSON style
     * switches, all written on one line per command.
     */
    val example: String =
      """Examples:
        |
        |  java -jar pbjson.jar listwrapper -p main.proto
        |
        |  java -jar pbjson.jar initexcel -p main.proto
        |  java -jar pbjson.jar initexcel -I proto_dir -p main.proto -o out -m pkg.MsgXXX,pkg.MsgYYY --ignore_package
        |
        |  java -jar pbjson.jar initjson -p main.proto
        |  java -jar pbjson.jar initjson -I proto_dir -p main.proto --enum_style number --json_style compact
        |  java -jar pbjson.jar initjson -I proto_dir -p main.proto -o out -m pkg.MsgXXX,pkg.MsgYYY --ignore_package --add_exemplar
        |
        |  java -jar pbjson.jar update -p main.proto -i excel_dir
        |  java -jar pbjson.jar update -I proto_dir -p main.proto -i excel_dir -o excel_dir -m pkg.MsgXXX,pkg.MsgYYY --ignore_package
        |
        |  java -jar pbjson.jar convert -p main.proto -i excel_dir
        |  java -jar pbjson.jar convert -I proto_dir -p main.proto -i excel_dir --enum_style number --json_style compact
        |  java -jar pbjson.jar convert -I proto_dir -p main.proto -i excel_dir -o out -m pkg.MsgXXX,pkg.MsgYYY --ignore_package --add_exemplar
        |
        |  java -jar pbjson.jar codegen -p main.proto --templates tmpl.js --language js
        |  java -jar pbjson.jar codegen -I proto_dir -p main.proto -i template_dir --templates tmpl.js,tmpl.d.ts --language js
        |""".stripMargin
    /**
     * Like most hints below, the text opens with a newline and ends with one. Each hint therefore
     * renders as an indented block set on its own lines.
     */
    val helpHint: String =
      """
        |    Print help information.
        |""".stripMargin
    val protoFileHint: String =
      """
        |    Specify the input root protobuf meta file for PB-JSON
        |    to start parsing.
        |""".stripMargin
    /**
     * Describes multiple ordered import directories, with the current working directory used when
     * none are given.
     */
    val protoPathsHint: String =
      """
        |    Specify the directory in which to search for imports. May
        |    specify multiple directories; directories will be
        |    searched in order. If not given, the current working
        |    directory is used.
        |""".stripMargin
    val libraryPathsHint: String =
      """
        |    Specify the directory in which to search for javascript
        |    library files. Files specified by @load comment will be
        |    find in library paths. May specify multiple directories,
        |    directories will be searched in order. If not given,
        |    parent path of the jar file will be searched by default.
        |""".stripMargin
    val outputDirHint: String =
      """
        |    Specify the directory for output files. If not given,
        |    the output path will be set to current directory.
        |""".stripMargin
    /**
     * Lists the accepted logging level words, from off to all.
     */
    val logLevelHint: String =
      """
        |    Specify the logging level, LEVEL must be one of:
        |    off/error/warn/info/debug/trace/all
        |""".stripMargin
    val ignorePackageHint: String =
      """
        |    If set, default file name and dependent sheet name will
        |    not contain package name. By default, file names and
        |    dependent sheet names will contain full package name as
        |    prefix.
        |""".stripMargin
    /**
     * The three cell styles named here are expand, inline and reference, with expand as the stated
     * default.
     */
    val defaultStyleHint: String =
      """
        |    Specify the default Excel cell content style, must be one
        |    of expand/inline/reference. If not given, expand will be
        |    use by default.
        |""".stripMargin
    /**
     * The stated default count of expanded repeated items is 3. For example, with a start index of
     * 0 the columns would be tagged field@0, field@1 and field@2 under the default '@' separator.
     */
    val arraySizeHint: String =
      """
        |    Specify the config item count of expand repeated field.
        |    If not given, 3 will be use by default.
        |""".stripMargin
    val configExtensionNamesHint: String =
      """
        |    Specify the default extension names of config files.
        |    Config files with each extension names will be search one
        |    by one. If not given, the extension names will be
        |    '.xlsx/.xlsm/.xls' by default.
        |""".stripMargin
    /**
     * Pairs with arraySizeHint: this sets the first index number, while arraySizeHint sets how
     * many items are expanded.
     */
    val arrayStartIndexHint: String =
      """
        |    Specify the start index number of expanded repeated
        |    field. If not given, 0 will be use by default.
        |""".stripMargin
    val expandReferenceArrayHint: String =
      """
        |    If set, repeated message reference will be expanded
        |    to multi columns.
        |    By default, repeated message reference will only
        |    associate with one column, represent as inline array.
        |""".stripMargin
    val disableFloatTypeHint: String =
      """
        |    If set, `float` and `double` will be illegal types in
        |    proto file.
        |""".stripMargin
    /**
     * Uses the s interpolator so switchWarning is inserted before stripMargin runs. The warning
     * line ends up on its own line, indented like the text after it.
     */
    val noColumnFullNameSeparatorHint: String =
      s"""
        |    $switchWarning
        |    If set, there will no be separator between expanded field
        |    name and it's field name. By default, the column tag will
        |    be:
        |      "<field name>.<sub field name>".
        |""".stripMargin
    /**
     * Same structure as the column separator hint, but for the '@' placed between a repeated field
     * name and its index.
     */
    val noArrayNameSeparatorHint: String =
      s"""
        |    $switchWarning
        |    If set, there will no be separator between expanded
        |    repeated field name and it's index number. By default,
        |    the column tag will be:
        |      "<field name>@<index>".
        |""".stripMargin
    /**
     * Same structure as the previous two hints, but for the ':' placed between a oneof name and
     * the chosen field name.
     */
    val noOneofNameSeparatorHint: String =
      s"""
        |    $switchWarning
        |    If set, there will no be separator between expanded oneof
        |    name and oneof field name. By default, the column tag
        |    will be:
        |      "<oneof name>:<oneof field name>".
        |""".stripMargin
    /**
     * The last switch carrying the shared warning in Global.
     */
    val acceptNameWithSpecialCharsHint: String =
      s"""
        |    $switchWarning
        |    If set, PB-JSON will not reject names with special
        |    characters, which means some conflicts may occurs.
        |""".stripMargin
  }

  /**
   * One description per subcommand, including transproto and interact, which have no example in
   * Global.
   */
  object Commands {
    val listWrapperHint: String =
      """
        |    List all wrapper messages in the given .proto meta file.
        |""".stripMargin
    val initExcelHint: String =
      """
        |    Create init Excel config files for .proto meta file.
        |    It will generate Excel skeleton files for each wrapper
        |    messages.
        |""".stripMargin
    val initJsonHint: String =
      """
        |    Create init JSON config file for .proto meta file.
        |    It will generate JSON skeleton files for each wrapper
        |    messages.
        |""".stripMargin
    val updateHint: String =
      """
        |   Update current Excel config file with .proto meta file.
        |""".stripMargin
    val convertHint: String =
      """
        |    Convert Excel config files to JSON files base on .proto
        |    meta file.
        |""".stripMargin
    /**
     * Lists the language keywords accepted for code generation as "language -> keyword" pairs.
     */
    val codeGenHint: String =
      """
        |    Generate code file of the specified language base on
        |    .proto meta data and template file.
        |    Current support languages:
        |      C++ -> cpp
        |      JavaScript -> js/javascript
        |""".stripMargin
    val transProtoHint: String =
      """
        |    Transform .proto meta file. It can be useful if you not
        |    only want to filter out config data by tag, but also want
        |    to filter out fields by tag.
        |""".stripMargin
    val interactHint: String =
      """
        |    Start with interacting mode.
        |    PB-JSON won't exit after executing commands.
        |""".stripMargin
  }

  /**
   * Holds no values; the listwrapper subcommand relies only on the Global hints.
   */
  object ListWrapper {

  }

  /**
   * Hints specific to the initexcel subcommand.
   */
  object InitExcel {
    /**
     * The quoted pattern is a comma-separated list in which each message may name an Excel file
     * after ':' and an output file in parentheses. For example, pkg.A:a(out_a),pkg.B gives pkg.B
     * neither.
     */
    val messageNamesHint: String =
      """
        |    Specify messages full code names (including package
        |    prefix) for creating init Excel files. May specify
        |    multiple messages. If not given, all wrapper messages
        |    will be used to create associated init Excel files.
        |    Support style like:
        |    `MESSAGE1:EXCEL1(OUTPUT1),MESSAGE2:EXCEL2(OUTPUT2)...`
        |    to specific Excel config name and output JSON file name,
        |    where `:EXCEL` and `(OUTPUT)` are optional.
        |""".stripMargin
    /**
     * Row numbers here are 1-based. A value of 3 means rows 1 and 2 are skipped and row 3 holds
     * the tags.
     */
    val tableSheetTagRowIndexHint: String =
      """
        |    Specify the tag row index of table sheets (start from 1),
        |    all rows before the given row will be ignore. If not
        |    given, the row 1 will be use as the tag row.
        |""".stripMargin
    val dependentSheetTagRowIndexHint: String =
      """
        |    Specify the tag row index of dependent sheets (start from
        |    1), all rows before the given row will be ignore. If not
        |    given, the row 1 will be use as the tag row.
        |""".stripMargin
  }

  /**
   * Hints specific to the initjson subcommand. Its message list uses the same
   * MESSAGE:EXCEL(OUTPUT) pattern as initexcel.
   */
  object InitJson {
    val messageNamesHint: String =
      """
        |    Specify messages full code names (including package
        |    prefix) for creating init JSON config files. May specify
        |    multiple messages. If not given, all wrapper messages
        |    will be used to create associated init JSON config files.
        |    Support style like:
        |    `MESSAGE1:EXCEL1(OUTPUT1),MESSAGE2:EXCEL2(OUTPUT2)...`
        |    to specific Excel config name and output JSON file name,
        |    where `:EXCEL` and `(OUTPUT)` are optional.
        |""".stripMargin
  }

  /**
   * Hints specific to the update subcommand, covering input directories, message selection and tag
   * row positions.
   */
  object Update {
    val inputPathsHint: String =
      """
        |    Specify the directory in which to search for input Excel
        |    files. May specify multiple directories; directories will
        |    be searched in order.
        |""".stripMargin
    val messageNamesHint: String =
      """
        |    Specify messages full code names (including package
        |    prefix) for updating Excel files. May specify multiple
        |    messages. If not given, all wrapper messages will be used
        |    to update associated Excel files. Support style like:
        |    `MESSAGE1:EXCEL1(OUTPUT1),MESSAGE2:EXCEL2(OUTPUT2)...`
        |    to specific Excel config name and output JSON file name,
        |    where `:EXCEL` and `(OUTPUT)` are optional.
        |""".stripMargin
    /**
     * Describes a switch that creates a fresh init file when the file to update does not exist.
     */
    val initIfNotExistedHint: String =
      """
        |    If set, a new init Excel file will be create if the
        |    update target file not existed.
        |""".stripMargin
    val tableSheetTagRowIndexHint: String =
      """
        |    Specify the tag row index of table sheets (start from
        |    1), all rows before the given row will be ignore. If not
        |    given, the row 1 will be use as the tag row.
        |""".stripMargin
    val dependentSheetTagRowIndexHint: String =
      """
        |    Specify the tag row index of dependent sheets (start from
        |    1), all rows before the given row will be ignore. If not
        |    given, the row 1 will be use as the tag row.
        |""".stripMargin
  }

  /**
   * Hints specific to the convert subcommand, the largest group, covering filtering, output
   * formatting and sheet layout.
   */
  object Convert {
    val inputPathsHint: String =
      """
        |    Specify the directory in which to search for input Excel
        |    files. May specify multiple directories; directories will
        |    be searched in order.
        |""".stripMargin
    val messageNamesHint: String =
      """
        |    Specify messages full code names (including package
        |    prefix) for updating Excel files. May specify multiple
        |    messages. If not given, all wrapper messages will be used
        |    to update associated Excel files. Support style like:
        |    `MESSAGE1:EXCEL1(OUTPUT1),MESSAGE2:EXCEL2(OUTPUT2)...`
        |    to specific Excel config name and output JSON file name,
        |    where `:EXCEL` and `(OUTPUT)` are optional.
        |""".stripMargin
    val filterTagHint: String =
      """
        |    Specify a tag to filter exported fields. Fields with
        |    @tag comment will be exported to the JSON file only if
        |    that comment contains the given tag.
        |    If a field does not contain @tag comment, it will be
        |    exported no matter what TAG is.
        |""".stripMargin
    val addExemplarHint: String =
      """
        |    If set, the output JSON file will contain an exemplar.
        |""".stripMargin
    val fillInEmptyDataHint: String =
      """
        |    If set, the message fields with no data will be fill in
        |    with default value.
        |""".stripMargin
    /**
     * Names the two JSON layouts, with pretty as the default.
     */
    val jsonStyleHint: String =
      """
        |    Specify the JSON format style, STYLE must be one of:
        |    pretty/compact. If not given, pretty will be used as the
        |    default style.
        |""".stripMargin
    /**
     * Names the two enum output forms, with enum names as strings as the default.
     */
    val enumStyleHint: String =
      """
        |    Specify the output enum style, STYLE must be one of:
        |    string/number. If not given, string will be used as the
        |    default style.
        |""".stripMargin
    /**
     * Without this option, a date-formatted cell yields its underlying number as text.
     */
    val forceTimestampFormatHint: String =
      """
        |    Specify a timestamp format. If a cell is formatted as
        |    date time, it will be convert to date time string with
        |    the given format. By default, the underlying number will
        |    be return as the final string.
        |""".stripMargin
    val tableSheetTagRowIndexHint: String =
      """
        |    Specify the tag row index of table sheets (start from 1),
        |    all rows before the given row will be ignore. If not
        |    given, the row 1 will be use as the tag row.
        |""".stripMargin
    val dependentSheetTagRowIndexHint: String =
      """
        |    Specify the tag row index of dependent sheets (start from
        |    1), all rows before the given row will be ignore. If not
        |    given, the row 1 will be use as the tag row.
        |""".stripMargin
    /**
     * The one convert switch that carries the shared warning. It describes dropping the top-level
     * object when it has a single field and writing that field's value directly.
     */
    val unwrapSingleFieldObjectHint: String =
      s"""
        |    $switchWarning
        |    If set, output JSON with only one field will be unwrap,
        |    which means the top level object will be remove and the
        |    value of the first field (array or object) will be write
        |    out directly.
        |""".stripMargin
    val outputExtensionNameHint: String =
      """
        |    Specify the default extension name of output files. If
        |    not given, the extension name will be '.pb.json' by
        |    default.
        |""".stripMargin
    /**
     * The '|' markers sit one column further in than in the other hints. stripMargin strips all
     * leading whitespace before '|', so the output is indented like every other hint.
     */
    val checkKeyConflictHint: String =
      """
         |    If set, table sheet with duplicate key fields will be
         |    rejected.
         |""".stripMargin
  }

  /**
   * Hints specific to the codegen subcommand: template names, target language, template search
   * paths and a data dump switch.
   */
  object CodeGen {
    val templatesHint: String =
      """
        |    Specify the code template names for generating code.
        |""".stripMargin
    /**
     * Lists the language keywords accepted by the option as cpp, js, javascript, cs, csharp, go
     * and golang.
     */
    val languageHint: String =
      """
        |    Specify the output code language. The output code style
        |    will different from one code to another. LANG can only be
        |    cpp/js/javascript/cs/csharp/go/golang now.
        |""".stripMargin
    val inputPathsHint: String =
      """
        |    Specify the directory in which to search for input
        |    template files. May specify multiple directories;
        |    directories will be searched in order.
        |""".stripMargin
    /**
     * Describes writing the metadata fed to templates into the output directory.
     */
    val dumpDataHint: String =
      """
        |    If set, dump the code gen meta data to output directory,
        |    which will be fed to the template file for generating
        |    code.
        |""".stripMargin
  }
}
