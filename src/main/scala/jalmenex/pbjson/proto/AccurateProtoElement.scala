/*
 * Wraps each parsed proto element in an accurate form that keeps its rich origin and forwards
 * position, comments, info string and attributes to it, while adding resolved field types and full
 * names. Every full name is split into a package part of plain strings and a non-empty type part
 * of rich names, and both code and readable variants are derived from them lazily. Field types are
 * either base types or references to the resolved message or enum, whose name parts they reuse.
 * Items, nested types and enum fields nest inside messages and enums, and AccurateProtoFile holds
 * them keyed by name lists with filtered views by kind.
 */
package jalmenex.pbjson.proto

import cats._
import cats.data._
import jalmenex.pbjson._

import scala.util.parsing.input.Position

/**
 * Renders a message through toInfoString, which is taken unchanged from the rich origin.
 */
object ShowAccurateMessage {
  implicit val showAccurateMessage: Show[AccurateMessage] = Show.show(_.toInfoString)
}

/**
 * Same rendering as for messages, usable for any enum or message through the common trait.
 */
object ShowAccurateUserDefinedType {
  implicit val showAccurateUserDefinedType: Show[AccurateUserDefinedType] = Show.show(_.toInfoString)
}

/* Richer, Accurate */
sealed trait AccurateProtoElement {
  /**
   * Every forwarding member below reads from origin, and each concrete class narrows it to its own
   * rich element type.
   */
  def origin: RichProtoElement
  def name: RichName = origin.name
  def codeName: String = origin.codeName
  def pos: Position = origin.pos
  def posString: String = origin.posString
  def toInfoString: String = origin.toInfoString
  def comments: List[RawCommentLine] = origin.comments
}

sealed trait AccurateType {
  def isBaseType: Boolean

  // readable name
  def name: RichName

  // FullName
  def fullNamePackagePart: List[String]
  /**
   * Reads fullCodeNamePackagePart, which is the same list as fullNamePackagePart, and wraps each
   * segment as a RichName with None as its second argument.
   */
  lazy val fullNameRichPackagePart: List[RichName] = fullCodeNamePackagePart.map(RichName(_, None))

  def fullNameTypePart: NonEmptyList[RichName]
  /**
   * fromListUnsafe cannot fail because the type part is non-empty; package a.b with type part
   * Outer, Inner yields four names.
   */
  lazy val fullName: NonEmptyList[RichName] = NonEmptyList.fromListUnsafe(fullNameRichPackagePart ++ fullNameTypePart.toList)

  /* CodeName */
  lazy val codeName: String = name.codeName
  /**
   * Package segments are plain strings, so code and readable package parts are that list
   * unchanged; only type part segments are converted.
   */
  lazy val fullCodeNamePackagePart: List[String] = fullNamePackagePart
  lazy val fullCodeNameTypePart = fullNameTypePart.map(_.codeName)
  lazy val fullCodeName: NonEmptyList[String] = fullName.map(_.codeName)

  /* Readable Name */
  lazy val fullReadableNamePackagePart: List[String] = fullNamePackagePart
  lazy val fullReadableNameTypePart: NonEmptyList[String] = fullNameTypePart.map(_.readableName)
  lazy val fullReadableName: NonEmptyList[String] = fullName.map(_.readableName)
}

object AccurateTypes {

  /**
   * With an empty package part, the full name is a single RichName built from baseType.toString.
   */
  case class BaseType(baseType: ProtoBaseType) extends AccurateType {
    val isBaseType = true
    lazy val name: RichName = RichName(baseType.toString, None)
    lazy val fullNamePackagePart: List[String] = List()
    lazy val fullNameTypePart = NonEmptyList.of(name)
  }
  /**
   * Takes its names from the resolved message, so the type's full name equals that message's
   * declared full name.
   */
  case class MessageType(associateMessage: AccurateMessage) extends AccurateType {
    val isBaseType = false
    lazy val name: RichName = associateMessage.name
    lazy val fullNamePackagePart: List[String] = associateMessage.fullNamePackagePart
    lazy val fullNameTypePart: NonEmptyList[RichName] = associateMessage.fullNameTypePart
  }
  case class EnumType(associateEnum: AccurateEnum) extends AccurateType {
    val isBaseType = false
    lazy val name: RichName = associateEnum.name
    lazy val fullNamePackagePart: List[String] = associateEnum.fullNamePackagePart
    lazy val fullNameTypePart: NonEmptyList[RichName] = associateEnum.fullNameTypePart
    /**
     * A strict val, so the enum's field-to-value pairs are computed when the EnumType is built,
     * not on first access.
     */
    val values: List[(RichName, Int)] = associateEnum.values
  }

}

/**
 * Shared by plain message fields and oneof fields so that type, style, parser and notes can be
 * handled alike.
 */
sealed trait AccurateField extends AccurateProtoElement {
  def typ: AccurateType
  def style: ContentStyle
  def externalPath: Option[String]
  def userDefinedParser: Option[UserDefinedParser]
  def notes: List[String]
}

sealed trait AccurateMessageItem extends AccurateProtoElement

/**
 * associateMessage is the rich, not accurate, message that declares this field.
 */
case class AccurateMessageField(typ: AccurateType, // Field Type
                                defaultVal: Option[ProtoValue],
                                userDefinedParser: Option[UserDefinedParser],
                                origin: RichMessageField,
                                associateMessage: RichMessage)
    extends AccurateMessageItem
    with AccurateField {
  def attribute: MessageFieldAttribute = origin.attribute
  def style: ContentStyle = attribute.style
  def externalPath: Option[String] = attribute.externalPath
  def isRepeated: Boolean = origin.isRepeated
  def notes: List[String] = attribute.notes
  def num: Int = origin.num
}

/**
 * Holds the member fields of a oneof; those fields are not message items and appear only inside
 * this list.
 */
case class AccurateMessageOneof(fields: List[AccurateMessageOneofField], origin: RichMessageOneof, associateMessage: RichMessage)
    extends AccurateMessageItem {
  def attribute: MessageOneofAttribute = origin.attribute
}

/**
 * Extends AccurateField but not AccurateMessageItem, so it cannot sit directly in
 * AccurateMessage.items, and it has no default value or repeated flag.
 */
case class AccurateMessageOneofField(typ: AccurateType,
                                     userDefinedParser: Option[UserDefinedParser], // User defined parser
                                     origin: RichMessageOneofField,
                                     associateMessage: RichMessage)
    extends AccurateField {
  def attribute: MessageOneofFieldAttribute = origin.attribute
  def style: ContentStyle = attribute.style
  def externalPath: Option[String] = attribute.externalPath
  def notes: List[String] = attribute.notes
  def num: Int = origin.num
}

sealed trait AccurateUserDefinedType extends AccurateProtoElement {
  // FullName
  def fullNamePackagePart: List[String]
  /**
   * Unlike AccurateType, converts fullNamePackagePart directly; both yield the same rich names.
   */
  lazy val fullNameRichPackagePart: List[RichName] = fullNamePackagePart.map(RichName(_, None))

  def fullNameTypePart: NonEmptyList[RichName]
  lazy val fullName: NonEmptyList[RichName] = NonEmptyList.fromListUnsafe(fullNameRichPackagePart ++ fullNameTypePart.toList)

  // CodeName
  lazy val fullCodeNamePackagePart: List[String] = fullNamePackagePart
  lazy val fullCodeNameTypePart: NonEmptyList[String] = fullNameTypePart.map(_.codeName)
  lazy val fullCodeName: NonEmptyList[String] = fullName.map(_.codeName)

  // Readable Name
  lazy val fullReadableNamePackagePart: List[String] = fullNamePackagePart
  lazy val fullReadableNameTypePart: NonEmptyList[String] = fullNameTypePart.map(_.readableName)
  lazy val fullReadableName: NonEmptyList[String] = fullName.map(_.readableName)
}

/* Adding the reference their super element  */
/* The elements inherited from super element is changed to the Accurate version */

case class AccurateEnumField(origin: RichEnumField) extends AccurateProtoElement {
  def attribute: EnumFieldAttribute = origin.attribute
  def value: Int = origin.value
  def notes: List[String] = origin.attribute.notes
}

case class AccurateEnum(fullNamePackagePart: List[String], fullNameTypePart: NonEmptyList[RichName], fields: List[AccurateEnumField], origin: RichEnum)
    extends AccurateUserDefinedType {
  def attribute: EnumAttribute = origin.attribute
  /**
   * Pairs each field's name with its number, keeping the order of fields.
   */
  def values: List[(RichName, Int)] = fields.map(f => (f.name, f.value))
  def notes: List[String] = attribute.notes
}

case class AccurateMessage(fullNamePackagePart: List[String],
                           fullNameTypePart: NonEmptyList[RichName],
                           items: List[AccurateMessageItem],
                           userDefinedTypes: List[AccurateUserDefinedType],
                           origin: RichMessage)
    extends AccurateUserDefinedType {

  def attribute: MessageAttribute = origin.attribute
  /**
   * A message counts as a wrapper when its attribute lists at least one wrapper name.
   */
  def isWrapper: Boolean = attribute.wrapperNames.nonEmpty
  def notes: List[String] = attribute.notes
}

case class AccurateProtoFile(userDefinedTypes: Map[NonEmptyList[String], AccurateUserDefinedType],
                             imports: List[AccurateProtoFile],
                             origin: RichProtoFile) {
  def filePackage: Option[NonEmptyList[String]] = origin.filePackage
  def fileName: String = origin.fileName
  /**
   * Keeps only entries whose value is a message, with keys unchanged; enums below are selected the
   * same way.
   */
  def messages: Map[NonEmptyList[String], AccurateMessage] = userDefinedTypes.flatMap {
    case (name, m: AccurateMessage) => Some((name, m))
    case _                          => None
  }
  def enums: Map[NonEmptyList[String], AccurateEnum] = userDefinedTypes.flatMap {
    case (name, e: AccurateEnum) => Some((name, e))
    case _                       => None
  }
  def rootLevelWrapperMessages: Map[NonEmptyList[String], AccurateMessage] = {
    // Package length plus one: for package a.b this is 3, so a.b.Outer (size 3) is kept and
    // a.b.Outer.Inner (size 4) is not; with no package only one-segment names pass.
    val rootNameSize = filePackage.map(_.size).getOrElse(0) + 1
    // Compares the message's own fullName size, not the map key's size.
    messages.filter(p => p._2.isWrapper && p._2.fullName.size == rootNameSize)
  }

  def options: List[RawOption] = origin.options
  def headComments: List[RawCommentLine] = origin.headComments

}
