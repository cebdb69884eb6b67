/*
 * Builds rich elements from the full-name proto model (files, enums, messages, fields and oneofs)
 * by reading "@tag value" lines in each element's comments and checking them into typed
 * attributes. CommentLineParsers splits a comment line into a tag and a value, and
 * parseCommentLines groups those pairs by tag. The check* methods turn each group into a typed
 * value or a RichElementCreateException inside a Try. The convert* methods run these checks
 * element by element and thread a TryNameMap keyed by each type's full name. That map holds the
 * type's full rich name and, once the type is finished, the rich type itself, so nested types can
 * find their parent's name and finished types are reused. convertProtoFile is the entry point: it
 * converts a file's types and its imports, and wraps any failure in IllegalProtoFile.
 */
package jalmenex.pbjson.proto

import jalmenex.pbjson
import jalmenex.pbjson.{ListOps, RichName, TryNameMap}
import wvlet.log.LogSupport
import cats.Show
import cats.data.NonEmptyList

import scala.util.{Failure, Success, Try}
import scala.util.parsing.combinator.JavaTokenParsers
import scala.util.matching.Regex

object CommentTags {
  val nameTag = "name"

  val defaultTag = "default"

  val tagTag = "tag"

  val wrapperTag = "wrapper"

  val noteTag = "note"

  val keyTag = "key"

  val hideTag = "hide"

  val externalTag = "external"

  val parserTag = "parser"

  val loadTag = "load"

  val styleTag = "style"
  val styleReferenceTag = "reference"
  val styleInlineTag = "inline"
  val styleExpandTag = "expand"
}

/**
 * Common parent of every failure raised while building rich elements, so one match can catch the
 * whole family. The convert* methods return these inside Failure rather than throwing them.
 */
sealed trait RichElementCreateException extends RuntimeException

object RichElementCreateExceptions {
  /**
   * ensureNoDuplicate builds this with comment set to the second occurrence of the tag and
   * previousDef set to the first, in source order. The message therefore points at the later line
   * and names the earlier one.
   */
  case class DuplicateCommentTag(tag: String,
                                 comment: RawCommentLine,
                                 previousDef: RawCommentLine,
                                 element: FullNameProtoElement)
    extends RichElementCreateException {
    override def getMessage: String =
      s"duplicate comment tag ($tag) defined at line ${comment.pos.line} for element ${element.toInfoString}, previous definition is at line ${previousDef.pos.line}"
  }

  /**
   * A tag whose value fails its own check, for example an empty name, a non-empty key or hide
   * value, or an unknown style. errorMessage is appended after "value of <tag>", so it is worded
   * as a predicate such as "must not be empty".
   */
  case class IllegalCommentTag(tag: String,
                               value: String,
                               errorMessage: String,
                               comment: RawCommentLine)
    extends RichElementCreateException {
    override def getMessage: String =
      s"comment value $value is illegal for tag $tag, at line ${comment.pos.line}, value of $tag $errorMessage"
  }

  case class RepeatedFieldWithDefaultTag(comment: RawCommentLine,
                                         element: FullNameMessageItem)
    extends RichElementCreateException {
    override def getMessage: String =
      s"repeated filed ${element.toInfoString} can't have ${CommentTags.defaultTag} comment, which is declared at line ${comment.pos.line}"
  }

  case class IllegalTypeWithKeyTag(comment: RawCommentLine,
                                   element: FullNameMessageField)
    extends RichElementCreateException {
    override def getMessage: String =
      s"message filed ${element.toInfoString} with type ${element.typ} can't have ${CommentTags.keyTag} comment, " +
        s"which is declared at line ${comment.pos.line}" +
        s"${CommentTags.keyTag} comment is only supported for int32/int64/uint32/uint64/string/enum elements"
  }

  case class RepeatedFieldWithKeyTag(comment: RawCommentLine,
                                     element: FullNameMessageField)
    extends RichElementCreateException {
    override def getMessage: String =
      s"repeated filed ${element.toInfoString} can't have ${CommentTags.keyTag} comment" +
        s"which is declared at line ${comment.pos.line}"
  }

  /**
   * A full name that has no entry in the nameMap passed down the conversion. It is raised both for
   * an enclosing type in convertFullRichName and for a field's named type in convertType.
   */
  case class UnknownUserDefinedType(value: NonEmptyList[String],
                                    element: FullNameProtoElement)
    extends RichElementCreateException {
    override def getMessage: String =
      s"unknown user defined type ${value.toList.mkString(".")}, required by element ${element.toInfoString}"
  }

  /**
   * Raised when an external tag sits on a field whose resolved style is not Reference. The style
   * may come from the field's own style tag or from the creator's default style.
   */
  case class IllegalFieldWithExternalTag(style: ContentStyle,
                                         comment: RawCommentLine,
                                         element: FullNameProtoElement)
    extends RichElementCreateException {
    override def getMessage: String =
      s"field ${element.toInfoString} with style ${style.toString} can't have ${CommentTags.externalTag} comment, " +
        s"which is declared at line ${comment.pos.line}, " +
        s"${CommentTags.externalTag} comment is only supported for field with ${ContentStyles.Reference} style"
  }

  /**
   * illegalPart is the first match of pbjson.illegalFilePath inside filePath, as found by
   * checkLegalPath.
   */
  case class IllegalFilePath(tag: String,
                             filePath: String,
                             illegalPart: String,
                             comment: RawCommentLine)
    extends RichElementCreateException {
    override def getMessage: String =
      s"file path $filePath of $tag comment is illegal because of $illegalPart, " +
        s"which is declared at line ${comment.pos.line}, " +
        s"file path can't contain backslashes, consecutive slashes, '.', '..' or illegal chars"
  }

  /**
   * convertProtoFile wraps every failure in this, including failures from its imports. A failing
   * import therefore shows up as an IllegalProtoFile nested inside the importer's
   * IllegalProtoFile.
   */
  case class IllegalProtoFile(internal: Throwable, protoFile: FullNameProtoFile)
    extends RichElementCreateException {
    override def getMessage: String =
      s"fail to load ${protoFile.fileName}, ${internal.getMessage}"
  }
}

object CommentLineParsers extends JavaTokenParsers with LogSupport {
  def tagValueComment: Parser[(String, String)] =
    "@" ~> ident ~ ".*".r ^^ {
      case tag ~ value =>
        (tag.trim, value.trim)
    }

  /**
   * parseAll requires the whole comment content to match. A line that does not start with "@" and
   * an identifier yields a failure, which parseCommentLines treats as plain text and skips.
   */
  def parseLine(
                 commentLine: RawCommentLine
               ): CommentLineParsers.ParseResult[(String, String)] =
    CommentLineParsers.parseAll(tagValueComment, commentLine.content)

  /**
   * Empty entries are allowed and dropped. For "a,,b" the parts are Some(a), then None and
   * Some(b); the for with the Some(s) pattern keeps only the present ones and gives List(a, b). An
   * empty string gives Nil.
   */
  def identList: Parser[List[String]] =
    ident.? ~ rep("," ~> ident.?) ^^ {
      case optFirst ~ optOthers =>
        for (Some(s) <- optFirst :: optOthers) yield {
          s
        }
    }

  def parseTags(
                 value: String
               ): CommentLineParsers.ParseResult[List[String]] =
    CommentLineParsers.parseAll(identList, value)

  /**
   * The caller's regex must match the entire value, because parseAll rejects any input left over
   * after the match.
   */
  def parseName(
                 value: String,
                 legalNameRegex: Regex
               ): CommentLineParsers.ParseResult[String] =
    CommentLineParsers.parseAll(legalNameRegex, value)

  /**
   * Parses an optional config name followed by an optional parenthesised output name. "cfg(out)"
   * gives WrapperName(Some(cfg), Some(out)), "(out)" gives (None, Some(out)), and an empty value
   * gives (None, None). Nested or extra parentheses fail the parse.
   */
  def wrapperName: Parser[WrapperName] =
    ("[^()]+".r.? ~ ("(" ~> "[^()]+".r <~ ")").?) ^^ {
      case configName ~ outputName =>
        WrapperName(configName.map(_.trim), outputName.map(_.trim))
    }

  def parseWrapper(
                    value: String
                  ): CommentLineParsers.ParseResult[WrapperName] =
    CommentLineParsers.parseAll(wrapperName, value)

}

/**
 * Picks the name regex once, at construction time, so every later name check through checkOptName
 * uses the same pattern.
 */
object RichElementCreator extends Serializable {
  def apply(
             defaultStyle: ContentStyle,
             acceptNameWithIllegalChars: Boolean
           ): RichElementCreator = {
    if (acceptNameWithIllegalChars) {
      new RichElementCreator(defaultStyle, pbjson.noSpaceNameRegex)
    } else {
      new RichElementCreator(defaultStyle, pbjson.legalNameRegex)
    }
  }
}

/**
 * defaultStyle is used for any field or oneof field without a style tag. legalNameRegex is the
 * pattern every name tag value must fully match.
 */
class RichElementCreator(
                          defaultStyle: ContentStyle,
                          legalNameRegex: Regex
                        ) extends LogSupport {
  /**
   * The threaded state maps a type's full name to its full rich name plus its finished rich type.
   * The second part is None while the type is still being converted.
   */
  type MyNameMap[T] = TryNameMap[
    T,
    NonEmptyList[String],
    (NonEmptyList[RichName], Option[RichUserDefinedType])
  ]

  // fixes the key and value types of TryNameMap for type inference
  private def myTypeHint: MyNameMap[Unit] = TryNameMap.typeHint

  /**
   * A tag's value paired with the comment line it came from. The line is kept so errors can report
   * its position.
   */
  type TagCommentValue = (String, RawCommentLine)
  type TagCommentValues =
    NonEmptyList[TagCommentValue]

  def parseCommentLines(
                         comments: List[RawCommentLine],
                         legalTags: Set[String]
                       ): Map[String, TagCommentValues] = {
    // A tag appears in the map only if it has at least one value, which is why each group can be a
    // NonEmptyList.
    comments.foldLeft[Map[String, TagCommentValues]](Map.empty) {
      case (result, comment) =>
        CommentLineParsers.parseLine(comment) match {
          case CommentLineParsers.Success((name, value), _) =>
            if (legalTags(name)) {
              result.get(name) match {
                case Some(l) =>
                  result.updated(name, (value, comment) :: l)
                case None =>
                  result.updated(name, NonEmptyList.of((value, comment)))
              }
            } else {
              logger.info(
                s"comment tag $name defined at line ${comment.pos.line} is unknown, ignore"
              )
              result
            }
          case _ => result
        }
    }.map {
      case (name, l) => (name, l.reverse)
    }
  }

  /**
   * Returns the single value of a tag that may appear at most once. No entry gives None, and one
   * entry gives that entry. Two or more entries fail with the first two in source order; any
   * further repeats are not reported.
   */
  def ensureNoDuplicate(
                         tag: String,
                         commentMap: Map[String, TagCommentValues],
                         element: FullNameProtoElement
                       ): Try[Option[TagCommentValue]] = {
    import RichElementCreateExceptions._

    commentMap.get(tag) match {
      case None                               => Success(None)
      case Some(NonEmptyList(h, Nil))         => Success(Some(h))
      case Some(NonEmptyList(h, second :: _)) =>
        //whether more than 2 tag is not interested
        Failure(DuplicateCommentTag(tag, second._2, h._2, element))
    }
  }

  /**
   * An empty name fails before the regex is tried. Any other value must fully match
   * legalNameRegex, and the value that matched is returned.
   */
  def checkOptName(
                    value: Option[TagCommentValue],
                    element: FullNameProtoElement
                  ): Try[Option[String]] = {
    import RichElementCreateExceptions._

    value match {
      case None                        => Success(None)
      case Some((name, comment)) if name.isEmpty =>
        Failure(
          IllegalCommentTag(CommentTags.nameTag,
                            "",
                            "must not be empty",
                            comment)
        )
      case Some((name, comment)) =>
        CommentLineParsers.parseName(name, legalNameRegex) match {
          case CommentLineParsers.Success(realName, _) =>
            Success(Some(realName))
          case _ =>
            val msg =
              s"name cannot contain some special characters, must match pattern: ${legalNameRegex.toString()}"
            Failure(
              IllegalCommentTag(CommentTags.nameTag, name, msg, comment)
            )
        }
    }
  }

  import ListOps._

  def checkOptTags(
                    value: Option[TagCommentValues],
                    element: FullNameProtoElement
                  ): Try[List[String]] = {
    import RichElementCreateExceptions._

    // Parsed lists are prepended to result, so it must be reversed before flattening to keep
    // source order.
    @annotation.tailrec
    def _checkOptTags(
                       value: List[TagCommentValue],
                       result: List[List[String]]
                     ): Try[List[String]] = {
      value match {
        case Nil => Success(result.reverse.flatten)
        case (str, comment) :: remain =>
          CommentLineParsers.parseTags(str) match {
            case CommentLineParsers.Success(tags, _) =>
              _checkOptTags(remain, tags :: result)
            case _ =>
              Failure(
                IllegalCommentTag(CommentTags.tagTag,
                                  str,
                                  "must be ,-split ident list",
                                  comment)
              )
          }
      }
    }

    _checkOptTags(value.map(_.toList).getOrElse(Nil), Nil)
  }

  /**
   * The default text is kept exactly as parsed, and an empty string is accepted. Only a repeated
   * field rejects the tag.
   */
  def checkOptDefault(
                       value: Option[TagCommentValue],
                       field: FullNameMessageField
                     ): Try[Option[String]] = {
    import RichElementCreateExceptions._

    value match {
      case None                            => Success(None)
      case Some((_, comment)) if field.isRepeated =>
        Failure(RepeatedFieldWithDefaultTag(comment, field))
      case Some((defaultStr, comment))     => Success(Some(defaultStr))
    }
  }

  /**
   * With no style tag, the style given to the constructor is returned. A present value must be one
   * of the three style words after trimming.
   */
  def checkOptStyle(
                     value: Option[TagCommentValue],
                     element: FullNameProtoElement
                   ): Try[ContentStyle] = {
    import RichElementCreateExceptions._

    value match {
      case None => Success(defaultStyle)
      case Some((str, comment)) =>
        str.trim match {
          case CommentTags.styleReferenceTag =>
            Success(ContentStyles.Reference)
          case CommentTags.styleInlineTag => Success(ContentStyles.Inline)
          case CommentTags.styleExpandTag => Success(ContentStyles.Expand)
          case _ =>
            val msg =
              s"must be one of: ${CommentTags.styleInlineTag}/${CommentTags.styleReferenceTag}/${CommentTags.styleExpandTag}"
            Failure(
              IllegalCommentTag(CommentTags.styleTag, str, msg, comment)
            )
        }
    }
  }

  /**
   * Every note line is kept in source order, and this check never fails.
   */
  def checkOptNotes(
                     value: Option[TagCommentValues],
                     element: FullNameProtoElement
                   ): Try[List[String]] = {
    value match {
      case None => Success(Nil)
      case Some(nel) =>
        Success(nel.toList.map {
          case (str, _) => str
        })
    }
  }

  /**
   * Each load path is trimmed and checked with checkLegalPath, in source order. The first illegal
   * path ends the walk with its failure, and no paths are returned.
   */
  def checkOptLoadFiles(
                         value: Option[TagCommentValues]
                       ): Try[List[String]] = {
    @annotation.tailrec
    def _checkOptLoadFiles(
                            value: List[(String, RawCommentLine)],
                            result: List[String]
                          ): Try[List[String]] = {
      value match {
        case Nil => Success(result.reverse)
        case (path, comment) :: remain =>
          checkLegalPath(CommentTags.loadTag, path.trim, comment) match {
            case Failure(thw) => Failure(thw)
            case Success(p)   => _checkOptLoadFiles(remain, p :: result)
          }
      }
    }

    value match {
      case None      => Success(Nil)
      case Some(nel) => _checkOptLoadFiles(nel.toList, Nil)
    }
  }

  def checkOptExternal(
                        value: Option[TagCommentValue],
                        style: ContentStyle,
                        field: FullNameProtoElement
                      ): Try[Option[String]] = {
    import RichElementCreateExceptions._

    value match {
      case None => Success(None)
      case Some((path, comment)) =>
        if (style != ContentStyles.Reference) {
          Failure(IllegalFieldWithExternalTag(style, comment, field))
        } else {
          checkLegalPath(CommentTags.externalTag, path.trim, comment).map(Some(_))
        }
    }
  }

  /**
   * The key tag is a bare switch. A non-empty value is checked first, then repetition, then the
   * field type. Only int32, int64, uint32, uint64, string, or a named type that resolves in
   * nameMap to an enum may be a key. A named message type and an unresolved name both fail with
   * IllegalTypeWithKeyTag.
   */
  def checkOptKey(
                   value: Option[TagCommentValue],
                   nameMap: Map[NonEmptyList[String], FullNameUserDefinedType],
                   field: FullNameMessageField
                 ): Try[Boolean] = {
    import RichElementCreateExceptions._

    value match {
      case None => Success(false)
      case Some((str, comment)) =>
        str.trim match {
          case value if value.nonEmpty =>
            Failure(IllegalCommentTag(CommentTags.keyTag,
                                      str,
                                      "must be empty",
                                      comment))
          case _ if field.isRepeated =>
            Failure(RepeatedFieldWithKeyTag(comment, field))
          case _ =>
            field.typ match {
              case FullNameTypes.BaseType(
                    ProtoBaseTypes.PbInt32 | ProtoBaseTypes.PbInt64 |
                    ProtoBaseTypes.PbUInt32 | ProtoBaseTypes.PbUInt64 |
                    ProtoBaseTypes.PbString) =>
                Success(true)
              case fntn: FullNameTypes.NamedType =>
                nameMap.get(fntn.fullName) match {
                  case Some(_: FullNameEnum) =>
                    Success(true)
                  case _ =>
                    Failure(IllegalTypeWithKeyTag(comment, field))
                }

              case _ => Failure(IllegalTypeWithKeyTag(comment, field))
            }
        }
    }
  }

  /**
   * An empty path fails. Otherwise the first part of the path matched by pbjson.illegalFilePath is
   * reported, and a path with no match is returned unchanged.
   */
  def checkLegalPath(
                      commentTag: String,
                      path: String,
                      comment: RawCommentLine
                    ): Try[String] = {
    import RichElementCreateExceptions._
    if (path.isEmpty) {
      Failure(
        IllegalCommentTag(commentTag, "", "must not be empty", comment)
      )
    } else {
      pbjson.illegalFilePath.findFirstIn(path) match {
        case Some(illegalPart) =>
          Failure(IllegalFilePath(commentTag, path, illegalPart, comment))
        case None => Success(path)
      }
    }
  }

  /**
   * Wrapper tags may repeat: each line becomes one WrapperName, and the per-line results are
   * combined by ensureAll. Each part that is present is checked with checkLegalPath after the
   * parser trims it.
   */
  def checkOptWrapper(
                       value: Option[TagCommentValues],
                       message: FullNameMessage
                     ): Try[List[WrapperName]] = {
    import RichElementCreateExceptions._

    // An absent part stays None and is not checked, so "(out)" checks only the output name.
    def checkOneName(
                      optN: Option[String],
                      comment: RawCommentLine
                    ): Try[Option[String]] = {
      optN match {
        case None    => Success(None)
        case Some(n) => checkLegalPath(CommentTags.wrapperTag, n, comment).map(Some(_))
      }
    }

    value match {
      case None => Success(Nil)
      case Some(nel) =>
        val result: List[Try[WrapperName]] =
          nel.toList.map {
            case (str, comment) =>
              CommentLineParsers.parseWrapper(str) match {
                case CommentLineParsers.Success(name, _) =>
                  for {
                    cName <- checkOneName(name.configName, comment)
                    oName <- checkOneName(name.outputName, comment)
                  } yield {
                    WrapperName(cName, oName)
                  }
                case _ =>
                  val msg =
                    "must be empty or CONFIG_NAME or CONFIG_NAME(OUTPUT_NAME) or (OUTPUT_NAME)"
                  Failure(
                    IllegalCommentTag(CommentTags.wrapperTag,
                                      str,
                                      msg,
                                      comment)
                  )
              }
          }

        result.ensureAll
    }
  }

  /**
   * For tags with no value, such as hide. An absent tag gives false, a single empty value gives
   * true, and a repeated tag or a non-empty value fails.
   */
  def checkOptSimpleSwitch(
                            tag: String,
                            commentMap: Map[String, TagCommentValues],
                            element: FullNameProtoElement
                          ): Try[Boolean] = {
    import RichElementCreateExceptions._

    ensureNoDuplicate(tag, commentMap, element).flatMap {
      case None => Success(false)
      case Some((str, comment)) =>
        if (str.trim.isEmpty) {
          Success(true)
        } else {
          Failure(IllegalCommentTag(tag, str, "must be empty", comment))
        }
    }
  }

  /**
   * The parser value is trimmed and must not be empty after trimming.
   */
  def checkOptParser(
                      value: Option[TagCommentValue],
                      element: FullNameProtoElement
                    ): Try[Option[String]] = {
    import RichElementCreateExceptions._

    value match {
      case None => Success(None)
      case Some((str, comment)) =>
        str.trim match {
          case trimmed if trimmed.isEmpty =>
            Failure(
              IllegalCommentTag(CommentTags.parserTag,
                                "",
                                "must not be empty",
                                comment)
            )
          case trimmed => Success(Some(trimmed))
        }
    }
  }

  /**
   * Builds the full rich name by reading fullNameStack, whose head is the element's own name and
   * whose tail lists the enclosing names from the innermost outward. If the reversed tail equals
   * the package, the package parts are prepended with no alias. Otherwise the reversed tail is the
   * enclosing type's full name. For example, the stack Inner, Outer, b, a in package a.b looks up
   * a.b.Outer and appends Inner to Outer's full rich name.
   */
  def convertFullRichName(
                           richName: RichName,
                           element: FullNameUserDefinedType,
                           nameMap: Map[NonEmptyList[String],
                             FullNameUserDefinedType]
                         ): MyNameMap[NonEmptyList[RichName]] = {
    import RichElementCreateExceptions._

    element.fullNameStack.tail match {
      case Nil =>
        TryNameMap.success(NonEmptyList(richName, Nil))
      case h :: t =>
        NonEmptyList(h, t).reverse match {
          case pkgName if pkgName.toList == element.packageName =>
            val fullRichName =
              NonEmptyList.fromListUnsafe(
                element.packageName.map { name =>
                  RichName(name, None)
                } :+ richName
              )
            TryNameMap.success(fullRichName)

          case other =>
            // The parent's full rich name is taken from the threaded map when present; a
            // placeholder recorded before the parent's children were converted counts. Only when
            // the parent has no entry yet is it converted first, and its fullName is used.
            nameMap.get(other) match {
              case None =>
                TryNameMap.fail(UnknownUserDefinedType(other, element))
              case Some(parent) =>
                TryNameMap
                  .get[NonEmptyList[String], (NonEmptyList[RichName], Option[RichUserDefinedType])](
                    parent.fullName
                  )
                  .flatMap {
                    case Some((fullRichName, _)) =>
                      TryNameMap.success(fullRichName :+ richName)
                    case None =>
                      convertUserDefinedType(parent, nameMap)
                        .map(_.fullName :+ richName)
                  }
            }
        }
    }
  }

  case class ValueWithNameAndComments[T](value: T,
                                         name: RichName,
                                         comments: Map[String, String])

  /**
   * Each enum is recorded in the map twice: first with only its full rich name, and finally with
   * the finished RichEnum. convertUserDefinedType treats only the second form as done.
   */
  def convertEnum(
                   enum: FullNameEnum,
                   nameMap: Map[NonEmptyList[String], FullNameUserDefinedType]
                 ): MyNameMap[RichEnum] = {
    import ListOps._

    val commentMap = parseCommentLines(
      enum.comments,
      Set(CommentTags.nameTag, CommentTags.noteTag, CommentTags.parserTag)
    )

    for {
      _ <- myTypeHint
      optNameComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.nameTag, commentMap, enum)
      )
      richName <- TryNameMap.unit(
        checkOptName(optNameComment, enum).map { opt =>
          RichName(enum.fullNameStack.head, opt)
        }
      )
      fullRichName <- convertFullRichName(richName, enum, nameMap)
      // The placeholder entry lets convertFullRichName find this name through the map before the
      // enum is finished.
      _ <- TryNameMap.update(enum.fullName, (fullRichName, Option.empty[RichUserDefinedType]))
      optParserComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.parserTag, commentMap, enum)
      )
      parser <- TryNameMap.unit(checkOptParser(optParserComment, enum))
      notes <- TryNameMap.unit(
        checkOptNotes(commentMap.get(CommentTags.noteTag), enum)
      )
      // Enum fields carry no map state, so they are converted as plain Trys and combined by
      // ensureAll.
      richFields <- TryNameMap.unit(
        enum.fields.map(convertEnumField).ensureAll
      )
      attr = EnumAttribute(parser, notes)
      richEnum = new RichEnum(richName, fullRichName, richFields, attr, enum)
      _ <- TryNameMap.update(enum.fullName, (fullRichName, Option[RichUserDefinedType](richEnum)))
    } yield {
      richEnum
    }
  }

  /**
   * Enum values accept only name and note tags. The name keeps the field's own name and adds the
   * tag value as an alias when present.
   */
  def convertEnumField(
                        field: FullNameEnumField
                      ): Try[RichEnumField] = {
    val commentMap = parseCommentLines(
      field.comments,
      Set(CommentTags.nameTag, CommentTags.noteTag)
    )
    for {
      optNameComment <- ensureNoDuplicate(CommentTags.nameTag, commentMap, field)
      richName <- checkOptName(optNameComment, field).map { opt =>
        RichName(field.name, opt)
      }
      notes <- checkOptNotes(commentMap.get(CommentTags.noteTag), field)
    } yield {
      RichEnumField(
        richName,
        EnumFieldAttribute(notes),
        field
      )
    }
  }

  /**
   * The full rich name is recorded as a placeholder before nested types and items are converted. A
   * nested type's convertFullRichName then finds its parent in the map; without the placeholder it
   * would call convertUserDefinedType on this message again and recurse without end.
   */
  def convertMessage(
                      message: FullNameMessage,
                      nameMap: Map[NonEmptyList[String], FullNameUserDefinedType]
                    ): MyNameMap[RichMessage] = {
    val commentMap = parseCommentLines(
      message.comments,
      Set(CommentTags.nameTag,
          CommentTags.noteTag,
          CommentTags.parserTag,
          CommentTags.wrapperTag)
    )

    for {
      _ <- myTypeHint
      optNameComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.nameTag, commentMap, message)
      )
      richName <- TryNameMap.unit(
        checkOptName(optNameComment, message).map(
          opt => RichName(message.fullNameStack.head, opt)
        )
      )
      wrapperNames <- TryNameMap.unit(
        checkOptWrapper(commentMap.get(CommentTags.wrapperTag), message)
      )
      optParserComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.parserTag, commentMap, message)
      )
      parser <- TryNameMap.unit(checkOptParser(optParserComment, message))
      notes <- TryNameMap.unit(
        checkOptNotes(commentMap.get(CommentTags.noteTag), message)
      )
      fullRichName <- convertFullRichName(richName, message, nameMap)
      _ <- TryNameMap.update(message.fullName, (fullRichName, Option.empty[RichUserDefinedType]))
      // Nested types run before items, so their finished entries are already in the map while the
      // fields are converted.
      richUdts <- convertUserDefinedTypes(message.userDefinedTypes, nameMap)
      richItems <- convertMessageItems(message.items, nameMap)
      richMessage = RichMessage(
        richName,
        fullRichName,
        richItems,
        richUdts,
        MessageAttribute(wrapperNames, parser, notes),
        message
      )
      // This second update replaces the placeholder with the finished message, after which
      // convertUserDefinedType returns it instead of converting it again.
      _ <- TryNameMap
        .update(message.fullName, (fullRichName, Option[RichUserDefinedType](richMessage)))
    } yield {
      richMessage
    }
  }

  /**
   * Each item is converted in turn on the state produced by the previous one. Results are
   * prepended and the list is reversed at the end, so items keep their source order.
   */
  def convertMessageItems(
                           items: List[FullNameMessageItem],
                           nameMap: Map[NonEmptyList[String], FullNameUserDefinedType]
                         ): MyNameMap[List[RichMessageItem]] = {
    items
      .foldLeft[MyNameMap[List[RichMessageItem]]](
      myTypeHint.map { _ =>
        List.empty
      }
    ) {
        case (result, fnmf: FullNameMessageField) =>
          for {
            list <- result
            rf <- convertMessageField(fnmf, nameMap)
          } yield (rf :: list)
        case (result, fnmo: FullNameMessageOneof) =>
          for {
            list <- result
            ro <- convertMessageOneof(fnmo, nameMap)
          } yield (ro :: list)
      }
      .map(_.reverse)
  }

  /**
   * Base types map directly. A named type is resolved against nameMap to an enum or message
   * reference that keeps the full name. A name absent from nameMap fails with
   * UnknownUserDefinedType.
   */
  def convertType(
                   typ: FullNameType,
                   element: FullNameProtoElement,
                   nameMap: Map[NonEmptyList[String], FullNameUserDefinedType]
                 ): Try[RichType] = {
    import RichElementCreateExceptions._

    typ match {
      case FullNameTypes.BaseType(typ) => Success(RichTypes.BaseType(typ))
      case FullNameTypes.NamedType(fullName) =>
        nameMap.get(fullName) match {
          case None =>
            Failure(UnknownUserDefinedType(fullName, element))
          case Some(_: FullNameEnum) =>
            Success(RichTypes.EnumType(fullName))
          case Some(_: FullNameMessage) =>
            Success(RichTypes.MessageType(fullName))
        }
    }
  }

  /**
   * The order of checks matters: style is resolved before external because checkOptExternal
   * depends on it. The first failing check ends the chain, so only one error is reported per
   * field.
   */
  def convertMessageField(
                           field: FullNameMessageField,
                           nameMap: Map[NonEmptyList[String], FullNameUserDefinedType]
                         ): MyNameMap[RichMessageField] = {
    val commentMap = parseCommentLines(
      field.comments,
      Set(
        CommentTags.defaultTag,
        CommentTags.externalTag,
        CommentTags.hideTag,
        CommentTags.keyTag,
        CommentTags.nameTag,
        CommentTags.noteTag,
        CommentTags.parserTag,
        CommentTags.tagTag,
        CommentTags.styleTag
      )
    )

    for {
      optNameComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.nameTag, commentMap, field)
      )
      richName <- TryNameMap.unit(
        checkOptName(optNameComment, field).map(opt => RichName(field.name, opt))
      )
      richType <- TryNameMap.unit(convertType(field.typ, field, nameMap))
      tags <- TryNameMap.unit(
        checkOptTags(commentMap.get(CommentTags.tagTag), field)
      )
      optStyleComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.styleTag, commentMap, field)
      )
      style <- TryNameMap.unit(checkOptStyle(optStyleComment, field))
      optExternalComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.externalTag, commentMap, field)
      )
      optExternal <- TryNameMap.unit(
        checkOptExternal(optExternalComment, style, field)
      )
      optDefaultComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.defaultTag, commentMap, field)
      )
      defaultVal <- TryNameMap.unit(checkOptDefault(optDefaultComment, field))
      optKeyComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.keyTag, commentMap, field)
      )
      isKey <- TryNameMap.unit(checkOptKey(optKeyComment, nameMap, field))
      isHide <- TryNameMap.unit(
        checkOptSimpleSwitch(CommentTags.hideTag, commentMap, field)
      )
      optParserComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.parserTag, commentMap, field)
      )
      parser <- TryNameMap.unit(checkOptParser(optParserComment, field))
      notes <- TryNameMap.unit(
        checkOptNotes(commentMap.get(CommentTags.noteTag), field)
      )
      // The tags are turned into a Set here, so duplicate tag names across tag lines collapse.
      attr = MessageFieldAttribute(style,
                                   optExternal,
                                   defaultVal,
                                   tags.toSet,
                                   isKey,
                                   isHide,
                                   parser,
                                   notes)
    } yield RichMessageField(richName, richType, attr, field)
  }

  /**
   * A oneof accepts only hide, name and tag. Its member fields are converted with their own
   * comment tags before the oneof's own tags are checked.
   */
  def convertMessageOneof(
                           oneof: FullNameMessageOneof,
                           nameMap: Map[NonEmptyList[String], FullNameUserDefinedType]
                         ): MyNameMap[RichMessageOneof] = {
    val commentMap = parseCommentLines(
      oneof.comments,
      Set(CommentTags.hideTag, CommentTags.nameTag, CommentTags.tagTag)
    )

    for {
      _ <- myTypeHint
      optNameComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.nameTag, commentMap, oneof)
      )
      richName <- TryNameMap.unit(
        checkOptName(optNameComment, oneof).map(opt => RichName(oneof.name, opt))
      )
      fields <- convertAllMessageOneofFields(oneof.fields, nameMap)
      tags <- TryNameMap.unit(
        checkOptTags(commentMap.get(CommentTags.tagTag), oneof)
      )
      isHide <- TryNameMap.unit(
        checkOptSimpleSwitch(CommentTags.hideTag, commentMap, oneof)
      )
      attr = MessageOneofAttribute(tags.toSet, isHide)
    } yield RichMessageOneof(richName, fields, attr, oneof)
  }

  /**
   * Oneof members are converted in order on the threaded state. The prepend-and-reverse steps keep
   * their source order.
   */
  def convertAllMessageOneofFields(
                                    fields: List[FullNameMessageOneofField],
                                    nameMap: Map[NonEmptyList[String], FullNameUserDefinedType]
                                  ): MyNameMap[List[RichMessageOneofField]] = {
    fields
      .foldLeft[MyNameMap[List[RichMessageOneofField]]](myTypeHint.map { _ =>
      List.empty
    }) {
        case (result, fnf) =>
          for {
            rfs <- result
            rf <- convertMessageOneofField(fnf, nameMap)
          } yield rf :: rfs
      }
      .map(_.reverse)
  }

  /**
   * Same checks as a message field, minus default, key, hide and tag. Style is still resolved
   * before external for the same reason.
   */
  def convertMessageOneofField(
                                field: FullNameMessageOneofField,
                                nameMap: Map[NonEmptyList[String], FullNameUserDefinedType]
                              ): MyNameMap[RichMessageOneofField] = {
    val commentMap = parseCommentLines(
      field.comments,
      Set(CommentTags.externalTag,
        CommentTags.nameTag,
        CommentTags.parserTag,
        CommentTags.styleTag,
        CommentTags.noteTag)
    )

    for {
      _ <- myTypeHint
      optNameComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.nameTag, commentMap, field)
      )
      richName <- TryNameMap.unit(
        checkOptName(optNameComment, field).map { opt =>
          RichName(field.name, opt)
        }
      )
      richType <- TryNameMap.unit(convertType(field.typ, field, nameMap))
      optStyleComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.styleTag, commentMap, field)
      )
      style <- TryNameMap.unit(checkOptStyle(optStyleComment, field))
      optExComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.externalTag, commentMap, field)
      )
      optExternal <- TryNameMap.unit(
        checkOptExternal(optExComment, style, field)
      )
      optParserComment <- TryNameMap.unit(
        ensureNoDuplicate(CommentTags.parserTag, commentMap, field)
      )
      parser <- TryNameMap.unit(checkOptParser(optParserComment, field))
      notes <- TryNameMap.unit(
        checkOptNotes(commentMap.get(CommentTags.noteTag), field)
      )
      attr = MessageOneofFieldAttribute(style, optExternal, parser, notes)
    } yield RichMessageOneofField(richName, richType, attr, field)
  }

  /**
   * Works as a memo over the threaded map. An entry that already holds a finished rich type is
   * returned as is. A missing entry or a placeholder leads to a full conversion as an enum or a
   * message.
   */
  def convertUserDefinedType(
                              udt: FullNameUserDefinedType,
                              nameMap: Map[NonEmptyList[String], FullNameUserDefinedType]
                            ): MyNameMap[RichUserDefinedType] = {
    myTypeHint
      .flatMap { _ =>
        TryNameMap.get(udt.fullName)
      }
      .flatMap {
        case Some((_, Some(rUdt))) => TryNameMap.success(rUdt)
        case _ =>
          udt match {
            case fne: FullNameEnum =>
              convertEnum(fne, nameMap)
            case fnm: FullNameMessage =>
              convertMessage(fnm, nameMap)
          }
      }
  }

  /**
   * Converts the types in order, each on the state left by the previous one, so a type converted
   * earlier, for example as a parent on demand, is reused rather than rebuilt.
   */
  def convertUserDefinedTypes(
                               udts: List[FullNameUserDefinedType],
                               nameMap: Map[NonEmptyList[String], FullNameUserDefinedType]
                             ): MyNameMap[List[RichUserDefinedType]] = {
    udts
      .foldLeft[MyNameMap[List[RichUserDefinedType]]](myTypeHint.flatMap { _ =>
      TryNameMap.success(List.empty)
    }) {
        case (result, udt) =>
          for {
            list <- result
            rUdt <- convertUserDefinedType(udt, nameMap)
          } yield rUdt :: list
      }
      .map(_.reverse)
  }

  /**
   * Each import is converted by a separate recursive call with its own map run. An import shared
   * by several files is therefore converted once per importer.
   */
  def convertProtoFile(protoFile: FullNameProtoFile): Try[RichProtoFile] = {
    import ListOps._
    // An implicit Show for the map's values, rendering an entry through its finished rich type's
    // toInfoString, is made available to the calls below.
    implicit val showName = Show.show[(NonEmptyList[String], Option[RichUserDefinedType])](_._2.get.toInfoString)

    // The file's own types are merged with each direct import's types. Keys in the right operand
    // of ++ win, so the file's own types take precedence, and an earlier import takes precedence
    // over a later one. This map resolves field types and enclosing names but is not itself
    // converted.
    val allUdts =
      protoFile.imports.foldLeft(protoFile.userDefinedTypes) {
        case (result, pf) => pf.userDefinedTypes ++ result
      }

    // Flattens the converted top-level types and all their nested types into one map keyed by the
    // path of code names. The first type seen for a key wins, and a message's nested types are
    // collected right after it. For example, Outer containing Inner gives entries for Outer and
    // for Outer.Inner.
    def recursiveGetAllRUdts(rUdts: List[RichUserDefinedType], hasGot: Map[NonEmptyList[String], RichUserDefinedType]): Map[NonEmptyList[String], RichUserDefinedType] = {
      rUdts.foldLeft(hasGot) {
        case (result, rUdt) =>
          val fullCodeName = rUdt.fullName.map(_.codeName)
          if(result.isDefinedAt(fullCodeName)) {
            result
          } else {
            rUdt match {
              case rEnum: RichEnum => result + (fullCodeName -> rEnum)
              case rMessage: RichMessage => recursiveGetAllRUdts(rMessage.userDefinedTypes, result + (fullCodeName -> rMessage))
            }
          }
      }
    }

    // Only the load tag is read from the file's head comments; other tags are logged and ignored.
    val commentMap = parseCommentLines(
      protoFile.headComments,
      Set(CommentTags.loadTag)
    )

    val trans = for {
      _ <- myTypeHint
      loadFiles <- TryNameMap.unit(
        checkOptLoadFiles(commentMap.get(CommentTags.loadTag))
      )
      // Only the file's own types are converted, while the merged allUdts is used for lookups, so
      // imported types are referenced here but converted in the import's own call.
      richUdts <- convertUserDefinedTypes(
        protoFile.userDefinedTypes.toList.map(_._2),
        allUdts
      )
      imports <- TryNameMap.unit(
        protoFile.imports.map(convertProtoFile).ensureAll
      )

    } yield {
      RichProtoFile(
        recursiveGetAllRUdts(richUdts, Map.empty),
        imports,
        loadFiles,
        protoFile
      )
    }

    // The chained steps are started with startWithEmpty, and any failure from them is wrapped in
    // IllegalProtoFile naming this file.
    trans.startWithEmpty.recoverWith {
      case thw =>
        Failure(
          RichElementCreateExceptions.IllegalProtoFile(thw, protoFile)
        )
    }
  }
}
