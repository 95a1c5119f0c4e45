// Stand-in for the social attachment service: which files are attached to an object, kept in memory.
package org.welvelix.social.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttachmentService {

  private final Map<String, List<Long>> fileIds = new ConcurrentHashMap<>();

  public void attach(String objectType, String objectId, long fileId) {
    fileIds.computeIfAbsent(objectType + "/" + objectId, key -> new ArrayList<>()).add(fileId);
  }

  /** The ids of the files attached to the object, in the order attached. */
  public List<Long> getAttachmentFileIds(String objectType, String objectId) {
    return fileIds.getOrDefault(objectType + "/" + objectId, List.of());
  }
}
