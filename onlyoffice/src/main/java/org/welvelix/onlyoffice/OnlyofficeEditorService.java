package org.welvelix.onlyoffice;

import java.io.IOException;
import java.util.Map;

import javax.jcr.RepositoryException;

/**
 * The office editors: their documents, the document builder and their listeners.
 */
public interface OnlyofficeEditorService {

  void addListener(OnlyofficeEditorListener listener);

  /**
   * Runs a document builder script on the document sourceName (a new one of outputType when null),
   * with the given files beside it, and returns the document it saves as outputType. A run that
   * fails or saves nothing throws an IllegalStateException that says so.
   */
  byte[] runDocBuilderScript(String script,
                             Map<String, byte[]> files,
                             String sourceName,
                             String outputType,
                             String userId);

  /**
   * Makes an upload the content of a document, as the given user, and tells the listeners.
   */
  void updateContent(String docId, String uploadId, String userId) throws RepositoryException, IOException;

  /**
   * @return the address of the document's editor page
   */
  String getEditorLink(String docId);
}
