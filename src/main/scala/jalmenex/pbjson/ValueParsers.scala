/*
 * Parses scalar text values (booleans, signed and unsigned integers, floats and quoted strings)
 * with Scala parser combinators. The class defines one grammar per type, and each yields either
 * the typed value or a failure with a message. Integer range checks run in flatMap after the
 * digits match. The companion object runs a chosen parser over the whole input and turns the
 * result into a Try, wrapping any failure in ValueParseException.
 */
package jalmenex.pbjson

import scala.util.Try
import scala.util.parsing.combinator._

class ValueParsers extends JavaTokenParsers {
  def bool: Parser[Boolean] =
    (("""[Tt][Rr][Uu][Ee](?![a-zA-Z0-9_])""".r | """[Ff][Aa][Ll][Ss][Ee](?![a-zA-Z0-9_])""".r | """[01](?![a-zA-Z0-9_])""".r) withFailureMessage(
      "must be bool value (true or false; 0 or 1)"
    )) ^^ { s =>
      // The regexes only admit text starting with t, T, f, F, 0 or 1, so this match covers every
      // case.
      s.charAt(0) match {
        case 't' => true
        case 'T' => true
        case 'f' => false
        case 'F' => false
        case '1' => true
        case '0' => false
      }
    }

  // String enclosed in triple quotes; may span several lines
  def multiLineStringLiteral: Parser[String] = {
    val threeQuotes = "\"\"\""
    // Inside the quotes, one or two quotes may appear if a non-quote follows, so the third quote
    // closes the string. Escapes are matched but left undecoded.
    s"""$threeQuotes(\\n|[^"\\p{Cntrl}\\\\]|("[^"\\p{Cntrl}\\\\])|(""[^"\\p{Cntrl}\\\\])|\\\\[\\\\/bfnrt]|\\\\u[a-fA-F0-9]{4})*$threeQuotes""".r
  }
  def stringLit: Parser[String] = {
    // stringLiteral keeps its surrounding quotes, so one character is cut from each end.
    val single = stringLiteral.map { s =>
      assert(s.length >= 2)
      s.substring(1, s.length - 1)
    }
    val multi = multiLineStringLiteral.map { s =>
      assert(s.length >= 6)
      s.substring(3, s.length - 3)
    }
    (multi | single) withFailureMessage "must be string literal surrounded by \" or \"\"\""
  }
  def int32: Parser[Int] = (wholeNumber withFailureMessage "must be int32 number") flatMap { s =>
    // wholeNumber allows a leading minus. An out-of-range value such as "2147483648" makes toInt
    // throw, which becomes a failure.
    Try(s.toInt) match {
      case scala.util.Success(value) => success(value)
      case scala.util.Failure(thw)   => failure("illegal int32 value: " + thw.getMessage)
    }
  }
  def int64: Parser[Long] = (wholeNumber withFailureMessage "must be int64 number") flatMap { s =>
    Try(s.toLong) match {
      case scala.util.Success(value) => success(value)
      case scala.util.Failure(thw)   => failure("illegal int64 value: " + thw.getMessage)
    }
  }
  def uint32: Parser[Long] = (wholeNumber withFailureMessage "must be uint32 number") flatMap { s =>
    // A Long holds the full uint32 range. For example, "-1" and "4294967296" are both rejected.
    Try(s.toLong) match {
      case scala.util.Failure(thw) =>
        failure("illegal uint32 value: " + thw.getMessage)
      case scala.util.Success(value) if (value < 0) =>
        failure("illegal uint32 value: must be positive but got: " + value)
      case scala.util.Success(value) if (value > 4294967295L) =>
        failure("uint32 value overflow: must be less or equal to 4294967295, but got " + value)
      case scala.util.Success(value) =>
        success(value)
    }
  }
  def uint64: Parser[BigInt] = (wholeNumber withFailureMessage "must be uint64 number") flatMap { s =>
    // BigInt is needed because the maximum, 2^64−1, exceeds Long.
    Try(BigInt(s)) match {
      case scala.util.Failure(thw) =>
        failure("illegal uint64 value: " + thw.getMessage)
      case scala.util.Success(value) if (value < 0) =>
        failure("illegal uint64 value: uint64 value must be positive, but got " + value)
      case scala.util.Success(value) if (value > BigInt("18446744073709551615")) =>
        failure("uint64 value must be less or equal to 18446744073709551615, but got " + value)
      case scala.util.Success(value) =>
        success(value)
    }
  }

  def float: Parser[Float] = floatingPointNumber ^^ { x => x.toFloat }
  def double: Parser[Double] = floatingPointNumber ^^ { x => x.toDouble }
}

object ValueParsers extends ValueParsers {
  case class ValueParseException(value: String, message: String) extends RuntimeException {
    override def getMessage(): String = s"fail to parse value $value, $message"
  }

  private def wrap[T](parser: Parser[T], value: String): Try[T] = {
    // parseAll fails if any text remains after the value.
    parseAll(parser, value) match {
      case Success(t, _) => scala.util.Success(t)
      case Failure(f, _) => scala.util.Failure(ValueParseException(value, f))
      case Error(e, _)   => scala.util.Failure(ValueParseException(value, e))
    }
  }
  def parseInt32(value: String): Try[Int]       = wrap[Int](int32, value)
  def parseInt64(value: String): Try[Long]      = wrap[Long](int64, value)
  def parseUInt32(value: String): Try[Long]     = wrap[Long](uint32, value)
  def parseUInt64(value: String): Try[BigInt]   = wrap[BigInt](uint64, value)
  def parseFloat(value: String): Try[Float]     = wrap[Float](float, value)
  def parseDouble(value: String): Try[Double]   = wrap[Double](double, value)
  def parseBool(value: String): Try[Boolean]    = wrap[Boolean](bool, value)
  def parseString(value: String): Try[String]   = wrap[String](stringLit, value)
}
