package org.welvelix.onlyoffice;

/**
 * The document an editor works on.
 */
public class Config {

  private final String docId;

  public Config(String docId) {
    this.docId = docId;
  }

  /**
   * @return the id of the document
   */
  public String getDocId() {
    return docId;
  }
}
