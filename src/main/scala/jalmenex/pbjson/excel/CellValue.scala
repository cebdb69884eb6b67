/*
 * Models spreadsheet cell values as a Scala mirror of protobuf values, with an extra variant that
 * refers to another message by type name and ID. CellValue.fromProtoValue recursively turns a
 * ProtoValue tree into the matching CellValue tree and attaches one optional cell location to
 * every nested field. Each variant's toString produces a readable form, and the Show instances for
 * values, locations and message keys reuse it. CellLocation records where a value was read and
 * prints it with a one-based row.
 */
package jalmenex.pbjson.excel

import cats._
import cats.data.NonEmptyList
import jalmenex.pbjson._
import jalmenex.pbjson.proto._
import org.apache.poi.ss.usermodel.Cell

// the location of a cell in excel
case class CellLocation(
    sheetName: String,
    column: Int,
    row: Int
) {
  /**
   * The row is stored zero-based, as POI reports it, so one is added for display: row 0 prints as
   * 1. The column goes through Utils.convertColumnString.
   */
  override def toString(): String = {
    s"$sheetName (${Utils.convertColumnString(column)}, ${row + 1})"
  }
}

object CellLocation {
  /**
   * Copies the sheet name and the zero-based column and row indices straight from the POI cell.
   */
  def ofCell(cell: Cell): CellLocation = {
    CellLocation(
      cell.getSheet().getSheetName(),
      cell.getColumnIndex(),
      cell.getRowIndex()
    )
  }

  /**
   * Prints as "<unknown_sheet> (…, 1)" because the zero row is shifted by one like any other.
   */
  val empty: CellLocation = CellLocation("<unknown_sheet>", 0, 0)
}

/** the key of a message, which contains its tagged field values. For a message with two int32 fields a and b,
 * the key is MessageKey(List((aName, CellInt32Value(aVal)), (bName, CellInt32Value(bVal)))).
 */
case class MessageKey(taggedValues: List[(RichName, CellValue)])

object ShowMessageKey {
  /**
   * Joins each tagged pair as "readableName: value" using the value's toString, so string values
   * keep their quotes, e.g. Key(a: 1, b: "x").
   */
  implicit val showMessageKey: Show[MessageKey] = Show.show(mk =>
    s"Key(${mk.taggedValues.map { case (name, v) => s"${name.readableName}: ${v.toString}" }.mkString(", ")})"
  )
}

// a cell value with the information of the cell
case class TaggedCellValue(
    name: RichName,
    value: CellValue,
    location: Option[CellLocation]
)

object ShowCellValue {
  /**
   * Both single values and lists delegate to toString; lists are joined with ", " and have no
   * brackets.
   */
  implicit val showCellValue: Show[CellValue] = Show.fromToString
  implicit val showCellValueList: Show[List[CellValue]] =
    Show.show(x => x.mkString(", "))
  implicit val showCellMessageValue: Show[CellValues.CellMessageValue] =
    Show.fromToString
}

object ShowCellLocation {
  implicit val showCellLocation: Show[CellLocation] = Show.fromToString
  implicit val showCellLocationList: Show[List[CellLocation]] =
    Show.show(x => x.mkString(", "))
}

/** A CellValue is the Scala type of a protobuf value. Compared to ProtoValue, it contains an additional
  * CellMessageRefValue, which is used to refer to another message.
  */
sealed trait CellValue

object CellValue {
  import CellValues._
  import jalmenex.pbjson.proto.ProtoValues._

  /**
   * Recurses through messages and arrays, so a nested tree keeps its shape. It never builds a
   * CellMessageRefValue, because no ProtoValue case maps to one.
   */
  def fromProtoValue(protoValue: ProtoValue, optLocation: Option[CellLocation]): CellValue = {
    protoValue match {
      case PbInt32Value(value) => CellInt32Value(value)
      case PbInt64Value(value) => CellInt64Value(value)
      case PbUInt32Value(value) => CellUInt32Value(value)
      case PbUInt64Value(value) => CellUInt64Value(value)
      case PbFloatValue(value) => CellFloatValue(value)
      case PbDoubleValue(value) => CellDoubleValue(value)
      case PbBoolValue(value) => CellBoolValue(value)
      case PbStringValue(value) => CellStringValue(value)
      // Every nested field gets the same optLocation as the top-level value, not a location of its
      // own.
      case PbMessageValue(items) => CellMessageValue(
        items.map { case TaggedProtoValue(name, item) => TaggedCellValue(name, fromProtoValue(item, optLocation), optLocation) }
      )
      case PbEnumValue(name, value) => CellEnumValue(name, value)
      case PbArrayValue(items) => CellArrayValue(items.map(fromProtoValue(_, optLocation)))
    }
  }
}

object CellValues {
  import NameOps._

  case class CellInt32Value(value: Int) extends CellValue {
    override def toString(): String = value.toString()
  }

  case class CellInt64Value(value: Long) extends CellValue {
    override def toString(): String = value.toString()
  }

  /**
   * Long holds the full unsigned 32-bit range, which Int cannot.
   */
  case class CellUInt32Value(value: Long) extends CellValue {
    override def toString(): String = value.toString()
  }

  /**
   * BigInt holds unsigned 64-bit values above Long.MaxValue.
   */
  case class CellUInt64Value(value: BigInt) extends CellValue {
    override def toString(): String = value.toString()
  }

  case class CellFloatValue(value: Float) extends CellValue {
    override def toString(): String = value.toString()
  }

  case class CellDoubleValue(value: Double) extends CellValue {
    override def toString(): String = value.toString()
  }

  case class CellBoolValue(value: Boolean) extends CellValue {
    override def toString(): String = value.toString()
  }

  case class CellStringValue(value: String) extends CellValue {
    /**
     * The quotes keep the string "7" distinct from the int 7 in printed output.
     */
    override def toString(): String = "\"" + value + "\""
  }

  case class CellMessageValue(fields: List[TaggedCellValue]) extends CellValue {
    override def toString(): String = {
      // Fields print as "{ a: 1, b: "x" }". With no fields, mkString emits only its start and end,
      // giving "{  }".
      fields.map(x => s"${x.name.readableName}: ${x.value.toString()}").mkString("{ ", ", ", " }")
    }
  }
  object CellMessageValue {
    def apply(items: TaggedCellValue*): CellMessageValue = CellMessageValue(items.toList)
  }

  case class CellEnumValue(name: RichName, value: Int) extends CellValue {
    override def toString(): String = s"${name.readableName}: $value"
  }

  case class CellArrayValue(items: List[CellValue]) extends CellValue {
    /**
     * Items print as "[ 1, 2 ]", and an empty array prints as "[  ]".
     */
    override def toString(): String = items.map(_.toString()).mkString("[ ", ", ", " ]")
  }
  object CellArrayValue {
    def apply(items: CellValue*): CellArrayValue = CellArrayValue(items.toList)
  }

  // a reference to another message, with the type name and the ID of the message.
  case class CellMessageRefValue(
      typeName: NonEmptyList[RichName],
      externalPath: Option[String],
      messageID: String
  ) extends CellValue {
    override def toString(): String = {
      // The external path, when present, is appended in square brackets after the type and ID.
      externalPath match {
        case None       => s"ref ($messageID of ${typeName.toCodeString})"
        case Some(path) => s"ref ($messageID of ${typeName.toCodeString}) [$path]"
      }
    }
  }

}
