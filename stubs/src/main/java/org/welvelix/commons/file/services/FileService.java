// Stand-in for the platform's file service: files kept in memory by id.
package org.welvelix.commons.file.services;

import java.util.ArrayList;
import java.util.List;

public class FileService {

  /** A stored file. */
  public record FileItem(String name, String mimeType, byte[] content) {
  }

  private final List<FileItem> files = new ArrayList<>();

  /** Stores a file; returns its id. */
  public synchronized long writeFile(FileItem file) {
    files.add(file);
    return files.size();
  }

  public synchronized FileItem getFile(long fileId) {
    return files.get((int) fileId - 1);
  }
}
