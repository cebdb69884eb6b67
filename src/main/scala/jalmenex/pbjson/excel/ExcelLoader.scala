/*
 * Reads protobuf-shaped configuration values out of Excel workbooks through Apache POI and returns
 * them as a ProtoJsonConfig. loadExcelFile resolves the internal workbook and every external
 * workbook named in the ExcelFileMeta, opens each one from a temporary copy, and hands them to
 * loadAllWorkbooks. That method first reads every dependent sheet into a GlobalIDMap, which maps
 * row IDs to row messages for each message type. It then reads the base sheets, in section or
 * table style, from the internal workbook and converts their cell values to proto values through
 * that map. Reading a single cell always goes through getCellStringContent and then a type-driven
 * parser, while ColumnMeta trees decide the shape of each row. Failures stay inside Try as
 * LoadExcelException subclasses that add sheet, cell or file context, and every opened workbook is
 * closed once loading ends.
 */
package jalmenex.pbjson.excel

import java.io.File
import java.nio.file.Path
import java.text.{ParsePosition, SimpleDateFormat}

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.util.{Failure, Success, Try}
import cats.data.NonEmptyList
import cats.implicits._
import org.apache.poi.ss.usermodel.{Cell, DateUtil, FormulaError, Row, Sheet, Workbook, WorkbookFactory}
import wvlet.log.LogSupport

import jalmenex.pbjson.excel.ColumnMetas.Atom.{BasicMessageFieldColumnMeta => BasicMsgFieldColMeta}
import jalmenex.pbjson.excel.ColumnMetas.Compound.{ExpandOneofField, NonRepeatedExpandMessageField, Oneof, RepeatedExpandMessageField}
import jalmenex.pbjson.excel.CellContentParsers.{parseID, parseNormalContent}
import jalmenex.pbjson.excel.CellTypes.{Base, Enum}
import jalmenex.pbjson.excel.CellValues.{CellArrayValue, CellBoolValue, CellDoubleValue, CellEnumValue, CellFloatValue, CellInt32Value, CellInt64Value, CellMessageValue, CellStringValue, CellUInt32Value, CellUInt64Value}
import jalmenex.pbjson.excel.BaseSheetMetas.{ExpandNonRepeatedSheetMeta, ExpandRepeatedSheetMeta, SingleSheetMeta}
import jalmenex.pbjson.excel.SheetStyles.{Section, Table}
import jalmenex.pbjson.io.FileFinder
import jalmenex.pbjson.proto.AccurateTypes.{BaseType, EnumType, MessageType}
import jalmenex.pbjson.proto.ProtoBaseTypes.{PbBool, PbDouble, PbFloat, PbInt32, PbInt64, PbString, PbUInt32, PbUInt64}
import jalmenex.pbjson.proto.ProtoValues.{PbArrayValue, PbBoolValue, PbDoubleValue, PbEnumValue, PbFloatValue, PbInt32Value, PbInt64Value, PbMessageValue, PbStringValue, PbUInt32Value, PbUInt64Value}
import jalmenex.pbjson.{ListOps, MapOps, NameOps, RichName, Utils}
import jalmenex.pbjson.proto.{AccurateType, ProtoValue, ProtoValues, TaggedProtoValue}

/**
 * Marker mixed into every exception below, so a caller can catch any loader error as this one type
 * while each case class keeps its own context fields.
 */
sealed trait LoadExcelException extends RuntimeException

object LoadExcelExceptions {
  import cats.syntax.show._
  import ShowMessageKey.showMessageKey

  /**
   * Raised when two rows of one table sheet carry the same ID. externalPath is None for the
   * internal workbook, location is the ID cell of the later row, and internal is the failure from
   * the unique map insert.
   */
  case class MessageIDConflict(
    id: String
  , externalPath: Option[String]
  , location: CellLocation
  , internal: Throwable
  ) extends RuntimeException with LoadExcelException {
    override def getMessage(): String = externalPath match {
      case None => s"duplicate message ID '$id' is found at $location of internal Excel, ${internal.getMessage}"
      case Some(pathStr) => s"duplicate message ID '$id' is found at $location of external Excel $pathStr, ${internal.getMessage}"
    }
  }

  /**
   * Raised only when checkKeyConflict is on and two rows share the same ordered list of key field
   * values. location holds every key cell of the later row.
   */
  case class MessageKeyConflict(
    key: MessageKey
  , externalPath: Option[String]
  , location: List[CellLocation]
  , internal: Throwable
  ) extends RuntimeException with LoadExcelException {
    /**
     * Lazy, so the Show instance runs only when the message text is actually built.
     */
    private lazy val keyStr: String = key.show
    private lazy val locStr: String = location.mkString(", ")
    override def getMessage(): String = externalPath match {
      case None => s"duplicate message key $keyStr is found at ($locStr) of internal Excel, ${internal.getMessage}"
      case Some(pathStr) => s"duplicate message key $keyStr is found at ($locStr) of external Excel $pathStr, ${internal.getMessage}"
    }
  }

  /**
   * Both column numbers are zero-based POI indexes, which convertColumnString turns into column
   * letters for the message.
   */
  case class TableSheetDuplicateColumnTag(columnTag: String, sheetName: String, currentColumn: Int, previousColumn: Int)
    extends RuntimeException with LoadExcelException {
    override def getMessage(): String =
      s"duplicate column name '$columnTag' in table sheet $sheetName " +
      s"at column ${Utils.convertColumnString(currentColumn)}, " +
      s"previous occurrence is at column ${Utils.convertColumnString(previousColumn)}"
  }

  /**
   * The row numbers are the zero-based POI row numbers that loadSectionSheetData records for each
   * tag cell.
   */
  case class SectionSheetDuplicateRowTag(name: String, currentRow: Int, previousRow: Int, sheet: Sheet)
    extends RuntimeException with LoadExcelException {
    override def getMessage(): String =
      s"duplicate row name '$name' in section sheet ${sheet.getSheetName} " +
      s"at row $currentRow, previous occurrence is at row $previousRow"
  }

  /**
   * tagRowIndex is one-based, as the tag row settings are configured, not a POI row number.
   */
  case class TagRowNoFoundInTableSheet(sheet: Sheet, tagRowIndex: Int) extends RuntimeException with LoadExcelException {
    override def getMessage(): String = s"tag row at $tagRowIndex is no found in table sheet ${sheet.getSheetName}"
  }

  /**
   * code and message come from POI's FormulaError for a cell whose formula evaluated to an error.
   */
  case class FormulaEvalFail(code: Int, message: String) extends RuntimeException with LoadExcelException {
    override def getMessage(): String = s"formula eval fail, $message ($code)" }

  case class CellContentLoadFail(location: CellLocation, typeInfo: String, internal: Throwable)
    extends RuntimeException with LoadExcelException {
    override def getMessage(): String = s"fail to load cell of type $typeInfo from $location, ${internal.getMessage}"
  }

  /**
   * rowIndex is already one-based, because callers add 1, while colIndex is zero-based and is
   * shown as a column letter.
   */
  case class RowTagContentLoadFail(rowIndex: Int, colIndex: Int, internal: Throwable)
    extends RuntimeException with LoadExcelException {
    override def getMessage(): String = s"fail to load row tag cell of at (${Utils.convertColumnString(colIndex)}, $rowIndex), ${internal.getMessage}"
  }

  /**
   * Same convention as RowTagContentLoadFail: a one-based row and a zero-based column converted to
   * a letter.
   */
  case class ColumnTagContentLoadFail(rowIndex: Int, colIndex: Int, internal: Throwable)
    extends RuntimeException with LoadExcelException {
    override def getMessage(): String = s"fail to load column tag cell at (${Utils.convertColumnString(colIndex)}, $rowIndex), ${internal.getMessage}"
  }

  case class SheetContentLoadFail(sheetName: String, internal: Throwable) extends RuntimeException with LoadExcelException {
    override def getMessage(): String = s"fail to load sheet $sheetName, ${internal.getMessage}"
  }

  case class ExcelFileLoadFail(externalPath: Option[String], internal: Throwable) extends RuntimeException with LoadExcelException {
    override def getMessage(): String = {
      val fileInfo = externalPath match {
        case None => "internal Excel file"
        case Some(path) => s"external Excel file $path"
      }
      s"fail to load $fileInfo, ${internal.getMessage}"
    }
  }

  /**
   * stripMargin removes the leading spaces and the pipe characters, so the internal error text
   * starts on its own line.
   */
  case class CreateTempFileFail(path: Path, internal: Throwable) extends RuntimeException with LoadExcelException {
    override def getMessage(): String = s"""fail to create temp file for Excel file ${path.toString}, with internal error:
         |${internal.getMessage}
       """.stripMargin
  }

  case class CreateWorkbookFail(originalPath: Path, tempFile: File, internal: Throwable)
    extends RuntimeException with LoadExcelException {
    override def getMessage(): String = s"""fail to create workbook from temp file ${tempFile.getPath},
         |where original path is ${originalPath.toString}, with internal error:
         |${internal.getMessage}
       """.stripMargin
  }
}

/**
 * Outcome of loading one table row. value is None when the row has no content at all. id is the
 * trimmed ID cell text with its location. key holds the key field values and their cells, and
 * stays None when key checking is off or the row has no key values.
 */
case class RowData(value: Option[CellMessageValue]
                 , id: Option[(String, CellLocation)]
                 , key: Option[(MessageKey, List[CellLocation])])

/**
 * fileFinder turns a path string into a file. timeFormat, when set, normalises date-like cells to
 * that pattern. The two tag row indexes are one-based, and values below 1 are reset to 1 where
 * they are used. checkKeyConflict turns on duplicate-key detection for table rows.
 */
class ExcelLoader (
     fileFinder: FileFinder
   , timeFormat: Option[String]
   , tableSheetTagRowIndex: Int
   , dependentSheetTagRowIndex: Int
   , checkKeyConflict: Boolean
                  ) extends LogSupport {

  import LoadExcelExceptions._
  import NameOps.PrettyShowFullNameOps
  import MapOps.UniqueMapOps
  import ListOps.TryListOps
  import ShowCellValue.showCellMessageValue
  import ShowMessageKey.showMessageKey
  import ShowCellLocation.showCellLocationList

  /**
   * Reparses str with the pattern and reformats it only when the parse consumes the whole string.
   * Text with anything left over after a matching prefix, an unparseable string, or an invalid
   * pattern (caught by Try) is returned unchanged, so non-date strings pass through untouched.
   */
  def ensureTimeStamp(str: String, format: String): String = {
    Try {
      val dateFormat = new SimpleDateFormat(format)
      val pos = new ParsePosition(0)
      val date = dateFormat.parse(str, pos)
      if (pos.getIndex == str.length) dateFormat.format(date) else str
    }.getOrElse(str)
  }

  // get the content of cell, always return string type
  // if cell type is numeric, and is formatted as date, and time format is defined, return time
  // if cell type is numeric, and is not formatted as date, return real double value if value is floating
  //   otherwise return integer value
  def getCellStringContent(cell:Cell):Try[String] = {
    // A formula evaluator is created from the cell's own workbook on every call, so formulas can
    // refer to other sheets of the same workbook.
    val evaluator = cell.getSheet.getWorkbook.getCreationHelper.createFormulaEvaluator()
    import org.apache.poi.ss.usermodel.CellType._

    // Works out the effective cell type. evaluateInCell replaces a formula with its result in the
    // in-memory cell and returns the cell, so the type read here is the result type. If evaluation
    // throws, the getters are tried in the order string, numeric, boolean, error, and the first
    // one that does not throw decides the type. If all of them throw, the failure of the last
    // probe is returned.
    val tryCellType = Try{
      // check if we can parse cell in formula type
      evaluator.evaluateInCell(cell)
    }.map(cv => cv.getCellType).recoverWith {
      case _ => 
        // check if we can parse cell in string type 
        Try{cell.getStringCellValue}.map(_ => STRING)
    }.recoverWith {
      case _ =>
        // check if we can parse cell in numeric type 
        Try{cell.getNumericCellValue}.map(_ => NUMERIC)
    }.recoverWith {
      case _ => 
        // check if we can parse cell in boolean type 
        Try{cell.getBooleanCellValue}.map(_ => BOOLEAN)
    }.recoverWith {
      case _ => 
        // check if we can parse cell in ERROR type 
        Try{cell.getErrorCellValue}.map(_ => ERROR)
    }
    tryCellType match {
      case Success(cellType) => cellType match {
        // String cells are trimmed. Blank text stays empty, which callers treat as "no value". Any
        // other text may be normalised by ensureTimeStamp when timeFormat is set.
        case STRING =>
          val str = cell.getStringCellValue.trim
          if (str == "") Success("") else {
            timeFormat match {
              case None => Success(str)
              case Some(format) => Success(ensureTimeStamp(str, format))
            }
          }
        case BOOLEAN =>
          Success(cell.getBooleanCellValue.toString.trim)
        // A numeric cell with a date format is printed with timeFormat only when timeFormat is
        // set. Otherwise the ceiling is compared with the value: 3.0 gives ceil 3, which is equal,
        // so the result is "3", while 2.5 gives ceil 3, which differs, so the result is "2.5".
        case NUMERIC =>
          timeFormat match {
            case Some(format) if DateUtil.isCellDateFormatted(cell) => 
              Try{new SimpleDateFormat(format).format(cell.getDateCellValue)}
            case _ =>
              val doubleVal = cell.getNumericCellValue
              val longVal = math.ceil(doubleVal).toLong
              if (Utils.doubleEq(doubleVal, longVal.toDouble)) {
                Success(longVal.toString.trim)
              } else {
                Success(doubleVal.toString)
              }
          }
        // A cell holding an error value becomes a failure that carries POI's error code and its
        // display text, instead of an empty string.
        case ERROR =>
          val err = FormulaError.forInt(cell.getErrorCellValue)
          Failure(FormulaEvalFail(err.getLongCode, err.getString))
        case BLANK =>
          Success("")
        // Any remaining cell type is logged with the sheet name, column letter and one-based row,
        // and then read as blank.
        case cellType =>
          warn(s"illegal cell type ${cellType} at ${cell.getSheet.getSheetName}:(${Utils.convertColumnString(cell.getColumnIndex)}, ${cell.getRowIndex + 1}), treated it as blank")
          Success("")
      } 
      case Failure(thw) => Failure(thw)
    }
  }

  /**
   * Returns Success(None) when the cell is missing or its text is empty, so absent and blank cells
   * behave the same. Otherwise the text is parsed as typ. Text-extraction and parse failures are
   * both wrapped with the cell location and the simple type name.
   */
  def loadCellContent(optCell:Option[Cell], typ:CellType):Try[Option[(CellValue, CellLocation)]] = {
    optCell match {
      case None => Success(None)
      case Some(cell) =>
        val loc = CellLocation.ofCell(cell)
        getCellStringContent(cell).flatMap{ s => s match {
          case "" => Success(None)
          case s => parseNormalContent(s, typ).map(value => Some((value, loc)))
        }}.recoverWith {
          case thw => Failure(CellContentLoadFail(loc, typ.toSimpleString, thw))
        }
    }
  }

  /**
   * Same flow as loadCellContent, but the text is validated by parseID, and failures are labelled
   * with the type name "ID".
   */
  def loadIDContent(optCell:Option[Cell]):Try[Option[(String, CellLocation)]] = {
    optCell match {
      case None => Success(None)
      case Some(cell) =>
        val loc = CellLocation.ofCell(cell)
        getCellStringContent(cell).flatMap{ s => s match {
          case "" => Success(None)
          case s => parseID(s).map(id => Some((id, loc)))
        }}.recoverWith {
          case thw => Failure(CellContentLoadFail(loc, "ID", thw))
        }
    }
  }

  /**
   * Builds one CellMessageValue by walking a tree of column metas. Cells are reached through the
   * two callbacks, so the same logic serves table rows, where a column is found by its tag name,
   * and section sheets, where a row is found by its tag name and the value sits in column 1. With
   * ignoreFullEmptyRow set, a row in which no cell produced a value yields None.
   */
  def loadAbstractRow(
    columnMetas: List[ColumnMeta]
  , getCellByIndex: Int => Option[Cell]
  , getIndexByName: String => Option[Int]
  , ignoreFullEmptyRow: Boolean
  ):Try[Option[CellMessageValue]] = {
    // These tags steer loadColsRec. TagNormal reads every column, TagArray reads sub-columns as
    // consecutive array slots, and TagOneof keeps only the first filled alternative.
    sealed trait ColumnFeatureTag
    case object TagNormal extends ColumnFeatureTag
    // stop at the first empty element
    case object TagArray  extends ColumnFeatureTag
    // stop at the first non-empty field
    case object TagOneof  extends ColumnFeatureTag

    // Turns a meta's default ProtoValue into the matching CellValue. The value kind must agree
    // with the field type, so a PbInt32Value on a BaseType(PbInt64) field fails rather than being
    // widened.
    def convertDefaultValue(baseVal:ProtoValue, typ: AccurateType):Try[CellValue] = {
      (baseVal, typ) match { 
        case (PbInt32Value(v), BaseType(PbInt32))     => Success(CellInt32Value(v))
        case (PbInt64Value(v), BaseType(PbInt64))     => Success(CellInt64Value(v))
        case (PbUInt32Value(v), BaseType(PbUInt32))   => Success(CellUInt32Value(v))
        case (PbUInt64Value(v), BaseType(PbUInt64))   => Success(CellUInt64Value(v))
        case (PbFloatValue(v), BaseType(PbFloat))     => Success(CellFloatValue(v))
        case (PbDoubleValue(v), BaseType(PbDouble))   => Success(CellDoubleValue(v))
        case (PbBoolValue(v), BaseType(PbBool))       => Success(CellBoolValue(v))
        case (PbStringValue(v), BaseType(PbString))   => Success(CellStringValue(v))
        case (PbEnumValue(k, v), EnumType(_))         => Success(CellEnumValue(k, v))
        case (baseVal, typ) => Failure(new RuntimeException(s"illegal default value: ${baseVal} with type ${typ.fullName.toReadableString}"))
      }
    }

    // Walks the metas left to right, prepending to acc and reversing at the end. hasAnyContent
    // becomes true only when a cell actually yields a value, never for a default. Under TagArray
    // the first empty column ends the walk, so a slot after a gap is never read. Under TagOneof
    // the first value found is returned alone, and any defaults added before it are discarded.
    def loadColsRec(
      colMetas: Seq[ColumnMeta]
    , tag: ColumnFeatureTag
    , hasAnyContent: Boolean
    , acc:List[TaggedCellValue]
    ):Try[(Boolean, List[TaggedCellValue])] = {
      if (colMetas.isEmpty) {
        Success((hasAnyContent, acc.reverse))
      } else {
        val meta = colMetas.head
        val remain = colMetas.tail
        trace(s"load abstract column with meta: ${meta}")
        loadColRec(meta) match {
          case Success(optRes) => optRes match {
            case Some(value) => tag match {
              case TagOneof => Success((true, List(value)))
              case _ => loadColsRec(remain, tag, true, value :: acc) 
            }
            case None => tag match {
              case TagArray => Success((hasAnyContent, acc.reverse))
              case _ => meta match {
                // Defaults apply only to empty basic field columns outside arrays. The default
                // gets no location, which later makes loadMessageKeys use CellLocation.empty for
                // it.
                case basicMeta: BasicMsgFieldColMeta => basicMeta.defaultVal match {
                  case None => loadColsRec(remain, tag, hasAnyContent, acc)
                  case Some(value) => convertDefaultValue(value, basicMeta.associateField.typ).map { cellVal =>
                    (cellVal, TaggedCellValue(basicMeta.name, cellVal, None) :: acc)
                  }.flatMap { case (cellVal, acc) => 
                    loadColsRec(remain, tag, hasAnyContent, acc)
                  }
                }
                case _ => loadColsRec(remain, tag, hasAnyContent, acc)
              }
            }
          }
          case Failure(thw) => Failure(thw)
        }
      }
    }

    // Tries the alternatives in order and returns the first one that yields a value. Later
    // alternatives are not read, so their errors are not reported, and no defaults apply here.
    def loadOneof(colMetas:List[ColumnMeta]):Try[Option[TaggedCellValue]] = {
      colMetas match {
        case Nil => Success(None)
        case meta :: remain => loadColRec(meta) match {
          case Success(optRes) => optRes match {
            case Some(value) => Success(Some(value))
            case None => loadOneof(remain)
          }
          case Failure(thw) => Failure(thw)
        }
      } 
    }

    // Dispatches on the meta kind. Compound metas recurse through loadColsRec or loadOneof, and
    // only atom metas touch the sheet through the callbacks.
    def loadColRec(colMeta: ColumnMeta):Try[Option[TaggedCellValue]] = {
      colMeta match {
        case oneof: Oneof => 
          debug(s"load abstract oneof column ${oneof.readableName}")
          loadOneof(oneof.subColumns)
        // Array elements are read under TagArray, and their field names are dropped when wrapped
        // in CellArrayValue. An empty list gives None, so the field is left out rather than set to
        // an empty array.
        case field: RepeatedExpandMessageField => 
          debug(s"load abstract repeated expand message field column ${field.readableName}")
          loadColsRec(field.subColumns, TagArray, false, Nil).map{
            case (_, list) => list match {
              case Nil => None
              case _ => Some(CellArrayValue(list.map(_.value)))
            }
          }.map(optArr => optArr.map(arr => TaggedCellValue(field.associateField.name, arr, None)))
        // Builds a nested message from the sub-columns, with defaults applied. A sub-column with a
        // default makes the list non-empty, so the nested message appears even when none of its
        // cells are filled.
        case field: NonRepeatedExpandMessageField => 
          debug(s"load abstract non-repeated expand message field column ${field.readableName}")
          loadColsRec(field.subColumns, TagNormal, false, Nil).map{
            case (_, list) => list match {
              case Nil => None
              case _ => Some(list)
            }
          }.map(optList => optList.map(list => TaggedCellValue(field.associateField.name, CellMessageValue(list), None)))
        // Builds a nested message holding only the first filled alternative among the sub-columns.
        // None is returned when every alternative is empty.
        case field: ExpandOneofField => 
          debug(s"load abstract expand oneof field column ${field.readableName}")
          loadColsRec(field.subColumns, TagOneof, false, Nil).map{
            case (_, list) => list match {
              case Nil => None
              case _ => Some(list)
            }
          }.map(optList => optList.map(list => TaggedCellValue(field.associateField.name, CellMessageValue(list), None)))
        // The column is looked up by readableName, but the value is tagged with meta.name and its
        // cell location. A column whose name is absent from the tag map is skipped without error.
        case meta:AtomColumnMeta =>
          debug(s"load abstract atom column ${meta.readableName}")
          val name = meta.readableName
          getIndexByName(name) match {
            case None => 
              debug(s"can not find abstract column with name $name, ignore")
              Success(None)
            case Some(idx) =>
              val optCell = getCellByIndex(idx)
              val typ = meta.typ
              loadCellContent(optCell, typ).map(optRes => optRes match {
                case Some(x) => 
                  val (value, loc) = x
                  Some(TaggedCellValue(meta.name, value, Some(loc)))
                case None => None
              })
          }
      }
    }

    // Top level of the row. A row is dropped only when the caller asked for that and no cell
    // produced a value. An empty message is still returned otherwise, for example a section sheet
    // with no filled cells.
    loadColsRec(columnMetas, TagNormal, false, Nil).map { case (hasAnyContent, list) =>
      if (ignoreFullEmptyRow && !hasAnyContent) None
      else Some(CellMessageValue(list))
    }

  }

  /**
   * Only top-level basic columns of base or enum type whose field is marked as a key count as key
   * columns. Columns nested under expand or oneof metas are not searched.
   */
  def findKeyColumnNames(metas:List[ColumnMeta]):Set[RichName] = {
    metas.flatMap{meta => meta  match {
      case basicMeta: BasicMsgFieldColMeta => basicMeta.typ match {
        case _: Base | _: Enum => if (basicMeta.associateField.attribute.isKey) Some(basicMeta.name) else None
        case _ => None
      }
      case _ => None
    }}.toSet
  }

  /**
   * The key is the ordered list of (name, value) pairs taken from the row's top-level fields, in
   * field order, together with their cell locations. A row with none of the key fields returns
   * None and so takes no part in conflict detection.
   */
  def loadMessageKeys(
    keyNames:Set[RichName]
  , optMsg:Option[CellMessageValue]):Option[(MessageKey, List[CellLocation])] = {
      if (!checkKeyConflict) {
        None
      } else {
        optMsg match {
          case None => None
          case Some(message) =>
            val keyWithLoc:List[((RichName, CellValue), CellLocation)] = message.fields.flatMap(cell =>
              if (keyNames(cell.name)) {
                Some(((cell.name, cell.value), cell.location.getOrElse(CellLocation.empty)))
              } else None
            )
            keyWithLoc match {
              case Nil => None
              case _ => Some((MessageKey(keyWithLoc.map(_._1)), keyWithLoc.map(_._2)))
            }
        }
      }
  }

  /**
   * The ID is read from the column tagged IDTag, separately from the column metas. The row body is
   * loaded first, so a failing row body is reported even when the ID cell also fails. Key names
   * are recomputed from the metas for each row.
   */
  def loadTableSheetRow(
    row:Row
  , columnMetas:List[ColumnMeta]
  , getIndexByName: String => Option[Int]
  ):Try[RowData] = {
    debug(s"start loading row ${row.getRowNum}")
    val tryID:Try[Option[(String, CellLocation)]] = getIndexByName(IDTag) match {
      case None => Success(None)
      case Some(idx) => loadIDContent(Option(row.getCell(idx)))
    }
    val cellGetter = (idx:Int) => Option(row.getCell(idx))
    loadAbstractRow(columnMetas, cellGetter, getIndexByName, true).flatMap{ optMsg =>
      for {
        id        <- tryID
        keyNames   = findKeyColumnNames(columnMetas)
        keyValues  = loadMessageKeys(keyNames, optMsg)
      } yield RowData(optMsg, id, keyValues)
    }
  }

  // return (messages, ID map)
  def loadTableSheetData(
    sheet:Sheet
  , tagRowIndex: Int
  , columnMetas:List[ColumnMeta]
  , externalPath: Option[String]
  ): Try[(List[CellMessageValue], Map[String, CellMessageValue])] = {
    type RowsAndColTagIndexes = Try[(List[Row], Map[String, Int])]
    // Only rows physically present in the sheet are iterated, and getRowNum is zero-based, hence
    // the +1. With tagRowIndex 2, a row numbered 0 is skipped and row 1 becomes the tag row. If
    // the first present row is row 2 or later, the tag row is missing and loading fails. Every
    // present row after the tag row is data.
    def splitHeadRowAndContent(sheetRows: List[Row]):Try[(Row, List[Row])] = {
      sheetRows match {
        case Nil => Failure(TagRowNoFoundInTableSheet(sheet, tagRowIndex))
        case r :: rs => 
          if (r.getRowNum + 1 > tagRowIndex) {
            // the tag row itself is missing
            Failure(TagRowNoFoundInTableSheet(sheet, tagRowIndex))
          } else if (r.getRowNum + 1 < tagRowIndex) {
            // skip rows before the tag row
            splitHeadRowAndContent(rs)
          } else {
            Success((r, rs))
          }
      }
    }

    // the column index starts at 0
    def loadColumnTagIndexes(tagRow: Row):Try[Map[String, Int]] = {
      // Reads each tag cell's text paired with its zero-based column index, turning the per-cell
      // results into one Try of a list. The first unreadable tag cell fails the whole sheet, with
      // a one-based row in the error.
      val tryCellVals:Try[List[(String, Int)]] = tagRow.asScala.map{ cell =>
        getCellStringContent(cell).map(str => (str, cell.getColumnIndex)).recoverWith {
          case thw => Failure(ColumnTagContentLoadFail(cell.getRowIndex + 1, cell.getColumnIndex, thw))
        }
      }.toList.ensureAll
      tryCellVals.flatMap(cellVals => {
        // ignore empty column tag, but need to ensure uniqueness of column tag 
        val nonEmptyCells = cellVals.filter(_._1.trim.nonEmpty)
        Map.empty[String, Int].uniqueExtend(nonEmptyCells).recoverWith{
          case conflict: MapOps.KeyConflict[String @unchecked, Int @unchecked] => 
            Failure(TableSheetDuplicateColumnTag(conflict.key, sheet.getSheetName, conflict.current, conflict.previous))
        }
      })
    }

    // Callers reset values below 1 before calling, so this guards the one-based convention that
    // splitHeadRowAndContent relies on.
    assert(tagRowIndex >= 1)
    val tryRowsAndColTagIndexes:RowsAndColTagIndexes = for {
      (headRow, contents)  <- splitHeadRowAndContent(sheet.asScala.toList)
      columnTagIdxes       <- loadColumnTagIndexes(headRow)
    } yield (contents, columnTagIdxes)
    tryRowsAndColTagIndexes.flatMap{ case (rows, columnTagIdxes) => {

      // Threads the message list, the ID map and the key map through the rows, in order. The first
      // failing row ends the loop with its error. The key map is used only for detection and is
      // not returned.
      @tailrec def rec(
        tRows:List[Row]
      , accMsg:List[(CellMessageValue)]
      , accIDMap:Map[String, CellMessageValue]
      , accKeyMap:Map[MessageKey, List[CellLocation]]
      ):Try[(List[CellMessageValue], Map[String, CellMessageValue])] = {

        // A row with an ID but no content is still registered, under an empty message, and also
        // appended to the message list. A row with neither an ID nor content is dropped. A
        // repeated ID fails with the ID cell location.
        def recordMessageValue(optMsg:Option[CellMessageValue], optIDInfo:Option[(String, CellLocation)]
        ):Try[(List[CellMessageValue], Map[String, CellMessageValue])] = {
          optIDInfo match {
            // if id column exist
            case Some((name, loc)) =>
                val msg = optMsg match {
                  case None => CellMessageValue(Nil)
                  case Some(x) => x
                }
                accIDMap.uniqueInsert(name, msg) match {
                  case Failure(thw) => Failure(MessageIDConflict(name, externalPath, loc, thw))
                  case Success(newIDMap) => Success((msg :: accMsg, newIDMap))
                }
            // if id column not exist
            case None => optMsg match {
              case Some(msg) => Success((msg :: accMsg, accIDMap))
              case None => Success((accMsg, accIDMap))
            }
          }
        }

        // With no key on the row the map is returned unchanged. Otherwise the key is inserted
        // uniquely, and an existing key fails with the later row's key cells.
        def recordMessageKey(key:Option[(MessageKey, List[CellLocation])]
        ):Try[Map[MessageKey, List[CellLocation]]] = {
          key match {
            case None => Success(accKeyMap)
            case Some( (k, v) ) => 
              accKeyMap.uniqueInsert(k, v) match {
                case Failure(thw)       => Failure(MessageKeyConflict(k, externalPath, v, thw))
                case Success(newKeyMap) => Success(newKeyMap)
              }
          }
        }

        tRows match {
          // Messages were prepended, so they are reversed to follow row order.
          case Nil => Success((accMsg.reverse, accIDMap))
          case row :: remainRows => loadTableSheetRow(row, columnMetas, name => columnTagIdxes.get(name)) match {
            case Failure(thw) => Failure(thw)
            case Success(rowLoadData) => {
              recordMessageValue(rowLoadData.value, rowLoadData.id).flatMap{ case (newAccMsg, newAccIDMap) => 
                recordMessageKey(rowLoadData.key).map(newAccKeyMap => (newAccMsg, newAccIDMap, newAccKeyMap))
              } match {
                case Failure(thw) => Failure(thw)
                case Success((newAccMsg, newAccIDMap, newAccKeyMap)) =>
                  rec(remainRows, newAccMsg, newAccIDMap, newAccKeyMap)
              }
            }
          }
        }
      }
      rec(rows, Nil, Map.empty, Map.empty)
    }}
  }

  // get all dependent sheets of one Excel
  def loadOneExcelDependentSheets(
    sheetsWithMeta: List[(Sheet, DependentSheetMeta)]
  , externalPath: Option[String]
  ):Try[Map[NonEmptyList[RichName], Map[String, CellMessageValue]]] = {
    // Loads each dependent sheet as a table sheet and keeps only its ID map, keyed by the
    // message's full name. A later sheet for the same full name replaces an earlier one. The first
    // failing sheet aborts, wrapped with this workbook's path.
    debug(s"dependent sheet tag row index is ${dependentSheetTagRowIndex}")
    // A configured index below 1 is reset to 1 with a warning rather than failing the load.
    val tagRowIndex = if (dependentSheetTagRowIndex < 1) {
      warn(s"illegal dependent sheet tag row index ${dependentSheetTagRowIndex}, reset to 1")
      1
    } else dependentSheetTagRowIndex
    @tailrec def rec(
      pairs:List[(Sheet, DependentSheetMeta)]
    , accIDRecord:Map[NonEmptyList[RichName], Map[String, CellMessageValue]]
    ):Try[Map[NonEmptyList[RichName], Map[String, CellMessageValue]]] = {
      pairs match {
        case Nil => Success(accIDRecord)
        case (sheet, meta) :: remain => {
          val sheetInfoName = externalPath match {
            case None => s"${meta.associateMessage.fullName.toInfoString} of internal Excel"
            case Some(pathStr) => s"${meta.associateMessage.fullName.toInfoString} of external Excel $pathStr"
          }
          info(s"start loading dependent sheet $sheetInfoName")
          loadTableSheetData(sheet, tagRowIndex, meta.columns, externalPath) match {
            case Failure(thw)           => Failure(ExcelFileLoadFail(externalPath, thw))
            case Success( (_, idMap) ) => {
              trace(s"success load one ID mapping: $idMap")
              info(s"end loading dependent sheet $sheetInfoName")
              rec(remain, accIDRecord + (meta.associateMessage.fullName -> idMap))
            }
          }
        }
      } 
    }
    rec(sheetsWithMeta, Map.empty)
  }

  /**
   * The internal workbook is loaded before the external ones, and the first failure from any
   * workbook stops everything. The result keeps the internal mapping apart from the per-path
   * external mappings.
   */
  def loadAllDependentSheets(
    internalSheetsWithMeta:List[(Sheet, DependentSheetMeta)]
  , externalSheetsWithMeta:Map[String, List[(Sheet, DependentSheetMeta)]]
  ):Try[GlobalIDMap] = {

    @tailrec def loadExternalRec(
      externalMap:Map[String, List[(Sheet, DependentSheetMeta)]]
    , acc: Map[String, Map[NonEmptyList[RichName], Map[String, CellMessageValue]]]
    ):Try[Map[String, Map[NonEmptyList[RichName], Map[String, CellMessageValue]]]] = {
      // Takes one path at a time with headOption and tail, in the map's own iteration order,
      // recording each workbook's mapping under its path string.
      externalMap.headOption match {
        case None => Success(acc)
        case Some( (pathStr, list) ) => {
          debug(s"start loading dependent sheets of external Excel $pathStr")
          loadOneExcelDependentSheets(list, Some(pathStr)) match {
            case Failure(thw)     => Failure(thw)
            case Success(mapping) => {
              debug(s"load dependent sheets of external Excel $pathStr success")
              loadExternalRec(externalMap.tail, acc + (pathStr -> mapping))
            }
          }
        }
      }
    }

    debug("start loading dependent sheets of internal Excel")
    loadOneExcelDependentSheets(internalSheetsWithMeta, None) match {
      case Failure(thw) => Failure(thw)
      case Success(internalMapping) =>
        debug("load dependent sheets of internal Excel success")
        debug("start loading all external dependent sheets")
        loadExternalRec(externalSheetsWithMeta, Map.empty) match {
          case Failure(thw) => Failure(thw)
          case Success(externalMappings) =>
            debug("load all external dependent sheets success")
            Success(GlobalIDMap(internalMapping, externalMappings))
        }
    }
  }

  // a section sheet is vertical: the tag names are at the first column
  // and the values are at the second column
  // the row index starts at 0
  def loadSectionSheetData(
    sheet:Sheet, columnMetas:List[ColumnMeta]
  ):Try[CellMessageValue] = {
    // The value of a section row sits in column 1 of the row with the given zero-based number. A
    // missing row or cell yields None.
    val cellGetter = (idx:Int) => Option(sheet.getRow(idx)).flatMap(r => Option(r.getCell(1)))
    type RowContent = (Row, Int)
    type RowTagIndexes = Try[Map[String, Int]]

    // Maps each non-empty column-0 text to its zero-based row number. Rows with no column-0 cell
    // or blank text are skipped, an unreadable tag cell fails with a one-based row, and duplicate
    // tags fail.
    @tailrec def loadRowTagIndexes(rowWithIndex:List[RowContent], acc:List[(String, Int)]):RowTagIndexes = {
      def handleResult(partRes:List[(String, Int)]):RowTagIndexes = {
        Map.empty[String, Int].uniqueExtend(partRes).recoverWith {
          case conflict: MapOps.KeyConflict[String @unchecked, Int @unchecked] => 
            Failure(SectionSheetDuplicateRowTag(conflict.key, conflict.previous, conflict.current, sheet))
          case thw => Failure(thw)
        }
      }

      rowWithIndex match {
        case Nil => handleResult(acc)
        case x :: xs => x match { case (row, idx) =>
            Option(row.getCell(0)) match {
              case None => loadRowTagIndexes(xs, acc)
              case Some(cell) => getCellStringContent(cell) match {
                case Success(s)   => if (s != "") loadRowTagIndexes(xs, (s, idx) :: acc) else loadRowTagIndexes(xs, acc)
                case Failure(thw) => Failure(RowTagContentLoadFail(cell.getRowIndex + 1, cell.getColumnIndex, thw))
              }
            }
        }
      }
    }

    val tryRowTagIndexes = loadRowTagIndexes(sheet.asScala.toList.map(row => (row, row.getRowNum)), Nil)
    tryRowTagIndexes.flatMap{rowTagIndexes =>
      // ignoreFullEmptyRow is false here, so a successful load is always Some and get yields a
      // message even when every value cell is empty.
      loadAbstractRow(columnMetas, cellGetter, (key => rowTagIndexes.get(key)), false).flatMap{ optMsgVal => 
        Try{optMsgVal.get}
      }
    }

  }

  /**
   * Loads one field of the wrapper message from a sheet whose name is derived from the meta's full
   * name. A missing sheet only logs a warning and yields None. A section sheet gives a single
   * value, a table sheet gives an array, and cell values become proto values through the ID
   * mapping.
   */
  def loadBaseSingleSheet(
    meta:SingleSheetMeta
  , mapping:GlobalIDMap
  , getSheetByName: String => Option[Sheet]
  ):Try[Option[TaggedProtoValue]] = {
    val fieldTypeInfo = meta.associateField.typ.fullName.toInfoString
    meta.style match {
      case Section =>
        val name = convertSectionSheetName(meta.fullName)
        getSheetByName(name) match {
          case None => {
            warn(s"base section sheet with name ${name} no found, ignore, where meta message is ${fieldTypeInfo}")
            Success(None)
          }
          case Some(sheet) =>
            info(s"start loading section sheet ${name}, where meta message is ${fieldTypeInfo}")
            trace(s"sheet meta: ${meta}")
            // A sheet-level location at row 0, column 0, passed to the proto conversion, because
            // the converted value is not tied to one cell.
            val loc = CellLocation(sheet.getSheetName, 0, 0)
            val res = loadSectionSheetData(sheet, meta.columns).map(cellMsgValue =>
              // what we need are the message value fields, but what is loaded from section sheet is one Message value corresbonding to a header message
              // so we need to get messageValueField from this message
              meta.associateField.typ match {
                // For a message-typed field the whole section message is kept. Otherwise the first
                // field of that message is used as the value, and a section with no fields yields
                // None.
                case _: MessageType => Some(cellMsgValue)
                // if associate field is not a message, take the value of the head field
                case _ => cellMsgValue.fields.headOption.map(_.value)
              }
            ).flatMap {
              case None => Success(None)
              case Some(cellVal) => mapping.cellValueToProtoValue(cellVal, loc).map(jsonVal => Some(jsonVal))
            }.map(jsonValOpt => jsonValOpt.map(jsonVal => TaggedProtoValue(meta.associateField.name, jsonVal))
            ).recoverWith {
              case thw => Failure(SheetContentLoadFail(sheet.getSheetName, thw))
            }
            info(s"end loading section sheet ${name}, where meta message is ${fieldTypeInfo}")
            trace(s"res: ${res}")
            res
        }
        // Table style: the tag row index is normalised as for dependent sheets, and every data row
        // becomes one array element.
        case Table =>
          debug(s"table sheet tag row index is ${tableSheetTagRowIndex}")
          val tagRowIndex = if (tableSheetTagRowIndex < 1) {
            warn(s"illegal table sheet tag row index ${tableSheetTagRowIndex}, reset to 1")
            1
          } else tableSheetTagRowIndex
          val name = convertTableSheetName(meta.fullName)
          getSheetByName(name) match {
            case None => {
              warn(s"base table sheet with name ${name} no found, ignore, where meta message is ${fieldTypeInfo}")
              Success(None)
            }
            case Some(sheet) =>
              info(s"start loading table sheet ${name}, where meta message is ${fieldTypeInfo}")
              trace(s"sheet meta: ${meta}")
              val loc = CellLocation(sheet.getSheetName, 0, 0)
              // For a non-message field each row contributes its first field's value, and rows
              // without fields are dropped. The result is always Some array, which is empty when
              // the sheet has no data rows.
              val res = loadTableSheetData(sheet, tagRowIndex, meta.columns, None).map{ cellMsgValues =>
                // CellMessageValue for single repeated non-message value is a weak semantic, so we need to treat it at here
                val isMsgType = meta.associateField.typ match {
                  case _:MessageType  => true
                  case _              => false
                }
                if (isMsgType) {
                  cellMsgValues._1
                } else cellMsgValues._1.flatMap(msgVal => msgVal.fields.headOption).map(_.value)
              }.flatMap( list =>
                list.map(cellVal => mapping.cellValueToProtoValue(cellVal, loc)).ensureAll
              ).map(protoVals => PbArrayValue(protoVals)
              ).map(value => 
                Some(TaggedProtoValue(meta.associateField.name, value))
              ).recoverWith {
                case thw => Failure(SheetContentLoadFail(sheet.getSheetName, thw))
              }
              info(s"end loading table sheet ${name}, where meta message is ${fieldTypeInfo}")
              trace(s"res: ${res}")
              res
          }
    }
  }

  /**
   * Loads the metas in order and skips those that yield None. Once one fails, the fold carries
   * that failure and later metas are not loaded.
   */
  def loadBaseSheets(
    metas: List[BaseSheetMeta]
  , mapping: GlobalIDMap
  , getSheetByName: String => Option[Sheet]
  ):Try[List[TaggedProtoValue]] = {

    def loadBaseSheet(meta: BaseSheetMeta):Try[Option[TaggedProtoValue]] = {
      meta match {
        case singleSheetMeta: SingleSheetMeta => loadBaseSingleSheet(singleSheetMeta, mapping, getSheetByName)
        // An expanded non-repeated meta becomes a nested message built from its sub-sheets, and is
        // omitted when none of them produced a value.
        case ExpandNonRepeatedSheetMeta(field, sheets) => 
          loadBaseSheets(sheets, mapping, getSheetByName).map{
            case Nil => None // if expand message has no field, ignore it
            case list => Some(TaggedProtoValue(field.name, PbMessageValue(list)))
          }
        case ExpandRepeatedSheetMeta(associateField, sheets) =>

          // stop at the first sheet that is not found
          @tailrec def rec(
            sheets: Stream[BaseSheetMeta]
          , acc: List[TaggedProtoValue]
          ):Try[List[TaggedProtoValue]] = {
            if (sheets.isEmpty) Success(acc.reverse) else {
              loadBaseSheet(sheets.head) match {
                case Success(None)      => Success(acc.reverse)
                case Success(Some(x))   => rec(sheets.tail, x :: acc)
                case Failure(thw)       => Failure(thw)
              }
            }
          }

          rec(sheets, Nil).map(list => list.map(v => v.value)
          ).map(list => 
            Some(TaggedProtoValue(associateField.name, PbArrayValue(list)))
          )
      }
    }

    metas.foldLeft(Try(List.empty[TaggedProtoValue])){ case (acc, meta) =>
      acc.flatMap(list => loadBaseSheet(meta).map{
        case None       => list
        case Some(x)    => x :: list
      })
    }.map(_.reverse) // values are prepended, so reverse to keep the order of metas
  }

  def connectDependentSheetsWithMeta(workbook: Workbook, metaMap: Map[NonEmptyList[String], DependentSheetMeta]
  ):List[(Sheet, DependentSheetMeta)] = {
    // Sheet names are trimmed before matching, so a name with stray spaces still matches. When two
    // sheets trim to the same name, the later one wins in toMap.
    val sheetNameMap = workbook.asScala.map { sheet =>
      (sheet.getSheetName.trim, sheet)
    }.toMap
    (metaMap.toList.flatMap{ case (_, meta) =>
      // The meta's readable full sheet name must equal the trimmed sheet name exactly. Metas
      // without a matching sheet only log a warning and are skipped.
      val sheetName = meta.fullSheetName.toReadableString
      sheetNameMap.get(sheetName) match {
        case None => 
          warn(s"sheet with name ${meta.fullSheetName.toInfoString} no found, ignore")
          Nil
        case Some(sheet) => List((sheet, meta))
    }})
  }

  def loadAllWorkbooks(
    internalWorkbook: Workbook
  , externalWorkbooks: Map[String, Workbook]
  , excelMeta: ExcelFileMeta
  ):Try[ProtoJsonConfig] = {

    // Pairs the internal workbook's dependent sheets with their metas.
    val internal = connectDependentSheetsWithMeta(internalWorkbook, excelMeta.internalDependentSheets)

    type ExcelPath = String
    val externals:Map[ExcelPath, List[(Sheet, DependentSheetMeta)]] = 
      // External metas whose workbook failed to open are dropped with a warning, so their IDs are
      // simply absent from the mapping.
      excelMeta.externalDependentSheets.foldLeft(Map.empty[ExcelPath, List[(Sheet, DependentSheetMeta)]]) { case (acc, (pathStr, depMetas)) =>
        externalWorkbooks.get(pathStr) match {
          case None => 
            warn(s"external Excel workbook ${pathStr} not found, ignore")
            acc
          case Some(workbook) =>
            acc + (pathStr -> connectDependentSheetsWithMeta(workbook, depMetas))
      }
    }

    val sheetNameMap = internalWorkbook.asScala.map { sheet =>
      (sheet.getSheetName.trim, sheet)
    }.toMap

    loadAllDependentSheets(internal, externals).flatMap{ mapping =>
      // Base sheets are looked up only in the internal workbook. Their failures are wrapped as
      // internal-Excel failures, while dependent-sheet failures arrive already wrapped.
      loadBaseSheets(excelMeta.baseSheets, mapping, sheetNameMap.get(_)
      ).recoverWith {
        case thw => Failure(ExcelFileLoadFail(None, thw))
      }.map(pairs => ProtoJsonConfig(excelMeta.wrapperName, ProtoValues.PbMessageValue(pairs), excelMeta))
    }
  }

  // core function to load single excel file
  def loadExcelFile(
    internalExcelPath: String
  , excelMeta: ExcelFileMeta
  ):Try[ProtoJsonConfig] = {

    // Resolves the path with fileFinder, copies the file to a temporary file and opens that copy
    // with WorkbookFactory, so POI never opens the original file. Each step has its own error type
    // naming the paths involved.
    def createTempWorkbook(pathStr:String):Try[Workbook] = {
      debug(s"try open Excel workbook: $pathStr")
      for { 
        path      <-  fileFinder(pathStr)
        tempFile  <-  Utils.copyTempFile(path.toFile).recoverWith{
            case thw => Failure(CreateTempFileFail(path, thw))
          }
        workbook  <-  Try{WorkbookFactory.create(tempFile)
          }.recoverWith{
            case thw => Failure(CreateWorkbookFail(path, tempFile, thw))
        }
      } yield workbook
    }

    // ignore workbook that failed to be loaded
    @tailrec def createTempExWorkbooks(
      pathStrings: List[String]
    , acc: List[(String, Workbook)]
    ):List[(String, Workbook)] = {
      // An external workbook that cannot be opened is logged and left out, and the remaining paths
      // are still tried.
      pathStrings match {
        case Nil => acc.reverse
        case pStr :: remain => createTempWorkbook(pStr) match {
          case Failure(_) => 
            warn(s"open external workbook of $pStr fail, ignore")
            createTempExWorkbooks(remain, acc)
          case Success(workbook) => 
            debug(s"open external workbook of $pStr success")
            createTempExWorkbooks(remain, (pStr, workbook) :: acc)
        }
      }
    }

    // Failing to open the internal workbook ends the load at once, before any external workbook is
    // opened.
    createTempWorkbook(internalExcelPath) match {
      case Failure(thw) => Failure(thw)
      case Success(inWorkbook) =>

        val exPathStrs = excelMeta.externalDependentSheets.keys.toList
        val exWorkbooks = createTempExWorkbooks(exPathStrs, Nil)
        // The whole result is computed here, while every workbook is still open, because Try is
        // evaluated eagerly and sheets can only be read from open workbooks.
        val res = loadAllWorkbooks(inWorkbook, exWorkbooks.toMap, excelMeta)

        // Tries to close every workbook in turn. A close failure is only logged and never changes
        // the returned result.
        @tailrec def closeAll(workbooks: List[(String, Workbook)]) {
          workbooks match {
            case Nil => ()
            case (path, w) :: remain => Try{ w.close }  match {
              case Failure(thw) =>
                error(s"close workbook ${path} fail, ${thw.getMessage}")
              case Success(_) =>
                trace(s"close workbook ${path} success")
            }
            closeAll(remain)
          }
        }

        // close all workbooks after loading
        closeAll((internalExcelPath, inWorkbook) :: exWorkbooks)

        res
    }
  }
}

/**
 * Factory with the same parameters as the class constructor.
 */
object ExcelLoader extends Serializable {
  def apply(
    fileFinder: FileFinder
  , timeFormat: Option[String]
  , tableSheetTagRowIndex: Int
  , dependentSheetTagRowIndex: Int
  , checkKeyConflict: Boolean
  ): ExcelLoader = new ExcelLoader(
    fileFinder
  , timeFormat
  , tableSheetTagRowIndex
  , dependentSheetTagRowIndex
  , checkKeyConflict
  )
}
