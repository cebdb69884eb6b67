/*
 * Models how protobuf messages are laid out in Excel sheets and how each cell is rendered.
 * CellType values nest (Array wraps one atom, MessageInline holds tagged sub-types) and print
 * themselves recursively with growing indentation. ExcelFileMeta groups the base sheets with the
 * dependent sheets, split into those in the same file and those in other files keyed by path, and
 * derives config and output file names for each wrapper name. Column metas are either atom
 * columns, one cell carrying a name stack, or compound columns that hold sub-columns.
 */
package jalmenex.pbjson.excel

import jalmenex.pbjson._
import jalmenex.pbjson.proto._
import jalmenex.pbjson.NameOps._
import cats.data.NonEmptyList
import org.apache.commons.io.FilenameUtils

/**
  * 描述如何渲染单元格
  */
sealed trait CellType {
  def toSimpleString: String
  /**
   * The default ignores indentLevel; only MessageInline and Enum override it to print multi-line
   * blocks, while Array passes the level through to its element.
   */
  def toReadableString(indentLevel: Int): String = toSimpleString
  def typeName: NonEmptyList[RichName]
}

/**
 * Array takes only an AtomCellType, so arrays of arrays cannot be expressed.
 */
sealed trait AtomCellType extends CellType

object CellTypes {
  val indentString = "  "
  case class Base(baseType: ProtoBaseType) extends AtomCellType {
    def toSimpleString: String = baseType.toString
    def typeName: NonEmptyList[RichName] = NonEmptyList.of(RichName(toSimpleString, None))
  }

  case class MessageRef(message: AccurateMessage,  // 引用消息的Excel数据
                        externalPath: Option[String] // 外部文件路径，如果和消息定义在同一个文件那么为None, 如果不是则为Excel文件的相对路径
                       ) extends AtomCellType {
    def typeName = message.fullName
    def toSimpleString: String = externalPath match {
      case None => s"message ref to (${typeName.toReadableString})"
      case Some(path) => s"message ref to (${typeName.toReadableString}) [${path}]"
    }
  }

  case class MessageInline(message: AccurateMessage,  // 引用消息的Excel数据
                           taggedTypes: List[(RichName, CellType)]
                          ) extends AtomCellType {
    def typeName = message.fullName
    def toSimpleString: String = s"inline message (${typeName.toReadableString})"

    /**
     * Each field goes on its own line one level deeper, with a comma after every field but the
     * last, and nested types print at that deeper level so their braces line up. For example, at
     * level 0 with one field a of int32 the result is "inline message (X) {\n  a: int32\n}"; with
     * no fields mkString still yields "\n\n" between the braces.
     */
    override def toReadableString(indentLevel: Int): String = {
      val content = taggedTypes.map{
        case (rname, typ) =>
          s"${indentString * (indentLevel + 1)}${rname.readableName}: ${typ.toReadableString(indentLevel + 1)}"
      }.mkString("\n", ",\n", "\n")

      s"inline message (${typeName.toReadableString}) {${content}${indentString * indentLevel}}"
    }
  }

  case class Enum(typeName: NonEmptyList[RichName],
                  vals: List[(RichName, Int)]
                 ) extends AtomCellType {
    def toSimpleString: String = s"enum (${typeName.toReadableString})"

    override def toReadableString(indentLevel: Int): String = {
      val subIndent = indentString * (indentLevel+1)
      // Unlike the inline message, values are separated by newlines only, with no commas, and
      // names use toInfoString rather than readableName.
      val content = vals.map(p => s"${p._1.toInfoString} = ${p._2}").mkString(s"\n${subIndent}", s"\n${subIndent}", "\n")
      s"enum (${typeName.toReadableString}) {${content}${indentString * indentLevel}}"
    }
  }

  case class UserParsed(typ: AccurateType, parser: UserDefinedParser) extends AtomCellType {
    def typeName: NonEmptyList[RichName] = typ.fullName
    def toSimpleString: String = s"${typeName.toReadableString} (parsed by '${parser.note}')"
  }

  case class Array(typ: AtomCellType) extends CellType {
    def toSimpleString: String = s"array of (${typ.toSimpleString})"
    override def toReadableString(indentLevel: Int): String = {
      s"array of (${typ.toReadableString(indentLevel)})"
    }
    /**
     * The array reports its element's type name, so an array and its element share one typeName.
     */
    def typeName = typ.typeName
  }
}

/**
  * Excel2Json的对应关系
  */
case class ExcelFileMeta(wrapperName: NonEmptyList[RichName],
                         wrapperMessage: AccurateMessage,
                         baseSheets: List[BaseSheetMeta],
                         internalDependentSheets: Map[NonEmptyList[String], DependentSheetMeta], // 在本文件的非基表sheet
                         externalDependentSheets: Map[String, Map[NonEmptyList[String], DependentSheetMeta]] // 在外部文件的非基表sheet
                        ) {
  /**
    * @param excelExts 用户指定的Excel文件扩展名(有可能输入的文件是csv)
    * @param jsonExt 用户指定的输出文件扩展名
    */
  def getWrapperPaths(excelExts: NonEmptyList[String], jsonExt: String): List[WrapperPath] = {

    // If the message declares no wrapper names, the result is an empty list, because the companion
    // maps over that list.
    val userSpecificNames = wrapperMessage.attribute.wrapperNames
    ExcelFileMeta.getWrapperPaths(
      wrapperName,
      userSpecificNames,
      excelExts,
      jsonExt
    )
  }

}

object ExcelFileMeta {
  /**
   * Returns one WrapperPath per user wrapper name. Extensions are joined by plain concatenation,
   * so they must carry their own dot. Example with configExtensions [".xlsx", ".csv"] and
   * outputExtension ".json": configName "data" has no extension, so it becomes ["data.xlsx",
   * "data.csv"] and the output name becomes "data.json". A configName of "data.xlsx" is kept as
   * the only name.
   */
  def getWrapperPaths(defaultWrapperFullName: NonEmptyList[RichName],
                      userSpecificWrapperNames: List[WrapperName],
                      configExtensions: NonEmptyList[String],
                      outputExtension: String
                     ): List[WrapperPath] = {
    // These names are used only for entries whose configName is None.
    val defaultCfgNames = configExtensions.map(ext => s"${defaultWrapperFullName.toCodeString}${ext}")

    userSpecificWrapperNames.map {
      wname =>
        val cfgNames = wname.configName.map(n => NonEmptyList.one(n)).getOrElse(defaultCfgNames)
        // 用户指定的ConfigName可以不带扩展名(和原始Excel文件一样)
        val lacksExt = FilenameUtils.getExtension(cfgNames.head).isEmpty
        val cfgNamesWithExt = if(!lacksExt) cfgNames else {
          cfgNames.flatMap{
            n =>
              configExtensions.map(ext => n + ext)
          }
        }
        // The default output name comes from the first config name with its extension replaced, so
        // extension order in configExtensions matters.
        val defaultOutName = FilenameUtils.removeExtension(cfgNamesWithExt.head) + outputExtension
        // An outputName without an extension gets outputExtension appended, so "out" becomes
        // "out.json"; "out.txt" is kept as given.
        val outName = wname.outputName.map{
          n =>
            if(FilenameUtils.getExtension(n).isEmpty){
              n + outputExtension
            }else n
        }.getOrElse(defaultOutName)

        WrapperPath(
          cfgNamesWithExt,
          outName
        )
    }
  }
}

/**
  * 如何利用Excel Sheet表达消息
  */
sealed trait SheetStyle

object SheetStyles {
  /**
    * 取材的Sheet是一个CSV文件，在其中垂直垒叠各个消息,  每个消息的表述格式满足Table格式的描述
    */
  case object Section extends SheetStyle

  /**
    * 横向排列的表格
    */
  case object Table extends SheetStyle
}

/**
 * Describes a sheet for a message that is not a base sheet. ExcelFileMeta keys these by name path,
 * and, for sheets in other files, first by file path.
 */
case class DependentSheetMeta(fullSheetName: NonEmptyList[RichName],
                              columns: List[ColumnMeta],
                              associateMessage: AccurateMessage
                             )

/**
  * 基表指消息中不是嵌套在其他消息体里的那些消息所定义的Sheet
  * 一对一: 单个消息单个sheet
  * 一对多: 单个消息被展开成多个sheet （非repeated字段的消息字段展开）
  * 多对一: 多个消息被融合到一个sheet （repeated字段）
  */
sealed trait BaseSheetMeta

object BaseSheetMetas {
  /**
   * Links a single sheet to the message field it fills, with the style that says whether messages
   * are stacked in sections or laid out as a table.
   */
  case class SingleSheetMeta(fullName: NonEmptyList[RichName],
                             style: SheetStyle,
                             columns: List[ColumnMeta],
                             associateField: AccurateMessageField
                            ) extends BaseSheetMeta

  /**
    * 按照关联字段嵌套的消息类型，展开其子字段对应的Sheet
    */
  case class ExpandNonRepeatedSheetMeta(associateField: AccurateField, sheets: List[BaseSheetMeta]) extends BaseSheetMeta
  /**
   * Each element is a non-repeated expansion of the same field, held in a Stream so elements are
   * computed only when accessed.
   */
  case class ExpandRepeatedSheetMeta(associateField: AccurateField, sheets: Stream[ExpandNonRepeatedSheetMeta]) extends BaseSheetMeta
}



sealed trait ColumnMeta {
  def name: RichName
  def readableName: String
  def notes: List[String]
}

sealed trait AtomColumnMeta extends ColumnMeta {
  def typ: CellType

  def name: RichName

  def readableName: String

  /**
   * fullName is nameStack reversed, so a stack [c, b, a] gives [a, b, c].
   */
  def fullName = nameStack.reverse

  def nameStack: NonEmptyList[RichName]
}

sealed trait CompoundColumnMeta extends ColumnMeta {
  /**
    * 只有组合类型才会有子列
    */
  def subColumns: Seq[ColumnMeta]
}

object ColumnMetas {

  object Atom {
    /**
     * The header text comes from the supplied combineFullName applied to fullName, so the caller
     * decides how nested names are joined.
     */
    case class BasicMessageFieldColumnMeta(typ: CellType,
                                           nameStack: NonEmptyList[RichName],
                                           combineFullName: NonEmptyList[RichName] => String,
                                           associateField: AccurateMessageField
                                          ) extends AtomColumnMeta {
      def name: RichName = associateField.name
      def defaultVal: Option[ProtoValue] = associateField.defaultVal
      def notes: List[String] = associateField.attribute.notes
      def readableName: String = combineFullName(fullName)
    }

    /**
     * Mirrors the message-field column but also keeps the owning oneof, and it exposes no default
     * value.
     */
    case class BasicOneofFieldColumnMeta(typ: CellType,
                                         nameStack: NonEmptyList[RichName],
                                         combineFullName: NonEmptyList[RichName] => String,
                                         associateOneof: AccurateMessageOneof,
                                         associateField: AccurateMessageOneofField
                                        ) extends AtomColumnMeta {
      def name: RichName = associateField.name
      def notes: List[String] = associateField.attribute.notes
      def readableName: String = combineFullName(fullName)
    }

  }

  object Compound {

    /**
      * 场景举例：名字是嵌套消息的名字，值留空（对于嵌套消息字段的各个子字段）。用户填好子字段的内容即可。
      */
    case class NonRepeatedExpandMessageField(subColumns: List[ColumnMeta],
                                             associateField: AccurateMessageField
                                            ) extends CompoundColumnMeta {
      def name: RichName = associateField.name
      /**
       * Compound columns return a descriptive label here rather than a header built from a name
       * stack.
       */
      def readableName: String = s"expand message filed (${name.toReadableString})"
      def notes: List[String] = associateField.attribute.notes

    }

    /**
     * Sub-columns are kept in a Stream, so they are built only as they are read.
     */
    case class RepeatedExpandMessageField(subColumns: Stream[ColumnMeta],
                                          associateField: AccurateMessageField) extends CompoundColumnMeta {
      def name: RichName = associateField.name
      def readableName: String = s"expand array (${name.toReadableString})"
      def notes: List[String] = associateField.attribute.notes
    }

    case class ExpandOneofField(subColumns: List[ColumnMeta],
                                associateOneof: AccurateMessageOneof,
                                associateField: AccurateMessageOneofField) extends CompoundColumnMeta {
      def name: RichName = associateField.name
      def readableName: String = s"oneof field (${name.toReadableString})"
      def notes: List[String] = associateField.attribute.notes
    }

    // oneof字段组，字段不展开
    case class Oneof(subColumns: List[ColumnMeta],
                     associateOneof: AccurateMessageOneof) extends CompoundColumnMeta {
      /**
       * The name and label come from the oneof group itself, and notes are always empty because no
       * field attribute is consulted.
       */
      def name: RichName = associateOneof.name
      def readableName: String = s"oneof (${name.toReadableString})"
      def notes: List[String] = Nil
    }
  }
}
