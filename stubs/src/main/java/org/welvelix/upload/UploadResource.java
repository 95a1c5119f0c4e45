// Stand-in for the platform's upload resource: a file stored on disk with its name and type.
package org.welvelix.upload;

public class UploadResource {

  private final String storeLocation;

  private final String fileName;

  private final String mimeType;

  public UploadResource(String storeLocation, String fileName, String mimeType) {
    this.storeLocation = storeLocation;
    this.fileName = fileName;
    this.mimeType = mimeType;
  }

  public String getStoreLocation() {
    return storeLocation;
  }

  public String getFileName() {
    return fileName;
  }

  public String getMimeType() {
    return mimeType;
  }
}
