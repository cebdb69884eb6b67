/*
 * Parses proto3 source text into raw syntax trees using Scala parser combinators. Most statement
 * parsers first read the comment lines before them with pbCommentLines and attach them to the
 * result. Tokens are wrapped in mayMultiCommented or mayInlineCommented so comments and line
 * breaks between tokens are accepted. protoFile requires a leading syntax = "proto3" statement,
 * then sorts the top-level elements into user-defined types, at most one package, imports and
 * options. parseFileContent runs it over the whole input and turns every failure into a
 * ProtoFileParseException that carries the file name.
 */
package jalmenex.pbjson.proto

import cats.data.NonEmptyList
import jalmenex.pbjson.illegalFilePath
import jalmenex.pbjson.proto.ProtoValues.{PbArrayValue, PbBoolValue, PbInt32Value, PbStringValue}

import scala.util.parsing.combinator._
import RawTypes._
import cats.syntax.list._
import jalmenex.pbjson.proto.ProtoParseExceptions.{
  DuplicatePackageDeclaration,
  ProtoFileParseException
}

import scala.util.Try

/**
 * The enableFloatType flag is read only by fieldType, where it decides whether float and double
 * are accepted.
 */
class ProtoParsers(enableFloatType: Boolean) extends JavaTokenParsers {

  /**
   * Skip the white space characters matched by whiteSpace automatically (line breaks are not included).
   */
  override def skipWhitespace = true

  /**
   * Newlines are left out here, so they are never skipped implicitly; every parser that may
   * precede a line break consumes it itself with allWhiteSpace, as the terminator parsers below
   * do.
   */
  override val whiteSpace = "[ \t\f\r]+".r

  val comma            = ","
  val quote            = "\""
  val semicolon        = ";"
  val openCurlyBrace   = "{"
  val closeCurlyBrace  = "}"
  val allWhiteSpace    = "[ \t\f\r\n]+".r
  def ignoreRes(): Unit = {}

  /**
   * Accepts the token, drops any following block comments and one trailing line comment, then
   * consumes whitespace including newlines; the result is discarded.
   */
  def mayCommentedSemicolon: Parser[Unit] =
    (mayInlineCommented(literal(semicolon)) <~ allWhiteSpace.?) ^^^ ignoreRes()

  def mayCommentedOpenCurlyBrace: Parser[Unit] =
    (mayInlineCommented(literal(openCurlyBrace)) <~ allWhiteSpace.?) ^^^ ignoreRes()

  def mayCommentedCloseCurlyBrace: Parser[Unit] =
    (mayInlineCommented(literal(closeCurlyBrace)) <~ allWhiteSpace.?) ^^^ ignoreRes()

  /**
   * Block comments after p are dropped and at most one line comment is kept, e.g. "; // done"
   * gives RawPostCommented with List(RawCommentLine("done")).
   */
  def mayInlineCommented[T](p: Parser[T]): Parser[RawPostCommented[T]] = positioned {
    ((p <~ commentBlock.*) ~ (commentLine <~ allWhiteSpace.?).?) ^^ { x =>
      RawPostCommented(x._1, x._2.toList)
    }
  }

  /**
   * Unlike mayInlineCommented, this crosses line breaks after p and keeps any number of following
   * line comments.
   */
  def mayMultiCommented[T](p: Parser[T]): Parser[RawPostCommented[T]] = positioned {
    ((p <~ allWhiteSpace.?) ~
      pbCommentLines) ^^ { x =>
      RawPostCommented(x._1, x._2)
    }
  }

  // a /* ... */ block comment, its content is dropped
  def commentBlock: Parser[Unit] = """/\*+[^*]*\*+(?:[^/*][^*]*\*+)*/""".r ^^^ ignoreRes()

  def commentBlocks: Parser[Unit] = rep(commentBlock <~ allWhiteSpace.?) ^^^ ignoreRes()

  /**
   * ".*" does not match a line break, so the comment ends at the end of its line; the text is
   * trimmed, e.g. "//  note " gives "note".
   */
  def commentLine: Parser[RawCommentLine] = positioned {
    ("""//""" ~> ".*".r) ^^ (s => RawCommentLine(s.trim))
  }

  /**
   * Block comments anywhere in the run are skipped and only line comments are kept; with no
   * comments the result is an empty list.
   */
  def pbCommentLines: Parser[List[RawCommentLine]] = commentBlocks ~> rep {
    commentLine <~ allWhiteSpace.? <~ commentBlocks
  }

  def strLit: Parser[RawStringLiteral] = positioned {
    // stringLiteral includes the surrounding quotes, which substring strips; escape sequences are
    // kept as written.
    stringLiteral ^^ { s: String => RawStringLiteral(s.substring(1, s.length - 1)) }
  }

  def intLit: Parser[RawIntLiteral] = positioned {
    // wholeNumber allows a leading minus; a value outside Int range such as 3000000000 makes toInt
    // fail and err yields an Error, which alternatives do not backtrack over.
    wholeNumber >> { s => Try(s.toInt).map(i => success(RawIntLiteral(i))).getOrElse(err(s"integer $s is out of int32 range")) }
  }

  def boolLit: Parser[RawBoolLiteral] = positioned {
    ("""true(?![a-zA-Z0-9_])""".r | """false(?![a-zA-Z0-9_])""".r) ^^ { s: String =>
      RawBoolLiteral(s == "true")
    }
  }

  def decimalDigit: Parser[String] = """[0-9]""".r

  def decimalNumStr = ("""[1-9]""".r ~ decimalDigit) ^^ { x: String ~ String => x._1 + x._2 }

  def letter: Parser[String] = """[a-zA-Z]""".r

  def identifier = positioned {
    """[a-zA-Z][a-zA-Z0-9_]*""".r ^^ (s => RawIdentifier(s))
  }

  /**
   * failure here is recoverable, so a reserved word such as "message" makes this parser fail and
   * lets an enclosing alternative try the keyword parsers.
   */
  def noReservedName = positioned(
    identifier.flatMap(id =>
      if (ProtoParsers.reservedWords(id.content)) {
        failure(s"proto identifier can't be reserved word '${id.content}")
      } else {
        success(id)
      }
    )
  )

  /**
   * A fullIdent is a dot-separated list of identifiers, as in foo.bar.Baz.
   */
  def fullIdentifier = (mayMultiCommented(noReservedName) ~
    rep(mayMultiCommented(".") ~> mayMultiCommented(noReservedName))) ^^ {
    // Comments around the dots are dropped, e.g. "foo.bar.Baz" gives NonEmptyList(foo, List(bar,
    // Baz)).
    case idHead ~ idTail => NonEmptyList(idHead, idTail).map(_.content)
  }

  /**
   * true and false are reserved words, so fullIdentifier rejects them and boolLit is reached; an
   * identifier such as "foo.bar" becomes PbArrayValue(List(PbStringValue("foo"),
   * PbStringValue("bar"))).
   */
  def constant: Parser[ProtoValue] =
    (fullIdentifier | intLit | strLit | boolLit) ^^ {
      case intLit: RawIntLiteral => PbInt32Value(intLit.content)
      case strLit: RawStringLiteral => PbStringValue(strLit.content)
      case boolLit: RawBoolLiteral => PbBoolValue(boolLit.content)
      case names: NonEmptyList[RawIdentifier] => PbArrayValue(names.map(id => PbStringValue(id.content)).toList)
    }

  /**
   * Any comments before a lone semicolon are discarded.
   */
  def pbEmptyStatement = positioned { pbCommentLines ~> mayCommentedSemicolon ^^^ RawEmptyStatement() }

  /**
   * A whole identifier is read before comparing, so "packages" does not match keyword("package").
   */
  def keyword(name: String): Parser[Unit] = identifier.flatMap { id =>
    if (id.content == name) {
      success(id)
    }
    else {
      failure(s"expect keyword $name, but got ${id.content}")
    }
  } ^^^ ignoreRes()

  /**
   * Only proto3 is accepted; each quote and the word are separate tokens, so whitespace inside the
   * quotes is skipped.
   */
  def syntax = positioned {
    pbCommentLines ~> mayMultiCommented(keyword("syntax")) ~> mayMultiCommented("=") ~>
      mayMultiCommented((literal(quote) ~> "proto3") <~ literal(quote)) ~> mayCommentedSemicolon ^^^ RawSyntax()
  }

  def pbPackage: Parser[RawPackage] = positioned {
    (pbCommentLines ~ (mayMultiCommented(keyword("package")) ~> mayMultiCommented(fullIdentifier) <~ mayCommentedSemicolon)) ^^ { x =>
      RawPackage(x._2.content, x._1)
    }
  }

  def pbImport: Parser[RawImport] = {
    // validate for import path.
    val importPath = strLit.flatMap[RawStringLiteral](sLit => {
      val trimmed = sLit.content.trim
      if (trimmed.isEmpty) {
        failure("import path can't be empty")
      }
      else if (illegalFilePath.findFirstIn(trimmed).isDefined) {
        failure("import path can't contain backslashes, consecutive slashes, '.', '..' or illegal chars")
      }
      else {
        success(sLit)
      }
    })

    positioned {
      (pbCommentLines ~ (mayMultiCommented(keyword("import")) ~> mayMultiCommented(importPath) <~ mayCommentedSemicolon)) ^^ { x =>
        RawImport(x._2.content.content, x._1)
      }
    }

  }

  /**
   * The name is a plain identifier or a parenthesised full identifier, then an optional dotted
   * suffix; e.g. option (a.b).c = 1 gives name a, b, c and value PbInt32Value(1), and the
   * parentheses are not recorded.
   */
  def pbOption: Parser[RawOption] = positioned {
    (pbCommentLines <~ mayMultiCommented(keyword("option"))) ~ mayMultiCommented(noReservedName | (mayMultiCommented("(") ~> fullIdentifier <~ mayMultiCommented(")"))) ~
      mayMultiCommented(rep(mayMultiCommented(".") ~> mayMultiCommented(identifier))) ~ (mayMultiCommented("=") ~> mayMultiCommented(constant) <~ mayCommentedSemicolon) ^^ { x =>
        val idHead = x._1._1._2
        val idTail = x._1._2
        val tailIds = idTail.content.map(_.content)
        // The alternative above yields either a single RawIdentifier or a NonEmptyList, so both
        // shapes are merged into one name list here.
        idHead.content match {
          case id: RawIdentifier => RawOption(NonEmptyList(id, tailIds), x._2.content, x._1._1._1)
          case idList: NonEmptyList[RawIdentifier] => {
            RawOption(NonEmptyList(idList.head, idList.tail ++ tailIds), x._2.content, x._1._1._1)
          }
        }
      }
  }

  def reserved: Parser[RawReserved] = {

    // "max" gives None as an open upper bound; a number gives its literal.
    def rangeEnding: Parser[Option[RawIntLiteral]] = {
      mayMultiCommented(keyword("max")) ^^^ {
        Option.empty
      } | mayMultiCommented(intLit) ^^ { lit =>
        Some(lit.content)
      }
    }

    // "5" gives (5, Some(5)), "5 to 10" gives (5, Some(10)) and "5 to max" gives (5, None).
    def range: Parser[(RawIntLiteral, Option[RawIntLiteral])] = {
      (mayMultiCommented(intLit) ~ (mayMultiCommented(keyword("to")) ~> rangeEnding).?) ^^ {
        i =>
          (i._1.content, i._2.getOrElse(Some(i._1.content)))
      }
    }

    def reservedRanges: Parser[RawReservedRanges] = {
      (mayMultiCommented(range) ~ rep(mayMultiCommented(comma) ~> range)) ^^ {
        rgs=>
          RawReservedRanges(rgs._1.content::rgs._2)
      }
    }

    // Each quoted name becomes a RawIdentifier without any identifier syntax check.
    def reservedFieldNames: Parser[RawReservedNames] = positioned {

      (mayMultiCommented(strLit) ~ rep(mayMultiCommented(comma) ~> mayMultiCommented(strLit))) ^^ {
        case (c ~ cs) =>
          val identifiers = (c::cs).map(mayCommented => RawIdentifier( mayCommented.content.content))
          RawReservedNames(identifiers)
      }
    }

    // Names start with a quote and ranges with a digit or minus, so the two alternatives cannot
    // both match.
    pbCommentLines ~> mayMultiCommented(keyword("reserved")) ~> ( reservedFieldNames  | reservedRanges) <~ mayCommentedSemicolon
  }

  def enumField: Parser[RawEnumField] = positioned {
    (pbCommentLines ~ (mayMultiCommented(noReservedName) <~ mayMultiCommented("="))) ~ (mayMultiCommented(intLit) <~ mayCommentedSemicolon) ^^ {
      case cs ~ id ~ num =>
        RawEnumField(id.content, num.content, cs)
    }
  }

  def pbEnum: Parser[RawEnum] = positioned {
    // Options and empty statements in the body are parsed but dropped; fields and reserved
    // declarations each keep source order.
    pbCommentLines ~ (mayMultiCommented(keyword("enum")) ~> mayMultiCommented(noReservedName) <~ mayCommentedOpenCurlyBrace) ~ (rep(pbOption | reserved | enumField | pbEmptyStatement) <~ pbCommentLines ~> mayCommentedCloseCurlyBrace) ^^ {
      case cs ~ id ~ contents =>
        val fields = contents.collect {
          case f: RawEnumField=> f
        }
        val reservedList = contents.collect{
          case r:RawReserved => r
        }
        RawEnum(id.content, fields, reservedList, cs)
    }
  }

  def namedType: Parser[(NonEmptyList[RawIdentifier], Boolean)] = {
    // rep takes each "name." segment and backtracks on the last one, which noReservedName then
    // reads; ".pkg.Msg" gives (NonEmptyList(pkg, Msg), true) and "Msg" gives (NonEmptyList(Msg),
    // false). toNel.get cannot fail because the last name is always appended.
    mayMultiCommented(".").? ~ rep(mayMultiCommented(noReservedName) <~ mayMultiCommented(".")) ~ noReservedName ^^ { x =>
      ((x._1._2.map(_.content) :+ x._2).toNel.get, x._1._1.isDefined)
    }
  }

  def fieldType: Parser[RawType] = positioned {

    // named is tried first but rejects int32, string and the other scalar names because they are
    // reserved words, so those fall through to the keyword parsers.
    val named = namedType.map { x => NamedType(x._1, x._2) }
    val i32 = keyword("int32").map {_ => BaseType(ProtoBaseTypes.PbInt32)}
    val i64 = keyword("int64").map {_ => BaseType(ProtoBaseTypes.PbInt64)}
    val ui32 = keyword("uint32").map { _ => BaseType(ProtoBaseTypes.PbUInt32)}
    val ui64 = keyword("uint64").map {_ => BaseType(ProtoBaseTypes.PbUInt64)}
    val f = keyword("float").map {_ => BaseType(ProtoBaseTypes.PbFloat)}
    val d = keyword("double").map {_ => BaseType(ProtoBaseTypes.PbDouble)}
    val b = keyword("bool").map {_ => BaseType(ProtoBaseTypes.PbBool)}
    val str = keyword("string").map {_ => BaseType(ProtoBaseTypes.PbString)}

    // With the flag off, float and double match no alternative, so a field of those types fails to
    // parse.
    if (enableFloatType) {
      named | i32 | i64 | ui32 | ui64 | f | d | b | str
    } else {
      named | i32 | i64 | ui32 | ui64 | b | str
    }
  }

  def oneofField: Parser[RawMessageOneofField] = positioned {
    (pbCommentLines ~ mayMultiCommented(fieldType)) ~ (mayMultiCommented(noReservedName) <~ mayMultiCommented("=")) ~ (mayMultiCommented(intLit) <~ mayCommentedSemicolon) ^^ {
      case cs ~ tp ~ id ~ num =>
        RawMessageOneofField(tp.content, id.content, num.content, cs)
    }
  }

  def oneof: Parser[RawMessageOneof] = positioned {
    // Options and empty statements inside a oneof are discarded.
    pbCommentLines ~ (mayMultiCommented(keyword("oneof")) ~> mayMultiCommented(noReservedName) <~ mayCommentedOpenCurlyBrace) ~ (rep(pbOption | oneofField | pbEmptyStatement) <~ pbCommentLines ~> mayCommentedCloseCurlyBrace) ^^ {
      case cs ~ id ~ contents =>
        val fields = contents.collect {
          case f:RawMessageOneofField => f
        }
        RawMessageOneof(id.content, fields, cs)
    }
  }

  def messageField: Parser[RawMessageField] = positioned {
    // "repeated" is a reserved word, so fieldType never reads it as a type name; the nested ~
    // pairs are unpacked below from the left.
    pbCommentLines ~ mayMultiCommented(keyword("repeated")).? ~ mayMultiCommented(fieldType) ~ (mayMultiCommented(noReservedName) <~ mayMultiCommented("=")) ~ (mayMultiCommented(intLit) <~ mayCommentedSemicolon) ^^ { x =>
      val cs = x._1._1._1._1
      val optR = x._1._1._1._2
      val tp = x._1._1._2
      val id = x._1._2
      val num = x._2
      RawMessageField(optR.isDefined, tp.content, id.content, num.content, cs)
    }
  }

  def pbMessage: Parser[RawMessage] = {

    // splits the message contents into items, nested user defined types and reserved declarations, keeping their order
    def splitByType(
      elems: List[RawElement],
      acc: (List[RawMessageItem], List[RawUserDefinedType], List[RawReserved])
    ): (List[RawMessageItem], List[RawUserDefinedType], List[RawReserved]) = elems match {
      case Nil => (acc._1.reverse, acc._2.reverse, acc._3.reverse)
      case x :: xs => x match {
        case f: RawMessageField => splitByType(xs, acc.copy(_1 = f :: acc._1))
        case o: RawMessageOneof => splitByType(xs, acc.copy(_1 = o :: acc._1))
        case e: RawEnum => splitByType(xs, acc.copy(_2 = e :: acc._2))
        case m: RawMessage => splitByType(xs, acc.copy(_2 = m :: acc._2))
        case r: RawReserved => splitByType(xs, acc.copy(_3 = r :: acc._3))
        case _ => splitByType(xs, acc)
      }
    }

    positioned {
      // pbMessage appears in its own body, which is how nested messages are parsed.
      pbCommentLines ~ (mayMultiCommented(keyword("message")) ~> mayMultiCommented(noReservedName) <~ mayCommentedOpenCurlyBrace) ~ (rep(
        pbOption | reserved | pbEnum | oneof | pbMessage | messageField | pbEmptyStatement) <~ pbCommentLines ~> mayCommentedCloseCurlyBrace) ^^ {
        case cs ~ id ~ contents =>
          val (fs, udts, rs) = splitByType(contents, (Nil, Nil, Nil))
          RawMessage(id.content, fs, udts, rs, cs)
      }
    }
  }

  def protoFile(fileName: String): Parser[Try[RawProtoFile]] = {
    ( (regex(allWhiteSpace).? ~> pbCommentLines <~ syntax) ~ (rep(pbOption | pbPackage | pbImport | pbMessage | pbEnum | pbEmptyStatement) <~ pbCommentLines) ^^ {
      case comments ~ contents => {
        val (rUdts, rPkgs, rImps, rOpts) =
          contents.foldLeft(
            (List[RawUserDefinedType](), List[RawPackage](), List[RawImport](), List[RawOption]())
          ) {
            case ((udts, pkgs, imps, opts), e) => e match {
              case d: RawMessage => (d :: udts, pkgs, imps, opts)
              case e: RawEnum => (e :: udts, pkgs, imps, opts)
              case p: RawPackage => (udts, p :: pkgs, imps, opts)
              case i: RawImport => (udts, pkgs, i :: imps, opts)
              case o: RawOption => (udts, pkgs, imps, o::opts)
              case _ => (udts, pkgs, imps, opts)
            }
          }
        val (udts, pkgs, imps, opts) = (rUdts.reverse, rPkgs.reverse, rImps.reverse, rOpts.reverse)
        // Two package statements give Failure(DuplicatePackageDeclaration(second, first)).
        pkgs match {
          case Nil => scala.util.Success(RawProtoFile(udts, None, opts, imps, comments, fileName))
          case p::Nil => scala.util.Success(RawProtoFile(udts, Some(p), opts, imps, comments, fileName))
          case p1::p2::others => scala.util.Failure(DuplicatePackageDeclaration(p2, p1))
        }
      }
    }
  )}

  /**
   * parseAll fails unless all input is consumed; parser Failure and Error messages keep their
   * position text through toString.
   */
  def parseFileContent(input: String, fileName: String): Try[RawProtoFile] = parseAll(protoFile(fileName),input) match {
    // Failures from the parsed result, such as a duplicate package, are rewrapped using their
    // message.
    case Success(res, _) => res.recoverWith{ case t: Throwable => scala.util.Failure(ProtoFileParseException(fileName,t.getMessage))}
    case f @ Failure(_, _) => scala.util.Failure(ProtoParseExceptions.ProtoFileParseException(fileName, f.toString))
    case e @ Error(_, _) => scala.util.Failure(ProtoParseExceptions.ProtoFileParseException(fileName, e.toString))
  }
}

object ProtoParsers{
  def apply(enableFloat: Boolean) = new ProtoParsers(enableFloat)

  /**
   * noReservedName checks this set, so none of these words may name a message, field or enum, or
   * appear in a type name or dotted identifier.
   */
  val reservedWords = Set(
    "syntax",
    "import",
    "public",
    "weak",
    "package",
    "option",
    "oneof",
    "repeated",
    "map",
    "reserved",
    "enum",
    "true","false",
    "service",
    "message",
    // Scalar value types
    "double","float",
    "int32","int64",
    "uint32","uint64",
    "sint32","sint64",
    "fixed32","fixed64",
    "sfixed32","sfixed64",
    "bool",
    "string","bytes",
    // reserved keywords
    "to", "max", "extend"
  )
}
