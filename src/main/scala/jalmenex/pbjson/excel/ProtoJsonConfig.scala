/*
 * Converts a parsed protobuf message value into a json4s JSON object. convertJsonConfig starts
 * from the top-level fields of data. convertValue and convertMessageFields then recurse through
 * nested messages and arrays, passing the same enum style down to every level. The conversion does
 * not read messageName or meta.
 */
package jalmenex.pbjson.excel

import jalmenex.pbjson._
import jalmenex.pbjson.proto.ProtoValues._
import jalmenex.pbjson.proto._

import cats.data._
import org.json4s._

case class ProtoJsonConfig(
    messageName: NonEmptyList[RichName],
    data: PbMessageValue,
    meta: ExcelFileMeta
) {
  private def convertMessageFields(
      fields: List[TaggedProtoValue],
      enumStyle: EnumStyle
  ): JObject =
    // Each field becomes one key, named by its codeName. Fields are kept in order, and a repeated
    // name stays as a separate pair.
    JObject(fields.map(f => (f.name.codeName, convertValue(f.value, enumStyle))))

  private def convertValue(
      pbVal: ProtoValue,
      enumStyle: EnumStyle
  ): JValue = {
    pbVal match {
      case v: PbBoolValue   => JBool(v.value)
      case v: PbStringValue => JString(v.value)

      case v: PbInt32Value  => JInt(v.value)
      case v: PbUInt32Value => JInt(v.value)
      case v: PbInt64Value =>
        JString(
          v.value.toString()
        ) // 64 bit integers are written as JSON strings
      // Unsigned 64-bit values are also written as strings, like signed ones.
      case v: PbUInt64Value => JString(v.value.toString())

      case v: PbFloatValue  => JDouble(v.value)
      case v: PbDoubleValue => JDouble(v.value)

      case v: PbEnumValue =>
        // NameString writes the enum's codeName; ValueNumber writes its numeric value.
        enumStyle match {
          case EnumStyles.NameString  => JString(v.name.codeName)
          case EnumStyles.ValueNumber => JInt(v.value)
        }

      case v: PbArrayValue   => JArray(v.items.map(i => convertValue(i, enumStyle)))
      case v: PbMessageValue => convertMessageFields(v.fields, enumStyle)
    }
  }

  def convertJsonConfig(enumStyle: EnumStyle): JObject = {
    convertMessageFields(data.fields, enumStyle)
  }
}
