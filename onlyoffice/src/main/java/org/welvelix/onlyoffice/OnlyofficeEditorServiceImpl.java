/*
 * Runs the document builder as an external process, writes uploaded bytes into a document's
 * content and tells listeners. runDocBuilderScript wraps the caller's script between
 * open-or-create and save-and-close calls. It writes the script and the given files into a new
 * temporary folder, runs the builder there and returns the saved output, and the folder is deleted
 * whatever the outcome. updateContent writes the upload into the document's jcr:data as the given
 * user, removes the upload, then calls each listener's two callbacks in turn.
 */
package org.welvelix.onlyoffice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.json.JSONObject.quote;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.upload.UploadService;

/**
 * The office editors' service: runs the document builder, stores new content and tells the listeners.
 */
public class OnlyofficeEditorServiceImpl implements OnlyofficeEditorService {

  private final RepositoryService repositoryService;

  private final UploadService uploadService;

  /**
   * Copy-on-write lets listeners be added while another thread is looping over them to notify
   * them.
   */
  private final List<OnlyofficeEditorListener> listeners = new CopyOnWriteArrayList<>();

  public OnlyofficeEditorServiceImpl(RepositoryService repositoryService, UploadService uploadService) {
    this.repositoryService = repositoryService;
    this.uploadService = uploadService;
  }

  @Override
  public void addListener(OnlyofficeEditorListener listener) {
    listeners.add(listener);
  }

  @Override
  public byte[] runDocBuilderScript(String script,
                                    Map<String, byte[]> files,
                                    String sourceName,
                                    String outputType,
                                    String userId) {
    String output = "output." + outputType;
    // With sourceName a.docx and outputType pdf the script reads: builder.OpenFile("a.docx"); the
    // caller's script; builder.SaveFile("pdf", "output.pdf"); builder.CloseFile(). quote escapes
    // each name as a string literal.
    String framed = (sourceName == null ? "builder.CreateFile(" + quote(outputType) : "builder.OpenFile(" + quote(sourceName))
        + ");\n" + script + "\nbuilder.SaveFile(" + quote(outputType) + ", " + quote(output) + ");\nbuilder.CloseFile();\n";
    File folder = null;
    try {
      folder = Files.createTempDirectory("docbuilder-").toFile();
      Path scriptFile = folder.toPath().resolve("script.js");
      Files.writeString(scriptFile, framed);
      for (Map.Entry<String, byte[]> file : files.entrySet()) {
        // Each file key is resolved inside the folder as given, and the source document must be
        // one of these files under sourceName.
        Files.write(folder.toPath().resolve(file.getKey()), file.getValue());
      }
      // The executable comes from the onlyoffice.docbuilder.path property, or docbuilder on the
      // PATH by default. Standard output is discarded so it can never fill a pipe.
      Process process = new ProcessBuilder(System.getProperty("onlyoffice.docbuilder.path", "docbuilder"), scriptFile.toString())
          .directory(folder).redirectOutput(Redirect.DISCARD).start();
      // Standard error is read to its end before waiting on the process, so the builder cannot
      // block on a full pipe. Its text goes into any failure message.
      String errors = new String(process.getErrorStream().readAllBytes(), UTF_8);
      int exit = process.waitFor();
      Path saved = folder.toPath().resolve(output);
      // A zero exit that wrote no output.<type> file is still a failure.
      if (exit != 0 || !Files.isRegularFile(saved)) {
        throw new IllegalStateException("The document builder " + (exit != 0 ? "failed (exit " + exit + ")" : "saved nothing")
            + ": " + errors);
      }
      return Files.readAllBytes(saved);
    } catch (IOException e) {
      throw new IllegalStateException("The document builder could not run: " + e.getMessage(), e);
    } catch (InterruptedException e) {
      // The interrupt flag is set again so callers up the stack still see the interruption.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("The document builder run was interrupted", e);
    } finally {
      if (folder != null) {
        delete(folder);
      }
    }
  }

  @Override
  public void updateContent(String docId, String uploadId, String userId) throws RepositoryException, IOException {
    // The content is written in a session of the given user, not of the system.
    SessionProvider provider = new SessionProvider(new ConversationState(new Identity(userId)));
    try (InputStream data = Files.newInputStream(Path.of(uploadService.getUploadResource(uploadId).getStoreLocation()))) {
      Session session = provider.getSession("collaboration", repositoryService.getCurrentRepository());
      // docId is the node's UUID, and the node must have a jcr:content child.
      Node content = session.getNodeByUUID(docId).getNode("jcr:content");
      content.setProperty("jcr:data", session.getValueFactory().createBinary(data));
      content.setProperty("jcr:lastModified", Calendar.getInstance());
      session.save();
    } finally {
      // The provider is closed even when the write fails. In that case the upload is kept and no
      // listener is told, since those steps follow only a successful save.
      provider.close();
    }
    uploadService.removeUploadResource(uploadId);
    // No editor key is set, which marks the write as made outside any editor.
    DocumentStatus status = new DocumentStatus.Builder().config(new Config(docId)).userId(userId).build();
    for (OnlyofficeEditorListener listener : listeners) {
      listener.onSaved(status);
      listener.onContentUpdatedOutsideEditor(status);
    }
  }

  @Override
  public String getEditorLink(String docId) {
    // The editor address comes from the onlyoffice.editor.url property, with the document id
    // appended as a query parameter.
    return System.getProperty("onlyoffice.editor.url", "http://localhost:8080/portal/oeditor") + "?docId=" + docId;
  }

  /**
   * Deletes depth first. listFiles returns null for a plain file, so recursion stops there.
   */
  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }
}
