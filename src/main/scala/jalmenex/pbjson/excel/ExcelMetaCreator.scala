/*
 * Turns AccurateMessage descriptions of protobuf messages into spreadsheet layout metadata: a root
 * wrapper message becomes an ExcelFileMeta whose wrapper fields become sheets and whose message
 * items become columns. convertRootWrapperMessage drives the work. findDependenciesForMessage
 * first collects the messages reached through reference-style fields, split into an internal map
 * and one map per external path. convertWrapperMessage then builds the base sheets, and the
 * dependent-sheet converters build one sheet per collected message. Columns come from
 * convertMessageItem, convertOneofField and convertToCellType, which pass along a stack of names
 * whose head is the innermost name; failures travel as Try values and the creator keeps no mutable
 * state.
 */
package jalmenex.pbjson
package excel

import jalmenex.pbjson.proto._

import scala.util.{Failure, Success, Try}
import cats.data.NonEmptyList
import jalmenex.pbjson.ListOps._
import jalmenex.pbjson.excel.BaseSheetMetas.{ExpandNonRepeatedSheetMeta, ExpandRepeatedSheetMeta, SingleSheetMeta}
import jalmenex.pbjson.excel.ColumnMetas.Atom.BasicOneofFieldColumnMeta

/**
 * Common parent for failures raised here; being sealed, its subtypes in this file are the three
 * case classes in ExcelMetaCreateExceptions, so a match on it can cover each case.
 */
sealed trait ExcelMetaCreateException extends RuntimeException

object ExcelMetaCreateExceptions {

  /**
   * Returned by getAllWrapperFieldTypes when a wrapper message declares a oneof, since every
   * wrapper item must become a sheet and only plain fields are handled there.
   */
  case class WrapperMessageContainOneofs(oneof: AccurateMessageOneof, message: AccurateMessage)
    extends RuntimeException with ExcelMetaCreateException {
    override def getMessage(): String = {
      s"illegal oneof declaration '${oneof.toInfoString}' " +
        s"is found in wrapper message '${message.toInfoString}', " +
        "wrapper message can't contain oneofs"
    }
  }

  /**
   * Returned by convertInlineMessageCellType as soon as a oneof appears among the inline message's
   * items; the whole cell type then fails.
   */
  case class InlineMessageWithOneofFields(message: AccurateMessage)
    extends RuntimeException with ExcelMetaCreateException {
    override def getMessage(): String = {
      s"illegal oneof declaration is found in inline message '${message.toInfoString}'"
    }
  }

  /**
   * Returned by convertDepMessagesToSheetMetas when two different messages map to the same
   * readable sheet name within one group; fullName is that readable name and previousDef the sheet
   * registered first.
   */
  case class DependentSheetNameConflict(fullName: NonEmptyList[String],
                                        dependentSheet: DependentSheetMeta,
                                        previousDef: DependentSheetMeta)
    extends RuntimeException with ExcelMetaCreateException {
    override def getMessage(): String = {
      s"name conflict occurs when converting dependent sheets, ${dependentSheet.associateMessage.toInfoString}" +
        s" and ${previousDef.associateMessage.toInfoString} has same sheet name ${fullName.toList.mkString(".")}"
    }
  }

}

/**
  * convert accurate proto meta to excel sheet meta
  *
  * @param columnFullNameConverter converter used to generate full name for a column from its hierarchy names
  * @param arrayNameConverter converter used to generate sub names for repeated fields with 'expand' style
  * @param oneofNameConverter converter used to generate names for oneof fields
  * @param arrayStartIndex the start index value used to generate subNames for expanded array elements
  * @param expandRepeatedReference whether to expand repeated reference message fields
  */
class ExcelMetaCreator(columnFullNameConverter: ExcelMetaCreator.ColumnFullNameConverter,
                       arrayNameConverter: ExcelMetaCreator.ArrayNameConverter,
                       oneofNameConverter: ExcelMetaCreator.OneofNameConverter,
                       arrayStartIndex: Int,
                       expandRepeatedReference: Boolean) {

  /**
   * Keyed by a message's fullCodeName, as findDependenciesForMessage builds it; the value is the
   * message itself.
   */
  type DependentMessageMap = Map[NonEmptyList[String], AccurateMessage]
  /**
   * Same keys as DependentMessageMap, with each message replaced by its converted dependent sheet.
   */
  type DependentSheetMetaMap = Map[NonEmptyList[String], DependentSheetMeta]
  /**
   * The externalPath value of a reference field, used to group dependencies by where they live.
   */
  type ExternalPathString = String

  /**
   * Builds an inline cell type that lists each field's name and cell type in declaration order;
   * any oneof item fails the whole conversion.
   */
  def convertInlineMessageCellType(message: AccurateMessage): Try[CellTypes.MessageInline] = {
    // Tail-recursive over the items: pairs are prepended to acc and reversed once at the end, so
    // the order matches the declaration. A failure from a nested field stops the walk and is
    // returned unchanged.
    def convertInlineItems(elems: List[AccurateMessageItem],
                   acc: List[(RichName, CellType)]): Try[CellTypes.MessageInline] = elems match {
      case Nil => Success(CellTypes.MessageInline(message, acc.reverse))
      case (_: AccurateMessageOneof) :: _ => Failure(ExcelMetaCreateExceptions.InlineMessageWithOneofFields(message))
      case (f: AccurateMessageField) :: fs =>
        convertToCellType(f) match {
          // A repeated field keeps its element cell type, wrapped in CellTypes.Array.
          case Success(t) if f.isRepeated =>
            convertInlineItems(fs, (f.name, CellTypes.Array(t)) :: acc)
          case Success(t) =>
            convertInlineItems(fs, (f.name, t) :: acc)
          case Failure(thw) => Failure(thw)
        }
    }
    convertInlineItems(message.items, Nil)
  }

  /**
   * A user-defined parser wins over the declared type, so a message field with a parser is never
   * inspected. Expand and Inline message fields both become inline cell types here. Reference
   * keeps the message and its externalPath.
   */
  def convertToCellType(field: AccurateField): Try[AtomCellType] = field.userDefinedParser match {
    case Some(parser) => Success(CellTypes.UserParsed(field.typ, parser))
    case None => field.typ match {
      case AccurateTypes.BaseType(bt) => Success(CellTypes.Base(bt))
      case AccurateTypes.EnumType(ae) => Success(CellTypes.Enum(ae.fullName, ae.values))
      case AccurateTypes.MessageType(msg) =>
        field.style match {
          case ContentStyles.Expand => convertInlineMessageCellType(msg)
          case ContentStyles.Inline => convertInlineMessageCellType(msg)
          case ContentStyles.Reference => Success(CellTypes.MessageRef(msg, field.externalPath))
        }
    }
  }

  /**
   * A repeated field either stays one column holding an array or, when expandable, becomes a
   * column group per array index. It is expandable when its style is Expand, or Reference with
   * expandRepeatedReference set.
   */
  def convertRepeatedMessageField(field: AccurateMessageField,
                                  parentFieldNameStack: List[RichName]): Try[ColumnMeta] = {
    // Only repeated fields may come here; convertMessageItem routes singular ones elsewhere, and
    // any other caller fails the assertion.
    assert(field.isRepeated)

    val isExpandableField = field.style match {
      case ContentStyles.Expand => true
      case ContentStyles.Reference if expandRepeatedReference => true
      case _ => false
    }

    if (!isExpandableField) {
      // Non-expandable: the element cell type is wrapped in Array, and the column is named by the
      // field itself under its parent stack.
      convertToCellType(field).map(CellTypes.Array(_)).map { arr =>
        val nameStk = NonEmptyList(field.name, parentFieldNameStack)
        ColumnMetas.Atom.BasicMessageFieldColumnMeta(arr, nameStk, columnFullNameConverter, field)
      }
    } else {
      // The first element is named for arrayStartIndex; the default converter with index 0 turns
      // "items" into "items@0". It is converted eagerly, so a conversion failure becomes this
      // method's Failure.
      val headName = arrayNameConverter(field.name, arrayStartIndex)
      doConvertNonRepeatedMessageField(headName, field, parentFieldNameStack).map { head =>
        // remaining elements are generated lazily, one per array index
        val tail = Stream.from(arrayStartIndex + 1)
          .map(arrayNameConverter(field.name, _))
          .map { name =>
            // Later elements differ from the head only in their name, so their conversion repeats
            // the head's; .get unwraps it when the lazy element is first accessed. The stream is
            // infinite, so consumers must take only as many elements as they need.
            doConvertNonRepeatedMessageField(name, field, parentFieldNameStack).get
          }
        head #:: tail
      }.map(cols => ColumnMetas.Compound.RepeatedExpandMessageField(cols, field))
    }
  }

  /**
   * Pushes the given name, either the field's own or an indexed array name, onto the parent stack.
   * An Expand-style message field without a parser becomes a compound column whose children are
   * its message's items nested under that stack; any other field becomes one atom column.
   */
  private def doConvertNonRepeatedMessageField(name: RichName,
                                               field: AccurateMessageField,
                                               parentFieldNameStack: List[RichName]): Try[ColumnMeta] = {
    val nameStk = NonEmptyList(name, parentFieldNameStack)
    field.typ match {
      case AccurateTypes.MessageType(aMsg) if field.userDefinedParser.isEmpty && field.style == ContentStyles.Expand =>
        // Each child is converted with the extended stack, so nested names pile up innermost
        // first; ensureAll turns the list of Try results into a single Try.
        aMsg.items.map(f => convertMessageItem(f, nameStk.toList)).ensureAll.map { cols =>
          ColumnMetas.Compound.NonRepeatedExpandMessageField(cols, field)
        }
      case _ =>
        convertToCellType(field).map { ct =>
          ColumnMetas.Atom.BasicMessageFieldColumnMeta(ct, nameStk, columnFullNameConverter, field)
        }
    }
  }

  /**
   * Singular field: the same conversion as an expanded array element, but named by the field
   * itself.
   */
  def convertNonRepeatedMessageField(field: AccurateMessageField,
                                     parentFieldNameStack: List[RichName]): Try[ColumnMeta] = {
    doConvertNonRepeatedMessageField(field.name, field, parentFieldNameStack)
  }

  //the parentFieldNameStack is used to generate full name for nested fields
  def convertMessageItem(element: AccurateMessageItem,
                         parentFieldNameStack: List[RichName]): Try[ColumnMeta] = element match {
    // Fields branch on whether they are repeated; a oneof becomes a compound column with one
    // converted sub-column per alternative.
    case f: AccurateMessageField =>
      if (f.isRepeated) convertRepeatedMessageField(f, parentFieldNameStack)
      else convertNonRepeatedMessageField(f, parentFieldNameStack)

    case o: AccurateMessageOneof =>
      o.fields.map(f => convertOneofField(o, f, parentFieldNameStack)).ensureAll.map { sub =>
        ColumnMetas.Compound.Oneof(sub, o)
      }
  }

  /**
   * An Expand-style message alternative becomes a compound of its message's items nested under the
   * joined oneof and field name; any other alternative becomes one atom column. With the default
   * ":" converter, oneof "kind" and field "num" are named "kind:num".
   */
  def convertOneofField(oneof: AccurateMessageOneof,
                        field: AccurateMessageOneofField,
                        parentFieldNameStack: List[RichName]): Try[ColumnMeta] = field.typ match {
    case AccurateTypes.MessageType(aMsg) if field.style == ContentStyles.Expand =>
      val fieldName = oneofNameConverter(oneof.name, field.name) :: parentFieldNameStack
      aMsg.items.map(convertMessageItem(_, fieldName)).ensureAll.map { cols =>
        ColumnMetas.Compound.ExpandOneofField(cols, oneof, field)
      }
    case _ =>
      val fieldName = NonEmptyList(oneofNameConverter(oneof.name, field.name), parentFieldNameStack)
      convertToCellType(field).map { ct =>
        BasicOneofFieldColumnMeta(ct, fieldName, columnFullNameConverter, oneof, field)
      }
  }

  /**
    * This function is used to find the dependent messages (including sub messages of dependent messages)
    * for the rootMessage recursively.
    *
    * @param message the message to be searched
    * @param nameMap lookup map to resolve message reference
    * @return found internal dependencies and external dependencies.
    */
  def findDependenciesForMessage(message: AccurateMessage,
                                 nameMap: Map[NonEmptyList[String], AccurateMessage]):
  (DependentMessageMap, Map[String, DependentMessageMap]) = {

    // wrapperFromRoot stays true only while the walk is inside the chain of wrapper messages that
    // starts at the root. Those fields become sheets, so their message is searched without being
    // recorded, and the flag stays true only if the next message is also a wrapper.
    def findForField(field: AccurateField,
                     currentExPath: Option[String],
                     wrapperFromRoot: Boolean,
                     accInDeps: DependentMessageMap,
                     accExDeps: Map[String, DependentMessageMap]
                    ): (DependentMessageMap, Map[String, DependentMessageMap]) = field.typ match {
      case msgType: AccurateTypes.MessageType =>
        val items = msgType.associateMessage.items
        if (wrapperFromRoot) {
          val nextIsWrapper = msgType.associateMessage.isWrapper
          findForItems(items, currentExPath, nextIsWrapper, accInDeps, accExDeps)
        }
        else (currentExPath, field.externalPath, field.style) match {
          // A reference with neither an inherited nor its own external path is recorded as an
          // internal dependency, and its items are searched as internal.
          case (None, None, ContentStyles.Reference) =>
            val accIn1 = accInDeps + (msgType.fullCodeName -> msgType.associateMessage)
            findForItems(items, None, wrapperFromRoot = false, accIn1, accExDeps)
          // This case is tested first, so a field's own externalPath takes precedence over an
          // inherited one. The message is added under that path, and everything below inherits it:
          // if internal A references B with path "p" and B references C without a path, C is also
          // filed under "p".
          case (_, Some(path), ContentStyles.Reference) =>
            val depsOfPath = accExDeps.getOrElse(path, Map.empty)
            val depsOfPath1 = depsOfPath + (msgType.fullCodeName -> msgType.associateMessage)
            val accEx1 = accExDeps + (path -> depsOfPath1)
            findForItems(items, Some(path), wrapperFromRoot = false, accInDeps, accEx1)
          // A reference without its own path below an external message is recorded under the
          // inherited path.
          case (Some(path), _, ContentStyles.Reference) =>
            val depsOfPath = accExDeps.getOrElse(path, Map.empty)
            val depsOfPath1 = depsOfPath + (msgType.fullCodeName -> msgType.associateMessage)
            val accEx1 = accExDeps + (path -> depsOfPath1)
            findForItems(items, Some(path), wrapperFromRoot = false, accInDeps, accEx1)
          // Inline or Expand message fields are not recorded, but their items are searched with
          // the same path, so references nested inside them are still found.
          case _ =>
            findForItems(items, currentExPath, wrapperFromRoot = false, accInDeps, accExDeps)
        }
      // Non-message fields end the descent, and the accumulators pass through unchanged.
      case _ => (accInDeps, accExDeps)
    }

    def findForAllFields(fields: List[AccurateField],
                         currentExPath: Option[String],
                         wrapperFromRoot: Boolean,
                         accInDeps: DependentMessageMap,
                         accExDeps: Map[String, DependentMessageMap]
                        ): (DependentMessageMap, Map[String, DependentMessageMap]) = {
      // foldLeft threads both accumulators through the fields; adding a message under a key
      // already present replaces the earlier entry.
      fields.foldLeft((accInDeps, accExDeps)) {
        case ((in, ex), f) => findForField(f, currentExPath, wrapperFromRoot, in, ex)
      }
    }

    def findForItems(elems: List[AccurateMessageItem],
                     currentExPath: Option[String],
                     wrapperFromRoot: Boolean,
                     accInDeps: DependentMessageMap,
                     accExDeps: Map[String, DependentMessageMap]
                    ): (DependentMessageMap, Map[String, DependentMessageMap]) = {
      elems.foldLeft((accInDeps, accExDeps)) {
        // Each oneof alternative is searched like a plain field, with the same path and wrapper
        // flag.
        case ((in, ex), o: AccurateMessageOneof) =>
          findForAllFields(o.fields, currentExPath, wrapperFromRoot, in, ex)
        case ((in, ex), f: AccurateMessageField) =>
          findForField(f, currentExPath, wrapperFromRoot, in, ex)
      }
    }

    // The search starts with no external path, and the wrapper flag starts as the root's
    // isWrapper.
    findForItems(message.items, None, message.isWrapper, Map.empty, Map.empty)
  }

  /**
    * get meta types of all fields of a wrapper message
    *
    * @param message the message to be converted
    */
  def getAllWrapperFieldTypes(message: AccurateMessage): Try[List[AccurateMessageField]] = {
    // Each field is prepended and the list is reversed at the end to keep declaration order.
    // flatMap on the accumulator stops at the first oneof, and its Failure is carried through the
    // remaining items.
    message.items.foldLeft(Try(List.empty[AccurateMessageField])) {
      case (acc, item) => acc.flatMap { list =>
        item match {
          case oneof: AccurateMessageOneof =>
            Failure(ExcelMetaCreateExceptions.WrapperMessageContainOneofs(oneof, message))
          case field: AccurateMessageField => Success(field :: list)
        }
      }
    }.map(_.reverse)
  }

  /**
    * convert root wrapper message to ExcelMeta, except dependent sheets (together with their dependencies)
    *
    * @param message the message to be converted
    */
  def convertWrapperMessage(parentNameStack: List[RichName],
                            message: AccurateMessage,
                            nameMap: Map[NonEmptyList[String], AccurateMessage]): Try[List[BaseSheetMeta]] = {

    // Each wrapper field yields one sheet meta. Case order matters, because the first case catches
    // every non-wrapper message field, repeated or not.
    def convertFieldToSheetMeta(field: AccurateMessageField, parentNameStack: List[RichName],
                                nameMap: Map[NonEmptyList[String], AccurateMessage]): Try[BaseSheetMeta] = {

      def convertMessageToSheetMeta(fullName: NonEmptyList[RichName], field: AccurateMessageField,
                                    message: AccurateMessage): Try[BaseSheetMetas.SingleSheetMeta] = {
        // A repeated field gives a Table sheet and a singular one a Section sheet. Columns start
        // from an empty name stack, so their names are relative to the sheet.
        val style = if (field.isRepeated) SheetStyles.Table else SheetStyles.Section
        message.items.map(f => convertMessageItem(f, Nil)).ensureAll.map(cols => {
          SingleSheetMeta(fullName, style, cols, field)
        })
      }

      (parentNameStack, field) match {
        case (parentNameStk, f@AccurateMessageField(AccurateTypes.MessageType(msg), _, _, _, _)) if !msg.isWrapper =>
          // The stack holds the innermost name first; reversing it gives the sheet name from the
          // root down, so field "b" inside wrapper field "a" becomes [a, b].
          val list = NonEmptyList(field.name, parentNameStk).reverse
          convertMessageToSheetMeta(list, f, msg)

        case (parentNameStk, f@AccurateMessageField(AccurateTypes.MessageType(msg), _, _, _, _))
          if msg.isWrapper && !f.isRepeated =>
          // A singular wrapper field recurses with its name pushed, so the nested sheets are named
          // beneath it.
          val nameStk = field.name :: parentNameStack
          convertWrapperMessage(nameStk, msg, nameMap).map { metas =>
            ExpandNonRepeatedSheetMeta(field, metas)
          }

        case (parentNameStk, f@AccurateMessageField(AccurateTypes.MessageType(msg), _, _, _, _))
          if msg.isWrapper && f.isRepeated =>
          // A repeated wrapper field becomes an infinite lazy stream of nested wrapper
          // conversions, one per index. The head at arrayStartIndex is converted eagerly so that a
          // failure is reported; later indices are converted with .get when accessed. Each element
          // is wrapped as a non-repeated expansion.
          val headNameStk = arrayNameConverter(field.name, arrayStartIndex) :: parentNameStack
          convertWrapperMessage(headNameStk, msg, nameMap).map { head =>
            val tail = Stream.from(arrayStartIndex + 1)
              .map(idx => arrayNameConverter(field.name, idx) :: parentNameStack)
              .map { nameStk =>
                convertWrapperMessage(nameStk, msg, nameMap).get
              }
            head #:: tail
          }.map(_.map(meta => ExpandNonRepeatedSheetMeta(field, meta))).map { stream =>
            ExpandRepeatedSheetMeta(field, stream)
          }

        case (parentNameStk, f: AccurateMessageField) =>
          // A non-message field gives a one-column sheet, whose column is "#Values" for a repeated
          // field and "#Value" for a singular one. The cell type is the element type, not wrapped
          // in Array.
          val (style, colTag) =
            if (f.isRepeated) (SheetStyles.Table, "#Values")
            else (SheetStyles.Section, "#Value")
          convertToCellType(field).map { cellType =>
            val list = NonEmptyList(field.name, parentNameStk).reverse
            val meta = ColumnMetas.Atom.BasicMessageFieldColumnMeta(
              cellType, NonEmptyList.of(RichName(colTag, None)), columnFullNameConverter, f)
            SingleSheetMeta(list, style, meta :: Nil, field)
          }

      }
    }

    // Only wrapper messages are accepted; anything else fails the assertion.
    assert(message.isWrapper)

    // Oneofs are rejected before any sheet is built, and the per-field results are combined by
    // ensureAll.
    getAllWrapperFieldTypes(message).flatMap { fields =>
      fields.map(convertFieldToSheetMeta(_, parentNameStack, nameMap))
        .ensureAll

    }

  }

  /**
    * convert accurate messages to sheet meta and recursively convert dependencies
    *
    * @param messages the dependent messages to convert
    * @param getDepSheetName function to generate full sheetName for a dependent message
    */
  def convertDepMessagesToSheetMetas(messages: DependentMessageMap,
                                     getDepSheetName: AccurateMessage => NonEmptyList[RichName])
  : Try[DependentSheetMetaMap] = {

    // A dependent sheet takes its name from getDepSheetName, and its columns start from an empty
    // name stack.
    def convertMessageToDependentSheet(message: AccurateMessage): Try[DependentSheetMeta] = {
      message.items.map(f => convertMessageItem(f, Nil)).ensureAll.map(cols => {
        DependentSheetMeta(getDepSheetName(message), cols, message)
      })
    }

    // Recurses over the map through headOption and tail, so the first failure stops it.
    // noConflictMap is keyed by readable sheet name and detects clashes; accMap, keyed by the
    // original key, holds the result.
    def convertNoConflict(msgsToConvert: DependentMessageMap,
                          noConflictMap: DependentSheetMetaMap,
                          accMap: DependentSheetMetaMap
                         ): Try[DependentSheetMetaMap] = {
      msgsToConvert.headOption match {
        case None => Success(accMap)
        case Some((name, msg)) =>
          convertMessageToDependentSheet(msg) match {
            case Failure(thw) => Failure(thw)
            case Success(meta) =>
              val sheetName = meta.fullSheetName.map(_.readableName)
              noConflictMap.get(sheetName) match {
                case None =>
                  val noConflictMap1 = noConflictMap + (sheetName -> meta)
                  val accMap1 = accMap + (name -> meta)
                  convertNoConflict(msgsToConvert.tail, noConflictMap1, accMap1)
                // An entry whose message has the same fullCodeName as the registered one is
                // skipped and left out of accMap.
                case Some(meta1) if meta1.associateMessage.fullCodeName == meta.associateMessage.fullCodeName =>
                  convertNoConflict(msgsToConvert.tail, noConflictMap, accMap)
                // Two different messages with one readable name fail, for example when
                // getDepSheetName gives two distinct messages the same name list.
                case Some(meta1) =>
                  Failure(ExcelMetaCreateExceptions.DependentSheetNameConflict(sheetName, meta, meta1))
              }
          }

      }
    }

    // Each call starts from fresh maps, so clashes are checked only within one group: the internal
    // group and each external path are checked separately.
    convertNoConflict(messages, Map.empty, Map.empty)

  }

  def convertExDepMessagesToSheetMetas(externalDepMessages: Map[ExternalPathString, DependentMessageMap],
                                       getDepSheetName: AccurateMessage => NonEmptyList[RichName]
                                      ): Try[Map[ExternalPathString, DependentSheetMetaMap]] = {

    // Each path's group is converted on its own, stopping at the first failing group, so sheet
    // names may repeat across paths without a conflict.
    def convertExternal(msgToConvert: Map[ExternalPathString, DependentMessageMap],
                        accMap: Map[ExternalPathString, DependentSheetMetaMap]
                       ): Try[Map[ExternalPathString, DependentSheetMetaMap]] = {
      msgToConvert.headOption match {
        case None => Success(accMap)
        case Some((path, messages)) =>
          convertDepMessagesToSheetMetas(messages, getDepSheetName) match {
            case Failure(thw) => Failure(thw)
            case Success(metas) =>
              convertExternal(msgToConvert.tail, accMap + (path -> metas))
          }
      }
    }

    convertExternal(externalDepMessages, Map.empty)
  }

  /**
    * convert a root wrapper message to ExcelMeta, including dependent sheets
    *
    * @param message the root wrapper message to convert
    * @param ignorePackageName don't use the package name of the message as part of the name of dependent sheets
    */
  def convertRootWrapperMessage(message: AccurateMessage,
                                ignorePackageName: Boolean,
                                nameMap: Map[NonEmptyList[String], AccurateMessage]): Try[ExcelFileMeta] = {

    // Dependencies are collected from the message structure alone, before anything is converted.
    // getName picks fullNameTypePart or fullName according to ignorePackageName, and it names both
    // the dependent sheets and the file.
    val (inDeps, exDeps) = findDependenciesForMessage(message, nameMap)
    val getName: AccurateMessage => NonEmptyList[RichName] = if (ignorePackageName) (m => m.fullNameTypePart) else (_.fullName)

    // The for-comprehension over Try stops at the first failing stage: base sheets, then internal
    // dependent sheets, then external ones.
    for {
      baseSheetMetas <- convertWrapperMessage(Nil, message, nameMap)
      inDepSheetMetas <- convertDepMessagesToSheetMetas(inDeps, getName)
      exDepSheetMetas <- convertExDepMessagesToSheetMetas(exDeps, getName)
      name = getName(message)
    } yield {
      ExcelFileMeta(name, message, baseSheetMetas, inDepSheetMetas, exDepSheetMetas)
    }
  }

  /**
   * Builds one ExcelFileMeta per root-level wrapper message, passing the file's messages map as
   * nameMap.
   */
  def convertAccurateProtoFile(protoFile: AccurateProtoFile, ignorePackageName: Boolean): Try[List[ExcelFileMeta]] = {
    protoFile.rootLevelWrapperMessages.values
      .map(convertRootWrapperMessage(_, ignorePackageName, protoFile.messages))
      .toList.ensureAll
  }

}

object ExcelMetaCreator {

  /**
   * Naming hooks: a full column name from a name list, an indexed array element name, and a
   * combined oneof alternative name.
   */
  type ColumnFullNameConverter = NonEmptyList[RichName] => String
  type ArrayNameConverter = (RichName, Int) => RichName
  type OneofNameConverter = (RichName, RichName) => RichName

  /**
   * Joins each name's readableName in list order, so names x and y with "." give "x.y".
   */
  def columnFullNameConverterWithSeparator(sep: String): ColumnFullNameConverter =
    fullName => fullName.map(_.readableName).toList.mkString(sep)

  val defaultColumnFullNameConverter: ColumnFullNameConverter = columnFullNameConverterWithSeparator(".")

  /**
   * Appends the separator and index through RichName.map, so "items" at index 2 with "@" becomes
   * "items@2".
   */
  def arrayNameConverterWithSeparator(sep: String): ArrayNameConverter =
    (arrayName, index) => arrayName.map(name => s"$name$sep$index")

  val defaultArrayNameConverter: ArrayNameConverter = arrayNameConverterWithSeparator("@")

  /**
   * codeName always joins both code names. A tag name exists only if either side has one, and a
   * missing tag falls back to that side's code name: with ":", oneof "kind" (no tag) and field
   * "num" tagged "Number" give code "kind:num" and tag "kind:Number".
   */
  def oneofNameConverterWithSeparator(sep: String): OneofNameConverter =
    (oneofName, fieldName) => {
      val codeName = s"${oneofName.codeName}$sep${fieldName.codeName}"
      val tagName = (oneofName.tagName, fieldName.tagName) match {
        case (None, None) => None
        case (oName, fName) =>
          val oName1 = oneofName.tagName.getOrElse(oneofName.codeName)
          val fName1 = fieldName.tagName.getOrElse(fieldName.codeName)
          Some(s"$oName1$sep$fName1")
      }
      RichName(codeName, tagName)
    }

  val defaultOneofNameConverter: OneofNameConverter = oneofNameConverterWithSeparator(":")

  /**
   * Unset converters fall back to the "." , "@" and ":" defaults; array indices start at 0, and
   * repeated references stay unexpanded unless expandRepeatedReference is set.
   */
  def apply(columnFullNameConverter: Option[ColumnFullNameConverter] = None,
            arrayNameConverter: Option[ArrayNameConverter] = None,
            oneofNameConverter: Option[OneofNameConverter] = None,
            arrayStartIndex: Int = 0,
            expandRepeatedReference: Boolean = false): ExcelMetaCreator = {
    new ExcelMetaCreator(columnFullNameConverter.getOrElse(defaultColumnFullNameConverter),
      arrayNameConverter.getOrElse(defaultArrayNameConverter),
      oneofNameConverter.getOrElse(defaultOneofNameConverter),
      arrayStartIndex,
      expandRepeatedReference)
  }

}
