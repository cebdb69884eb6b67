package jalmenex.pbjson.proto

import jalmenex.pbjson._
import jalmenex.pbjson.NameOps._
import cats._
import cats.data.NonEmptyList

import scala.util.parsing.input.{Position}

object ShowRichProtoElement {
  implicit val showRichProtoElement: Show[RichProtoElement] = Show.show[RichProtoElement](_.toInfoString)
}

object ShowRichUserDefinedType {
  implicit val showRichUserDefinedType: Show[RichUserDefinedType] =
    Show.show[RichUserDefinedType](_.toInfoString)
}

sealed trait RichProtoElement {
  def name: RichName
  def codeName: String = name.codeName
  def toInfoString: String = s"""${name.toInfoString} [at $posString]"""

  // for error reporting
  def pos: Position   = origin.pos
  def posString: String = origin.posString

  def comments: List[RawCommentLine] = origin.comments

  /**
   * Position, position text and comments all come from this parsed element, so positions in error
   * messages point back at the source.
   */
  def origin: FullNameProtoElement
}

sealed trait RichProtoRootElement extends RichProtoElement

/**
 * Sealed with the three cases in RichTypes, so matches on a field's type are checked for
 * exhaustiveness.
 */
sealed trait RichType

object RichTypes {
  /** Base type
    * Example:
    * {{{
    *   int32
    * }}}
    */
  case class BaseType(baseType: ProtoBaseType) extends RichType

  /** Message type, including top level and inner definition
    * Example:
    * {{{
    *  .google.protobuf.Timestamp
    * }}}
    */
  case class MessageType(fullName: NonEmptyList[String]) extends RichType

  /** Enum type, including top level and inner definition
    * Example:
    * {{{
    *   .google.protobuf.NullValue
    * }}}
    */
  case class EnumType(fullName: NonEmptyList[String]) extends RichType
}

sealed trait ContentStyle

object ContentStyles {
  /**
   * toString gives the lowercase name, so any text built from a style depends on these exact
   * strings.
   */
  case object Reference extends ContentStyle {
    override def toString: String = "reference"
  }

  case object Inline extends ContentStyle {
    override def toString: String = "inline"
  }

  case object Expand extends ContentStyle {
    override def toString: String = "expand"
  }
}

/** Represents user defined [[com.google.protobuf.descriptor.DescriptorProto]] and [[com.google.protobuf.descriptor.EnumDescriptorProto]]
  */
sealed trait RichUserDefinedType extends RichProtoElement {
  def fullName: NonEmptyList[RichName]
  /**
   * Maps each path segment separately, so the result has as many segments as fullName.
   */
  def fullCodeName: NonEmptyList[String] = fullName.map(_.codeName)
  /**
   * User-defined types print their whole path instead of the short name, so nested types with the
   * same short name stay distinguishable in messages.
   */
  override def toInfoString: String = s"""${fullName.toInfoString} [at $posString]"""
}

case class WrapperName(
    // optional JS config name. For example, we can configure the wrapper name with `long` to a `Int64Value` type
    // If this is prefixed with ".", it means it's a full name. Otherwise it's a short name. Short name is scoped
    // by the proto package.
    configName: Option[String],
    // rendered JS wrapper name. If it's set, we need to generate an import statement in the script block.
    outputName: Option[String]
)

/**
  * @param wrapperNames JS container related, for example: Array|Iterable|List|ScalaArray|Seq|Vector|Set|...
  */
case class MessageAttribute(wrapperNames: List[WrapperName], userDefinedParser: Option[String], notes: List[String])

case class RichMessage(
    name: RichName,
    fullName: NonEmptyList[RichName],
    items: List[RichMessageItem],
    userDefinedTypes: List[RichUserDefinedType],
    attribute: MessageAttribute,
    origin: FullNameMessage
) extends RichUserDefinedType

case class MessageFieldAttribute(
    style: ContentStyle,
    externalPath: Option[String],
    defaultVal: Option[String],
    tags: Set[String],
    isKey: Boolean,
    isHide: Boolean,
    userDefinedParser: Option[String],
    notes: List[String]
)

case class RichMessageField(
    name: RichName,
    typ: RichType,
    attribute: MessageFieldAttribute,
    origin: FullNameMessageField
) extends RichMessageItem {
  /**
   * Repetition is read from the origin element because RichType does not record it.
   */
  def isRepeated: Boolean = origin.isRepeated
  def num: Int            = origin.num
}

case class MessageOneofAttribute(tags: Set[String], isHide: Boolean)

case class RichMessageOneof(
    name: RichName,
    fields: List[RichMessageOneofField],
    attribute: MessageOneofAttribute,
    origin: FullNameMessageOneof
) extends RichMessageItem

case class MessageOneofFieldAttribute(
    style: ContentStyle,
    externalPath: Option[String],
    userDefinedParser: Option[String],
    notes: List[String]
)

case class RichMessageOneofField(
    name: RichName,
    typ: RichType,
    attribute: MessageOneofFieldAttribute,
    origin: FullNameMessageOneofField
) extends RichProtoElement {
  def num: Int = origin.num
}

/**
 * Message items are plain fields and oneofs. Oneof fields are not items, so they can only appear
 * inside a RichMessageOneof's fields list.
 */
sealed trait RichMessageItem extends RichProtoElement

case class EnumAttribute(userDefinedParser: Option[String], notes: List[String])

case class RichEnum(
    name: RichName,
    fullName: NonEmptyList[RichName],
    fields: List[RichEnumField],
    attribute: EnumAttribute,
    origin: FullNameEnum
) extends RichUserDefinedType

case class EnumFieldAttribute(notes: List[String])

case class RichEnumField(name: RichName, attribute: EnumFieldAttribute, origin: FullNameEnumField)
    extends RichProtoElement {
  /**
   * An enum constant's value is the number parsed for it in the origin element.
   */
  def value: Int = origin.num
}

case class RichProtoFile(
    userDefinedTypes: Map[NonEmptyList[String], RichUserDefinedType], // all user defined type in this file, including imported ones
    imports: List[RichProtoFile], // imported files
    loadJSFiles: List[String],    // runtime js file names need to load

    // original info
    origin: FullNameProtoFile
) {
  def filePackage: Option[NonEmptyList[String]] = origin.filePackage
  def fileName: String                          = origin.fileName
  def headComments: List[RawCommentLine]        = origin.headComments
  def options: List[RawOption]                  = origin.options
}
