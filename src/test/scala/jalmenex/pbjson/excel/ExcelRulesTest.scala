/*
 * Exercises the Excel layer without workbooks: parsing cell text into typed cell values, building
 * wrapper file paths from names and extensions, and resolving ID references between the converted
 * workbook and external ones. int32 and string are the base cell types most cases reuse.
 */
package jalmenex.pbjson.excel

import cats.data.NonEmptyList
import jalmenex.pbjson.{RichName, WrapperPath}
import jalmenex.pbjson.excel.CellContentParsers.{parseID, parseNormalContent}
import jalmenex.pbjson.excel.CellTypes._
import jalmenex.pbjson.excel.CellValues._
import jalmenex.pbjson.proto.ProtoBaseTypes._
import jalmenex.pbjson.proto.ProtoValues.{PbInt32Value, PbMessageValue}
import jalmenex.pbjson.proto.TaggedProtoValue
import jalmenex.pbjson.proto.WrapperName
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ExcelRulesTest {
  val int32 = Base(PbInt32)
  val string = Base(PbString)

  @Test def baseCellContent(): Unit = {
    // Surrounding spaces are trimmed; a value outside the int32 range, or one with a fraction,
    // fails.
    assertEquals(CellInt32Value(-7), parseNormalContent(" -7 ", int32).get)
    assertTrue(parseNormalContent("2147483648", int32).isFailure)
    assertTrue(parseNormalContent("1.5", int32).isFailure)
    // uint32 rejects negatives and 4294967296; uint64 accepts its full maximum as a BigInt.
    assertTrue(parseNormalContent("-1", Base(PbUInt32)).isFailure)
    assertTrue(parseNormalContent("4294967296", Base(PbUInt32)).isFailure)
    assertEquals(CellUInt64Value(BigInt("18446744073709551615")), parseNormalContent("18446744073709551615", Base(PbUInt64)).get)
    // Bool accepts 1 and spellings of true and false in either case, but not other words such as
    // yes.
    assertEquals(List(true, true, false), List("TRUE", "1", "false").map(s => parseNormalContent(s, Base(PbBool)).get)
      .map { case CellBoolValue(b) => b; case _ => fail() })
    assertTrue(parseNormalContent("yes", Base(PbBool)).isFailure)
    // Unquoted text is kept verbatim, inner quotes and newline included; a fully quoted string is
    // unescaped, so \t becomes a tab.
    assertEquals(CellStringValue("a \"b\"\nc"), parseNormalContent("a \"b\"\nc", string).get)
    assertEquals(CellStringValue("x\ty"), parseNormalContent("\"x\\ty\"", string).get)
  }

  @Test def compoundCellContent(): Unit = {
    val ints = CellArrayValue(List(CellInt32Value(1), CellInt32Value(2)))
    assertEquals(ints, parseNormalContent("[1, 2]", CellTypes.Array(int32)).get)
    // The brackets around an array are optional.
    assertEquals(ints, parseNormalContent("1,2", CellTypes.Array(int32)).get)
    // Bare words inside an array are not strings, so [a, b] fails while ["a"] parses.
    assertTrue(parseNormalContent("[a, b]", CellTypes.Array(string)).isFailure)
    assertEquals(CellArrayValue(List(CellStringValue("a"))), parseNormalContent("[\"a\"]", CellTypes.Array(string)).get)
    val names = List("a", "b", "c").map(RichName(_, None))
    val inline = MessageInline(null, names.map(_ -> int32))
    // The empty slot in {1,,3} leaves b out, so only a and c are tagged; a bare 1 without braces
    // is rejected for an inline message.
    assertEquals(CellMessageValue(TaggedCellValue(names.head, CellInt32Value(1), None), TaggedCellValue(names(2), CellInt32Value(3), None)),
      parseNormalContent("{1,,3}", inline).get)
    assertTrue(parseNormalContent("1", inline).isFailure)
    val enum = Enum(NonEmptyList.one(RichName("E", None)), List(RichName("A", Some("alpha")) -> 0, RichName("B", None) -> 1))
    // An enum value with an alias is matched by that alias, and its code name A is then rejected.
    assertEquals(CellEnumValue(RichName("A", Some("alpha")), 0), parseNormalContent("alpha", enum).get)
    assertTrue(parseNormalContent("A", enum).isFailure)
    assertEquals("e1", parseID("e1").get)
    // IDs may not contain a dot.
    assertTrue(parseID("e.1").isFailure)
  }

  @Test def wrapperPaths(): Unit = {
    val name = NonEmptyList.of(RichName("p", None), RichName("M", None))
    val exts = NonEmptyList.of(".xlsx", ".xls")
    // No wrapper names gives no paths.
    assertEquals(Nil, ExcelFileMeta.getWrapperPaths(name, Nil, exts, ".json"))
    // An empty WrapperName falls back to the full name p.M with each extension. A config name
    // without an extension gets each one, while cfg.csv is kept as given. The JSON name gets .json
    // unless it already has an extension, as out.txt does.
    assertEquals(List(
      WrapperPath(NonEmptyList.of("p.M.xlsx", "p.M.xls"), "p.M.json"),
      WrapperPath(NonEmptyList.of("cfg.xlsx", "cfg.xls"), "out.txt"),
      WrapperPath(NonEmptyList.of("cfg.csv"), "o.json")),
      ExcelFileMeta.getWrapperPaths(name, List(WrapperName(None, None), WrapperName(Some("cfg"), Some("out.txt")),
        WrapperName(Some("cfg.csv"), Some("o"))), exts, ".json"))
  }

  @Test def referencesResolveAndStopAtCycles(): Unit = {
    def name(s: String) = NonEmptyList.one(RichName(s, None))
    def field(s: String, v: CellValue) = CellMessageValue(List(TaggedCellValue(RichName(s, None), v, None)))
    val (t, u) = (name("T"), name("U"))
    val loc = CellLocation("#items", 0, 1)
    // T 1 refers to U a in ext.xlsx, whose reference without a path reaches ext.xlsx's own T 1
    val ids = GlobalIDMap(Map(t -> Map("1" -> field("u", CellMessageRefValue(u, Some("ext.xlsx"), "a")))),
      Map("ext.xlsx" -> Map(u -> Map("a" -> field("t", CellMessageRefValue(t, None, "1"))), t -> Map("1" -> field("v", CellInt32Value(5))))))
    // The result nests down to ext.xlsx's v = 5, so a path-less reference resolves inside the
    // workbook it came from rather than looping back to the main map's T 1.
    assertEquals(PbMessageValue(List(TaggedProtoValue(RichName("u", None), PbMessageValue(List(TaggedProtoValue(RichName("t", None),
      PbMessageValue(List(TaggedProtoValue(RichName("v", None), PbInt32Value(5)))))))))),
      ids.cellValueToProtoValue(CellMessageRefValue(t, None, "1"), loc).get)
    // Here T 1 and U a refer to each other within one map, so resolution fails with
    // RecursiveIDReference instead of recursing forever.
    val cycle = GlobalIDMap(Map(t -> Map("1" -> field("u", CellMessageRefValue(u, None, "a"))), u -> Map("a" -> field("t", CellMessageRefValue(t, None, "1")))), Map.empty)
    assertTrue(cycle.cellValueToProtoValue(CellMessageRefValue(t, None, "1"), loc).failed.get.isInstanceOf[GlobalIDMapExceptions.RecursiveIDReference])
  }
}
