package org.welvelix.onlyoffice.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.RecordFormatException;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.welvelix.onlyoffice.mcp.model.SpreadsheetCellModel;
import org.welvelix.onlyoffice.mcp.model.SpreadsheetCellsModel;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * Tests for reading an .xlsx/.xls cell by cell: the cells of a sheet come back as a list,
 * formulas with their value, dates as ISO text and as printed.
 *
 * The fixtures are built with Apache POI.
 */
public class SpreadsheetCellReaderTest {

  /**
   * A buyer's grid: a title merged over three columns, a delay and a formula that doubles
   * it, a date cell, a rate printed as 50% and an empty text cell. A second sheet, Intro,
   * is left active, so the "active sheet" reading can be checked.
   */
  static byte[] buyerGrid() throws IOException {
    // XSSFWorkbook writes the .xlsx format; the tests name the file "grid.xlsx" to match.
    try (Workbook workbook = new XSSFWorkbook()) {
      Sheet grid = workbook.createSheet("Grille");

      // POI rows and columns are zero-based, so row 1, column 1 is B2 in A1 notation. The last
      // cell set, row 5, column 3, is D6, which makes the used range B2:D6.
      Row title = grid.createRow(1);
      title.createCell(1).setCellValue("Exigences");
      // The rows and columns 1,1,1,3 span B2:D2, which is the one merged range the test expects.
      grid.addMergedRegion(new CellRangeAddress(1, 1, 1, 3));

      Row delay = grid.createRow(2);
      delay.createCell(1).setCellValue("Délai (jours)");
      delay.createCell(2).setCellValue(30);

      Row doubled = grid.createRow(3);
      doubled.createCell(2).setCellFormula("C3*2");

      Row date = grid.createRow(4);
      CellStyle dateStyle = workbook.createCellStyle();
      dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
      date.createCell(2).setCellValue(LocalDateTime.of(2026, 11, 3, 0, 0));
      date.getCell(2).setCellStyle(dateStyle);

      Row rate = grid.createRow(5);
      CellStyle percent = workbook.createCellStyle();
      percent.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("0%"));
      rate.createCell(2).setCellValue(0.5);
      rate.getCell(2).setCellStyle(percent);
      // This empty text cell is never listed among the returned cells, yet it still stretches the
      // used range out to column D.
      rate.createCell(3).setCellValue("");

      Sheet intro = workbook.createSheet("Intro");
      intro.createRow(0).createCell(0).setCellValue("Read me");

      // Evaluating the formulas before writing stores C4's computed result, 60, in the saved file
      // itself.
      workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
      // Index 1 is the second sheet, Intro, so reading with no sheet named lands on Intro rather
      // than Grille.
      workbook.setActiveSheet(1);
      return toBytes(workbook);
    }
  }

  private static byte[] toBytes(Workbook workbook) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    workbook.write(out);
    return out.toByteArray();
  }

  /**
   * toMap throws on a duplicate key, so building this map also checks that no ref comes back
   * twice.
   */
  private static Map<String, SpreadsheetCellModel> byRef(SpreadsheetCellsModel model) {
    return model.cells().stream()
                .collect(Collectors.toMap(SpreadsheetCellModel::ref, Function.identity()));
  }

  @Test
  public void aRangeOfANamedSheetComesBackCellByCell() throws IOException {
    SpreadsheetCellsModel model = SpreadsheetCellReader.read("id", "grid.xlsx", buyerGrid(), "Grille", "B2:D6");

    assertEquals("Grille", model.sheet());
    assertEquals("B2:D6", model.range());
    Map<String, SpreadsheetCellModel> cells = byRef(model);

    // Row by row, column by column.
    assertEquals(List.of("B2", "B3", "C3", "C4", "C5", "C6"),
                 model.cells().stream().map(SpreadsheetCellModel::ref).toList());

    assertEquals("Exigences", cells.get("B2").value());
    // A plain string has no separate printed form, so its text is null.
    assertNull(cells.get("B2").text());

    // The 30 is stored as a double but comes back as the Long 30.
    assertEquals(30L, cells.get("C3").value());

    // A formula comes back with what it computes.
    assertEquals("=C3*2", cells.get("C4").formula());
    assertEquals(60L, cells.get("C4").value());

    // A date comes back as ISO text and as it is printed.
    assertEquals("2026-11-03T00:00", cells.get("C5").value());
    assertEquals("2026-11-03", cells.get("C5").text());

    // A fraction stays a Double. Only its printed text carries the 0% format.
    assertEquals(0.5, cells.get("C6").value());
    assertEquals("50%", cells.get("C6").text());

    assertEquals(List.of("B2:D2"), model.mergedRanges());
    assertFalse(model.truncated());

    // The workbook's sheets come along with the cells.
    assertEquals(2L, model.sheets().size());
    assertFalse(model.sheets().get(0).active());
    assertTrue(model.sheets().get(1).active());
    // The used range runs from B2, the title, to D6, the empty text cell.
    assertEquals("B2:D6", model.sheets().get(0).usedRange());
  }

  @Test
  public void theSheetIsTheActiveOneOrTheOneNamed() throws IOException {
    byte[] grid = buyerGrid();

    // No sheet named: the active one, A1 when no range is named.
    SpreadsheetCellsModel intro = SpreadsheetCellReader.read("id", "grid.xlsx", grid, null, null);
    assertEquals("Intro", intro.sheet());
    // With no range named, the reader falls back to A1.
    assertEquals("A1", intro.range());
    assertEquals("Read me", intro.cells().get(0).value());

    // A sheet named by its name, in any case.
    assertEquals("Grille", SpreadsheetCellReader.read("id", "grid.xlsx", grid, "grille", "C3").sheet());

    // The range may carry its own sheet prefix.
    SpreadsheetCellsModel prefixed = SpreadsheetCellReader.read("id", "grid.xlsx", grid, null, "'Grille'!C3");
    assertEquals("Grille", prefixed.sheet());
    assertEquals(30L, prefixed.cells().get(0).value());
  }

  @Test
  public void aMissingSheetABadRangeAndANonWorkbookAreRefused() throws IOException {
    byte[] grid = buyerGrid();

    // A missing sheet: the message names the sheets that exist.
    IllegalArgumentException missing =
                            assertThrows(IllegalArgumentException.class,
                                         () -> SpreadsheetCellReader.read("id", "grid.xlsx", grid, "Prix", null));
    // The message lists the existing sheets comma-separated, in workbook order.
    assertTrue("names the sheets that do exist — " + missing.getMessage(),
               missing.getMessage().contains("Grille, Intro"));

    // A range in A1 notation, not "row 3".
    IllegalArgumentException range =
                           assertThrows(IllegalArgumentException.class,
                                        () -> SpreadsheetCellReader.read("id", "grid.xlsx", grid, "Grille", "row 3"));
    assertTrue(range.getMessage().contains("A1 notation"));

    // Not an Excel workbook.
    IllegalArgumentException notExcel =
                              assertThrows(IllegalArgumentException.class,
                                           () -> SpreadsheetCellReader.read("id",
                                                                            "notes.txt",
                                                                            "hello".getBytes(),
                                                                            null,
                                                                            null));
    // A file that is not a workbook is pointed to the convert_document tool.
    assertTrue(notExcel.getMessage().contains("convert_document"));
  }

  @Test
  public void aLargeRangeIsCutAtARowAndNamesTheNextRange() throws IOException {
    // 1000 rows × 3 columns of the legacy format.
    byte[] file;
    try (Workbook workbook = new HSSFWorkbook()) {
      Sheet sheet = workbook.createSheet("Data");
      for (int r = 0; r < 1000; r++) {
        Row row = sheet.createRow(r);
        for (int c = 0; c < 3; c++) {
          // Values r*3+c run from 0 to 2999, so each cell is distinct.
          row.createCell(c).setCellValue(r * 3 + c);
        }
      }
      file = toBytes(workbook);
    }

    // The range holds 1000 × 3 = 3000 cells. The first read stops at 666 whole rows, 666 × 3 =
    // 1998 cells, rather than ending partway through row 667.
    SpreadsheetCellsModel first = SpreadsheetCellReader.read("id", "data.xls", file, null, "A1:C1000");
    assertTrue(first.truncated());
    // Cut at a whole row: 666 rows of three.
    assertEquals(1998L, first.cells().size());
    assertEquals("C666", first.cells().get(first.cells().size() - 1).ref());
    // The next range names its sheet.
    assertEquals("Data!A667:C1000", first.nextRange());

    SpreadsheetCellsModel rest = SpreadsheetCellReader.read("id", "data.xls", file, null, first.nextRange());
    assertFalse(rest.truncated());
    // The rest is rows 667 to 1000: 334 × 3 = 1002 cells.
    assertEquals(1002L, rest.cells().size());
  }

  @Test
  public void aWorkbookWithAPartOverTheEngineLimitSaysItIsTooDense() throws IOException {
    byte[] file;
    try (Workbook workbook = new XSSFWorkbook()) {
      workbook.createSheet("Data").createRow(0).createCell(0).setCellValue("x");
      file = toBytes(workbook);
    }

    // POI refusing a record as too long is reported as a spreadsheet too dense to read.
    try (MockedStatic<WorkbookFactory> factory = Mockito.mockStatic(WorkbookFactory.class)) {
      // This mock only intercepts WorkbookFactory.create(InputStream), and only on this thread
      // inside the try. The test relies on the reader opening files through that overload.
      factory.when(() -> WorkbookFactory.create(Mockito.any(InputStream.class)))
             .thenThrow(new RecordFormatException("Tried to read data but the maximum length for this record type "
                     + "is 100,000,000."));

      IllegalArgumentException error =
                                 assertThrows(IllegalArgumentException.class,
                                              () -> SpreadsheetCellReader.read("id", "data.xlsx", file, null, null));
      assertEquals("The spreadsheet holds more cells than can be read from it. Read its text with "
                       + "get_document_content_by_id instead.",
                   error.getMessage());
    }
  }

  @Test
  public void aDenseXlsxIsRefusedAsTooDenseToFindItsSheets() throws IOException {
    byte[] file = xlsxWithSecondSheetAs("application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml",
                                        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet",
                                        0);

    // Opening the package fails as over POI's record limit.
    try (MockedStatic<OPCPackage> pkg = Mockito.mockStatic(OPCPackage.class)) {
      // Here the failure is thrown from OPCPackage.open(InputStream), so listing an .xlsx's sheets
      // goes through that call rather than WorkbookFactory.
      pkg.when(() -> OPCPackage.open(Mockito.any(InputStream.class)))
         .thenThrow(new RecordFormatException("Tried to read data but the maximum length for this record type "
                 + "is 100,000,000."));

      IllegalArgumentException error =
                                 assertThrows(IllegalArgumentException.class,
                                              () -> SpreadsheetCellReader.sheetNames(file));
      assertEquals("The spreadsheet holds more cells than its sheets can be found in. Leave out 'sheet' "
                       + "to write in its active sheet.",
                   error.getMessage());
    }

    // The reader's permit is back: another workbook can be read at once.
    assertEquals(1, SpreadsheetCellReader.READS.availablePermits());
  }

  @Test
  public void anXlsxsSheetNamesWaitForTheReadPermit() throws Exception {
    // Listing an .xlsx's sheet names waits for the read permit too.
    byte[] file = xlsxWithSecondSheetAs("application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml",
                                        "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet",
                                        0);

    // This holds the reader's only permit, so the call under test cannot get it.
    SpreadsheetCellReader.READS.acquire();
    try {
      // Setting the interrupt flag makes any wait for the permit end at once, so the test does not
      // block on the held permit.
      Thread.currentThread().interrupt();
      try {
        IllegalStateException busy =
                              assertThrows(IllegalStateException.class,
                                           () -> SpreadsheetCellReader.sheetNames(file));
        assertEquals("Another spreadsheet is being read right now. Call again in a moment.", busy.getMessage());
      } finally {
        // This clears the interrupt flag so it does not carry into the release or into later
        // tests.
        Thread.interrupted();
      }
    } finally {
      // The release sits in a finally block; a permit left taken would make every later read in
      // this JVM fail as busy.
      SpreadsheetCellReader.READS.release();
    }
    // Once the permit is back, the same file reads normally.
    assertEquals(List.of("Data", "Macro1"), SpreadsheetCellReader.sheetNames(file));
    assertEquals(1, SpreadsheetCellReader.READS.availablePermits());
  }

  @Test
  public void oneWorkbookIsReadAtATime() throws Exception {
    // A read gives its permit back, and a held permit refuses another read.
    byte[] file;
    try (Workbook workbook = new HSSFWorkbook()) {
      workbook.createSheet("Data").createRow(0).createCell(0).setCellValue("x");
      file = toBytes(workbook);
    }

    SpreadsheetCellReader.read("id", "data.xls", file, null, null);
    assertEquals(1, SpreadsheetCellReader.READS.availablePermits());

    SpreadsheetCellReader.READS.acquire();
    try {
      Thread.currentThread().interrupt();
      try {
        IllegalStateException busy =
                              assertThrows(IllegalStateException.class,
                                           () -> SpreadsheetCellReader.read("id", "data.xls", file, null, null));
        assertEquals("Another spreadsheet is being read right now. Call again in a moment.", busy.getMessage());
      } finally {
        Thread.interrupted();
      }
    } finally {
      SpreadsheetCellReader.READS.release();
    }
    assertEquals(1, SpreadsheetCellReader.READS.availablePermits());
  }

  @Test
  public void theNextRangeOfANamedSheetStaysOnThatSheet() throws IOException {
    // The next range keeps the sheet's quoted name, so following it stays on that sheet
    // rather than landing on the active one.
    byte[] file;
    try (Workbook workbook = new HSSFWorkbook()) {
      workbook.createSheet("Intro").createRow(0).createCell(0).setCellValue("Read me");

      // The apostrophe in this name forces the sheet name to be quoted, with the apostrophe
      // doubled, in A1 references.
      Sheet grid = workbook.createSheet("Rob's data");
      for (int r = 0; r < 1000; r++) {
        Row row = grid.createRow(r);
        for (int c = 0; c < 3; c++) {
          row.createCell(c).setCellValue(r * 3 + c);
        }
      }
      // Intro is made active so that a next range without its sheet prefix would read Intro and
      // fail the checks that follow.
      workbook.setActiveSheet(0);
      file = toBytes(workbook);
    }

    SpreadsheetCellsModel first = SpreadsheetCellReader.read("id", "data.xls",
                                                             file,
                                                             null,
                                                             "'Rob''s data'!A1:C1000");
    assertEquals("Rob's data", first.sheet());
    // The next range keeps the quoted form with the doubled apostrophe, 'Rob''s data'.
    assertEquals("'Rob''s data'!A667:C1000", first.nextRange());

    SpreadsheetCellsModel rest = SpreadsheetCellReader.read("id", "data.xls", file, null, first.nextRange());
    assertEquals("Rob's data", rest.sheet());
    assertEquals(1002L, rest.cells().size());
  }

  @Test
  public void sheetNamesAreListedInOrderAndFoundExactlyFirst() throws IOException {
    assertEquals(List.of("Grille", "Intro"), SpreadsheetCellReader.sheetNames(buyerGrid()));

    // Exact before lenient: a name that is itself a case-variant of another resolves
    // to itself.
    assertEquals("grille", SpreadsheetCellReader.findSheetName(List.of("Grille", "grille"), "grille"));

    // Case-insensitive, surrounding whitespace ignored, once nothing is exact.
    assertEquals("Grille", SpreadsheetCellReader.findSheetName(List.of("Grille"), " GRILLE "));
    assertNull(SpreadsheetCellReader.findSheetName(List.of("Grille"), "Prix"));
  }

  @Test
  public void aRangeIsReadOverTheCellsTheSheetHoldsOnly() throws IOException {
    byte[] grid = buyerGrid();

    // A1:XFD1048576 is the largest range a sheet can have; the read is clipped to B2:D6.
    SpreadsheetCellsModel whole = SpreadsheetCellReader.read("id", "grid.xlsx", grid, "Grille", "A1:XFD1048576");
    SpreadsheetCellsModel outside = SpreadsheetCellReader.read("id", "grid.xlsx", grid, "Grille", "Z100:Z200");

    // The range is cut to the cells the sheet holds.
    assertEquals("B2:D6", whole.range());
    assertEquals(List.of("B2", "B3", "C3", "C4", "C5", "C6"),
                 whole.cells().stream().map(SpreadsheetCellModel::ref).toList());

    // Wholly past the content: no range and no cells.
    assertNull(outside.range());
    assertTrue(outside.cells().isEmpty());
  }

  @Test
  public void theSheetNamesOfAnXlsAreReadToo() throws IOException {
    byte[] file;
    try (Workbook workbook = new HSSFWorkbook()) {
      workbook.createSheet("One");
      workbook.createSheet("Two");
      file = toBytes(workbook);
    }
    assertEquals(List.of("One", "Two"), SpreadsheetCellReader.sheetNames(file));
  }

  /**
   * An .xlsx with two sheets, Data and Macro1, whose second sheet's content type and
   * relationship type are swapped for the given ones. The zip is rewritten entry by entry,
   * optionally with a stored part of random bytes of the given size.
   */
  static byte[] xlsxWithSecondSheetAs(String contentType, String relationType, int padding)
                                                                                             throws IOException {
    byte[] plain;
    try (Workbook workbook = new XSSFWorkbook()) {
      workbook.createSheet("Data");
      workbook.createSheet("Macro1");
      plain = toBytes(workbook);
    }

    ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(plain));
         ZipOutputStream out = new ZipOutputStream(rewritten)) {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        // Each part is round-tripped as UTF-8 text. That holds for the XML parts POI writes here,
        // but would corrupt a binary part.
        String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (entry.getName().equals("[Content_Types].xml")) {
          // The literal must match POI's attribute order exactly. If it does not match, replace
          // changes nothing and the second sheet silently stays a worksheet.
          content = content.replace("<Override ContentType=\"application/vnd.openxmlformats-officedocument."
                                        + "spreadsheetml.worksheet+xml\" PartName=\"/xl/worksheets/sheet2.xml\"/>",
                                    "<Override ContentType=\"" + contentType
                                        + "\" PartName=\"/xl/worksheets/sheet2.xml\"/>");
          // Declares a content type for .bin parts.
          content = content.replaceFirst("<Default ",
                                         "<Default ContentType=\"application/octet-stream\" Extension=\"bin\"/>"
                                             + "<Default ");
        } else if (entry.getName().equals("xl/_rels/workbook.xml.rels")) {
          // This pattern relies on Target being written before Type in the relationship element.
          content = content.replaceAll("Target=\"worksheets/sheet2.xml\" Type=\"[^\"]+\"",
                                       "Target=\"worksheets/sheet2.xml\" Type=\"" + relationType + "\"");
        }
        // A fresh entry is created because the content has changed; the copied entry's sizes and
        // CRC would no longer match.
        out.putNextEntry(new ZipEntry(entry.getName()));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }

      // Bulk the file up with an incompressible part of fixed random bytes, stored so the
      // file holds its size.
      if (padding > 0) {
        byte[] noise = new byte[padding];
        // Seed 1 makes the bytes identical on every run, and random bytes do not compress.
        new Random(1).nextBytes(noise);
        ZipEntry pad = new ZipEntry("docProps/padding.bin");
        // A STORED entry must have its size and CRC set before putNextEntry, or ZipOutputStream
        // throws.
        pad.setMethod(ZipEntry.STORED);
        pad.setSize(noise.length);
        CRC32 crc = new CRC32();
        crc.update(noise);
        pad.setCrc(crc.getValue());
        out.putNextEntry(pad);
        out.write(noise);
        out.closeEntry();
      }
    }
    return rewritten.toByteArray();
  }

  @Test
  public void aMacroOrDialogSheetIsNotASheetNameAndALargeXlsxIsRefused() throws IOException {
    // A macro sheet is not listed as a sheet.
    byte[] macro = xlsxWithSecondSheetAs("application/vnd.ms-excel.macrosheet+xml",
                                         "http://schemas.microsoft.com/office/2006/relationships/xlMacrosheet",
                                         0);
    // Neither is a dialog sheet.
    byte[] dialog = xlsxWithSecondSheetAs("application/vnd.openxmlformats-officedocument.spreadsheetml.dialogsheet+xml",
                                          "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
                                              + "/dialogsheet",
                                          0);
    // Over 20 MB: refused.
    byte[] large = xlsxWithSecondSheetAs("application/vnd.openxmlformats-officedocument.spreadsheetml"
                                             + ".worksheet+xml",
                                         "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
                                             + "/worksheet",
                                         20_971_521);
    // Over 4 MB of stored padding: still read.
    byte[] overTheWholeLoadBound = xlsxWithSecondSheetAs("application/vnd.openxmlformats-officedocument.spreadsheetml"
                                                             + ".worksheet+xml",
                                                         "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
                                                             + "/worksheet",
                                                         4_194_305);

    assertEquals(List.of("Data"), SpreadsheetCellReader.sheetNames(macro));
    assertEquals(List.of("Data"), SpreadsheetCellReader.sheetNames(dialog));
    // Unlike macro and dialog sheets, a chart sheet is still listed as a sheet.
    assertEquals(List.of("Data", "Macro1"), SpreadsheetCellReader.sheetNames(
                                                                             xlsxWithSecondSheetAs("application/vnd.openxmlformats-officedocument"
                                                                                 + ".spreadsheetml.chartsheet+xml",
                                                                                                   "http://schemas.openxmlformats.org/officeDocument/2006"
                                                                                                       + "/relationships/chartsheet",
                                                                                                   0)));
    assertEquals(List.of("Data", "Macro1"), SpreadsheetCellReader.sheetNames(overTheWholeLoadBound));

    // This confirms the stored padding really pushed the file over 20 MiB; without it, the refusal
    // below would prove nothing.
    assertTrue(large.length > 20L * 1024 * 1024);
    IllegalArgumentException refused =
                                    assertThrows(IllegalArgumentException.class,
                                                 () -> SpreadsheetCellReader.sheetNames(large));
    // The refusal says how to go on.
    assertTrue(refused.getMessage(), refused.getMessage().contains("Leave out 'sheet'"));
  }
}
