/*
 * Helpers for converting a zero-based index to Excel column letters, copying a file to a temp file
 * removed at JVM exit, counting printed digits, collapsing blank lines and comparing
 * floating-point numbers within a tolerance. The methods are independent of each other and share
 * no state.
 */
package jalmenex.pbjson

import java.io.File
import java.nio.file.{Files, Paths}
import scala.util.Try
import java.nio.file.StandardCopyOption
import wvlet.log.LogSupport

object Utils extends LogSupport{
  /** Column string in excel.
   *  eg. 0 is "A", 25 is "Z"
   */
  def convertColumnString(index: Int): String = {
    assert(index >= 0)
    if (index < 26) {
      ('A' + index).toChar.toString()
    } else {
      // Bijective base 26 with no zero digit, hence the -1: for 26 this gives "A"+"A" = "AA", and
      // for 52 it gives 52/26-1 = 1 ("B") and 52%26 = 0 ("A"), so "BA".
      convertColumnString(index / 26 - 1) + convertColumnString(index % 26)
    }
  }

  /** Copy the file to a temp file, it will be deleted when program exit.
   */
  def copyTempFile(file: File): Try[File] = Try {
    val tempFile = File.createTempFile("ecc-", ".tmp")
    tempFile.deleteOnExit()
    debug(s"create temp file at: ${tempFile.getPath()}, it will be deleted when program exit")
    // REPLACE_EXISTING is required because createTempFile has already created the empty target;
    // any IO failure ends up as a Failure.
    Files.copy(Paths.get(file.getPath()), Paths.get(tempFile.getPath()), StandardCopyOption.REPLACE_EXISTING)
    tempFile
  }

  /**
   * Counts a minus sign too, so -12 gives 3.
   */
  def digitWidth(number: Int): Int = number.toString().length()

  /**
   * Collapses a newline plus one or more whitespace-only lines into a single "\n", so "a\n\n  \nb"
   * becomes "a\nb".
   */
  def removeBlankLines(str: String): String = str.replaceAll("\\r?\\n([ \\t\\f]*\\r?\\n)+", "\n")

  /**
   * The comparison is strict, so a difference exactly equal to precision counts as unequal.
   */
  def floatEq(x: Float, y: Float, precision: Float = 1e-6f) = (x - y).abs < precision
  def doubleEq(x: Double, y: Double, precision: Double = 1e-6) = (x - y).abs < precision
}
