/*
 * Runs user-written JavaScript in a GraalVM polyglot context and converts what it returns into
 * protobuf values. JSEngine caches one JSEvaluator per list of script paths. Each evaluator owns
 * its own strict-mode JS context, loads the listed files in order, and compiles function sources
 * into Scala functions that take JSON in and give JSON out. The JSON that comes back is checked
 * against an AccurateType by jValueToProtoValue, which recurses into messages, enums and repeated
 * fields and range-checks numbers. Errors travel as Failure values holding JSEvaluateException
 * subclasses that carry the source code and input involved.
 */
package jalmenex.pbjson.proto

import jalmenex.pbjson.io.FileFinder
import jalmenex.pbjson.json.JsonFormatter
import org.graalvm.polyglot._
import scala.util.{Try, Success, Failure}
import org.json4s.JsonAST.JValue
import org.apache.commons.text.StringEscapeUtils
import jalmenex.pbjson.{NameOps, ListOps, MapOps, RichName}
import cats.implicits._
import ListOps._
import MapOps._
import ShowProtoValue._
import ProtoBaseTypes._
import jalmenex.pbjson.proto.AccurateTypes.{EnumType, MessageType, BaseType}
import jalmenex.pbjson.proto.ProtoValues.{PbBoolValue, PbStringValue, PbInt32Value, PbInt64Value, PbUInt32Value, PbUInt64Value, PbFloatValue, PbDoubleValue, PbArrayValue, PbEnumValue, PbMessageValue}

/**
 * Extending RuntimeException lets each subclass below travel inside a Try Failure.
 */
sealed trait JSEvaluateException extends RuntimeException

object JSEvaluateExceptions {
  import NameOps._

  case class JSEvaluateUnknownException(jsSrc: String, internal: Throwable)
    extends JSEvaluateException {
    override def getMessage(): String = {
      s"unknown exception occurs when evaluate javascript source code with error message: ${internal.getMessage}, where source code is:\n$jsSrc"
    }
  }

  case class ResultJSONParseFail(internal: Throwable) extends JSEvaluateException {
    override def getMessage(): String =
      s"fail to parse JSON result from javascript with error: ${internal}"
  }

  case class FileNoFound(pathString: String, fileFinder: FileFinder)
    extends JSEvaluateException {
    override def getMessage(): String = {
      // Each search directory goes on its own line with a "  - " prefix.
      val pathsStr = fileFinder.dirPaths.mkString("  - ", "\n  - ", "")
      s"""file ${pathString} no found in any of the paths:
         |$pathsStr""".stripMargin
    }
  }

  case class JSFunctionCreateFail(jsFuncSrc: String, internal: Throwable)
    extends JSEvaluateException {
    override def getMessage(): String =
      s"fail to create function from source '$jsFuncSrc', with error message: ${internal.getMessage}"
  }

  case class IllegalJSFunction(jsValue: Value, jsFuncSrc: String)
    extends JSEvaluateException {
    override def getMessage(): String =
      s"${jsValue.toString} is not a legal function, source code is: $jsFuncSrc"
  }

  case class StringifyJSFunctionResultFail(jsValue: Value, internal: Throwable)
    extends JSEvaluateException {

    override def getMessage(): String =
      s"fail to stringify value ${jsValue.toString} with error: ${internal.getMessage}"

  }

  case class JSFunctionCallFail(
    input: JValue,
    jsFuncSrc: String,
    internal: Throwable
  ) extends JSEvaluateException {

    override def getMessage(): String = {
      import org.json4s.jackson.JsonMethods.pretty
      val inputStr = pretty(input)

      s"fail to call javascript function '${jsFuncSrc}' with input: $inputStr, where error message is: ${internal.getMessage}"
    }
  }

  case class JValueToProtoValueConvertFail(jValue: JValue, typeInfo: AccurateType, isRepeated: Boolean)
    extends JSEvaluateException {

    override def getMessage(): String = {
      import org.json4s.jackson.JsonMethods.compact
      // JNothing is what jsValueToJson yields for a JS undefined result, so it is printed as
      // "<undefined>" rather than compacted.
      val jValStr = if (jValue == org.json4s.JNothing) "<undefined>" else compact(jValue)
      val typeStr = (if (isRepeated) "repeated " else "") + typeInfo.fullName.toReadableString

      s"fail to convert ${jValStr} to proto value of type ${typeStr}"
    }
  }

  case class UserDefinedFunctionThrowException(
    tag: String, // e.g. "parser"
    jsFuncSrc: String,
    internal: Throwable)
    extends JSEvaluateException {

    override def getMessage(): String = {
      s"fail to call user defined ${tag} \'$jsFuncSrc\' with error: ${internal.getMessage}"
    }
  }

  case class ParserResultConvertFail(input: JValue, jsFuncSrc: String, internal: Throwable) extends JSEvaluateException {
    override def getMessage(): String = {
      import org.json4s.jackson.JsonMethods._

      s"fail to convert result from user defined parser '$jsFuncSrc' with error: ${internal.getMessage()}, where input is ${compact(input)}"
    }
  }

  case class ConvertResultToMessageFail(jObject: org.json4s.JObject, messageType: MessageType, internal: Throwable) extends JSEvaluateException {
    override def getMessage(): String = {
      import org.json4s.jackson.JsonMethods.compact

      val objectString = compact(jObject)

      s"fail to convert JSON object $objectString to ${messageType.fullName.toInfoString} type value with error: ${internal.getMessage()}"

    }
  }

  /**
   * The value is kept as text so that BigInt and Double inputs share one field.
   */
  case class NumericOverflow(typeTag: String, value: String) extends JSEvaluateException {
    override def getMessage(): String = {
      s"${typeTag} value overflow, got $value"
    }
  }
}

class JSEvaluator(fileFinder: FileFinder) {

  import JSEvaluateExceptions._
  import org.json4s._

  private val lang = "js"
  /**
   * Strict mode applies to every evaluation in this context. allowIO(true) gives the JS load call
   * used by loadFile access to the file system.
   */
  private val context: Context = {
    Context.newBuilder(lang).option("js.strict", "true").allowIO(true).build()
  }

  def close(): Unit = {
    // Passing true cancels any code that is still running. After this, none of this evaluator's
    // methods can use the context.
    context.close(true)
  }

  def loadFile(pathString: String): Try[Unit] = {
    for {
      path <- fileFinder(pathString)
      // A failure from fileFinder is returned without wrapping. The regex doubles each backslash
      // so the path stays intact inside the JS string literal, e.g. C:\lib\a.js becomes
      // C:\\lib\\a.js.
      pathString = path.toString.replaceAll("\\\\", "\\\\\\\\")
      srcString = s"""load("${pathString}")"""
      res <- Try {
        context.eval(lang, srcString)
      }.recoverWith { case thw =>
        Failure(JSEvaluateUnknownException(srcString, thw))
      }
    } yield {
      ()
    }
  }

  /**
   * escapeJava turns quotes and newlines into escapes so the whole source fits in one JS string
   * literal, and the value of its last expression comes back, e.g. "x => x + 1" yields an
   * executable function Value. Syntax or runtime errors come back as a bare Failure, and callers
   * add their own wrapper.
   */
  def eval(jsSrc: String): Try[Value] = {
    // evaluate the source as an expression inside an immediately invoked function
    val escapeStr = StringEscapeUtils.escapeJava(jsSrc)
    val formattedFuncStr =
      s"""
         |(function() {
         |  return eval("$escapeStr")
         |})()
       """.stripMargin

    Try {
      context.eval(lang, formattedFuncStr)
    }
  }

  /**
   * Trace: a JS return of 5 becomes '{"_data_":5}', which parses to JObject(("_data_", JInt(5)))
   * and gives JInt(5). undefined becomes "{}" and gives JNothing. A function result also yields
   * JNothing, because JSON.stringify leaves out function-valued properties.
   */
  private def jsValueToJson(jsValue: Value): Try[JValue] = {
    import org.json4s.native.JsonMethods._

    // wrap the value so that primitives and undefined survive JSON.stringify
    val stringifySrc =
      s"""
           |x => {
           |  if (x === undefined) {
           |    return "{}"
           |  } else {
           |    return JSON.stringify({ _data_: x })
           |  }
           |}""".stripMargin

    val stringify: Value = context.eval(lang, stringifySrc)

    Try(stringify.execute(jsValue)) match {
      case Success(resStringVal) if resStringVal.isString() =>
        val jsonString: String = resStringVal.asString()

        Try(parse(jsonString)) match {
          case Success(JObject(List(("_data_", jValue)))) => Success(jValue)
          case Success(JObject(List())) => Success(JNothing)
          case Success(unknownVal) => Failure(new RuntimeException(s"illegal result: ${unknownVal.toString()}"))
          case Failure(thw) => Failure(ResultJSONParseFail(thw))
        }
      case Success(resUnknownVal) =>
        Failure(new RuntimeException(s"illegal stringify value: ${resUnknownVal.toString()}"))
      case Failure(thw) =>
        Failure(StringifyJSFunctionResultFail(jsValue, thw))
    }
  }

  /**
   * The source is evaluated once, here. If that fails or the result is not executable, the Failure
   * is returned and func is never handed out.
   */
  def createJSFunction(jsFuncSrc: String): Try[JSEngine.JSFunction] = {

    val tryJSFunc: Try[Value] = eval(jsFuncSrc) match {
      case Failure(thw) => Failure(JSFunctionCreateFail(jsFuncSrc, thw))
      case Success(jsValue) if !jsValue.canExecute() => Failure(IllegalJSFunction(jsValue, jsFuncSrc))
      case Success(jsValue) => Success(jsValue) // legal function
    }

    val func: JSEngine.JSFunction = {
      (input: JValue) => {
        // The input is rebuilt as a native JS value via JSON.parse, with escapeJson keeping it a
        // valid string literal, so the user function receives ordinary objects and arrays.
        val inputStr = JsonFormatter.compactFormatJson(input)
        val escapeInputStr = StringEscapeUtils.escapeJson(inputStr)
        val jsJsonValue = context.eval(lang, s"""JSON.parse("${escapeInputStr}")""")

        // The .get cannot throw at this point, because func is only returned when tryJSFunc
        // succeeded.
        Try(tryJSFunc.get.execute(jsJsonValue)) match {
          case Failure(thw) => Failure(JSFunctionCallFail(
            input, jsFuncSrc, thw
          ))
          case Success(returnJSValue) =>
            jsValueToJson(returnJSValue)
        }
      }
    }

    tryJSFunc.flatMap { _ => Success(func) }

  }

  /**
   * JSON keys are matched against field code names. Keys that match nothing are skipped. The
   * result holds the fields in the order of the JSON keys.
   */
  def jObjectToMessageValue(obj: JObject, messageType: MessageType): Try[PbMessageValue] = {
    val msgItems = messageType.associateMessage.items

    case class FieldInfo(name: RichName, optOneofName: Option[RichName], typ: AccurateType, isRepeated: Boolean)
    // Oneof members count as non-repeated. The first item in declaration order whose code name
    // matches wins.
    def findFieldByName(name: String, items: List[AccurateMessageItem]): Option[FieldInfo] = {
      items match {
        case Nil => None
        case (field: AccurateMessageField) :: _ if field.codeName == name =>
          Some(FieldInfo(field.name, None, field.typ, field.isRepeated))
        case (oneof: AccurateMessageOneof) :: remain =>
          oneof.fields.find(_.codeName == name) match {
            case None => findFieldByName(name, remain)
            case Some(of) => Some(FieldInfo(of.name, Some(oneof.name), of.typ, false))
          }
        case _ :: remain => findFieldByName(name, remain)
      }
    }

    // These two maps only feed the uniqueInsert checks. The result is built from acc alone.
    val initial: (Map[String, ProtoValue], Map[String, ProtoValue]) = (Map(), Map());

    {
      def rec(
        jFields: List[JField],
        fieldNameMap: Map[String, ProtoValue],
        oneofNameMap: Map[String, ProtoValue],
        acc: List[TaggedProtoValue]
      ): Try[PbMessageValue] = {
        jFields match {
          // acc is built by prepending, so it is reversed to restore the JSON key order.
          case Nil => Success(PbMessageValue(acc.reverse))
          case (jfKey, jfVal) :: remain =>
            findFieldByName(jfKey, msgItems) match {
              case None => rec(remain, fieldNameMap, oneofNameMap, acc) // ignore unknown field
              case Some(FieldInfo(fieldName, optOneofName, fieldTypeInfo, isRepeated)) =>
                jValueToProtoValue(jfVal, fieldTypeInfo, isRepeated).flatMap { pbVal =>
                  val insertOneofRes = optOneofName match {
                    // Members of one oneof share its code name as the key. For oneof choice { a; b
                    // }, the input {"a":1,"b":2} inserts "choice" twice.
                    case Some(ofName) => oneofNameMap.uniqueInsert(ofName.codeName, pbVal)
                    case None => Success(oneofNameMap)
                  }
                  (for {
                    fMap <- fieldNameMap.uniqueInsert(fieldName.codeName, pbVal)
                    oMap <- insertOneofRes
                    acc1 = TaggedProtoValue(fieldName, pbVal) :: acc

                  } yield {
                    (fMap, oMap, acc1)
                  }) match {
                    case Failure(thw) => Failure(thw)
                    case Success((fMap, oMap, acc1)) => rec(remain, fMap, oMap, acc1)
                  }
                }
            }
        }
      }

      // Every failure is wrapped once more here, nested conversions included, so an error inside a
      // sub-message shows up as a chain of ConvertResultToMessageFail.
      rec(obj.obj, initial._1, initial._2, Nil).recoverWith {
        case thw => Failure(ConvertResultToMessageFail(obj, messageType, thw))
      }
    }
  }

  /**
   * Matches either the code name from a JSON string or the number from a JSON integer, so "RED"
   * and 1 both work. The first match in enum.values order wins, and any other JSON kind fails.
   */
  def jValueToEnumValue(v: JValue, enum: EnumType): Try[PbEnumValue] = {
    val res = enum.values.find { case (richName, num) =>
      v match {
        case JString(valueStr) => valueStr == richName.codeName
        case JInt(valueInt) => valueInt == num
        case _ => false
      }
    }

    res match {
      case Some((richName, num)) => Success(PbEnumValue(richName, num))
      case None => Failure(JValueToProtoValueConvertFail(v, enum, false))
    }
  }

  def jValueToProtoValue(jValue: JValue, typeInfo: AccurateType, isRepeated: Boolean): Try[ProtoValue] = {

    def convertNonRepeated(v: JValue): Try[ProtoValue] = {
      (v, typeInfo) match {
        case (JBool(b), BaseType(PbBool)) => Success(PbBoolValue(b))
        case (JString(s), BaseType(PbString)) => Success(PbStringValue(s))

        // The bounds are checked on the BigInt before narrowing, so 2147483648 for int32 gives
        // NumericOverflow rather than a wrapped-around Int.
        case (JInt(i), BaseType(PbInt32)) if (i >= Int.MinValue && i <= Int.MaxValue) => Success(PbInt32Value(i.toInt))
        case (JInt(i), BaseType(PbInt32)) => Failure(NumericOverflow(PbInt32.toString, i.toString))

        case (JInt(i), BaseType(PbInt64)) if (i >= Long.MinValue && i <= Long.MaxValue) => Success(PbInt64Value(i.toLong))
        case (JInt(i), BaseType(PbInt64)) => Failure(NumericOverflow(PbInt64.toString, i.toString))

        // uint32 is stored as a Long, because 4294967295 does not fit in an Int.
        case (JInt(i), BaseType(PbUInt32)) if i >= 0 && i <= 4294967295L => Success(PbUInt32Value(i.toLong))
        case (JInt(i), BaseType(PbUInt32)) => Failure(NumericOverflow(PbUInt32.toString, i.toString))

        // uint64 stays a BigInt, since values above Long.MaxValue are legal.
        case (JInt(i), BaseType(PbUInt64)) if i >= 0 && i <= BigInt("18446744073709551615") => Success(PbUInt64Value(i))
        case (JInt(i), BaseType(PbUInt64)) => Failure(NumericOverflow(PbUInt64.toString, i.toString))

        // Float.MinValue is the most negative finite float, so these two bounds span the whole
        // finite float range.
        case (JDouble(d), BaseType(PbFloat)) if d <= Float.MaxValue && d >= Float.MinValue => Success(PbFloatValue(d.toFloat))
        case (JDouble(d), BaseType(PbFloat)) => Failure(NumericOverflow(PbFloat.toString, d.toString))

        case (JDouble(d), BaseType(PbDouble)) => Success(PbDoubleValue(d))

        case (JInt(i), BaseType(PbFloat)) if i <= Float.MaxValue.floor.toLong && i >= Float.MinValue.ceil.toLong => Success(PbFloatValue(i.toFloat))
        case (JInt(i), BaseType(PbFloat)) => Failure(NumericOverflow(PbFloat.toString, i.toString))

        case (JInt(i), BaseType(PbDouble)) if i <= Double.MaxValue.floor.toLong && i >= Double.MinValue.ceil.toLong => Success(PbDoubleValue(i.toDouble))
        case (JInt(i), BaseType(PbDouble)) => Failure(NumericOverflow(PbDouble.toString, i.toString))

        // JSON objects recurse for message types, and jObjectToMessageValue can call back into
        // this method for nested fields.
        case (obj @ JObject(_), msg: MessageType) => jObjectToMessageValue(obj, msg)

        // Enum types accept any JSON kind here and leave the matching to jValueToEnumValue.
        case (_, enum: EnumType) => jValueToEnumValue(v, enum)

        // Mismatched kinds end up here, e.g. a JSON string "5" for an int32 field or a JSON object
        // for a non-message type.
        case _ => Failure(JValueToProtoValueConvertFail(v, typeInfo, false))
      }
    }

    (jValue, isRepeated) match {
      // Each element is converted with the element type, and ensureAll combines the results into a
      // single Try of the list.
      case (JArray(list), true) => list.map(convertNonRepeated(_)).ensureAll.map { l =>
        PbArrayValue(l)
      }
      // A repeated field needs a JSON array. A single value or JNothing fails and is reported with
      // the repeated flag.
      case (_, true) => Failure(JValueToProtoValueConvertFail(jValue, typeInfo, true))
      case _ => convertNonRepeated(jValue)
    }
  }

  /**
   * The raw input is passed to the JS function as a JSON string. The result is then converted as a
   * non-repeated value of typeInfo. Example: s => parseInt(s) with "42" for int32 returns
   * JInt(42), which becomes PbInt32Value(42).
   */
  def createParser(jsFuncSrc: String): Try[UserDefinedParser] = {
    createJSFunction(jsFuncSrc).map { jsFunc =>
      val parserFunc: UserDefinedParser.ParserFunc = { (input: String, typeInfo: AccurateType) =>
        val jsonInput = org.json4s.JString(input)
        jsFunc(jsonInput) match {
          case Failure(thw) => Failure(UserDefinedFunctionThrowException("parser", jsFuncSrc, thw))
          case Success(jValue) => jValueToProtoValue(jValue, typeInfo, false).recoverWith {
            case thw => Failure(ParserResultConvertFail(jsonInput, jsFuncSrc, thw))
          }
        }
      }
      UserDefinedParser(parserFunc, jsFuncSrc)
    }
  }

}

object JSEngine {

  /**
   * Input and output are json4s values. Errors from the JS side come back as Failure.
   */
  type JSFunction = JValue => Try[JValue]

  def apply(fileFinder: FileFinder): JSEngine = {
    new JSEngine(fileFinder)
  }

}

class JSEngine(fileFinder: FileFinder) {

  /**
   * Keyed by the exact path list, so ["a","b"] and ["b","a"] get separate evaluators.
   */
  private var evaluatorBuffer: Map[List[String], JSEvaluator] = Map.empty


  def closeAll(): Unit = {
    // Evaluators handed out earlier are closed too, and cannot be used afterwards.
    evaluatorBuffer.foreach(_._2.close())
    evaluatorBuffer = Map.empty
  }

  def createEvaluator(pathStrings: String*): Try[JSEvaluator] = {
    createEvaluator(pathStrings.toList)
  }

  def createEvaluator(pathStrings: List[String]): Try[JSEvaluator] = {
    evaluatorBuffer.get(pathStrings) match {
      case Some(e) => Success(e)
      case None =>

        // Files load left to right in one context, so later scripts can see earlier definitions.
        // The first failure stops any further loading.
        val tryE = pathStrings.foldLeft(Try(new JSEvaluator(fileFinder))) { (accEvaluator, str) =>
          accEvaluator.flatMap { evaluator =>
            // A failed build closes its context, as it is neither cached nor handed out.
            evaluator.loadFile(str).map(_ => evaluator).recoverWith { case thw => evaluator.close(); Failure(thw) }
          }
        }

        // Only successful builds are cached, so a failed path list is rebuilt from scratch on the
        // next call.
        tryE match {
          case s @ Success(e) => 
            evaluatorBuffer = evaluatorBuffer + (pathStrings -> e)
            s
          case fail @ Failure(_) => 
            fail
        }

    }
  }

}
