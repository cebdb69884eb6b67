/*
 * Converts parsed proto elements (files, messages, enums, fields, oneofs) into their resolved
 * "accurate" forms. Field types that name an enum or message are resolved through a TryNameMap
 * keyed by full code names: a type already in the map is reused, otherwise its definition is
 * converted on demand and added to the map. Along the way, hidden or filtered fields and oneofs
 * are dropped, default values are parsed against the resolved type, and user-defined parsers are
 * built through a JavaScript evaluator. convertProtoFile is the entry point: it converts imports
 * first, seeds the map with their types, checks root-level names and then converts the file's own
 * root types, which pulls in nested types.
 */
package jalmenex.pbjson.proto

import scala.util.Failure
import scala.util.Success
import scala.util.Try

import wvlet.log.LogSupport

import jalmenex.pbjson.proto.ProtoBaseTypes.PbBool
import jalmenex.pbjson.proto.ProtoBaseTypes.PbDouble
import jalmenex.pbjson.proto.ProtoBaseTypes.PbFloat
import jalmenex.pbjson.proto.ProtoBaseTypes.PbInt32
import jalmenex.pbjson.proto.ProtoBaseTypes.PbInt64
import jalmenex.pbjson.proto.ProtoBaseTypes.PbString
import jalmenex.pbjson.proto.ProtoBaseTypes.PbUInt32
import jalmenex.pbjson.proto.ProtoBaseTypes.PbUInt64
import jalmenex.pbjson.ListOps._
import jalmenex.pbjson.MapOps._
import jalmenex.pbjson.TryNameMap
import jalmenex.pbjson.ValueParsers
import jalmenex.pbjson.proto.AccurateTypes.BaseType
import jalmenex.pbjson.proto.AccurateTypes.EnumType
import jalmenex.pbjson.proto.AccurateTypes.MessageType
import jalmenex.pbjson.proto.ProtoValues.PbBoolValue
import jalmenex.pbjson.proto.ProtoValues.PbDoubleValue
import jalmenex.pbjson.proto.ProtoValues.PbEnumValue
import jalmenex.pbjson.proto.ProtoValues.PbFloatValue
import jalmenex.pbjson.proto.ProtoValues.PbInt32Value
import jalmenex.pbjson.proto.ProtoValues.PbInt64Value
import jalmenex.pbjson.proto.ProtoValues.PbStringValue
import jalmenex.pbjson.proto.ProtoValues.PbUInt32Value
import jalmenex.pbjson.proto.ProtoValues.PbUInt64Value
import jalmenex.pbjson.RichName
import cats.data.NonEmptyList
import jalmenex.pbjson.ShowFullName._
import cats.implicits.catsStdShowForString
import jalmenex.pbjson.NameOps._
import jalmenex.pbjson.proto.ShowAccurateUserDefinedType._
import jalmenex.pbjson.proto.ShowRichProtoElement._

/**
 * Error types raised while converting; every class here mixes in AccurateElementConvertException
 * so callers can match conversion errors as one family.
 */
object AccurateElementConvertExceptions {
  /**
   * Raised when a referenced type name is neither in the name map nor among the file's known
   * definitions; element is the field or oneof member that used the name.
   */
  case class UndefinedFieldType(name: NonEmptyList[String], element: RichProtoElement)
      extends RuntimeException with AccurateElementConvertException {
    override def getMessage(): String =
      s"undefine filed type '${name.toCodeString}' is found when converting element '${element.toInfoString}'"
  }

  /**
   * Raised when a default value matches neither the code name nor the tag name of any value of the
   * field's enum type.
   */
  case class IllegalDefaultValueOfEnum(
      defaultValueString: String,
      `enum`: EnumType,
      field: RichMessageField
  ) extends RuntimeException with AccurateElementConvertException {
    override def getMessage(): String = {
      val fieldString = field.toInfoString
      s"default value '$defaultValueString' is illegal for field '$fieldString', " +
        s"which has type enum '${`enum`.associateEnum.toInfoString}'"
    }
  }

  /**
   * Raised when a default value is set on a field whose type cannot carry one, which is any type
   * other than a listed base type or an enum (for example a message type).
   */
  case class IllegalTypeWithDefaultValue(
      defaultValueString: String,
      typ: AccurateType,
      field: RichMessageField
  ) extends RuntimeException with AccurateElementConvertException {
    override def getMessage(): String =
      s"default value '$defaultValueString' is illegal for field '${field.toInfoString}', " +
        s"field with type '${typ.fullName.toInfoString}' can't have default value"
  }

  /**
   * Wraps the parser error produced for a base-type default value; internal keeps the original
   * exception and its message is appended to this one.
   */
  case class IllegalDefaultValue(
      defaultValueString: String,
      field: RichMessageField,
      internal: Throwable
  ) extends RuntimeException with AccurateElementConvertException {
    override def getMessage(): String =
      s"default value '$defaultValueString' is illegal for field '${field.toInfoString}', ${internal.getMessage}"
  }

  /**
   * Raised when a type's full name does not start with the package it is being converted under.
   */
  case class ElementNotBelongsToPackage(
      userDefinedType: RichUserDefinedType,
      packageName: List[String]
  ) extends RuntimeException with AccurateElementConvertException {
    override def getMessage(): String =
      s"user defined typed: ${userDefinedType.toInfoString} is not belongs to package ${packageName.mkString(".")}"
  }
}
import jalmenex.pbjson.proto.AccurateElementConvertExceptions.UndefinedFieldType
import jalmenex.pbjson.proto.AccurateElementConvertExceptions.IllegalDefaultValueOfEnum
import jalmenex.pbjson.proto.AccurateElementConvertExceptions.IllegalTypeWithDefaultValue
import jalmenex.pbjson.proto.AccurateElementConvertExceptions.IllegalDefaultValue
import jalmenex.pbjson.proto.AccurateElementConvertExceptions.ElementNotBelongsToPackage

/**
 * Sealed marker for the conversion errors above; the "is not an enum/message" failures in
 * convertType are plain RuntimeExceptions and are not covered by it.
 */
sealed trait AccurateElementConvertException extends RuntimeException

/**
 * Stateless between calls apart from its constructor arguments: jsEngine builds one evaluator per
 * converted proto file, and predicate receives a field's or oneof's tag set, with false meaning
 * the element is left out.
 */
class AccurateElementCreator(
    jsEngine: JSEngine,
    predicate: AccurateElementCreator.FilterPredicate
) extends LogSupport {
  /**
   * A computation that threads a name map from full code names to converted types and yields a T
   * or fails.
   */
  type MyNameMap[+T] = TryNameMap[T, NonEmptyList[String], AccurateUserDefinedType]
  /**
   * Starting computation used to seed folds and for-comprehensions so the key and value types of
   * the name map are fixed up front.
   */
  private def myTypeHint = TryNameMap.typeHint[NonEmptyList[String], AccurateUserDefinedType]

  /**
   * Converts a message's fields and oneofs in order, dropping hidden and filtered ones; results
   * are prepended during the fold and reversed at the end, so [a, b, c] yields a, b, c in the same
   * order. The first failing item fails the whole list.
   */
  def convertMessageItems(
      elements: List[RichMessageItem],
      packageName: List[String],
      evaluator: JSEvaluator,
      message: RichMessage,
      richUdts: Map[NonEmptyList[String], RichUserDefinedType],
      processing: List[NonEmptyList[RichName]]
  ): MyNameMap[List[AccurateMessageItem]] =
    elements
      .foldLeft(myTypeHint.map(_ => List.empty[AccurateMessageItem])) { (acc, item) =>
        item match {
          // Hidden elements are skipped before the filter is applied, so a hidden field is dropped
          // even when its tags would pass the predicate.
          case field: RichMessageField if field.attribute.isHide =>
            debug(s"message field ${field.toInfoString} is hide, ignore")
            acc
          // A field whose tags fail the predicate is left out of the result; with
          // ignoreFilterPredicate this case never matches.
          case field: RichMessageField if !predicate(field.attribute.tags) =>
            val tagsStr = field.attribute.tags.mkString(",")
            debug(s"message field ${field.toInfoString} not pass filter, ignore, tags: $tagsStr")
            acc
          case field: RichMessageField =>
            for {
              afs <- acc
              typ <- convertType(
                field.typ,
                packageName,
                evaluator,
                field,
                richUdts,
                processing
              )
              // Default value parsing and parser creation return plain Try values; unit lifts them
              // into the name-map computation without touching the map.
              defaultVal <- TryNameMap.unit[Option[ProtoValue], NonEmptyList[String], AccurateUserDefinedType](
                parseOptDefaultValue(field, typ)
              )
              parser <- TryNameMap.unit[Option[UserDefinedParser], NonEmptyList[String], AccurateUserDefinedType](
                convertUserDefinedParser(
                  typ,
                  field.attribute.userDefinedParser,
                  evaluator
                )
              )
              af = AccurateMessageField(
                typ = typ,
                defaultVal = defaultVal,
                userDefinedParser = parser,
                origin = field,
                associateMessage = message
              )
            } yield af :: afs
          // Oneofs follow the same hide-then-filter order as fields; the members of a kept oneof
          // are not filtered individually.
          case oneof: RichMessageOneof if oneof.attribute.isHide =>
            debug(s"message oneof ${oneof.toInfoString} is hide, ignore")
            acc
          case oneof: RichMessageOneof if !predicate(oneof.attribute.tags) =>
            val tagsStr = oneof.attribute.tags.mkString(",")
            debug(s"message oneof ${oneof.toInfoString} not pass filter, ignore, tags: $tagsStr")
            acc
          case oneof: RichMessageOneof =>
            for {
              aos <- acc
              // The oneof's members are converted against the same message, type map and
              // processing list as the plain fields.
              ofs = convertOneofFields(
                oneof.fields,
                packageName,
                evaluator,
                message,
                richUdts,
                processing
              )
              ao <- ofs.map(fs => AccurateMessageOneof(fs, oneof, message))
            } yield ao :: aos
        }
      }
      .map(_.reverse)

  /**
   * Parses a field's default value string according to its resolved type; a field without a
   * default yields Success(None). Base types go to the matching ValueParsers function with the
   * string as given, while enum defaults are trimmed and matched against value names.
   */
  def parseOptDefaultValue(
      field: RichMessageField,
      typ: AccurateType
  ): Try[Option[ProtoValue]] =
    field.attribute.defaultVal match {
      case None => Success(None)
      case Some(str) =>
        // Turns any parse failure into IllegalDefaultValue, keeping the string, the field and the
        // original error.
        def wrap[T](result: Try[T]): Try[T] = result.recoverWith {
          case e: Throwable => Failure(IllegalDefaultValue(str, field, e))
        }
        typ match {
          case BaseType(PbBool)   => wrap(ValueParsers.parseBool(str)).map(b => Some(PbBoolValue(b)))
          case BaseType(PbInt32)  => wrap(ValueParsers.parseInt32(str)).map(i => Some(PbInt32Value(i)))
          case BaseType(PbInt64)  => wrap(ValueParsers.parseInt64(str)).map(i => Some(PbInt64Value(i)))
          case BaseType(PbUInt32) =>
            wrap(ValueParsers.parseUInt32(str)).map(i => Some(PbUInt32Value(i)))
          case BaseType(PbUInt64) =>
            wrap(ValueParsers.parseUInt64(str)).map(i => Some(PbUInt64Value(i)))
          case BaseType(PbFloat)  => wrap(ValueParsers.parseFloat(str)).map(f => Some(PbFloatValue(f)))
          case BaseType(PbDouble) =>
            wrap(ValueParsers.parseDouble(str)).map(d => Some(PbDoubleValue(d)))
          case BaseType(PbString) =>
            wrap(ValueParsers.parseString(str)).map(s => Some(PbStringValue(s)))
          // A default of " RED " is trimmed to "RED" and matches the first enum value whose code
          // name is "RED" or whose tag name contains "RED"; the matched pair is turned into a
          // PbEnumValue.
          case enum: EnumType =>
            enum.associateEnum.values
              .find(x => x._1.codeName == str.trim || x._1.tagName.contains(str.trim))
              .map(x => Success(Some(PbEnumValue.tupled(x))))
              .getOrElse(Failure(IllegalDefaultValueOfEnum(str.trim, enum, field)))
          // Message types and any other non-base types reach here and always fail when a default
          // is present.
          case _ => Failure(IllegalTypeWithDefaultValue(str, typ, field))
        }
    }

  def convertOneofFields(
      fields: List[RichMessageOneofField],
      packageName: List[String],
      evaluator: JSEvaluator,
      message: RichMessage,
      richUdts: Map[NonEmptyList[String], RichUserDefinedType],
      processing: List[NonEmptyList[RichName]]
  ): MyNameMap[List[AccurateMessageOneofField]] =
    fields
      .foldLeft(myTypeHint.map(_ => List.empty[AccurateMessageOneofField])) { (acc, field) =>
        for {
          afs <- acc
          typ <- convertType(
            field.typ,
            packageName,
            evaluator,
            field,
            richUdts,
            processing
          )
          parser <- TryNameMap.unit[Option[UserDefinedParser], NonEmptyList[String], AccurateUserDefinedType](
            convertUserDefinedParser(
              typ,
              field.attribute.userDefinedParser,
              evaluator
            )
          )
        } yield AccurateMessageOneofField(
          typ = typ,
          userDefinedParser = parser,
          origin = field,
          associateMessage = message
        ) :: afs
      }
      .map(_.reverse)

  /**
   * Picks the parser source text and builds it with the evaluator; base-type fields only get a
   * parser when the field itself declares one.
   */
  def convertUserDefinedParser(
      typ: AccurateType,
      fieldParserString: Option[String],
      evaluator: JSEvaluator
  ): Try[Option[UserDefinedParser]] = {
    // a parser given on the field wins over the one given on its enum or message type
    val optParserString =
      fieldParserString match {
        case s: Some[String] => s
        case None =>
          typ match {
            case e: EnumType    => e.associateEnum.attribute.userDefinedParser
            case m: MessageType => m.associateMessage.attribute.userDefinedParser
            case _              => None
          }
      }
    optParserString match {
      case None                       => Success(None)
      // A failure from createParser is returned as is and fails the field's conversion.
      case Some(parserString: String) => evaluator.createParser(parserString).map(Some(_))
    }
  }

  /**
   * Resolves a field's type reference: base types map directly, while enum and message names are
   * looked up first in the name map and then in richUdts. A name found in neither place fails with
   * UndefinedFieldType, and a name of the wrong kind fails with a RuntimeException.
   */
  def convertType(
      typ: RichType,
      packageName: List[String],
      evaluator: JSEvaluator,
      element: RichProtoElement,
      richUdts: Map[NonEmptyList[String], RichUserDefinedType],
      processing: List[NonEmptyList[RichName]]
  ): MyNameMap[AccurateType] =
    typ match {
      case RichTypes.BaseType(baseType) => TryNameMap.success(BaseType(baseType))
      case RichTypes.EnumType(fullName) =>
        TryNameMap
          .get[NonEmptyList[String], AccurateUserDefinedType](fullName)
          .flatMap {
            case Some(enum: AccurateEnum) => TryNameMap.success(EnumType(enum))
            case Some(msg: AccurateMessage) =>
              TryNameMap.fail(
                new RuntimeException(s"${fullName.toList.mkString(".")} is not an enum: $msg!")
              )
            // Checked before the plain None case so an unknown name reports the element that
            // referenced it instead of throwing from richUdts(fullName).
            case None if !richUdts.contains(fullName) =>
              TryNameMap.fail(UndefinedFieldType(fullName, element))
            // The enum is known but not yet converted; convertEnum converts it and records it in
            // the map, so later references find it there.
            case None =>
              richUdts(fullName) match {
                case e: RichEnum =>
                  for (aEnum <- convertEnum(e, packageName))
                    yield EnumType(aEnum)
                case other =>
                  TryNameMap.fail(
                    new RuntimeException(
                      s"${fullName.toList.mkString(".")} is not an enum: $other!"
                    )
                  )
              }
          }
      case RichTypes.MessageType(fullName) =>
        TryNameMap
          .get[NonEmptyList[String], AccurateUserDefinedType](fullName)
          .flatMap {
            // A message already in the map is reused as is, which also covers types merged in from
            // imports.
            case Some(msg: AccurateMessage) => TryNameMap.success(MessageType(msg))
            case Some(enum: AccurateEnum) =>
              TryNameMap.fail(
                new RuntimeException(s"${fullName.toList.mkString(".")} is not an message: $enum!")
              )
            case None if !richUdts.contains(fullName) =>
              TryNameMap.fail(UndefinedFieldType(fullName, element))
            case None =>
              richUdts(fullName) match {
                // Converting a referenced message on demand passes the current processing list
                // along, so the nested conversion sees which messages are already in progress.
                case m: RichMessage =>
                  for (msg <- convertMessage(
                      message = m,
                      packageName = packageName,
                      evaluator = evaluator,
                      richUdts = richUdts,
                      processing = processing
                    ))
                    yield MessageType(msg)
                case other =>
                  TryNameMap.fail(
                    new RuntimeException(
                      s"${fullName.toList.mkString(".")} is not a message: $other!"
                    )
                  )
              }
          }
    }

  /**
   * Helpers over a collection of definitions; messages and enums each perform a full split, so
   * using both walks the collection twice.
   */
  private implicit class UdtsOps(udts: Iterable[RichUserDefinedType]) {
    def splitMessageAndEnum: (List[RichMessage], List[RichEnum]) = {
      import scala.collection.mutable.ArrayBuffer
      val messages = ArrayBuffer.empty[RichMessage]
      val enums = ArrayBuffer.empty[RichEnum]
      udts.foreach {
        case m: RichMessage => messages += m
        case e: RichEnum    => enums += e
      }
      (messages.toList, enums.toList)
    }

    def messages: List[RichMessage] = splitMessageAndEnum._1
    def enums: List[RichEnum] = splitMessageAndEnum._2
    /**
     * Collects the values of every enum in the collection, flattened in order; messages contribute
     * nothing.
     */
    def enumFields: List[RichEnumField] = udts.toList.flatMap {
      case e: RichEnum    => e.fields
      case _: RichMessage => Nil
    }
  }

  /**
   * Key function giving only an element's code name, used for the shared namespace check.
   */
  val getCodeName: RichProtoElement => List[String] = (elem: RichProtoElement) => elem.name.codeName :: Nil
  /**
   * Key function giving the code name plus any tag name, so a code name in one element and an
   * equal tag name in another count as the same key.
   */
  val getRichName: RichProtoElement => List[String] = (elem: RichProtoElement) =>
    elem.name.codeName :: elem.name.tagName.toList

  /**
   * Dispatches a definition to convertEnum or convertMessage; enums need neither the evaluator nor
   * the processing list.
   */
  def convertUserDefinedType(
      udt: RichUserDefinedType,
      packageName: List[String],
      evaluator: JSEvaluator,
      richUdts: Map[NonEmptyList[String], RichUserDefinedType],
      processing: List[NonEmptyList[RichName]]
  ): MyNameMap[AccurateUserDefinedType] =
    udt match {
      case e: RichEnum =>
        convertEnum(e, packageName)
      case m: RichMessage =>
        convertMessage(m, packageName, evaluator, richUdts, processing)
    }

  /**
   * Converts one message and everything nested in it, then records it in the name map under its
   * full code name. Registration comes last, so a field that refers back to a message still being
   * converted finds no map entry and goes through convertMessage again with the extended
   * processing list.
   */
  def convertMessage(
      message: RichMessage,
      packageName: List[String],
      evaluator: JSEvaluator,
      richUdts: Map[NonEmptyList[String], RichUserDefinedType],
      processing: List[NonEmptyList[RichName]]
  ): MyNameMap[AccurateMessage] = {
    // converts the nested types one after another, keeping their order
    def convertSubUdts(
        udts: List[RichUserDefinedType],
        innerProcessing: List[NonEmptyList[RichName]]
    ): MyNameMap[List[AccurateUserDefinedType]] =
      udts match {
        case Nil => TryNameMap.success(Nil)
        case udt :: remain =>
          convertUserDefinedType(udt, packageName, evaluator, richUdts, innerProcessing).flatMap { aUdt =>
            convertSubUdts(remain, innerProcessing).map(aUdts => aUdt :: aUdts)
          }
      }

    // Name conflicts are checked before anything is converted, so a clash fails the message
    // without converting any nested type.
    myTypeHint.flatMap { _ =>
      for {
        _ <- TryNameMap.unit[Unit, NonEmptyList[String], AccurateUserDefinedType](
          ensureNoNameConflict(message.userDefinedTypes, message.items)
        )
        // The message's full name is added to the processing list through appendWithoutRecursive,
        // which can fail; the extended list is what every nested conversion and field conversion
        // below receives.
        innerProcessing <- TryNameMap.unit[List[NonEmptyList[RichName]], NonEmptyList[String], AccurateUserDefinedType](
          processing.appendWithoutRecursive(message.fullName)
        )
        // Nested types are converted before the items, so fields that use a nested type usually
        // find it already in the map.
        subUdts <- convertSubUdts(message.userDefinedTypes, innerProcessing)
        aItems <- convertMessageItems(
          message.items,
          packageName,
          evaluator,
          message,
          richUdts,
          innerProcessing
        )
        fullNameNoPkgPart <- TryNameMap.unit[NonEmptyList[RichName], NonEmptyList[String], AccurateUserDefinedType](
          getFullNameNoPackagePart(message, packageName)
        )
        aMsg = AccurateMessage(
          fullNamePackagePart = packageName,
          fullNameTypePart = fullNameNoPkgPart,
          items = aItems,
          userDefinedTypes = subUdts,
          origin = message
        )
        // The map entry is keyed by the converted message's full code name, the same key that
        // lookups in convertType use.
        _ <- TryNameMap.update[NonEmptyList[String], AccurateUserDefinedType](aMsg.fullCodeName, aMsg)
      } yield aMsg
    }
  }

  /**
   * Wraps each enum value one to one; this step cannot fail, and order is kept by prepending and
   * then reversing.
   */
  def convertEnumFields(fields: List[RichEnumField]): MyNameMap[List[AccurateEnumField]] =
    fields
      .foldLeft(myTypeHint.map(_ => List.empty[AccurateEnumField])) { (acc, f) =>
        acc.map(afs => AccurateEnumField(f) :: afs)
      }
      .map(_.reverse)

  /**
   * Converts an enum without checking name conflicts here; that check runs in ensureNoNameConflict
   * for the enclosing message or at the file root.
   */
  def convertEnum(
      enum: RichEnum,
      packageName: List[String]
  ): MyNameMap[AccurateEnum] =
    myTypeHint.flatMap { _ =>
      for {
        fullNameNoPkgPart <- TryNameMap.unit[NonEmptyList[RichName], NonEmptyList[String], AccurateUserDefinedType](
          getFullNameNoPackagePart(enum, packageName)
        )
        fields <- convertEnumFields(enum.fields)
        accurateEnum = AccurateEnum(
          fullNamePackagePart = packageName,
          fullNameTypePart = fullNameNoPkgPart,
          fields = fields,
          origin = enum
        )
        // Keyed by the source enum's full code name, so an enum referenced from several fields is
        // converted once and then reused from the map.
        _ <- TryNameMap.update[NonEmptyList[String], AccurateUserDefinedType](enum.fullCodeName, accurateEnum)
      } yield accurateEnum
    }

  /**
   * Strips the package prefix from a type's full name; for example, a.b.Foo.Bar under package [a,
   * b] gives Foo.Bar, and under package [x] it fails with ElementNotBelongsToPackage.
   */
  def getFullNameNoPackagePart(
      udt: RichUserDefinedType,
      packageName: List[String]
  ): Try[NonEmptyList[RichName]] =
    udt.fullName
      .removePackagePart(packageName)
      .map(Success(_))
      .getOrElse(Failure(ElementNotBelongsToPackage(udt, packageName)))

  /**
   * Runs four uniqueness checks in sequence and stops at the first failure. It checks code names
   * across nested types, fields, oneofs, oneof members and the values of nested enums; then code
   * and tag names among fields, oneofs and their members; then code and tag names among nested
   * types; and finally code and tag names among each nested enum's own values.
   */
  def ensureNoNameConflict(
      udts: List[RichUserDefinedType],
      messageItems: List[RichMessageItem]
  ): Try[Unit] = {
    // A oneof contributes both its own name and each member's name, because members share the
    // message's field namespace.
    val allAbstractFields = messageItems.flatMap {
      case oneof: RichMessageOneof => oneof :: oneof.fields
      case field: RichMessageField => List(field)
    }
    // The first check uses code names only, so a field "Color" clashes with a nested enum "Color"
    // or with a value "Color" of a nested enum.
    Map
      .empty[String, RichProtoElement]
      .uniqueExtendBy(getCodeName)(udts ++ allAbstractFields ++ udts.enumFields)
      .flatMap { _ =>
        // Tag names are compared only among fields and oneofs, so a field's tag name may repeat a
        // nested type's code name.
        Map
          .empty[String, RichProtoElement]
          .uniqueExtendBy(getRichName)(allAbstractFields)
      }
      .flatMap { _ =>
        // Nested types are compared among themselves by code and tag names.
        Map.empty[String, RichProtoElement].uniqueExtendBy(getRichName)(udts)
      }
      .flatMap { _ =>
        // Each enum is checked on its own, so two different enums may both have a value with the
        // same name; ensureAll fails if any single enum fails.
        udts.enums
          .map(x => Map.empty[String, RichProtoElement].uniqueExtendBy(getRichName)(x.fields))
          .ensureAll
          .map(_ => ())
      }
  }

  /**
   * Converts a file together with its imports into an AccurateProtoFile. Each import is converted
   * on its own through a recursive call and then merged into this file's map. The result's type
   * map holds only this file's types, including nested ones, while the imports are kept
   * separately.
   */
  def convertProtoFile(
      protoFile: RichProtoFile
  ): Try[AccurateProtoFile] = {
    // types declared directly under the file's package
    def getRootLevelUdts(rf: RichProtoFile): List[RichUserDefinedType] = {
      // Root-level types have exactly one name part beyond the package: with package a.b, a.b.Foo
      // (size 3) is a root type and a.b.Foo.Bar (size 4) is nested.
      val nameSize = 1 + rf.filePackage.map(_.size).getOrElse(0)
      rf.userDefinedTypes.filter(_._1.size == nameSize).toList.map(_._2)
    }

    // seeds the name map with the types of the imported files
    def initAccurateNameMap(imports: List[AccurateProtoFile]): MyNameMap[Unit] =
      // Imported types are merged one file after another with uniqueMerge, so fields can resolve
      // them through the map without converting their definitions again.
      imports.foldLeft(myTypeHint) { (acc, accurateFile) =>
        acc.flatMap { _ =>
          TryNameMap.uniqueMerge(accurateFile.userDefinedTypes).map(_ => ())
        }
      }

    def convertAndUpdateAllUdts(
        udts: List[RichUserDefinedType],
        packageName: List[String],
        evaluator: JSEvaluator
    ): MyNameMap[List[AccurateUserDefinedType]] =
      udts
        .foldLeft(myTypeHint.map(_ => List.empty[AccurateUserDefinedType])) { (acc, udt) =>
          for {
            list <- acc
            // Root types start with an empty processing list, and all types of this file are
            // offered as definitions for on-demand conversion.
            aUdt <- convertUserDefinedType(udt, packageName, evaluator, protoFile.userDefinedTypes, Nil)
          } yield aUdt :: list
        }
        .map(_.reverse)

    // Flattens the converted root types and their nested types into one map keyed by full code
    // name; a name already present keeps its first entry and is not descended into again.
    def recursiveGetAllAUdts(
        aUdts: List[AccurateUserDefinedType],
        hasGot: Map[NonEmptyList[String], AccurateUserDefinedType]
    ): Map[NonEmptyList[String], AccurateUserDefinedType] =
      aUdts.foldLeft(hasGot) { (acc, rUdt) =>
        val fullCodeName = rUdt.fullName.map(_.codeName)
        if (acc.isDefinedAt(fullCodeName)) acc
        else
          rUdt match {
            case enum: AccurateEnum => acc + (fullCodeName -> enum)
            case msg: AccurateMessage =>
              recursiveGetAllAUdts(msg.userDefinedTypes, acc + (fullCodeName -> msg))
          }
      }

    val thisFileRootUdts = getRootLevelUdts(protoFile)
    // The root types of directly imported files are added only for the conflict check; each
    // import's own package is used to find its root level.
    val allRootUdts = thisFileRootUdts ++ protoFile.imports.flatMap(getRootLevelUdts)
    val filePkg = protoFile.filePackage.map(_.toList).getOrElse(Nil)
    val trans = myTypeHint.flatMap { _ =>
      for {
        // Each import is converted recursively, so imports of imports are handled in turn;
        // ensureAll fails if any import fails.
        imports <- TryNameMap.unit[List[AccurateProtoFile], NonEmptyList[String], AccurateUserDefinedType](
          protoFile.imports.map(convertProtoFile).ensureAll
        )
        _ <- initAccurateNameMap(imports)
        // Root names are checked with no items, so only type names and the values of root enums
        // take part.
        _ <- TryNameMap.unit[Unit, NonEmptyList[String], AccurateUserDefinedType](
          ensureNoNameConflict(allRootUdts, Nil)
        )
        // One evaluator is built per file from its loaded JavaScript files and shared by every
        // parser created for that file.
        evaluator <- TryNameMap.unit[JSEvaluator, NonEmptyList[String], AccurateUserDefinedType](
          jsEngine.createEvaluator(protoFile.loadJSFiles)
        )
        udts <- convertAndUpdateAllUdts(thisFileRootUdts, filePkg, evaluator)
      } yield AccurateProtoFile(recursiveGetAllAUdts(udts, Map.empty), imports, protoFile)
    }
    // startWithEmpty runs the computation from an empty name map and yields a plain Try, so
    // nothing is kept between calls to convertProtoFile.
    trans.startWithEmpty
  }
}

/**
 * Factory for creators; the class itself keeps no state beyond its two arguments.
 */
object AccurateElementCreator extends Serializable {
  /**
   * Receives an element's tag set and returns whether the element is kept.
   */
  type FilterPredicate = Set[String] => Boolean
  def apply(
      jsEngine: JSEngine,
      predicate: FilterPredicate
  ): AccurateElementCreator =
    new AccurateElementCreator(jsEngine, predicate)

  /**
   * Keeps every element regardless of its tags; hidden elements are still dropped.
   */
  val ignoreFilterPredicate: FilterPredicate = (_: Set[String]) => true
}
