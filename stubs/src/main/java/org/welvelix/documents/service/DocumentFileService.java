// Stand-in for the documents app's file service: stores an upload as a new document of a folder, as the
// system; it records no owner and checks no permission.
package org.welvelix.documents.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.upload.UploadResource;
import org.welvelix.upload.UploadService;

public class DocumentFileService {

  private final RepositoryService repositoryService;

  private final UploadService uploadService;

  public DocumentFileService(RepositoryService repositoryService, UploadService uploadService) {
    this.repositoryService = repositoryService;
    this.uploadService = uploadService;
  }

  /** Makes the upload a document named name in the folder, removes the upload; returns the document id. */
  public String createDocument(String folderId, String name, String uploadId, long userIdentityId) throws RepositoryException,
                                                                                                          IOException {
    UploadResource upload = uploadService.getUploadResource(uploadId);
    SessionProvider provider = SessionProvider.createSystemProvider();
    try (InputStream data = Files.newInputStream(Path.of(upload.getStoreLocation()))) {
      Session session = provider.getSession("collaboration", repositoryService.getCurrentRepository());
      Node document = session.getNodeByUUID(folderId).addNode(name.replaceAll("[/:\\[\\]*|]", "_"), "nt:unstructured");
      document.addMixin("mix:referenceable");
      document.setProperty("exo:title", name);
      Node content = document.addNode("jcr:content", "nt:resource");
      content.setProperty("jcr:data", session.getValueFactory().createBinary(data));
      content.setProperty("jcr:mimeType", upload.getMimeType());
      content.setProperty("jcr:lastModified", Calendar.getInstance());
      session.save();
      uploadService.removeUploadResource(uploadId);
      return document.getUUID();
    } finally {
      provider.close();
    }
  }
}
