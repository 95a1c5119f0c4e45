package org.welvelix.onlyoffice;

/**
 * Told what happens to the documents of the editors.
 */
public interface OnlyofficeEditorListener {

  /**
   * A document got new content.
   */
  void onSaved(DocumentStatus status);

  /**
   * A document's content was written while editors may be open on it.
   */
  void onContentUpdatedOutsideEditor(DocumentStatus status);
}
