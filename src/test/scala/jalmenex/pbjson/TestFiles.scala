/*
 * Shared fixtures for the CLI tests: proto sources and a JS library written into a fresh temp
 * folder, a scopt parser taken from CliMain, and Apache POI helpers that read, edit and create
 * workbooks. A test usually calls project, then run to drive a CLI command against that folder,
 * then workbook, rowValues, fill or fillSection to inspect or prepare the Excel files. rowValues
 * and fill take one-based row numbers, as a spreadsheet shows them, and convert them to POI's
 * zero-based indexes.
 */
package jalmenex.pbjson

import java.io.{File, FileInputStream, FileOutputStream}
import java.nio.file.Files

import jalmenex.pbjson.cli.{CliMain, CmdHandler, Config}
import org.apache.poi.ss.usermodel.{Sheet, Workbook, WorkbookFactory}
import org.json4s.JValue
import org.json4s.jackson.JsonMethods

import scala.collection.JavaConverters._
import scala.io.Source
import scala.util.Try

/** Files and command lines shared by the tests. */
object TestFiles {

  val commonProto: String =
    """syntax = "proto3";
      |package common;
      |enum Color {
      |  RED = 0;
      |  GREEN = 1;
      |}
      |""".stripMargin

  val mainProto: String =
    """// @load lib.js
      |syntax = "proto3";
      |
      |package game;
      |
      |import "common.proto";
      |
      |enum Quality {
      |  NORMAL = 0;
      |  RARE = 1;
      |}
      |
      |message Effect {
      |  // @key
      |  int32 id = 1;
      |  string desc = 2;
      |}
      |
      |message Bonus {
      |  int32 value = 1;
      |}
      |
      |message Price {
      |  int32 gold = 1;
      |  // @default 5
      |  int32 gem = 2;
      |}
      |
      |message Item {
      |  // @key
      |  int32 id = 1;
      |  // @name display_name
      |  string name = 2;
      |  Quality quality = 3;
      |  repeated int32 tags = 4;
      |  Price price = 5;
      |  // @tag server
      |  string server_only = 6;
      |  // @parser x => parseInt(x) + 1
      |  int32 parsed = 7;
      |  oneof reward {
      |    int32 coin = 8;
      |    string title = 9;
      |  }
      |  // @style reference
      |  Effect effect = 10;
      |  common.Color color = 11;
      |  // @parser double_it
      |  int32 doubled = 12;
      |  // @style reference
      |  // @external bonus.xlsx
      |  Bonus bonus = 13;
      |  string release = 14;
      |}
      |
      |// @wrapper
      |message ItemConfig {
      |  repeated Item items = 1;
      |  int32 version = 2;
      |}
      |
      |// @wrapper tips(tips_out)
      |message Tips {
      |  repeated string tips = 1;
      |}
      |""".stripMargin

  val libJs: String = "function double_it(s) { return parseInt(s) * 2; }\n"

  /** A new folder holding main.proto, common.proto and lib.js. */
  def project(proto: String = mainProto): File = {
    // Each call makes a new temp folder, so tests never see each other's output.
    val dir = Files.createTempDirectory("pbjson").toFile
    write(dir, "main.proto", proto)
    write(dir, "common.proto", commonProto)
    write(dir, "lib.js", libJs)
    dir
  }

  def write(dir: File, name: String, content: String): File = {
    val file = new File(dir, name)
    // mkdirs lets names such as "tmpl/a.h.tmpl" create nested folders.
    file.getParentFile.mkdirs()
    Files.write(file.toPath, content.getBytes("UTF-8"))
    file
  }

  def read(file: File): String = {
    val src = Source.fromFile(file)("UTF-8")
    try src.mkString finally src.close()
  }

  def json(file: File): JValue = JsonMethods.parse(read(file))

  /** CliMain's vals are set once its main has run; interact mode returns when standard input ends. */
  lazy val parser = {
    // Try discards any failure of this warm-up run, because only its side effect of setting
    // CliMain.parser is needed.
    Try(Console.withIn(new java.io.StringReader(""))(CliMain.main(Array("interact"))))
    CliMain.parser
  }

  /** Runs a command line as the CLI does: parse it, then hand the Config to CmdHandler. */
  def run(dir: File, args: String*): Try[Unit] = {
    // -I and -L are appended after the test's own arguments, so every command gets the project
    // folder for both options.
    val config = scopt.OParser.parse(parser, args ++ Seq("-I", dir.getPath, "-L", dir.getPath), Config.default)
    // A command line that scopt rejects is thrown as an IllegalArgumentException naming the
    // arguments, rather than returned as a Failure.
    CmdHandler.HandleAll(config.getOrElse(throw new IllegalArgumentException(args.mkString(" "))))
  }

  def workbook[T](file: File)(f: Workbook => T): T = {
    val in = new FileInputStream(file)
    // The input stream is closed once the workbook is loaded, and the workbook is closed after f
    // even when f throws.
    val wb = try WorkbookFactory.create(in) finally in.close()
    try f(wb) finally wb.close()
  }

  def rowValues(sheet: Sheet, rowIndex: Int): List[String] =
    // A missing row gives an empty list. cellIterator skips cells that were never created, and
    // toString renders numeric cells as doubles, which is why ids read back as "1.0".
    Option(sheet.getRow(rowIndex - 1)).toList.flatMap(_.cellIterator().asScala.map(_.toString))

  /** Changes a workbook in place. */
  def edit(file: File)(f: Workbook => Unit): Unit = workbook(file) { wb =>
    f(wb)
    // workbook has already read the whole file from a closed stream, so writing back to the same
    // path happens only after reading is done.
    val out = new FileOutputStream(file)
    try wb.write(out) finally out.close()
  }

  /** Writes values into the data row of a table sheet, under the columns named in its tag row. */
  def fill(file: File, sheetName: String, row: Int, values: (String, Any)*): Unit = edit(file) { wb =>
    val sheet = wb.getSheet(sheetName)
    // The tag row is POI row 0. Mapping tag text to column index puts each value under its column
    // wherever that column sits; an unknown tag throws at tags(tag).
    val tags = sheet.getRow(0).cellIterator().asScala.map(c => c.toString -> c.getColumnIndex).toMap
    // An existing data row is reused so its earlier cells are kept; getOrElse is by-name, so
    // createRow runs only when the row is absent.
    val r = Option(sheet.getRow(row - 1)).getOrElse(sheet.createRow(row - 1))
    for ((tag, value) <- values) {
      val cell = r.createCell(tags(tag))
      value match {
        case d: Double => cell.setCellValue(d)
        // POI stores numeric cells as doubles, so Ints are widened before writing.
        case i: Int => cell.setCellValue(i.toDouble)
        case date: java.util.Date =>
          cell.setCellValue(date)
          val style = wb.createCellStyle()
          // The date format makes the cell read back as a date rather than a bare serial number.
          style.setDataFormat(wb.getCreationHelper.createDataFormat().getFormat("yyyy-mm-dd"))
          cell.setCellStyle(style)
        // Everything else, numeric strings such as "41" included, is written as a text cell.
        case other => cell.setCellValue(other.toString)
      }
    }
  }

  /** The second column of a section sheet's row whose first cell is the tag. */
  def fillSection(file: File, sheetName: String, tag: String, value: Any): Unit = edit(file) { wb =>
    // get throws if no row's first cell equals the tag; a row without a first cell makes getCell
    // return null, so toString throws.
    val row = wb.getSheet(sheetName).rowIterator().asScala.find(_.getCell(0).toString == tag).get
    row.createCell(1).setCellValue(value.toString)
  }

  /** An external workbook with one sheet: tag row, then data rows. */
  def newWorkbook(file: File, sheetName: String, rows: List[Any]*): Unit = {
    val wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook()
    val sheet = wb.createSheet(sheetName)
    // Row i holds rows(i), and every value, numbers included, is written as a string cell.
    for ((values, i) <- rows.zipWithIndex; r = sheet.createRow(i); (v, j) <- values.zipWithIndex)
      r.createCell(j).setCellValue(v.toString)
    val out = new FileOutputStream(file)
    try wb.write(out) finally { out.close(); wb.close() }
  }
}
