/*
 * Drives each CLI command in-process through TestFiles.run against a fresh copy of the shared
 * proto, then inspects what was written. The outputs checked are listwrapper's info JSON, the
 * workbook layout from initexcel and update, JSON from initjson and convert, codegen output and
 * transproto's filtered proto. filledProject builds the common input for update and convert:
 * workbooks from initexcel, two item rows, the Effect reference sheet, the version section and an
 * external bonus workbook. Option tests compare one command with and without a flag, so a changed
 * default shows up as a difference in the expected columns or values.
 */
package jalmenex.pbjson.cli

import java.io.File
import java.text.SimpleDateFormat

import jalmenex.pbjson.TestFiles._
import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class CliJobsTest {

  /** A project with game.ItemConfig.xlsx made by initexcel, two item rows and the external workbook filled in. */
  def filledProject(): (File, File) = {
    val dir = project()
    val in = new File(dir, "in")
    assertTrue(run(dir, "initexcel", "-p", "main.proto", "-o", in.getPath).isSuccess)
    val xlsx = new File(in, "game.ItemConfig.xlsx")
    // Row 2 is the first data row under the tag row. Sword fills most columns, including the
    // references "e1" and "b1" and the text cells parsed and doubled, which the JS parsers later
    // turn into numbers.
    fill(xlsx, "#items", 2, "id" -> 1, "display_name" -> "Sword", "quality" -> "RARE", "tags@0" -> 1, "tags@1" -> 2,
      "price.gold" -> 10, "server_only" -> "s", "parsed" -> "41", "reward:coin" -> 5, "effect" -> "e1",
      "color" -> "GREEN", "doubled" -> "21", "bonus" -> "b1",
      "release" -> new SimpleDateFormat("yyyy-MM-dd").parse("2024-03-05"))
    // Shield leaves most fields empty so defaults can be checked; it sets gem explicitly and picks
    // the title branch of the oneof.
    fill(xlsx, "#items", 3, "id" -> 2, "display_name" -> "Shield", "price.gold" -> 3, "price.gem" -> 7,
      "reward:title" -> "hero")
    // The #ID column holds the key that the effect cell refers to, separate from the Effect
    // message's own id field.
    fill(xlsx, "game.Effect", 2, "#ID" -> "e1", "id" -> 100, "desc" -> "burn")
    // The scalar version field is set through its section sheet, in the column beside its tag.
    fillSection(xlsx, "=version", "#Value", 3)
    // The external bonus.xlsx is built with a game.Bonus sheet and an #ID column; convert is
    // expected to resolve b1 from it to value 70.
    newWorkbook(new File(in, "bonus.xlsx"), "game.Bonus", List("#ID", "value"), List("b1", 70))
    (dir, in)
  }

  @Test def listwrapperWritesWrapperPaths(): Unit = {
    val dir = project()
    val out = new File(dir, "out")
    assertTrue(run(dir, "listwrapper", "-p", "main.proto", "-o", out.getPath).isSuccess)
    val info = json(new File(out, "main.info.json"))
    // With no wrapper name, the JSON path is the full message name plus .pb.json. With
    // "tips(tips_out)", the first part names the workbook, tried under each extension, and the
    // part in parentheses names the JSON file.
    assertEquals(JString("game.ItemConfig.pb.json"), (info \ "game.ItemConfig" \ "files")(0) \ "jsonPath")
    val tips = (info \ "game.Tips" \ "files")(0)
    assertEquals(JArray(List("tips.xlsx", "tips.xlsm", "tips.xls").map(JString)), tips \ "excelPaths")
    assertEquals(JString("tips_out.pb.json"), tips \ "jsonPath")
  }

  @Test def initexcelLaysOutSheets(): Unit = {
    val dir = project()
    val out = new File(dir, "out")
    assertTrue(run(dir, "initexcel", "-p", "main.proto", "-o", out.getPath).isSuccess)
    workbook(new File(out, "game.ItemConfig.xlsx")) { wb =>
      // The table sheet for the repeated field comes first, then the version section sheet, then a
      // sheet for the referenced Effect message; "#" and "=" prefix table and section sheets.
      assertEquals(List("#items", "=version", "game.Effect"), wb.sheetIterator().asScala.map(_.getSheetName).toList)
      // Tags follow field order: tags gets three indexed columns by default, price's fields are
      // dotted, oneof members carry the "reward:" prefix, and @name renames name to display_name.
      assertEquals(List("id", "display_name", "quality", "tags@0", "tags@1", "tags@2", "price.gold", "price.gem",
        "server_only", "parsed", "reward:coin", "reward:title", "effect", "color", "doubled", "bonus", "release"),
        rowValues(wb.getSheet("#items"), 1))
      assertEquals("#Value", rowValues(wb.getSheet("=version"), 1).head)
      assertEquals(List("#ID", "id", "desc"), rowValues(wb.getSheet("game.Effect"), 1))
    }
    // Tips has its own wrapper name, so it gets a workbook of its own.
    assertTrue(new File(out, "tips.xlsx").isFile)
  }

  @Test def initexcelOptions(): Unit = {
    val dir = project()
    val out = new File(dir, "out")
    // -m keeps only ItemConfig and names its file items; --ignore_package drops "game." from the
    // Effect sheet name; --array_size 2 leaves two tags columns, so price.gold follows tags@1.
    assertTrue(run(dir, "initexcel", "-p", "main.proto", "-o", out.getPath, "-m", "game.ItemConfig:items",
      "--ignore_package", "--array_size", "2", "--config_extension_names", ".xlsm").isSuccess)
    // Only the requested message is written, and only with the one configured extension.
    assertEquals(List("items.xlsm"), out.list().toList)
    workbook(new File(out, "items.xlsm")) { wb =>
      assertNotNull(wb.getSheet("Effect"))
      assertEquals(List("tags@0", "tags@1", "price.gold"), rowValues(wb.getSheet("#items"), 1).slice(3, 6))
    }
  }

  @Test def initexcelNameOptions(): Unit = {
    val dir = project()
    val out = new File(dir, "out")
    assertTrue(run(dir, "initexcel", "-p", "main.proto", "-o", out.getPath, "-m", "game.ItemConfig",
      "--no_column_full_name_separator", "--no_array_name_separator", "--no_oneof_name_separator",
      "--array_start_index", "1", "--table_sheet_tag_row_index", "2").isSuccess)
    workbook(new File(out, "game.ItemConfig.xlsx")) { wb =>
      // With the separators off, names are joined directly and indexes start at 1. The tag row
      // moves to spreadsheet row 2, which is why row 2 is read here.
      assertEquals(List("tags1", "tags2", "tags3", "pricegold", "pricegem", "server_only", "parsed", "rewardcoin"),
        rowValues(wb.getSheet("#items"), 2).slice(3, 11))
    }
    // A float field is added: listwrapper accepts it by default and fails only under
    // --disable_float_type.
    write(dir, "main.proto", mainProto + "message F {\n  float x = 1;\n}\n")
    assertTrue(run(dir, "listwrapper", "-p", "main.proto", "-o", out.getPath).isSuccess)
    assertTrue(run(dir, "listwrapper", "-p", "main.proto", "-o", out.getPath, "--disable_float_type").isFailure)
  }

  @Test def initjsonWithExemplarNumberEnumsCompact(): Unit = {
    val dir = project()
    val out = new File(dir, "out")
    assertTrue(run(dir, "initjson", "-p", "main.proto", "-o", out.getPath, "--add_exemplar",
      "--enum_style", "number", "--json_style", "compact").isSuccess)
    val file = new File(out, "game.ItemConfig.pb.json")
    // Compact style writes no newlines at all.
    assertFalse(read(file).contains("\n"))
    val item = (json(file) \ "items")(0)
    // The exemplar item holds NORMAL, written as its number 0 under the number enum style, and gem
    // takes its @default of 5.
    assertEquals(JInt(0), item \ "quality")
    assertEquals(JInt(5), item \ "price" \ "gem")
    assertEquals(JString("int32"), json(file) \ "_exemplar" \ "_type_version")
  }

  @Test def updateAddsColumnsAndKeepsRows(): Unit = {
    val (dir, in) = filledProject()
    // The new field follows release, so update should append its column last.
    write(dir, "main.proto", mainProto.replace("  string release = 14;", "  string release = 14;\n  int32 weight = 15;"))
    assertTrue(run(dir, "update", "-p", "main.proto", "-i", in.getPath, "-o", in.getPath).isSuccess)
    workbook(new File(in, "game.ItemConfig.xlsx")) { wb =>
      val sheet = wb.getSheet("#items")
      assertEquals("weight", rowValues(sheet, 1).last)
      // Existing data survives update; id reads "1.0" because fill stored it as a numeric cell.
      assertEquals(List("1.0", "Sword", "RARE"), rowValues(sheet, 2).take(3))
    }
    val missing = new File(dir, "missing")
    // Without --init_if_not_existed, update on a missing folder succeeds but creates nothing; with
    // the flag, it creates the workbooks.
    assertTrue(run(dir, "update", "-p", "main.proto", "-i", missing.getPath, "-o", missing.getPath).isSuccess)
    assertFalse(missing.exists())
    assertTrue(run(dir, "update", "-p", "main.proto", "-i", missing.getPath, "-o", missing.getPath,
      "--init_if_not_existed").isSuccess)
    assertTrue(new File(missing, "game.ItemConfig.xlsx").isFile)
  }

  @Test def convertFilledWorkbook(): Unit = {
    val (dir, in) = filledProject()
    val out = new File(dir, "out")
    // --filter_tag client drops server_only, which is tagged only server, and
    // --force_timestamp_format writes the release date cell in the given pattern.
    assertTrue(run(dir, "convert", "-p", "main.proto", "-i", in.getPath, "-o", out.getPath, "-m", "game.ItemConfig",
      "--filter_tag", "client", "--force_timestamp_format", "yyyy/MM/dd").isSuccess)
    val res = json(new File(out, "game.ItemConfig.pb.json"))
    val JArray(List(sword, shield)) = res \ "items"
    // display_name maps back to name; parsed goes from 41 to 42 through its inline parser; doubled
    // goes from 21 to 42 through double_it; gem falls back to 5; references are replaced by the
    // referenced rows' fields.
    assertEquals(JObject("id" -> JInt(1), "name" -> JString("Sword"), "quality" -> JString("RARE"),
      "tags" -> JArray(List(JInt(1), JInt(2))), "price" -> JObject("gold" -> JInt(10), "gem" -> JInt(5)),
      "parsed" -> JInt(42), "coin" -> JInt(5), "effect" -> JObject("id" -> JInt(100), "desc" -> JString("burn")),
      "color" -> JString("GREEN"), "doubled" -> JInt(42), "bonus" -> JObject("value" -> JInt(70)),
      "release" -> JString("2024/03/05")), sword)
    assertEquals(JString("hero"), shield \ "title")
    // A filled cell overrides the @default, so Shield's gem is 7.
    assertEquals(JInt(7), shield \ "price" \ "gem")
    assertEquals(JInt(3), res \ "version")
  }

  @Test def convertFillsEmptyDataAndUnwraps(): Unit = {
    val (dir, in) = filledProject()
    val out = new File(dir, "out")
    val tips = new File(in, "tips.xlsx")
    assertTrue(run(dir, "initexcel", "-p", "main.proto", "-o", in.getPath, "-m", "game.Tips").isSuccess)
    // Tips holds a repeated string, so its table has a single column tagged #Values.
    fill(tips, "#tips", 2, "#Values" -> "hello")
    // There is no -m, so every wrapper found in the input folder is converted.
    assertTrue(run(dir, "convert", "-p", "main.proto", "-i", in.getPath, "-o", out.getPath,
      "--fill_in_empty_data", "--unwrap_single_field_object").isSuccess)
    // Tips has one field, so --unwrap_single_field_object writes it as a bare array.
    assertEquals(JArray(List(JString("hello"))), json(new File(out, "tips_out.pb.json")))
    val shield = (json(new File(out, "game.ItemConfig.pb.json")) \ "items")(1)
    // --fill_in_empty_data gives Shield's blanks an empty array, the first enum value RED and an
    // empty string; with no filter tag, server_only is kept.
    assertEquals(List(JArray(Nil), JString("RED"), JString("")), List("tags", "color", "server_only").map(shield \ _))
  }

  @Test def convertFailures(): Unit = {
    val (dir, in) = filledProject()
    val out = new File(dir, "out")
    // The Shield row gets Sword's id 1. Conversion still succeeds unless --check_key_conflict is
    // given.
    fill(new File(in, "game.ItemConfig.xlsx"), "#items", 3, "id" -> 1)
    assertTrue(run(dir, "convert", "-p", "main.proto", "-i", in.getPath, "-o", out.getPath, "-m", "game.ItemConfig").isSuccess)
    val conflict = run(dir, "convert", "-p", "main.proto", "-i", in.getPath, "-o", out.getPath, "--check_key_conflict")
    assertTrue(conflict.failed.get.getMessage.contains("duplicate message key"))
    // "(x" has no closing parenthesis, so the target message cannot be parsed.
    val badTarget = run(dir, "convert", "-p", "main.proto", "-i", in.getPath, "-m", "game.ItemConfig:(x")
    assertTrue(badTarget.failed.get.isInstanceOf[CliMainExceptions.TargetMessageParseFail])
  }

  @Test def convertReadsCellsAtTheirColumnAndRow(): Unit = {
    val dir = project("syntax = \"proto3\";\npackage p;\nmessage Item {\n  int32 id = 1;\n  string name = 2;\n}\n" +
      "message Settings {\n  int32 a = 1;\n  int32 b = 2;\n}\n// @wrapper\nmessage Cfg {\n  repeated Item items = 1;\n  Settings settings = 2;\n}\n")
    val (in, out) = (new File(dir, "in"), new File(dir, "out"))
    assertTrue(run(dir, "initexcel", "-p", "main.proto", "-o", in.getPath).isSuccess)
    val xlsx = new File(in, "p.Cfg.xlsx")
    // a column before the tags and a row between the section tags that were never created
    edit(xlsx) { wb => wb.getSheet("#items").shiftColumns(0, 1, 1); wb.getSheet("=settings").shiftRows(1, 1, 1) }
    fill(xlsx, "#items", 2, "id" -> 1, "name" -> "Sword")
    fillSection(xlsx, "=settings", "a", 1)
    fillSection(xlsx, "=settings", "b", 2)
    assertTrue(run(dir, "convert", "-p", "main.proto", "-i", in.getPath, "-o", out.getPath).isSuccess)
    assertEquals(JObject("items" -> JArray(List(JObject("id" -> JInt(1), "name" -> JString("Sword")))),
      "settings" -> JObject("a" -> JInt(1), "b" -> JInt(2))), json(new File(out, "p.Cfg.pb.json")))
  }

  @Test def codegenPerLanguage(): Unit = {
    val dir = project()
    // For the message Effect only, the template prints each field's full type name and default
    // field name, so the expected strings show how each language names int32 and string and cases
    // field names.
    write(dir, "tmpl/a.h.tmpl",
      "{{#each allMessageInfos}}{{#if (eq typeNames.typePart \"Effect\")}}" +
        "{{#each allMessageFields}}{{typeInfo.typeNames.full}} {{fieldNames.default}};{{/each}}{{/if}}{{/each}}")
    val expected = Map("cpp" -> "google::protobuf::int32 id;std::string desc;", "cs" -> "int Id;string Desc;",
      "go" -> "int32 Id;string Desc;", "js" -> "number id;string desc;")
    for ((lang, code) <- expected) {
      val out = new File(dir, lang)
      assertTrue(run(dir, "codegen", "-p", "main.proto", "-i", new File(dir, "tmpl").getPath, "-o", out.getPath,
        "--templates", "a.h.tmpl", "--language", lang, "--dump_data").isSuccess)
      // The output name is main from main.proto plus the template name's .h, with .tmpl dropped.
      assertEquals(code, read(new File(out, "main.h")))
      // --dump_data also writes main.meta.json, which must contain wrapperMessageInfos.
      assertNotEquals(JNothing, json(new File(out, "main.meta.json")) \ "wrapperMessageInfos")
    }
  }

  @Test def transprotoDropsFieldsOfOtherTags(): Unit = {
    // tint is added to the oneof to check that a field typed from the imported package survives
    // filtering.
    val dir = project(mainProto.replace("    string title = 9;", "    string title = 9;\n    common.Color tint = 15;"))
    val out = new File(dir, "out")
    assertTrue(run(dir, "transproto", "-p", "main.proto", "--filter_tag", "client", "-o", out.getPath).isSuccess)
    val proto = read(new File(out, "main.proto"))
    assertFalse(proto.contains("server_only"))
    assertTrue(proto.contains("common.Color tint = 15;"))
    assertTrue(proto.contains("Price price = 5;"))
    // The output folder lacks the imported common.proto and lib.js, so they are copied in before
    // listwrapper parses the transformed proto.
    write(out, "common.proto", commonProto)
    write(out, "lib.js", libJs)
    assertTrue(run(out, "listwrapper", "-p", "main.proto", "-o", out.getPath).isSuccess)
  }
}
