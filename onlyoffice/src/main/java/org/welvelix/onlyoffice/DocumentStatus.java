package org.welvelix.onlyoffice;

/**
 * What an editor, or a write outside any editor, did to a document.
 */
public class DocumentStatus {

  private final Config config;

  private final String key;

  private final String userId;

  protected DocumentStatus(Builder builder) {
    this.config = builder.config;
    this.key = builder.key;
    this.userId = builder.userId;
  }

  /**
   * @return the document
   */
  public Config getConfig() {
    return config;
  }

  /**
   * @return the key of the editor session that wrote, null for a write made outside any editor
   */
  public String getKey() {
    return key;
  }

  /**
   * @return the user who wrote
   */
  public String getUserId() {
    return userId;
  }

  public static class Builder {

    private Config config;

    private String key;

    private String userId;

    public Builder config(Config config) {
      this.config = config;
      return this;
    }

    public Builder key(String key) {
      this.key = key;
      return this;
    }

    public Builder userId(String userId) {
      this.userId = userId;
      return this;
    }

    public DocumentStatus build() {
      return new DocumentStatus(this);
    }
  }
}
