// Stand-in for the platform's upload service: keeps uploads as temporary files, by upload id.
package org.welvelix.upload;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadService {

  private final Map<String, UploadResource> uploads = new ConcurrentHashMap<>();

  public void createUploadResource(String uploadId, String fileName, String mimeType, InputStream content) throws IOException {
    Path file = Files.createTempFile("upload-", null);
    Files.copy(content, file, StandardCopyOption.REPLACE_EXISTING);
    uploads.put(uploadId, new UploadResource(file.toString(), fileName, mimeType));
  }

  public UploadResource getUploadResource(String uploadId) {
    return uploads.get(uploadId);
  }

  public void removeUploadResource(String uploadId) {
    UploadResource upload = uploads.remove(uploadId);
    if (upload != null) {
      Path.of(upload.getStoreLocation()).toFile().delete();
    }
  }
}
