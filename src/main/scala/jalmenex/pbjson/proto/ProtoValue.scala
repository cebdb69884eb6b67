/*
 * Models decoded protobuf values as a closed set of case classes, each rendering itself as text
 * through its toString. Scalars print their raw value and strings print inside double quotes.
 * Messages and arrays render their children recursively. The cats Show instances reuse that
 * toString output.
 */
package jalmenex.pbjson.proto

import jalmenex.pbjson.RichName

/**
 * Sealed, so every subtype is declared in this file and matches on ProtoValue can be checked for
 * exhaustiveness.
 */
sealed trait ProtoValue

case class TaggedProtoValue (name: RichName, value: ProtoValue)
object ShowProtoValue {
  implicit val showAccurateProtoValue: cats.Show[ProtoValue] = cats.Show.fromToString
  implicit val showAccurateMessageValue: cats.Show[ProtoValues.PbMessageValue] = cats.Show.fromToString
}
object ProtoValues {
  case class PbInt32Value(value: Int) extends ProtoValue { override def toString: String = value.toString }
  case class PbInt64Value(value: Long) extends ProtoValue { override def toString: String = value.toString }
  /**
   * Unsigned 32-bit values can exceed Int.MaxValue, so they are widened to Long; unsigned 64-bit
   * values likewise need BigInt.
   */
  case class PbUInt32Value(value: Long) extends ProtoValue { override def toString: String = value.toString }
  case class PbUInt64Value(value: BigInt) extends ProtoValue { override def toString: String = value.toString }
  case class PbFloatValue(value: Float) extends ProtoValue { override def toString: String = value.toString }
  case class PbDoubleValue(value: Double) extends ProtoValue { override def toString: String = value.toString }
  case class PbBoolValue(value: Boolean) extends ProtoValue { override def toString: String = value.toString }
  case class PbStringValue(value: String) extends ProtoValue { override def toString: String = "\"" + value + "\"" }

  /**
   * If a field's readableName is "a" and its value is PbInt32Value(5), this prints "{ a: 5 }"; an
   * empty field list prints "{  }".
   */
  case class PbMessageValue(fields: List[TaggedProtoValue]) extends ProtoValue {
    override def toString: String = {
      fields.map(
        x => x.name.readableName + ": " + x.value.toString
      ).mkString("{ ", ", ", " }")
    }
  }
  object PbMessageValue {
    def apply(items: TaggedProtoValue*) = new PbMessageValue(items.toList)
  }
  /**
   * Renders as readableName, a colon and the number, so a name read as "RED" with value 1 prints
   * "RED: 1".
   */
  case class PbEnumValue(name: RichName, value: Int) extends ProtoValue { override def toString: String = name.readableName + ": " + value }
  case class PbArrayValue(items: List[ProtoValue]) extends ProtoValue {
    override def toString: String = {
    items.map( x =>
      x.toString).mkString("[ ", ", ", " ]")
    }
  }
  object PbArrayValue {
    /**
     * A varargs overload beside the case-class apply that takes a List.
     */
    def apply(items: ProtoValue*) = new PbArrayValue(items.toList)
  }
}
