/*
 * Turns workbook bytes into cell models. read parses an A1 range and loads the whole workbook
 * through WorkbookFactory. It then records every sheet's used range, picks the named or active
 * sheet, and returns that sheet's non-empty cells inside the part of the range that holds data.
 * sheetNames lists sheet names either by loading the workbook or, for .xlsx, by parsing only the
 * package's workbook part. Both entry points share the static READS semaphore: each takes its
 * permit through acquire before parsing and returns it in a finally block, so reads through this
 * class wait on one another.
 */
package org.welvelix.onlyoffice.mcp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ooxml.POIXMLTypeLoader;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagePart;
import org.apache.poi.openxml4j.opc.PackageRelationshipTypes;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.RecordFormatException;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.WorkbookDocument;
import org.welvelix.onlyoffice.mcp.model.SpreadsheetCellModel;
import org.welvelix.onlyoffice.mcp.model.SpreadsheetCellsModel;
import org.welvelix.onlyoffice.mcp.model.SpreadsheetSheetModel;

/**
 * Reads the cells of an .xlsx or .xls workbook, one workbook at a time.
 */
public class SpreadsheetCellReader {

  /** The one permit a workbook is read under: workbooks are loaded whole in memory. */
  public static final Semaphore READS = new Semaphore(1);

  /**
   * Cell budget for one read. Rows are never split, so the first row is always kept whole, even if
   * it alone has more than 2000 cells.
   */
  private static final int MAX_CELLS = 2000;

  /**
   * 20 * 1024 * 1024 = 20,971,520 bytes, applied only to .xlsx content in sheetNames.
   */
  private static final int MAX_XLSX_FOR_SHEETS = 20 * 1024 * 1024;

  private SpreadsheetCellReader() {
  }

  /**
   * Reads a range (A1 notation, may be prefixed by its sheet; A1 when null) of a sheet (the active one
   * when null), clipped to the cells the sheet holds and cut at a whole row after 2000 cells.
   */
  public static SpreadsheetCellsModel read(String id, String fileName, byte[] content, String sheet, String range) {
    AreaReference area;
    try {
      // A null range becomes A1, a one-cell area. Any parse failure becomes the message below, and
      // the cause is dropped.
      area = new AreaReference(range == null ? "A1" : range.trim(), SpreadsheetVersion.EXCEL2007);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("The range '" + range + "' is not in A1 notation, such as B2:D10.");
    }
    CellReference from = area.getFirstCell();
    CellReference to = area.getLastCell();
    // A sheet prefix in the range wins over the sheet argument: "Sheet2!A1:B3" reads Sheet2
    // whatever sheet says.
    String wanted = from.getSheetName() != null ? from.getSheetName() : sheet;
    // This is taken before the try, so if acquire throws there is no permit to release. From here
    // on, the finally block releases it on every path.
    acquire();
    try (Workbook workbook = open(content, "Document " + id + " (" + fileName + ")")) {
      List<String> names = new ArrayList<>();
      List<SpreadsheetSheetModel> sheets = new ArrayList<>();
      // Every sheet is scanned for its used range, including sheets that are not read, so the
      // result describes the whole workbook with the active sheet flagged.
      for (Sheet s : workbook) {
        CellRangeAddress used = usedRange(s);
        names.add(s.getSheetName());
        sheets.add(new SpreadsheetSheetModel(s.getSheetName(),
                                             used == null ? null : used.formatAsString(),
                                             workbook.getSheetIndex(s) == workbook.getActiveSheetIndex()));
      }
      // An exact name match is preferred, then a trimmed, case-insensitive one, so "data" finds
      // "Data ". A null result leads to the message listing every sheet.
      String name = wanted == null ? workbook.getSheetName(workbook.getActiveSheetIndex())
                                   : findSheetName(names, wanted);
      if (name == null) {
        throw new IllegalArgumentException("There is no sheet '" + wanted + "'. The sheets are: "
            + String.join(", ", names) + ".");
      }
      Sheet s = workbook.getSheet(name);
      CellRangeAddress used = usedRange(s);
      // The corners may come in any order. "D10:B2" becomes rows 1..9 and columns 1..3
      // (zero-based), the same as B2:D10.
      CellRangeAddress want = new CellRangeAddress(Math.min(from.getRow(), to.getRow()),
                                                   Math.max(from.getRow(), to.getRow()),
                                                   Math.min(from.getCol(), to.getCol()),
                                                   Math.max(from.getCol(), to.getCol()));
      List<SpreadsheetCellModel> cells = new ArrayList<>();
      // An empty sheet, or a range wholly outside the sheet's cells, returns no cells and a null
      // range, still with the sheet list.
      if (used == null || !used.intersects(want)) {
        return new SpreadsheetCellsModel(name, null, cells, List.of(), false, null, sheets);
      }
      // This is the intersection of the request and the used range. A1:Z100 against a used B3:D20
      // reads only B3:D20, so a huge request on a small sheet walks only the used cells.
      CellRangeAddress clip = new CellRangeAddress(Math.max(want.getFirstRow(), used.getFirstRow()),
                                                   Math.min(want.getLastRow(), used.getLastRow()),
                                                   Math.max(want.getFirstColumn(), used.getFirstColumn()),
                                                   Math.min(want.getLastColumn(), used.getLastColumn()));
      DataFormatter formatter = new DataFormatter();
      // Formula cells are formatted from their cached results rather than evaluated, so the text
      // shows the workbook's last calculation.
      formatter.setUseCachedValuesForFormulaCells(true);
      String next = null;
      // The loop ends at the first row that doesn't fit, because next is set there.
      for (int r = clip.getFirstRow(); r <= clip.getLastRow() && next == null; r++) {
        Row row = s.getRow(r);
        List<SpreadsheetCellModel> rowCells = new ArrayList<>();
        // A missing row yields no cells. Missing cells, and cells that cell() judges empty, are
        // skipped, so the result is sparse.
        for (int c = clip.getFirstColumn(); row != null && c <= clip.getLastColumn(); c++) {
          SpreadsheetCellModel cell = row.getCell(c) == null ? null : cell(row.getCell(c), formatter);
          if (cell != null) {
            rowCells.add(cell);
          }
        }
        // Worked case: with 1990 cells kept and a row of 15, the total 2005 exceeds 2000. That row
        // through the clip's last row becomes next, formatted with the sheet name prefixed, and
        // the row itself is not added.
        if (!cells.isEmpty() && cells.size() + rowCells.size() > MAX_CELLS) {
          CellRangeAddress rest = new CellRangeAddress(r, clip.getLastRow(), clip.getFirstColumn(), clip.getLastColumn());
          next = rest.formatAsString(name, false);
        } else {
          cells.addAll(rowCells);
        }
      }
      // Any merged region that overlaps the clip is listed in full, even where it reaches outside
      // the clip.
      List<String> merged = s.getMergedRegions()
                             .stream()
                             .filter(m -> m.intersects(clip))
                             .map(CellRangeAddress::formatAsString)
                             .toList();
      // truncated is derived from next, so the two always agree.
      return new SpreadsheetCellsModel(name, clip.formatAsString(), cells, merged, next != null, next, sheets);
    } catch (IOException e) {
      // open already turns its own IOExceptions into IllegalArgumentException, so what arrives
      // here comes from closing the workbook.
      throw new UncheckedIOException(e);
    } finally {
      READS.release();
    }
  }

  /**
   * Lists the sheets of a workbook in order. An .xlsx's are read from its workbook part alone (macro
   * and dialog sheets left out), and only up to 20 MiB.
   */
  public static List<String> sheetNames(byte[] content) {
    // The type is judged from the content's leading bytes, not the file name. Anything other than
    // OOXML, including .xls, goes through the full loader.
    boolean xlsx = FileMagic.valueOf(content) == FileMagic.OOXML;
    // This check comes before acquire, so an oversized .xlsx is rejected without waiting for the
    // permit.
    if (xlsx && content.length > MAX_XLSX_FOR_SHEETS) {
      throw new IllegalArgumentException("The spreadsheet is too large to find its sheets in. Leave out 'sheet' "
          + "to write in its active sheet.");
    }
    acquire();
    try {
      if (!xlsx) {
        List<String> names = new ArrayList<>();
        open(content, "The document").forEach(s -> names.add(s.getSheetName()));
        return names;
      }
      return xlsxSheetNames(content);
    } finally {
      READS.release();
    }
  }

  /**
   * @return the name of names that is wanted, else the one equal to it ignoring case and surrounding
   *         spaces, else null
   */
  public static String findSheetName(List<String> names, String wanted) {
    // wanted must not be null: the fallback calls trim on it.
    return names.contains(wanted) ? wanted
                                  : names.stream().filter(n -> n.trim().equalsIgnoreCase(wanted.trim())).findFirst().orElse(null);
  }

  private static void acquire() {
    try {
      // Waits up to 10 seconds for the permit. An interrupt restores the thread's interrupt flag
      // and then, like a timeout, ends in the exception below.
      if (READS.tryAcquire(10, TimeUnit.SECONDS)) {
        return;
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    throw new IllegalStateException("Another spreadsheet is being read right now. Call again in a moment.");
  }

  private static List<String> xlsxSheetNames(byte[] content) {
    try {
      OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(content));
      try {
        // The workbook part is reached through the first core-document relationship of the
        // package.
        PackagePart book = pkg.getPart(pkg.getRelationshipsByType(PackageRelationshipTypes.CORE_DOCUMENT)
                                          .getRelationship(0));
        List<String> names = new ArrayList<>();
        for (CTSheet s : WorkbookDocument.Factory.parse(book.getInputStream(), POIXMLTypeLoader.DEFAULT_XML_OPTIONS)
                                                 .getWorkbook()
                                                 .getSheets()
                                                 .getSheetArray()) {
          // Each sheet entry's id names a relationship whose type separates worksheets and
          // chartsheets from the other sheet kinds, which are skipped.
          String type = book.getRelationship(s.getId()).getRelationshipType();
          if (type.endsWith("/worksheet") || type.endsWith("/chartsheet")) {
            names.add(s.getName());
          }
        }
        return names;
      } finally {
        // revert closes the package without writing anything back, on success and on failure.
        pkg.revert();
      }
    } catch (RecordFormatException e) {
      throw new IllegalArgumentException("The spreadsheet holds more cells than its sheets can be found in. "
          + "Leave out 'sheet' to write in its active sheet.");
    } catch (Exception e) {
      // Any other failure while opening or parsing reports the content as not a workbook, keeping
      // the cause.
      throw notAWorkbook("The document", e);
    }
  }

  private static Workbook open(byte[] content, String what) {
    try {
      // Loads the whole workbook into memory. The caller owns it and must close it.
      return WorkbookFactory.create(new ByteArrayInputStream(content));
    } catch (RecordFormatException e) {
      throw new IllegalArgumentException("The spreadsheet holds more cells than can be read from it. Read its text "
          + "with get_document_content_by_id instead.");
    } catch (IOException | RuntimeException e) {
      throw notAWorkbook(what, e);
    }
  }

  private static IllegalArgumentException notAWorkbook(String what, Exception cause) {
    return new IllegalArgumentException(what + " is not an Excel workbook (.xlsx or .xls). Convert it with "
        + "convert_document first.", cause);
  }

  private static CellRangeAddress usedRange(Sheet sheet) {
    // firstCol starts at Integer.MAX_VALUE so that the first non-empty row sets it through min.
    int firstRow = -1, lastRow = -1, firstCol = Integer.MAX_VALUE, lastCol = -1;
    for (Row row : sheet) {
      // getFirstCellNum is -1 for a row with no cells, and such a row is skipped. getLastCellNum
      // is one past the last cell, hence the -1: cells in B..D give 1 and 4, so columns 1..3.
      if (row.getFirstCellNum() >= 0) {
        firstRow = firstRow < 0 ? row.getRowNum() : firstRow;
        lastRow = row.getRowNum();
        firstCol = Math.min(firstCol, row.getFirstCellNum());
        lastCol = Math.max(lastCol, row.getLastCellNum() - 1);
      }
    }
    // null means no row of the sheet holds any cell.
    return firstRow < 0 ? null : new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
  }

  private static SpreadsheetCellModel cell(Cell cell, DataFormatter formatter) {
    // A formula comes back with a leading "=", for example "=SUM(A1:A3)", and the value's type is
    // then taken from the cached result.
    String formula = cell.getCellType() == CellType.FORMULA ? "=" + cell.getCellFormula() : null;
    CellType type = formula == null ? cell.getCellType() : cell.getCachedFormulaResultType();
    String text = formatter.formatCellValue(cell);
    Object value = switch (type) {
    case STRING -> cell.getStringCellValue();
    case BOOLEAN -> cell.getBooleanCellValue();
    // Date-formatted numbers become ISO local date-time text from LocalDateTime.toString; other
    // numbers go through number().
    case NUMERIC -> DateUtil.isCellDateFormatted(cell) ? cell.getLocalDateTimeCellValue().toString()
                                                       : number(cell.getNumericCellValue());
    // Errors keep their printed form, such as #DIV/0!.
    case ERROR -> text;
    default -> null;
    };
    // Blank cells and empty strings are dropped, but a formula cell is kept even when its cached
    // result is empty.
    if (formula == null && (value == null || "".equals(value))) {
      return null;
    }
    // text is sent only when it differs from the value: 42 printed as "42" gives null, while 0.5
    // shown as "50%" keeps "50%".
    return new SpreadsheetCellModel(cell.getAddress().formatAsString(),
                                    value,
                                    text.equals(String.valueOf(value)) ? null : text,
                                    formula);
  }

  private static Object number(double value) {
    // Whole numbers become long, so 3.0 is reported as 3, while 2.5 stays a double.
    return value == (long) value ? (Object) (long) value : value;
  }
}
