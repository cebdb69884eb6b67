/*
 * Defines an untyped syntax tree for protobuf source text, where every node except the file record
 * extends Positional so a parser-combinator parser can attach source positions to it. Top-level
 * statements and nested message and enum members share the RawElement contract of a name plus
 * attached comment lines. Messages and enums are both root elements and user-defined types, which
 * lets them sit at file level or nest inside a message. RawProtoFile collects one file's types,
 * package, options, imports and leading comments alongside its file name.
 */
package jalmenex.pbjson.proto

import cats.data.NonEmptyList

import scala.util.parsing.input.Positional

case class RawStringLiteral(content: String) extends Positional
case class RawIntLiteral(content: Int) extends Positional
case class RawBoolLiteral(content: Boolean) extends Positional
case class RawIdentifier(content: String) extends Positional

sealed trait RawType                                                      extends Positional
object RawTypes {
  case class BaseType(baseType: ProtoBaseType) extends RawType {
    override def toString(): String = baseType.toString
  }
  /**
   * For name parts a and b with fromRoot set, toString yields "named_type (.a.b)"; the leading dot
   * appears only when fromRoot is true.
   */
  case class NamedType(name: NonEmptyList[RawIdentifier], fromRoot: Boolean)
      extends RawType {
    override def toString(): String = {
      s"named_type (${if (fromRoot) "." else ""}${name.toList.map(_.content).mkString(".")})"
    }
  }
}

// comments

case class RawCommentLine(content: String) extends Positional

/**
 * Pairs a parsed value of any type with a list of comment lines, without requiring that value to
 * be an element.
 */
case class RawPostCommented[T](content: T, comments: List[RawCommentLine])
    extends Positional

sealed trait RawElement extends Positional {
  def comments: List[RawCommentLine]
  def name: RawIdentifier
}

sealed trait RawRootElement extends RawElement

case class RawEmptyStatement() extends RawRootElement {
  override val comments: List[RawCommentLine] = List()
  override val name: RawIdentifier            = RawIdentifier("")
}

case class RawSyntax() extends RawRootElement {
  override val comments: List[RawCommentLine] = List()
  override val name: RawIdentifier            = RawIdentifier("")
}

case class RawPackage(
    identifiers: NonEmptyList[RawIdentifier],
    comments: List[RawCommentLine]
) extends RawRootElement {
  override val name: RawIdentifier = RawIdentifier("")
}

case class RawImport(importName: String, comments: List[RawCommentLine])
    extends RawRootElement {
  override val name: RawIdentifier = RawIdentifier("")
}

case class RawOption(
    fullName: NonEmptyList[RawIdentifier],
    value: ProtoValue,
    comments: List[RawCommentLine]
) extends RawRootElement {
  /**
   * The dotted path is flattened into one identifier, so parts a and b give the name "a.b".
   */
  override val name: RawIdentifier = RawIdentifier(
    fullName.map(_.content).toList.mkString(".")
  )
}

/**
 * Only RawMessage and RawEnum extend this trait.
 */
sealed trait RawUserDefinedType extends RawElement

// messages

case class RawMessage(
    name: RawIdentifier,
    items: List[RawMessageItem],
    userDefinedTypes: List[RawUserDefinedType],
    reservedContents: List[RawReserved],
    comments: List[RawCommentLine]
) extends RawRootElement
    with RawUserDefinedType

sealed trait RawMessageItem extends RawElement
case class RawMessageField(
    isRepeated: Boolean,
    typ: RawType,
    name: RawIdentifier,
    num: RawIntLiteral,
    comments: List[RawCommentLine]
) extends RawMessageItem
case class RawMessageOneof(
    name: RawIdentifier,
    fields: List[RawMessageOneofField],
    comments: List[RawCommentLine]
) extends RawMessageItem
/**
 * Unlike RawMessageField it has no repeated flag and is not a RawMessageItem, so it can only
 * appear in RawMessageOneof.fields.
 */
case class RawMessageOneofField(
    typ: RawType,
    name: RawIdentifier,
    num: RawIntLiteral,
    comments: List[RawCommentLine]
) extends RawElement

// enums

case class RawEnum(
    name: RawIdentifier,
    fields: List[RawEnumField],
    reservedContents: List[RawReserved],
    comments: List[RawCommentLine]
) extends RawRootElement
    with RawUserDefinedType

case class RawEnumField(
    name: RawIdentifier,
    num: RawIntLiteral,
    comments: List[RawCommentLine]
) extends RawElement

/**
 * The vals are fixed in the trait, so reserved entries never carry comments and subclasses need no
 * constructor parameters for them.
 */
sealed trait RawReserved extends RawElement {
  override val comments: List[RawCommentLine] = List()
  override val name: RawIdentifier            = RawIdentifier("")
}

case class RawReservedNames(names: List[RawIdentifier]) extends RawReserved

/**
 * Each pair holds a start literal and an optional end literal.
 */
case class RawReservedRanges(
    ranges: List[(RawIntLiteral, Option[RawIntLiteral])]
) extends RawReserved

/**
 * Not Positional and not a RawElement; the package is optional.
 */
case class RawProtoFile(
    userDefinedTypes: List[RawUserDefinedType],
    filePackage: Option[RawPackage],
    options: List[RawOption],
    importFiles: List[RawImport],
    headComments: List[RawCommentLine],
    fileName: String
)
