/*
 * Builds json4s JSON templates for protobuf messages. For each root-level wrapper message of a
 * proto file, it builds an object holding every plain field's default value, and it can put an
 * "_exemplar" object first that describes field types, enum values, tag names, notes and oneof
 * groups. convertDefaultVal and the genExemplar methods call each other to descend into nested
 * message types. The enumStyle given at construction decides whether enums come out as numbers or
 * as names.
 */
package jalmenex.pbjson.json

import cats.data.{NonEmptyList}

import org.json4s.JsonAST.{JValue, JBool, JString, JInt, JDouble, JObject, JArray}

import jalmenex.pbjson.{NameOps, EnumStyle, EnumStyles}
import jalmenex.pbjson.proto.{
  AccurateMessage,
  AccurateMessageField,
  AccurateMessageOneof,
  AccurateProtoFile,
  AccurateTypes,
  AccurateField,
  AccurateType,
  ProtoBaseTypes,
  ProtoValue,
  ProtoValues
}

import NameOps.PrettyShowFullNameOps

sealed trait InitJsonCreateException extends RuntimeException

/**
 * Pairs the generated JSON object with the message it was built from.
 */
case class InitJsonWrapperMessage(jvalue: JObject, origin: AccurateMessage)

/**
 * Keys are taken unchanged from the proto file's rootLevelWrapperMessages map.
 */
case class InitJsonProtoFile(
    content: Map[NonEmptyList[String], InitJsonWrapperMessage],
    origin: AccurateProtoFile
)

class InitJsonCreator(enumStyle: EnumStyle) {
  import ProtoValues._

  /**
   * Puts each defined option in front of xs, keeping the argument order and dropping Nones.
   * Folding over the reversed options makes the first option end up first: with xs = [a] and
   * options Some(b), None, Some(c), the result is [b, c, a].
   */
  def optAppends[T](xs: List[T], appendOpts: Option[T]*): List[T] = {
    appendOpts.toList.reverse.foldLeft(xs) {
      case (xs, appendOpt) =>
        appendOpt.fold(xs)(_ :: xs)
    }
  }

  /**
   * Gives the declared default when its value case matches the type, and the type's zero value
   * otherwise. A repeated field becomes a one-element array holding that value.
   */
  def convertDefaultVal(
      typ: AccurateType,
      defaultVal: Option[ProtoValue],
      isRepeated: Boolean,
      needExemplar: Boolean
  ): JValue = {
    import AccurateTypes._

    //either is same type as the parameter expect, or is JArray[type]
    def convertValue(v: JValue): JValue =
      if (!isRepeated) v else JArray(List(v))

    val baseVal = (typ, defaultVal) match {
      case (BaseType(ProtoBaseTypes.PbBool), Some(PbBoolValue(v))) =>
        JBool(v)
      case (BaseType(ProtoBaseTypes.PbBool), _) =>
        JBool(false)

      case (BaseType(ProtoBaseTypes.PbInt32), Some(PbInt32Value(v))) =>
        JInt(v)
      case (BaseType(ProtoBaseTypes.PbInt32), _) =>
        JInt(0)

      // 64-bit integers are written as JSON strings, both when a default is set and when it falls
      // back to "0".
      case (BaseType(ProtoBaseTypes.PbInt64), Some(PbInt64Value(v))) =>
        JString(v.toString)
      case (BaseType(ProtoBaseTypes.PbInt64), _) =>
        JString("0")

      case (BaseType(ProtoBaseTypes.PbUInt32), Some(PbUInt32Value(v))) =>
        JInt(v)
      case (BaseType(ProtoBaseTypes.PbUInt32), _) =>
        JInt(0)

      case (BaseType(ProtoBaseTypes.PbUInt64), Some(PbUInt64Value(v))) =>
        JString(v.toString)
      case (BaseType(ProtoBaseTypes.PbUInt64), _) =>
        JString("0")

      case (BaseType(ProtoBaseTypes.PbFloat), Some(PbFloatValue(v))) =>
        JDouble(v.toDouble)
      case (BaseType(ProtoBaseTypes.PbFloat), _) =>
        JDouble(0.0)

      case (BaseType(ProtoBaseTypes.PbDouble), Some(PbDoubleValue(v))) =>
        JDouble(v)
      case (BaseType(ProtoBaseTypes.PbDouble), _) =>
        JDouble(0.0)

      case (BaseType(ProtoBaseTypes.PbString), Some(PbStringValue(v))) =>
        JString(v)
      case (BaseType(ProtoBaseTypes.PbString), _) =>
        JString("")

      case (_: EnumType, Some(PbEnumValue(name, value))) =>
        enumStyle match {
          case EnumStyles.ValueNumber => JInt(value)
          case EnumStyles.NameString  => JString(name.codeName)
        }
      // Without a matching default, NameString uses the name of the first listed enum value, while
      // ValueNumber uses 0.
      case (EnumType(ae), _) =>
        enumStyle match {
          case EnumStyles.ValueNumber => JInt(0)
          case EnumStyles.NameString =>
            JString(ae.values.head._1.codeName)
        }

      // For exemplars, a nested message gets its full exemplar. Otherwise it gets its plain
      // fields' defaults, with exemplars turned off for every deeper level and oneof items left
      // out.
      case (MessageType(msg), _) =>
        if (needExemplar) {
          genExemplarForMessage(msg)
        } else {
          val ret = msg.items.flatMap {
            case f: AccurateMessageField =>
              Some(f.codeName -> convertDefaultVal(f.typ, f.defaultVal, f.isRepeated, false))
            case _ => None
          }
          JObject(ret)
        }

    }
    convertValue(baseVal)
  }

  /**
   * For a field named x, the entries come in this order: _name_x (only when a tag name exists),
   * _type_x, x with its default, then _note_x_0, _note_x_1 and so on.
   */
  def genExemplarForField(
      field: AccurateField,
      defaultVal: Option[ProtoValue],
      isRepeated: Boolean
  ): List[(String, JValue)] = {
    def convertTypeName(s: String): String =
      if (!isRepeated) s else s"array of ($s)"

    val fieldName = field.name.codeName
    val typeInfo = {
      val jvalue: JValue = field.typ match {
        case baseType: AccurateTypes.BaseType =>
          JString(convertTypeName(baseType.baseType.toString))
        case enumType: AccurateTypes.EnumType =>
          val ae = enumType.associateEnum
          // An enum's type entry is an object: _is_array first, then each value name mapped to its
          // number.
          JObject("_is_array" -> JBool(isRepeated) :: ae.values.map {
            case (name, i) => name.codeName -> JInt(i)
          })
        case msgType: AccurateTypes.MessageType =>
          val msg = msgType.associateMessage
          // A message's type entry is its full name written in code form, marked as an array when
          // the field is repeated.
          JString(convertTypeName(s"message (${msg.fullName.toCodeString})"))
      }
      s"_type_${fieldName}" -> jvalue
    }

    val fieldItem = {
      val fieldValue = convertDefaultVal(field.typ, defaultVal, isRepeated, true)
      field.name.codeName -> fieldValue
    }
    val notes = field.notes.zipWithIndex.map {
      case (s, i) =>
        s"_note_${field.name.codeName}_$i" -> JString(s)
    }
    optAppends(
      List(typeInfo, fieldItem),
      field.name.tagName.map(s => s"_name_${field.name.codeName}" -> JString(s))
    ) ++ notes
  }

  def genExemplarForOneof(oneof: AccurateMessageOneof): List[(String, JValue)] = {
    //for inner fields, it isn't optional or repeated, so isRepeated = false, defaultVal = None
    val ret = oneof.fields.flatMap { field =>
      genExemplarForField(field, None, false)

    }
    // The optional _name_ entry comes first, then _oneof_<name> listing the member field names,
    // then each member's own exemplar entries.
    optAppends(
      (s"_oneof_${oneof.name.codeName}" -> JArray(oneof.fields.map(_.name.codeName).map(JString))) :: ret,
      oneof.name.tagName.map(s => s"_name_${oneof.name.codeName}" -> JString(s))
    )

  }

  /**
   * Lists field and oneof entries in the order of message.items. Any other item kind is not
   * matched here and fails at runtime.
   */
  def genExemplarForMessage(message: AccurateMessage): JObject = {
    val kvs = message.items.flatMap {
      case f: AccurateMessageField =>
        genExemplarForField(f, f.defaultVal, f.isRepeated)
      case oneof: AccurateMessageOneof =>
        genExemplarForOneof(oneof)
    }
    JObject(kvs)
  }

  /**
   * Unlike the message branch in convertDefaultVal, this passes needExemplar on to the message's
   * direct fields.
   */
  def convertNonRepeatedMessage(message: AccurateMessage, needExemplar: Boolean): JObject = {
    // oneof items are skipped
    val fields = message.items.collect { case f: AccurateMessageField => f }
    JObject(
      fields.map(
        f =>
          f.name.codeName -> convertDefaultVal(
            f.typ,
            f.defaultVal,
            f.isRepeated,
            needExemplar
          )
      )
    )

  }

  def convertRepeatedMessage(message: AccurateMessage, needExemplar: Boolean): JArray = {
    JArray(
      List(
        convertNonRepeatedMessage(message, needExemplar)
      )
    )
  }

  /**
   * The top-level defaults are always built without exemplars. When an exemplar is requested, it
   * is added once, as the first key, _exemplar.
   */
  def convertWrapperMessage(message: AccurateMessage, addExemplar: Boolean): InitJsonWrapperMessage = {
    val res = convertNonRepeatedMessage(message, false)

    if (addExemplar) {
      val exemplar = "_exemplar" -> genExemplarForMessage(message)
      InitJsonWrapperMessage(JObject(exemplar :: res.obj), message)
    } else {
      InitJsonWrapperMessage(res, message)
    }

  }

  /**
   * Every root-level wrapper message is converted with the same addExemplar setting.
   */
  def convertProtoFile(protoFile: AccurateProtoFile, addExemplar: Boolean): InitJsonProtoFile = {
    val res = protoFile.rootLevelWrapperMessages.map {
      case (name, msg) =>
        name -> convertWrapperMessage(msg, addExemplar)
    }
    InitJsonProtoFile(res, protoFile)
  }
}

object InitJsonCreator {
  def apply(enumStyle: EnumStyle): InitJsonCreator = new InitJsonCreator(enumStyle)
}
