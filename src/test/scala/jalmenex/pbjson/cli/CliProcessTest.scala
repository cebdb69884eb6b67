/*
 * Runs CliMain in a child JVM to check exit statuses and printed text. It also runs CliMain
 * in-process to feed interact mode several command lines. The child gets this JVM's class path, so
 * it runs the same compiled classes.
 */
package jalmenex.pbjson.cli

import java.io.File

import jalmenex.pbjson.TestFiles._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.Try

class CliProcessTest {

  /** Starts the CLI in a JVM of its own, as `java -jar` does; returns exit status and output. */
  def start(args: String*): (Int, String) = {
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    val cmd = Seq(java, "-cp", System.getProperty("java.class.path"), "jalmenex.pbjson.cli.CliMain") ++ args
    val proc = new ProcessBuilder(cmd: _*).redirectErrorStream(true).start()
    // Output is read to the end before waitFor, so a child that fills the pipe cannot stall;
    // stderr is merged into it.
    val output = scala.io.Source.fromInputStream(proc.getInputStream).mkString
    (proc.waitFor(), output)
  }

  @Test def helpAndBadCommandLine(): Unit = {
    val (helpStatus, help) = start("--help")
    assertEquals(0, helpStatus)
    assertTrue(help.contains("Usage: java -jar pbjson.jar"))
    val (badStatus, bad) = start("bogus")
    // An unknown command exits with status 255 and prints the examples help.
    assertEquals(255, badStatus)
    assertTrue(bad.contains("Simple Examples:"))
  }

  @Test def interactRunsEachLine(): Unit = {
    val dir = project()
    val out = new File(dir, "out")
    val lines = Seq(
      s"interact",
      s"initjson -p main.proto -I ${dir.getPath} -L ${dir.getPath} -o ${out.getPath}",
      s"listwrapper -p main.proto -I ${dir.getPath} -L ${dir.getPath} -o ${out.getPath}"
    ).mkString("\n")
    // main returns once the reader is exhausted; Try ignores how it ended, and the files written
    // are what the test checks.
    Try(Console.withIn(new java.io.StringReader(lines))(CliMain.main(Array("interact"))))
    assertTrue(new File(out, "game.ItemConfig.pb.json").isFile)
    assertTrue(new File(out, "main.info.json").isFile)
  }
}
