/*
 * Tests the proto loader and the JavaScript bridge. load prefixes each body with the proto3 syntax
 * line and package p and reads it from an in-memory file, and failure returns the message of a
 * load that must fail. JUnit makes a new instance per test, so each test gets its own JSEngine,
 * which close shuts after the test. The cases cover proto syntax, comment tag validation, tag
 * filtering, range-checked conversion of JSON values to proto values, and user-defined parsers.
 */
package jalmenex.pbjson.proto

import jalmenex.pbjson.io.{FakeFileLoader, FileFinder}
import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, Test}

import scala.util.Try

class ProtoRulesTest {
  val engine: JSEngine = JSEngine(FileFinder())

  @AfterEach def close(): Unit = engine.closeAll()

  def load(body: String, enableFloat: Boolean = true): Try[AccurateProtoFile] =
    // ignoreFilterPredicate keeps every field whatever its tags; passing false for enableFloat
    // makes float fields an error.
    AccurateProtoFileLoader(AccurateElementCreator.ignoreFilterPredicate, ContentStyles.Expand, false, enableFloat)
      .load("a.proto", engine, FakeFileLoader.always("syntax = \"proto3\";\npackage p;\n" + body))

  def failure(body: String): String = load(body).failed.get.getMessage

  @Test def protoSyntax(): Unit = {
    // Block and trailing comments are allowed, but a keyword used as a field name is rejected.
    assertTrue(load("message M {\n  /* block */ int32 a = 1; // trailing\n}\n").isSuccess)
    assertTrue(load("message M {\n  int32 message = 1;\n}\n").isFailure)
    // The prefix already declares package p, so a second package line is a duplicate.
    assertTrue(failure("package q;\n").contains("duplicate"))
    assertTrue(failure("message M {\n  Unknown a = 1;\n}\n").contains("unknown user defined type Unknown"))
    assertTrue(load("message M {\n  float a = 1;\n}\n", enableFloat = false).isFailure)
    // A file with no syntax line is expected to fail.
    assertTrue(FullNameProtoFileLoader(true).load("a.proto", FakeFileLoader.always("package p;\n")).isFailure)
  }

  @Test def commentTagRules(): Unit = {
    def field(comments: String, decl: String): String =
      // Each case puts the comment lines just above field f of M; E and R exist so enum and
      // message field types resolve.
      failure(s"enum E {\n  A = 0;\n}\nmessage R {\n  int32 x = 1;\n}\nmessage M {\n$comments\n  $decl = 1;\n}\n")
    assertTrue(field("  // @name a\n  // @name b", "int32 f").contains("duplicate comment tag (name)"))
    assertTrue(field("  // @name a.b", "int32 f").contains("name cannot contain some special characters"))
    assertTrue(field("  // @key", "repeated int32 f").contains("can't have key"))
    // @key is limited to integer, string and enum fields, so a message-typed field fails while the
    // enum field below passes.
    assertTrue(field("  // @key", "R f").contains("is only supported for int32/int64/uint32/uint64/string/enum"))
    assertTrue(field("  // @key x", "int32 f").contains("must be empty"))
    assertTrue(field("  // @default 1", "repeated int32 f").contains("can't have default"))
    // @external without reference style is an error, and even with that style, a path leading out
    // through .. is illegal.
    assertTrue(field("  // @external r.xlsx", "R f").contains("can't have external"))
    assertTrue(field("  // @style reference\n  // @external ../r.xlsx", "R f").contains("is illegal because of"))
    // Style values are case-sensitive, so "Inline" fails.
    assertTrue(field("  // @style Inline", "R f").contains("must be one of"))
    // @tag takes comma-separated identifiers, so a space-separated list fails.
    assertTrue(field("  // @tag a b", "int32 f").contains("must be ,-split ident list"))
    assertTrue(load("enum E {\n  A = 0;\n}\nmessage M {\n  // @key\n  E f = 1;\n}\n").isSuccess)
    // Nested parentheses are not an accepted @wrapper argument.
    assertTrue(failure("// @wrapper (a(b))\nmessage M {\n  int32 f = 1;\n}\n").contains("must be empty or CONFIG_NAME"))
  }

  @Test def filterTagDropsOtherTags(): Unit = {
    val body = "message M {\n  // @tag server\n  int32 a = 1;\n  // @tag client, server\n  int32 b = 2;\n  int32 c = 3;\n}\n"
    // The predicate keeps untagged fields and fields tagged client, so a is dropped and b, c stay
    // in declaration order; this body has no package line.
    val file = AccurateProtoFileLoader(tags => tags.isEmpty || tags("client"), ContentStyles.Expand, false, true)
      .load("a.proto", engine, FakeFileLoader.always("syntax = \"proto3\";\n" + body)).get
    assertEquals(List("b", "c"), file.messages.values.head.items.map(_.codeName))
  }

  @Test def jsValueConversions(): Unit = {
    val file = load("enum E {\n  A = 0;\n  B = 1;\n}\nmessage M {\n  int32 i = 1;\n  uint32 u = 2;\n  uint64 l = 3;\n" +
      "  float f = 4;\n  double d = 5;\n  E e = 6;\n  repeated int32 r = 7;\n  oneof o {\n    int32 x = 8;\n    int32 y = 9;\n  }\n}\n").get
    val msg = file.messages.values.head
    def typeOf(name: String): AccurateType = msg.items.collectFirst { case f: AccurateMessageField if f.codeName == name => f.typ }.get
    val js = engine.createEvaluator().get
    def convert(v: JValue, name: String, repeated: Boolean = false) = js.jValueToProtoValue(v, typeOf(name), repeated)

    // int32 max passes and one more overflows; uint32 accepts up to 4294967295; uint64 rejects
    // negatives; 1e39 exceeds float's range.
    assertEquals(ProtoValues.PbInt32Value(Int.MaxValue), convert(JInt(Int.MaxValue), "i").get)
    assertTrue(convert(JInt(BigInt(Int.MaxValue) + 1), "i").failed.get.isInstanceOf[JSEvaluateExceptions.NumericOverflow])
    assertEquals(ProtoValues.PbUInt32Value(4294967295L), convert(JInt(4294967295L), "u").get)
    assertTrue(convert(JInt(4294967296L), "u").failed.get.isInstanceOf[JSEvaluateExceptions.NumericOverflow])
    assertTrue(convert(JInt(-1), "l").failed.get.isInstanceOf[JSEvaluateExceptions.NumericOverflow])
    assertTrue(convert(JDouble(1e39), "f").failed.get.isInstanceOf[JSEvaluateExceptions.NumericOverflow])
    // An integer JSON value is widened to fill a double field.
    assertEquals(ProtoValues.PbDoubleValue(3.0), convert(JInt(3), "d").get)
    // An enum accepts its name or its number, but not a double, even an integral one.
    assertEquals(1, convert(JString("B"), "e").get.asInstanceOf[ProtoValues.PbEnumValue].value)
    assertEquals(1, convert(JInt(1), "e").get.asInstanceOf[ProtoValues.PbEnumValue].value)
    assertTrue(convert(JDouble(1.0), "e").isFailure)
    // A repeated field needs a JSON array, so a bare number fails.
    assertTrue(convert(JInt(1), "r", repeated = true).isFailure)
    assertTrue(convert(JArray(List(JInt(1), JInt(2))), "r", repeated = true).isSuccess)

    val msgType = AccurateTypes.MessageType(msg)
    // Unknown keys are ignored, but setting two members of one oneof fails.
    assertTrue(js.jObjectToMessageValue(JObject("i" -> JInt(1), "unknown" -> JInt(2)), msgType).isSuccess)
    assertTrue(js.jObjectToMessageValue(JObject("x" -> JInt(1), "y" -> JInt(2)), msgType).isFailure)
  }

  @Test def userDefinedParser(): Unit = {
    val js = engine.createEvaluator().get
    val int32 = AccurateTypes.BaseType(ProtoBaseTypes.PbInt32)
    // The parser gets the cell text, and its result is checked against the field type: 42 fits,
    // while 3000000000 overflows int32.
    assertEquals(ProtoValues.PbInt32Value(42), js.createParser("x => parseInt(x) * 2").get.parse("21", int32).get)
    assertTrue(js.createParser("x => 3000000000").get.parse("1", int32).isFailure)
    // A thrown JS error's message is carried into the failure, and a source that is not a
    // function, such as 42, is rejected.
    assertTrue(js.createParser("x => { throw new Error('bad') }").get.parse("1", int32).failed.get.getMessage.contains("bad"))
    assertTrue(js.createParser("42").isFailure)
    // A library that cannot be found makes createEvaluator fail.
    assertTrue(engine.createEvaluator("missing.js").isFailure)
  }
}
