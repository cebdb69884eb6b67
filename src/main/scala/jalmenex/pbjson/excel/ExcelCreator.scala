/*
 * Creates or updates Excel workbooks with Apache POI so that their header cells match the columns
 * described by an ExcelFileMeta, each header cell carrying a comment with its code name, type and
 * notes. File-level calls go through createWorkbook or expandWorkbook into doExpandWorkbook, which
 * walks base sheets (section or table style, recursing into expanded groups) and then internal
 * dependent sheets. Each sheet becomes a map from existing header text to cell, plus a creator
 * that appends a fresh cell. expandSingleSheet and expandColumn look up each name and either
 * refresh its comment or create it. Every step reports whether anything changed, which decides
 * whether the updated workbook is written out or the input is copied as is.
 */
package jalmenex.pbjson.excel

import java.io._
import java.nio.file.{Files, Paths, StandardCopyOption}

import jalmenex.pbjson.Utils._
import jalmenex.pbjson.NameOps._
import jalmenex.pbjson._
import cats.data._
import jalmenex.pbjson.excel.BaseSheetMetas.{ExpandNonRepeatedSheetMeta, ExpandRepeatedSheetMeta, SingleSheetMeta}
import org.apache.poi.ss.usermodel._
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import wvlet.log._

import scala.util.{Failure, Try}

/**
 * Tag row indexes are 1-based; values below 1 are reset to 1 with a warning before use, and
 * arraySize caps how many elements of a repeated group are expanded.
 */
class ExcelCreator(tableSheetTagRowIndex: Int,
                   dependentSheetTagRowIndex: Int,
                   arraySize: Int) extends LogSupport {
  import scala.collection.JavaConverters._

  /**
   * The stack holds only non-empty note groups, newest first; pushing Nil returns the stack
   * unchanged, while pushing List("a", "b") onto Nil gives List(NonEmptyList("a", List("b"))).
   */
  implicit class NoteStackOps(noteStack: List[NonEmptyList[String]]) {
    def push(notes: List[String]): List[NonEmptyList[String]] = notes match {
      case Nil => noteStack
      case h::t => NonEmptyList(h, t)::noteStack
    }
  }

  // return true if comment has changed
  def setStringCommentTo(cell: Cell, commentString: String): Boolean = {
    // An identical comment is left alone so an unchanged sheet reports false; a differing one is
    // removed before the new one is created, so the cell never holds two.
    if (cell.getCellComment != null) {
      val originalString = cell.getCellComment.getString.getString
      if (originalString == commentString) {
        return false
      } else {
        cell.removeCellComment()
      }
    }

    // The comment box spans 10 columns and one row per line plus two, e.g. text "a\nb" has one
    // newline, so it covers rows rowIndex to rowIndex + 3.
    val drawing = cell.getSheet.createDrawingPatriarch
    val factory = cell.getSheet.getWorkbook.getCreationHelper
    val anchor = factory.createClientAnchor
    anchor.setCol1(cell.getColumnIndex)
    anchor.setCol2(cell.getColumnIndex + 10) // make it 10 columns wider than this cell
    anchor.setRow1(cell.getRowIndex)
    val lines = commentString.count(_ == '\n')
    anchor.setRow2(cell.getRowIndex + lines + 2)
    val comment = drawing.createCellComment(anchor)
    comment.setString(factory.createRichTextString(commentString))
    comment.setAuthor(excelCommentAuthor)
    cell.setCellComment(comment)
    trace(s"set comment to cell (${cell.getRowIndex}, ${convertColumnString(cell.getColumnIndex)}):\n$commentString")
    true
  }

  // return true if comment has changed
  def setCommentTo(cell: Cell, name: RichName, typ: CellType, notes: List[NonEmptyList[String]]): Boolean = {
    // Lines inside a group are joined by newlines, groups by blank lines, with a leading blank
    // line, e.g. groups ("x") and ("y", "z") give "\n\nx\n\ny\nz"; since the stack is newest
    // first, the innermost column's notes come first.
    val noteComment = if (notes.isEmpty) "" else notes.map(_.toList.mkString("\n")).mkString("\n\n", "\n\n", "")
    val commentString = s"${name.codeName}\n${typ.toReadableString(0)}$noteComment"
    setStringCommentTo(cell, commentString)
  }

  // create a new excel Workbook
  def createWorkbook(excelMeta: ExcelFileMeta): Try[Workbook] = {
    info(s"start creating workbook from Excel meta: ${excelMeta.wrapperName.toInfoString}")
    trace(s"meta: $excelMeta")
    // A new workbook starts as an empty XSSFWorkbook (xlsx), and the changed flag is dropped
    // because everything in it is new.
    val res = doExpandWorkbook(new XSSFWorkbook, excelMeta)
    info(s"end creating workbook from Excel meta: ${excelMeta.wrapperName.toInfoString}")
    trace(s"res: $res")
    res.map(_._1)
  }

  def expandWorkbook(workbook: Workbook, excelMeta: ExcelFileMeta): Try[(Workbook, Boolean)] = {
    info(s"start expanding workbook from Excel meta: ${excelMeta.wrapperName.toInfoString}")
    trace(s"meta: $excelMeta")
    trace(s"workbook: $workbook")
    val res = doExpandWorkbook(workbook, excelMeta)
    info(s"end expanding workbook from Excel meta: ${excelMeta.wrapperName.toInfoString}")
    trace(s"res: $res")
    res
  }

  // expand workbook according to the Excel meta
  // sheets/column not relevant to the Excel meta will remain unchanged.
  // return true if sth changed.
  def doExpandWorkbook(workbook: Workbook, excelMeta: ExcelFileMeta): Try[(Workbook, Boolean)] = Try {
    // One text-format ("@") style is created per run and shared by every new cell and default
    // column style, so typed values stay text.
    val fmt = workbook.createDataFormat
    val textStyle = workbook.createCellStyle()
    textStyle.setDataFormat(fmt.getFormat("@"))

    val baseChanged = doExpandBaseSheets(workbook, textStyle, excelMeta.baseSheets)
    val tagRowIndex = if (dependentSheetTagRowIndex < 1) {
      warn(s"illegal dependent sheet tag row index $dependentSheetTagRowIndex, reset to 1")
      1
    } else {
      dependentSheetTagRowIndex
    }
    // All dependent sheets are expanded by map before the fold, so no sheet is skipped once one
    // reports a change; each needs an ID column.
    val depChanged = excelMeta.internalDependentSheets.map { case (_, sheetMeta) =>
      val name = sheetMeta.fullSheetName.toReadableString
      expandSingleTableSheet(workbook, textStyle, name, sheetMeta.columns, tagRowIndex, needID = true)
    }.fold(false)(_ || _)

    (workbook, baseChanged || depChanged)
  }

  // expand Base sheets according to the Excel meta.
  // return true if sth changed.
  def doExpandBaseSheets(workbook: Workbook, cellStyle: CellStyle, sheets: List[BaseSheetMeta]): Boolean = {
    val tagRowIndex = if (tableSheetTagRowIndex < 1) {
      warn(s"illegal table sheet tag row index $tableSheetTagRowIndex, reset to 1")
      1
    } else {
      tableSheetTagRowIndex
    }
    // The expansion call is written before "|| hasChange" in each case so it always runs;
    // reversing the operands would stop expanding sheets after the first change.
    sheets.foldLeft(false) { (hasChange, s) =>
      s match {
        case SingleSheetMeta(ss, style, columns, _) =>
          val thisHasChange = style match {
            case SheetStyles.Section =>
              val name = convertSectionSheetName(ss)
              expandSingleSectionSheet(workbook, cellStyle, name, columns)
            case SheetStyles.Table =>
              val name = convertTableSheetName(ss)
              expandSingleTableSheet(workbook, cellStyle, name, columns, tagRowIndex, needID = false)
          }
          thisHasChange || hasChange
        case ExpandNonRepeatedSheetMeta(_, sheets) =>
          doExpandBaseSheets(workbook, cellStyle, sheets) || hasChange
        case ExpandRepeatedSheetMeta(_, sheets) =>
          // Only the first arraySize elements of a repeated group get sheets; extra elements are
          // ignored.
          val thisHasChange = sheets.take(arraySize).map(enr => doExpandBaseSheets(workbook, cellStyle, enr.sheets)).fold(false)(_ || _)
          thisHasChange || hasChange
      }
    }
  }

  // expand a column described by ColumnMeta
  // return true if sth changed.
  def expandColumn(columnMeta: ColumnMeta,
                   findCellByName: String => Option[Cell],
                   createNextEmptyCell: () => Cell,
                   noteStack: List[NonEmptyList[String]]): Boolean = {
    columnMeta match {
      case meta: AtomColumnMeta =>
        // An atom column is matched on its readable name; an existing cell only has its comment
        // refreshed and counts as changed only if the comment text differs.
        findCellByName(meta.readableName) match {
          case Some(cell) =>
            setCommentTo(cell, meta.name, meta.typ, noteStack.push(meta.notes))
          case None =>
            val cell = createNextEmptyCell()
            val cellValue = meta.readableName
            cell.setCellValue(cellValue)
            setCommentTo(cell, meta.name, meta.typ, noteStack.push(meta.notes))
            // Width uses the GBK byte length plus one, in POI's 1/256-character units, e.g. "id"
            // gives (2 + 1) * 256 = 768; the width is only ever enlarged.
            val contentWidth = (cellValue.getBytes("GBK").length + 1) * 256 // width of 1 English char
            val sheet = cell.getSheet
            val colIdx = cell.getColumnIndex
            if (contentWidth > sheet.getColumnWidth(colIdx)) {
              // only enlarge
              sheet.setColumnWidth(colIdx, contentWidth)
            }
            info(s"create new cell: ${meta.fullName.toInfoString}")
            true
        }
      case field: ColumnMetas.Compound.RepeatedExpandMessageField =>
        // Notes of a compound field are pushed before descending, so nested columns show their
        // parents' notes too.
        field.subColumns.take(arraySize).map(subC => expandColumn(subC, findCellByName, createNextEmptyCell, noteStack.push(field.notes))).fold(false)(_ || _)
      case meta: CompoundColumnMeta =>
        meta.subColumns.map(subC => expandColumn(subC, findCellByName, createNextEmptyCell, noteStack.push(meta.notes))).fold(false)(_ || _)
    }
  }

  type CellCreator = () => Cell

  // expand a single sheet described by ColumnMeta
  // return true if sth changed
  def expandSingleSheet(name: String,
                        columnMetas: List[ColumnMeta],
                        needID: Boolean,
                        findCellByName: String => Option[Cell],
                        createNextEmptyCell: CellCreator): Boolean = {
    // check ID
    var hasChangeID = false
    // The ID cell is handled before any column, so on a new sheet it takes the first position; an
    // existing one only has its comment checked.
    if (needID) {
      val idComment = s"ref ID of ($name)"
      findCellByName(IDTag) match {
        case None =>
          val idCell = createNextEmptyCell()
          idCell.setCellValue(IDTag)
          setStringCommentTo(idCell, idComment)
          info(s"create new cell: $IDTag")
          hasChangeID = true
        case Some(idCell) =>
          hasChangeID = setStringCommentTo(idCell, idComment)
      }
    }

    // check columns
    val colsChangeStats = columnMetas.map(colMeta => expandColumn(colMeta, findCellByName, createNextEmptyCell, Nil))

    hasChangeID || colsChangeStats.fold(false)(_ || _)
  }

  def nextCellCreatorForSectionSheet(sheet: Sheet, cellStyle: CellStyle): CellCreator = {
    () => {
      // Each new entry is a fresh row after the last one, with row 0 used when absent; column 0
      // holds the tag and column 1 the value, and only the tag cell is returned for naming.
      val row = if (sheet.getRow(0) == null) {
        debug(s"create new row at index 0")
        sheet.createRow(0)
      } else {
        debug(s"create new row at index ${sheet.getLastRowNum + 1}")
        sheet.createRow(sheet.getLastRowNum + 1)
      }
      val newCellTag = row.createCell(0)
      val newCellVal = row.createCell(1)

      newCellTag.setCellStyle(cellStyle)
      newCellTag.setCellValue("")
      newCellVal.setCellStyle(cellStyle)
      newCellVal.setCellValue("")
      sheet.setDefaultColumnStyle(0, cellStyle)
      sheet.setDefaultColumnStyle(1, cellStyle)
      newCellTag
    }
  }

  def nextCellCreatorForTableSheet(sheet: Sheet, firstRow: Row, cellStyle: CellStyle): CellCreator = {
    () => {
      // getLastCellNum is one past the last cell index, so new columns append after the last
      // header; when column 0 is empty or the row has no cells, the cell goes in column A.
      val zeroCell = firstRow.getCell(0)
      val cellNum = firstRow.getLastCellNum

      val cell = if (zeroCell != null && cellNum > 0) {
        debug(s"create new column at ${convertColumnString(cellNum)}")
        firstRow.createCell(cellNum)
      } else {
        debug(s"create new column at A")
        firstRow.createCell(0)
      }
      sheet.setDefaultColumnStyle(cell.getColumnIndex, cellStyle)
      cell
    }
  }

  // expand table sheet according to ColumnMeta
  // return true if sth changed.
  def expandSingleTableSheet(workbook: Workbook,
                             cellStyle: CellStyle,
                             name: String,
                             columnMetas: List[ColumnMeta],
                             tagRowIndex: Int,
                             needID: Boolean): Boolean = {
    // The 1-based tag row index maps to row index tagRowIndex - 1.
    assert(tagRowIndex >= 1)
    debug(s"start expanding table sheet: $name")
    val originSheet = Option(workbook.getSheet(name))
    trace(s"original table sheet with name $name is: $originSheet")
    val sheet = originSheet.getOrElse {
      info(s"create new table sheet with name $name")
      workbook.createSheet(name)
    }
    val firstRow = Option(sheet.getRow(tagRowIndex - 1)).getOrElse(sheet.createRow(tagRowIndex - 1))
    // Only cells whose value can be read as a string become header keys; others, such as numeric
    // cells that make POI throw, are skipped, and with duplicate text the last cell wins.
    val cellContentMap = firstRow.asScala.flatMap { cell =>
      Try(cell.getStringCellValue).map(_ -> cell).toOption.toList
    }.toMap
    trace(s"column info: ${cellContentMap.mkString(", ")}")
    val creator = nextCellCreatorForTableSheet(sheet, firstRow, cellStyle)
    expandSingleSheet(name, columnMetas, needID, cellContentMap.get, creator)
  }

  // expand section sheet according to ColumnMeta
  // return true if sth changed.
  def expandSingleSectionSheet(workbook: Workbook,
                               cellStyle: CellStyle,
                               name: String,
                               columnMetas: List[ColumnMeta]): Boolean = {
    debug(s"start expanding section sheet: $name")
    val originSheet = Option(workbook.getSheet(name))
    trace(s"original section sheet with name $name is: $originSheet")
    val sheet = originSheet.getOrElse {
      info(s"create new section sheet with name $name")
      workbook.createSheet(name)
    }

    // In a section sheet the keys come from column 0 of every row, one entry per row.
    val cellContentMap = sheet.asScala.toList.flatMap { row =>
      val cellOpt = Option(row.getCell(0))
      val optPair = cellOpt.flatMap { cell =>
        Try(cell.getStringCellValue).toOption.map(_ -> cell)
      }
      optPair.toList
    }.toMap
    trace(s"row info: ${cellContentMap.mkString(", ")}")
    val creator = nextCellCreatorForSectionSheet(sheet, cellStyle)
    expandSingleSheet(name, columnMetas, needID = false, cellContentMap.get, creator)
  }

  // create a new file according to Excel meta.
  def createExcelFile(excelMeta: ExcelFileMeta, outputFile: File): Try[Unit] = Try {
    // Parent folders are created first; .get rethrows any build failure so the outer Try returns
    // it.
    Option(outputFile.getParentFile).foreach(_.mkdirs())
    val workbook = createWorkbook(excelMeta).get

    // write output
    val fos = new FileOutputStream(outputFile)
    try workbook.write(fos) finally fos.close()
  }

  // update an existing file according to Excel meta.
  def expandExcelFile(excelMeta: ExcelFileMeta, inputFile: File, outputFile: File): Try[Unit] = {
    for {
      // The workbook is opened from the file returned by copyTempFile rather than from inputFile.
      file <- copyTempFile(inputFile)
      workbook = WorkbookFactory.create(file)
      (_, hasChange) <- expandWorkbook(workbook, excelMeta).recoverWith { case thw => workbook.close(); Failure(thw) }
      _ <- Try {
        // write output if changed
        try if (hasChange) {
          val fos = new FileOutputStream(outputFile)
          try workbook.write(fos) finally fos.close()
        } else {
          Files.copy(Paths.get(inputFile.getPath), Paths.get(outputFile.getPath), StandardCopyOption.REPLACE_EXISTING)
          info(s"file ${inputFile.getPath} has no changes")
        } finally workbook.close()
      }
    } yield ()
  }
}

/**
 * Factory that passes its three settings to the class constructor.
 */
object ExcelCreator extends Serializable {
  def apply(tableSheetTagRowIndex: Int, dependentSheetTagRowIndex: Int, arraySize: Int): ExcelCreator =
    new ExcelCreator(tableSheetTagRowIndex,
      dependentSheetTagRowIndex, arraySize)
}
