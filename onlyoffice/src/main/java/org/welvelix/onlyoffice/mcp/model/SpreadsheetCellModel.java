package org.welvelix.onlyoffice.mcp.model;

/**
 * A cell read from a spreadsheet: its A1 reference, its value (text, number, boolean or ISO date), its
 * printed text when that differs, and its formula.
 */
public record SpreadsheetCellModel(String ref, Object value, String text, String formula) {
}
