/*
 * Turns a parsed proto file into generated source text by rendering a Handlebars template against
 * a language-specific model. Each concrete generator supplies a ContextGenerator configured with
 * separators, base-type names and naming rules. The trait converts the proto file and wrapper
 * paths into a CodeGenContext, serializes it to JSON with json4s, reads that back as a Jackson
 * tree, and renders the template over it. CodeGenerator.create picks the generator by language,
 * and compileTemplate builds a Handlebars instance with JSON, math, list, string and conditional
 * helpers. Each step returns a Try, so a serialization, compile or render error comes back as a
 * Failure instead of being thrown.
 */
package jalmenex.pbjson.codegen

import cats.data.NonEmptyList
import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.github.jknack.handlebars.{Context, Handlebars, JsonNodeValueResolver, Template}
import jalmenex.pbjson.{RichName, Utils, WrapperPath}
import jalmenex.pbjson.proto.ProtoValues.PbStringValue
import jalmenex.pbjson.proto.{AccurateProtoFile, RawIdentifier}
import org.json4s.DefaultFormats
import wvlet.log.LogSupport

import scala.util.Try

trait CodeGenerator extends LogSupport {
  def wrapperPaths: Map[NonEmptyList[RichName], List[WrapperPath]]
  def contextGenerator: ContextGenerator
  def protoFile: AccurateProtoFile

  /**
   * Built lazily on first use and kept for the generator's lifetime, so every generate call on one
   * instance renders the same converted model.
   */
  lazy val context: CodeGenContext =
    contextGenerator.convertProtoFile(protoFile, wrapperPaths)
  /**
   * Also lazy, so a serialization failure is cached and every later generate call on this instance
   * returns that same Failure without retrying.
   */
  lazy val codeGenMetaData: Try[String] = {
    import org.json4s.jackson.Serialization.write

    implicit val formats = DefaultFormats

    Try(write(context))
  }

  /**
   * Rendering goes through the JSON text rather than the case classes, and JsonNodeValueResolver
   * lets template expressions read object fields and array items of the Jackson tree by name.
   */
  def generate(template: Template): Try[String] = {
    // use string (json) as interface
    codeGenMetaData.flatMap { data =>
      Try {
        val jsonNode = (new ObjectMapper).readValue(data, classOf[JsonNode])
        val context = Context
          .newBuilder(jsonNode)
          .resolver(JsonNodeValueResolver.INSTANCE)
          .build()
        Utils.removeBlankLines(template.apply(context))
      }
    }
  }

  /**
   * Compiles the source on every call, so a caller rendering one template many times can compile
   * once with compileTemplate and pass the Template instead.
   */
  def generate(templateSrc: String): Try[String] = {
    CodeGenerator.compileTemplate(templateSrc).flatMap(t => generate(t))
  }
}

object CodeGenerator extends Serializable {
  sealed trait Lang {}
  case object LangCpp extends Lang {}
  case object LangJavaScript extends Lang {}
  case object LangCSharp extends Lang {}
  case object LangGo extends Lang {}

  /**
   * The match covers every case of the sealed Lang trait, so a new language needs a new Lang
   * object and a branch here.
   */
  def create(lang: Lang,
             proto: AccurateProtoFile,
             wrapperPaths: Map[NonEmptyList[RichName], List[WrapperPath]])
    : CodeGenerator = {
    lang match {
      case LangCpp        => new CppCodeGenerator(proto, wrapperPaths)
      case LangJavaScript => new JSCodeGenerator(proto, wrapperPaths)
      case LangCSharp     => new CSCodeGenerator(proto, wrapperPaths)
      case LangGo         => new GoCodeGenerator(proto, wrapperPaths)
    }
  }

  /**
   * Applies f only when both arguments are boxed Ints; any other pair, such as a Long with an Int
   * or a String, yields default, so add(2, 3) gives 5 while add(2, "3") gives 0.
   */
  private def doIfInt2[T](a: Any, b: Any)(f: (Int, Int) => T, default: T): T = {
    (a, b) match {
      case (x: Int, y: Int) => f(x, y)
      case _                => default
    }
  }

  object MathHelperSource {
    def add(a: Any, b: Any): Int = doIfInt2(a, b)((a, b) => a + b, 0)

    def sub(a: Any, b: Any): Int = doIfInt2(a, b)((a, b) => a - b, 0)

    def mul(a: Any, b: Any): Int = doIfInt2(a, b)((a, b) => a * b, 0)

    /**
     * A zero divisor yields 0 instead of throwing ArithmeticException, and Int division truncates
     * toward zero, so div(7, 2) is 3 and div(-7, 2) is -3.
     */
    def div(a: Any, b: Any): Int = doIfInt2(a, b)((a, b) =>
      if (b == 0) 0 else a / b, 0)

    /**
     * Guarded against zero like div; the sign follows the dividend, so rem(-7, 2) is -1.
     */
    def rem(a: Any, b: Any): Int = doIfInt2(a, b)((a, b) =>
      if (b == 0) 0 else a % b, 0)
  }

  object ListHelperSource {
    /**
     * An empty Seq or a non-Seq argument renders as the empty string instead of failing the
     * template.
     */
    def head(a: Any): Any = {
      a match {
        case a: Seq[Any] => if (a.isEmpty) "" else a.head
        case _           => ""
      }
    }
    def last(a: Any): Any = {
      a match {
        case a: Seq[Any] => if (a.isEmpty) "" else a.last
        case _           => ""
      }
    }
  }

  /**
   * A fresh Handlebars instance is built per call, and registerHelpers exposes each public method
   * of the given object as a helper named after the method, so templates can call add, sub, mul,
   * div, rem, head and last.
   */
  def compileTemplate(templateSrc: String): Try[Template] = {
    Try {
      val handlebars = new Handlebars()
        .registerHelper("json",
                        com.github.jknack.handlebars.Jackson2Helper.INSTANCE)
        .registerHelpers(MathHelperSource) // helper for math operation
        .registerHelpers(ListHelperSource) // helper to extract first/last element from list

      com.github.jknack.handlebars.helper.StringHelpers.register(handlebars);
      // Registers each conditional helper under its own name().
      for (helper <- com.github.jknack.handlebars.helper.ConditionalHelpers.values()) {
        handlebars.registerHelper(helper.name(), helper)
      }

      handlebars.compileInline(templateSrc)
    }
  }
}

/**
 * C++ model: every separator is "::", strings map to std::string, and bool, float and double map
 * to built-in types.
 */
class CppCodeGenerator(val protoFile: AccurateProtoFile,
                       val wrapperPaths: Map[NonEmptyList[RichName], List[WrapperPath]])
    extends CodeGenerator {
  import jalmenex.pbjson.proto
  import jalmenex.pbjson.proto.ProtoBaseTypes

  val contextGenerator = new ContextGenerator() {
    override def languageSpecificData: Map[String, String] = Map.empty
    override def sepInPackage: String = "::"
    override def sepBetweenPackageAndType: String = "::"
    override def sepInType: String = "::"
    override def getTypeNameOfBaseType(typ: proto.ProtoBaseType): BaseTypeName = {
      typ match {
        case ProtoBaseTypes.PbString => BaseTypeName(List("std"), NonEmptyList.one("string"))
        case ProtoBaseTypes.PbBool   => BaseTypeName(Nil, NonEmptyList.one("bool"))
        case ProtoBaseTypes.PbFloat  => BaseTypeName(Nil, NonEmptyList.one("float"))
        case ProtoBaseTypes.PbDouble => BaseTypeName(Nil, NonEmptyList.one("double"))
        // Remaining base types fall under the google::protobuf namespace, with the type's toString
        // as the type name.
        case _ => BaseTypeName(List("google", "protobuf"), NonEmptyList.one(typ.toString))
      }
    }

    // Field names are only lowercased, with no splitting or case conversion of word boundaries.
    override def convertFieldNameDefault(fieldName: RichName): String = {
      fieldName.codeName.toLowerCase()
    }
  }
}

class JSCodeGenerator(val protoFile: AccurateProtoFile,
                      val wrapperPaths: Map[NonEmptyList[RichName], List[WrapperPath]])
    extends CodeGenerator {
  import jalmenex.pbjson.proto
  import jalmenex.pbjson.proto.ProtoBaseTypes

  /**
   * JavaScript model: every separator is ".", and field names are converted to camel case.
   */
  val contextGenerator = new ContextGenerator() {
    override def languageSpecificData: Map[String, String] = Map.empty
    override def sepInPackage: String = "."
    override def sepBetweenPackageAndType: String = "."
    override def sepInType: String = "."
    override def getTypeNameOfBaseType(typ: proto.ProtoBaseType): BaseTypeName = {
      val typeStr = typ match {
        case ProtoBaseTypes.PbString => "string"
        case ProtoBaseTypes.PbBool   => "boolean"
        case ProtoBaseTypes.PbInt32  => "number"
        case ProtoBaseTypes.PbUInt32 => "number"
        // 64-bit integers map to string, while 32-bit integers and floating types map to number.
        case ProtoBaseTypes.PbInt64  => "string"
        case ProtoBaseTypes.PbUInt64 => "string"
        case ProtoBaseTypes.PbFloat  => "number"
        case ProtoBaseTypes.PbDouble => "number"
      }
      BaseTypeName(Nil, NonEmptyList.one(typeStr))
    }
    override def convertFieldNameDefault(fieldName: RichName): String = {
      import jalmenex.pbjson.NameOps._
      fieldName.codeName.toCamelCase
    }
  }
}

class CSCodeGenerator(val protoFile: AccurateProtoFile,
                      val wrapperPaths: Map[NonEmptyList[RichName], List[WrapperPath]])
    extends CodeGenerator {
  import jalmenex.pbjson.proto
  import jalmenex.pbjson.proto.ProtoBaseTypes
  import jalmenex.pbjson.NameOps._

  val contextGenerator = new ContextGenerator() {
    override def languageSpecificData: Map[String, String] = Map.empty
    override def sepInPackage: String = "."
    override def sepBetweenPackageAndType: String = "."
    // Package segments and the package-to-type step use ".", but each nested type level is joined
    // with ".Types.".
    override def sepInType: String = ".Types."
    override def getTypeNameOfBaseType(typ: proto.ProtoBaseType): BaseTypeName = {
      typ match {
        case ProtoBaseTypes.PbString => BaseTypeName(Nil, NonEmptyList.one("string"))
        case ProtoBaseTypes.PbBool   => BaseTypeName(Nil, NonEmptyList.one("bool"))
        case ProtoBaseTypes.PbFloat  => BaseTypeName(Nil, NonEmptyList.one("float"))
        case ProtoBaseTypes.PbDouble => BaseTypeName(Nil, NonEmptyList.one("double"))
        case ProtoBaseTypes.PbInt32  => BaseTypeName(Nil, NonEmptyList.one("int"))
        case ProtoBaseTypes.PbUInt32 => BaseTypeName(Nil, NonEmptyList.one("uint"))
        case ProtoBaseTypes.PbInt64  => BaseTypeName(Nil, NonEmptyList.one("long"))
        case ProtoBaseTypes.PbUInt64 => BaseTypeName(Nil, NonEmptyList.one("ulong"))
      }
    }
    override def convertFieldNameDefault(fieldName: RichName): String = {
      fieldName.codeName.toPascalCase
    }
    // Each package segment is lowercased before PascalCase conversion and the results are joined
    // with ".".
    override def convertPackageNameFull(packageNames: List[String]): String = {
      packageNames.map(_.toLowerCase.toPascalCase).mkString(this.sepInPackage)
    }

  }
}

class GoCodeGenerator(val protoFile: AccurateProtoFile,
                      val wrapperPaths: Map[NonEmptyList[RichName], List[WrapperPath]])
    extends CodeGenerator {
  import jalmenex.pbjson.proto
  import jalmenex.pbjson.proto.ProtoBaseTypes
  import jalmenex.pbjson.NameOps._

  /**
   * Go model: package segments and nested type levels are joined with "_", while "." separates the
   * package from the type.
   */
  val contextGenerator: ContextGenerator = new ContextGenerator() {
    private val packageOptionName = NonEmptyList.one(RawIdentifier("go_package"))

    override def languageSpecificData: Map[String, String] = Map.empty
    override def sepInPackage: String = "_"
    override def sepBetweenPackageAndType: String = "."
    override def sepInType: String = "_"
    override def getTypeNameOfBaseType(typ: proto.ProtoBaseType): BaseTypeName = {
      typ match {
        case ProtoBaseTypes.PbString => BaseTypeName(Nil, NonEmptyList.one("string"))
        case ProtoBaseTypes.PbBool   => BaseTypeName(Nil, NonEmptyList.one("bool"))
        case ProtoBaseTypes.PbFloat  => BaseTypeName(Nil, NonEmptyList.one("float32"))
        case ProtoBaseTypes.PbDouble => BaseTypeName(Nil, NonEmptyList.one("float64"))
        case ProtoBaseTypes.PbInt32  => BaseTypeName(Nil, NonEmptyList.one("int32"))
        case ProtoBaseTypes.PbUInt32 => BaseTypeName(Nil, NonEmptyList.one("uint32"))
        case ProtoBaseTypes.PbInt64  => BaseTypeName(Nil, NonEmptyList.one("int64"))
        case ProtoBaseTypes.PbUInt64 => BaseTypeName(Nil, NonEmptyList.one("uint64"))
      }
    }
    override def convertFieldNameDefault(fieldName: RichName): String = {
      fieldName.codeName.toGoNameCase
    }

    // golang specified
    override def convertUserDefinedTypeNameItem(name: String): String = {
      name match {
        case "" => ""
        case _  => name.head.toUpper + name.tail
      }
    }

    override def convertUserDefinedTypeNameDefault(
        typePartName: NonEmptyList[String]): String =
      // Type names go through convertUserDefinedTypeNameTypePart instead of the default
      // conversion.
      convertUserDefinedTypeNameTypePart(typePartName)

    override def getLangPackageNameString(
        protoFile: AccurateProtoFile): Option[String] = {
      // Takes the first option whose full name is exactly go_package; a missing option or a
      // non-string value gives None.
      protoFile.options.find(x => x.fullName == this.packageOptionName) match {
        case Some(goPkgOpt) =>
          goPkgOpt.value match {
            case PbStringValue(value) => Some(value)

            case _ => None
          }

        case None => None
      }
    }

    override def getLangPackageNameItems(
        protoFile: AccurateProtoFile): List[String] = {
      // keep only the last path segment of the go_package option
      def sp(s: String): List[String] = {
        // String.split drops trailing empty pieces, so "example.com/x/pb" and "example.com/x/pb/"
        // both yield List("pb"), while an empty option value yields List("").
        s.split("/").lastOption.map(List(_)).getOrElse(List())
      }

      // Without a usable go_package option the package name has no items.
      this.getLangPackageNameString(protoFile).map(sp).getOrElse(List())
    }

  }
}
