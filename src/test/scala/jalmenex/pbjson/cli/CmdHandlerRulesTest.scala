/*
 * Checks three CmdHandler helpers directly, without running a command: target message parsing,
 * naming of template output files and the tag filter predicate.
 */
package jalmenex.pbjson.cli

import java.nio.file.Paths

import jalmenex.pbjson.proto.WrapperName
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Success

class CmdHandlerRulesTest {

  @Test def targetMessages(): Unit = {
    // A target is a message name, optionally followed by ":config(json)", where either part may be
    // omitted.
    assertEquals(Success(("pkg.Msg", WrapperName(None, None))), CmdHandler.parseTargetMessage("pkg.Msg"))
    assertEquals(Success(("pkg.Msg", WrapperName(Some("cfg"), Some("out")))), CmdHandler.parseTargetMessage("pkg.Msg:cfg(out)"))
    assertEquals(Success(("pkg.Msg", WrapperName(None, Some("out")))), CmdHandler.parseTargetMessage("pkg.Msg:(out)"))
    // Only the first colon splits, so "a:b" stays whole as the config name.
    assertEquals(Success(("pkg.Msg", WrapperName(Some("a:b"), None))), CmdHandler.parseTargetMessage("pkg.Msg:a:b"))
    assertTrue(CmdHandler.parseTargetMessage("pkg.Msg:(x").failed.get.getMessage.contains("should have style"))
    // Targets are grouped by message in input order, so M gets a, then b.
    assertEquals(List(WrapperName(Some("a"), None), WrapperName(Some("b"), None)),
      CmdHandler.parseTargetMessages(List("M:a", "N:c", "M:b")).get("M"))
  }

  @Test def templateExtensions(): Unit = {
    def ext(proto: String, tmpl: String) = CmdHandler.convertTmplExtension(Paths.get(proto), Paths.get(tmpl))
    // The proto's base name replaces the template name up to its first dot, .tmpl is dropped, and
    // the result stays in the template's folder; "Makefile" has no dot, so the whole name becomes
    // the suffix.
    assertEquals(Paths.get("tmpl/bar.pb.h"), ext("dir/bar.proto", "tmpl/foo.pb.h.tmpl"))
    assertEquals(Paths.get("bar.js"), ext("bar.proto", "a.js"))
    assertEquals(Paths.get("bar.Makefile"), ext("bar.proto", "Makefile"))
  }

  @Test def filterPredicate(): Unit = {
    val pred = CmdHandler.genFilterPredicate(Some("client"))
    // With a filter, untagged fields pass, as do fields whose tags include the filter; with None,
    // everything passes.
    assertEquals(List(true, true, false), List(Set.empty[String], Set("client", "server"), Set("server")).map(pred))
    assertTrue(CmdHandler.genFilterPredicate(None)(Set("server")))
  }
}
