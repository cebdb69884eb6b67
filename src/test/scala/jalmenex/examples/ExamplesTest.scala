/*
 * Runs each example program in-process, captures what it prints, and checks either that text or
 * the workbook it leaves under out. Expected enum names are read from res/example/simple.proto, so
 * a change to that proto does not need a matching change here. Every path is relative to the
 * working directory, so the tests must run from the repository root. loadExcelFiles and
 * expandExcelFile first run CreateExcelFiles, so the workbook exists before they fill or extend
 * it.
 */
package jalmenex.examples

import java.io.{ByteArrayOutputStream, File}

import jalmenex.pbjson.TestFiles._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Runs the example programs from the repository root, as the README says. */
class ExamplesTest {
  val proto: String = read(new File("res/example/simple.proto"))
  /**
   * Each capture is an indented upper-case constant followed by "= number;". loadExcelFiles uses
   * the second capture, so the proto must declare at least two values.
   */
  val enumValues: List[String] = """(?m)^\s+([A-Z_]+) = \d+;""".r.findAllMatchIn(proto).map(_.group(1)).toList
  val workbookFile = new File("out/ItemTable.xlsx")

  def printed(program: App): String = {
    val buffer = new ByteArrayOutputStream()
    // Console.withOut redirects Scala's Console only while main runs; anything written straight to
    // System.out would not reach the buffer.
    Console.withOut(buffer)(program.main(Array.empty))
    buffer.toString("UTF-8")
  }

  @Test def createExcelFiles(): Unit = {
    // The old file is deleted first, so reading it afterwards proves the example wrote it during
    // this run.
    workbookFile.delete()
    assertEquals("List(())", printed(CreateExcelFiles).trim)
    workbook(workbookFile) { wb =>
      assertEquals(List("id", "name", "kind", "tags@0", "tags@1", "tags@2"), rowValues(wb.getSheet("#items"), 1))
    }
  }

  @Test def createJsonFiles(): Unit = {
    val out = printed(CreateJsonFiles)
    assertTrue(out.startsWith("Success("))
    enumValues.foreach(v => assertTrue(out.contains(s""""$v" : """), v))
  }

  @Test def loadExcelFiles(): Unit = {
    printed(CreateExcelFiles)
    fill(workbookFile, "#items", 2, "id" -> 7, "name" -> "Sword", "kind" -> enumValues(1), "tags@0" -> 1, "tags@1" -> 2)
    // All whitespace is stripped, so the comparison does not depend on how the example indents its
    // JSON.
    val out = printed(LoadExcelFiles).replaceAll("\\s", "")
    assertEquals(s"""Success({"items":[{"id":7,"name":"Sword","kind":"${enumValues(1)}","tags":[1,2]}]})""", out)
  }

  @Test def expandExcelFile(): Unit = {
    printed(CreateExcelFiles)
    assertEquals("Success(List(()))", printed(ExpandExcelFile).trim)
    workbook(workbookFile) { wb =>
      assertEquals(List("id", "name", "kind", "tags@0", "tags@1", "tags@2", "tags@3", "tags@4"),
        rowValues(wb.getSheet("#items"), 3))
    }
  }

  @Test def generateCode(): Unit = {
    val out = printed(GenerateCode)
    // The output has three sections (C++ header, JS module and TypeScript declarations) separated
    // by a line of equals signs; the split must yield exactly three parts.
    val parts = out.split("=============================================\n").toList
    assertEquals(3, parts.size, out)
    val List(cpp, js, dts) = parts
    assertTrue(cpp.contains("namespace example {") && cpp.contains("using ItemKey = google::protobuf::int32;"), cpp)
    assertTrue(js.contains("export function indexItemById(list)"), js)
    assertTrue(dts.contains("kind?: keyof typeof Kind;"), dts)
    enumValues.foreach(v => assertTrue(js.contains(s"  $v: ") && dts.contains(s"  readonly $v: "), v))
  }
}
