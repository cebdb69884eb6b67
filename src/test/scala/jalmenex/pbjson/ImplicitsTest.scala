/*
 * Pins the behaviour of the name, list and map extension methods and of the ci pattern
 * interpolator. The inputs are chosen to exercise acronyms, repeated and trailing underscores,
 * digits, failure ordering and duplicate keys.
 */
package jalmenex.pbjson

import cats.implicits._
import jalmenex.pbjson.ListOps._
import jalmenex.pbjson.MapOps._
import jalmenex.pbjson.NameOps._
import jalmenex.pbjson.StringInterpolations._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Failure, Success}

class ImplicitsTest {

  @Test def nameConversions(): Unit = {
    // An upper-case run breaks before its last capital, so "HTTPServer" becomes "http_server", and
    // the digit stays attached to "server2".
    assertEquals("http_server2_go", "HTTPServer2Go".toSnakeCase)
    assertEquals("FooBar", "foo__bar_".toPascalCase)
    assertEquals("fooBar", "Foo_bar".toCamelCase)
    assertEquals("FooBar", "FOO_BAR".toForcePascalCase)
    assertEquals("fooBar", "FOO_BAR".toForceCamelCase)
    assertEquals("Foobar", "foo_bar".toUpperHeadCase)
    assertEquals("foobar", "Foo_Bar".toLowerHeadCase)
    assertEquals("Foo_1Bar", "foo_1_bar".toGoNameCase)
  }

  @Test def ensureAllKeepsOrderAndStopsAtFirstFailure(): Unit = {
    // Element order is kept, and when several elements fail, the first failure is the one
    // returned.
    assertEquals(Success(List(1, 2, 3)), List(Success(1), Success(2), Success(3)).ensureAll)
    val first = new RuntimeException("first")
    assertEquals(Failure(first), List(Success(1), Failure(first), Failure(new RuntimeException("second"))).ensureAll)
  }

  @Test def appendWithoutRecursiveFindsCycles(): Unit = {
    // The new item is prepended, so appending "c" to a, b yields c, a, b.
    assertEquals(Success(List("c", "a", "b")), List("a", "b").appendWithoutRecursive("c"))
    // "b" is already in the list, so appending it again is reported as a cycle, and the message
    // names the path from b back to b.
    val cycle = List("a", "b", "c").appendWithoutRecursive("b")
    assertEquals("recursive relationship is detected when converting item b, recursive relation path: b -> a -> b",
      cycle.failed.get.getMessage)
  }

  @Test def uniqueMapsRejectConflicts(): Unit = {
    assertEquals(Success(Map("a" -> "1", "b" -> "2")), Map("a" -> "1").uniqueExtend(List("b" -> "2")))
    // The two new pairs share key "b" with each other, not with the existing map, and that still
    // fails with KeyConflict.
    val conflict = Map("a" -> "1").uniqueExtend(List("b" -> "2", "b" -> "3"))
    assertTrue(conflict.failed.get.isInstanceOf[KeyConflict[_, _]])
    // The key function yields the same key twice for one value, which also counts as a conflict.
    assertTrue(Map.empty[String, String].uniqueExtendBy[String](v => List(v, v))(List("x")).isFailure)
  }

  @Test def caseInsensitiveMatch(): Unit = {
    // ci ignores case but must match the whole string, so "jsonx" is rejected.
    assertTrue("JSON" match { case ci"json" => true; case _ => false })
    assertFalse("jsonx" match { case ci"json" => true; case _ => false })
  }
}
