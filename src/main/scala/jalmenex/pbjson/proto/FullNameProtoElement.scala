/*
 * Resolved proto elements, each wrapping its raw parsed origin and carrying the file name it came
 * from, with comments and source position delegated to that origin. Messages and enums store their
 * qualified name reversed, short name first, and derive the forward name from it. A file maps full
 * names to its user-defined types and links the files it imports. A Show instance renders a
 * user-defined type as a dotted name plus file and line.
 */
package jalmenex.pbjson.proto

import cats.Show
import cats.data.{NonEmptyList => Nel}
import jalmenex.pbjson.NameOps._

import scala.util.parsing.input.Position

object ShowFullNameProtoElement {
  implicit val showFullNameUserDefinedType: Show[FullNameUserDefinedType] =
    Show.show(udt => s"${udt.fullName.toList.mkString(".")} [at ${udt.posString}]")
}

sealed trait FullNameProtoElement {
  def origin: RawElement
  def comments: List[RawCommentLine] = origin.comments
  def name: String
  def readableName: String = name
  def fileName: String
  def pos: Position = origin.pos

  /**
   * Only the line of the origin position is used; the column is dropped.
   */
  def posString: String = s"${fileName}:${origin.pos.line}"

  def toInfoString: String = s"${readableName} [at ${posString}]"
}

sealed trait FullNameUserDefinedType extends FullNameProtoElement {
  /**
    * The full name of this UDT, represented in a reversed manner.
    * The head is the short name, and the last is the top level parent.
    */
  def fullNameStack: Nel[String]
  /**
   * Lazy, so the reversal runs once per instance on first use: a stack Nel("C","B","A") yields
   * Nel("A","B","C").
   */
  lazy val fullName = fullNameStack.reverse
  /**
   * The stack head is the short name, so "C" in the example above.
   */
  def name: String = fullNameStack.head
  override def readableName: String = fullName.toCodeString
  def packageName: List[String]
}

sealed trait FullNameMessageItem extends FullNameProtoElement

case class FullNameMessageField(
    name: String,
    fileName: String,
    typ: FullNameType,
    origin: RawMessageField,
) extends FullNameMessageItem {
  def isRepeated: Boolean = origin.isRepeated
  /**
   * Unwraps the content of the origin's field-number token.
   */
  def num = origin.num.content
}

/**
 * Not a FullNameMessageItem, so it can sit in a message only through the fields of a
 * FullNameMessageOneof.
 */
case class FullNameMessageOneofField(
    name: String,
    fileName: String,
    typ: FullNameType,
    origin: RawMessageOneofField,
) extends FullNameProtoElement {
  def num = origin.num.content
}

case class FullNameMessageOneof(
    name: String,
    fileName: String,
    fields: List[FullNameMessageOneofField],
    origin: RawMessageOneof,
) extends FullNameMessageItem

case class FullNameMessage(
    fullNameStack: Nel[String],
    packageName: List[String],
    fileName: String,
    items: List[FullNameMessageItem],
    userDefinedTypes: List[FullNameUserDefinedType],
    origin: RawMessage,
) extends FullNameUserDefinedType

case class FullNameEnum(
    fullNameStack: Nel[String],
    packageName: List[String],
    fileName: String,
    fields: List[FullNameEnumField],
    origin: RawEnum,
) extends FullNameUserDefinedType

case class FullNameEnumField(
    name: String,
    fileName: String,
    origin: RawEnumField,
) extends FullNameProtoElement {
  def num = origin.num.content
}

sealed trait FullNameType
object FullNameTypes {
  case class BaseType(typ: ProtoBaseType) extends FullNameType {
    override def toString = typ.toString()
  }
  case class NamedType(fullName: Nel[String]) extends FullNameType {
    override def toString = fullName.toCodeString
  }
}

case class FullNameProtoFile(
    userDefinedTypes: Map[Nel[String], FullNameUserDefinedType],
    imports: List[FullNameProtoFile],
    origin: RawProtoFile,
) {
  /**
   * Turns each identifier token of the origin's package declaration into its string content.
   */
  def filePackage = origin.filePackage.map(_.identifiers.map(_.content))
  def fileName = origin.fileName
  def headComments = origin.headComments
  def options = origin.options
}
