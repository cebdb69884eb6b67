/*
 * Builds a complete JSON object from user input by walking the message metadata, not the input, so
 * the output has fields in metadata order and drops input keys the metadata does not name. A plain
 * field missing from the input gets a type default, and a oneof yields at most one member.
 * fillMessage and fillJValue call each other to reach nested messages and array elements, and
 * defaultValue calls fillMessage on an empty object to build a default nested message.
 */
package jalmenex.pbjson.json

import org.json4s._
import jalmenex.pbjson.proto.ProtoBaseTypes._
import jalmenex.pbjson.proto.AccurateTypes._
import jalmenex.pbjson.proto._

import jalmenex.pbjson._

class JsonFiller(enumStyle: EnumStyle) {
  def fillMessage(messageValue: JObject, messageMeta: AccurateMessage): JObject = {
    // Input keys are matched by codeName; if the input repeats a key, toMap keeps the last value.
    val msgValMap = messageValue.obj.toMap

    // first field whose code name is present in the user input, with its value
    @scala.annotation.tailrec
    def findFirstMatch(fields: List[AccurateField]): Option[(AccurateField, JValue)] = {
      fields match {
        case Nil => None
        case f :: remain => msgValMap.get(f.codeName) match {
          case None => findFirstMatch(remain)
          case Some(v) => Some((f, v))
        }
      }
    }

    @scala.annotation.tailrec
    def rec(
      fields: List[AccurateMessageItem],
      acc: List[JField]): JObject = {

      fields match {
        // Fields are prepended to acc, so reversing restores metadata order.
        case Nil => JObject(acc reverse)
        case (h: AccurateMessageField) :: otherFields => {
          // if user input has not specific field, fill it with default value
          findFirstMatch(List(h)) match {
            case None => rec(otherFields, (h.codeName, defaultValue(h.typ, h.isRepeated)) :: acc)
            case Some((_, value)) => rec(otherFields, (h.codeName, fillJValue(value, h.typ)) :: acc)
          }
        }
        case (o: AccurateMessageOneof) :: otherFields => {
          // if user input has one of the oneof fields, fill it, otherwise skip the oneof
          findFirstMatch(o.fields) match {
            case None => rec(otherFields, acc)
            case Some((f, value)) => {
              rec(otherFields, (f.codeName, fillJValue(value, f.typ)) :: acc)
            }
          }
        }
      }
    }
    rec(messageMeta.items, Nil)
  }

  def defaultValue(typ: AccurateType, isRepeated: Boolean): JValue = {
    if (isRepeated) {
      JArray(Nil)
    } else {
      typ match {
        case BaseType(typ) => typ match {
          case PbBool => JBool(false)
          case PbInt32 | PbUInt32 => JInt(0)
          // 64bit int use JString
          case PbInt64 | PbUInt64 => JString("0")
          case PbFloat | PbDouble => JDouble(0.0)
          case PbString => JString("")
        }
        case MessageType(associateMessage) => fillMessage(JObject(), associateMessage)
        case EnumType(associateEnum) => {
          if (associateEnum.values.isEmpty)
            throw new RuntimeException("illegal enum with no fields, fail to fill JSON")
          enumStyle match {
            // NameString uses the first listed value's name, but ValueNumber always gives 0
            // whatever that value's number is.
            case EnumStyles.NameString => JString(associateEnum.values.head._1.codeName)
            case EnumStyles.ValueNumber => JInt(0)
          }
        }
      }
    }
  }

  def fillJValue(jValue: JValue, typ: AccurateType): JValue = {
    jValue match {
      case j @ JObject(_) => {
        typ match {
          case MessageType(associatedMessage) => fillMessage(j, associatedMessage)
          case _ => j
        }
      }
      // Each element is filled with the field's type, so repeated message fields are filled
      // element by element.
      case JArray(arr) => JArray(arr.map(fillJValue(_, typ)))
      // Scalars pass through unchanged, with no check against the declared type.
      case _ => jValue
    }
  }
}
object JsonFiller {
  def apply(enumStyle: EnumStyle) = new JsonFiller(enumStyle)
}
