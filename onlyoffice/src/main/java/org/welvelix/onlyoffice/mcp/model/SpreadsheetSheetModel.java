package org.welvelix.onlyoffice.mcp.model;

/**
 * A sheet of a workbook: its name, the range its cells span (null when empty) and whether it is active.
 */
public record SpreadsheetSheetModel(String name, String usedRange, boolean active) {
}
