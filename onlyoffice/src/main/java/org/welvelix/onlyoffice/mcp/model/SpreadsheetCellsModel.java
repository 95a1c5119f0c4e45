package org.welvelix.onlyoffice.mcp.model;

import java.util.List;

/**
 * The cells of a range of a sheet, its merged ranges, the range to read next when the read was cut,
 * and the sheets of the workbook.
 */
public record SpreadsheetCellsModel(String sheet,
                                    String range,
                                    List<SpreadsheetCellModel> cells,
                                    List<String> mergedRanges,
                                    boolean truncated,
                                    String nextRange,
                                    List<SpreadsheetSheetModel> sheets) {
}
