/*
 * Exercises the editor service against a mocked JCR repository and a real UploadService. Three
 * tests run a script through the builder named by the onlyoffice.docbuilder.path system property.
 * A fourth stores an upload into a document node and checks both listener callbacks. restore runs
 * after each test and puts back the property value captured when the test instance was built, so
 * one test's setting doesn't carry into the next.
 */
package org.welvelix.onlyoffice;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.jcr.*;

import org.junit.After;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.upload.UploadService;

public class OnlyofficeEditorServiceImplTest {

  /**
   * This is resolved against the working directory, so the tests need to run where
   * ../stubs/docbuilder exists.
   */
  private static final String BUILDER = Path.of("../stubs/docbuilder").toAbsolutePath().toString();

  /**
   * Read when the instance is built, before any test sets the property, so it holds the value to
   * restore.
   */
  private final String builderPath = System.getProperty("onlyoffice.docbuilder.path");

  private final UploadService uploads = new UploadService();

  private final Repository repository = mock(Repository.class);

  private final OnlyofficeEditorServiceImpl service = new OnlyofficeEditorServiceImpl(new RepositoryService(repository), uploads);

  @After
  public void restore() {
    if (builderPath == null) {
      // An absent property is cleared rather than set, because System.setProperty rejects a null
      // value.
      System.clearProperty("onlyoffice.docbuilder.path");
    } else {
      System.setProperty("onlyoffice.docbuilder.path", builderPath);
    }
  }

  @Test
  public void runDocBuilderScriptGivesTheSavedFileAndRemovesTheWorkFolder() throws Exception {
    System.setProperty("onlyoffice.docbuilder.path", BUILDER);
    // The temp directory's docbuilder- folders are listed before and after, to show the run leaves
    // no work folder behind.
    List<Path> before = workFolders();
    byte[] source = { 1, 2, 3 };
    // The source is expected back byte for byte as the saved output.
    byte[] saved = service.runDocBuilderScript("Api.GetDocument();", Map.of("in.docx", source), "in.docx", "docx", "john");
    assertArrayEquals(source, saved);
    assertEquals(before, workFolders());
  }

  @Test
  public void aSourceNamedAsTheOutputIsSavedAsItIs() {
    System.setProperty("onlyoffice.docbuilder.path", BUILDER);
    byte[] source = { 1, 2, 3 };
    // A source already named as the output comes back unchanged, even with an empty script.
    assertArrayEquals(source, service.runDocBuilderScript("", Map.of("output.docx", source), "output.docx", "docx", "john"));
  }

  @Test
  public void aFailingRunIsAnError() {
    System.setProperty("onlyoffice.docbuilder.path", BUILDER);
    IllegalStateException e = assertThrows(IllegalStateException.class,
                                           () -> service.runDocBuilderScript("", Map.of(), "missing.docx", "docx", "john"));
    assertTrue(e.getMessage(), e.getMessage().contains("no file missing.docx"));
  }

  @Test
  public void updateContentStoresTheUploadAndTellsTheListeners() throws Exception {
    Session session = mock(Session.class);
    Node document = mock(Node.class), content = mock(Node.class);
    ValueFactory values = mock(ValueFactory.class);
    Binary binary = mock(Binary.class);
    // A one-element array lets the answer lambda hand back the bytes it read.
    byte[][] written = new byte[1][];
    when(repository.login(any(Credentials.class), eq("collaboration"))).thenReturn(session);
    when(session.getNodeByUUID("doc1")).thenReturn(document);
    when(document.getNode("jcr:content")).thenReturn(content);
    when(session.getValueFactory()).thenReturn(values);
    // The stream given to createBinary is drained here, so the test sees exactly the bytes the
    // service stored.
    when(values.createBinary(any(InputStream.class))).thenAnswer(i -> {
      written[0] = i.<InputStream> getArgument(0).readAllBytes();
      return binary;
    });
    OnlyofficeEditorListener listener = mock(OnlyofficeEditorListener.class);
    service.addListener(listener);
    // Upload up1 holds the single byte 7, which must end up as jcr:data.
    uploads.createUploadResource("up1", "a.docx", "application/octet-stream", new ByteArrayInputStream(new byte[] { 7 }));

    service.updateContent("doc1", "up1", "john");

    assertArrayEquals(new byte[] { 7 }, written[0]);
    verify(content).setProperty("jcr:data", binary);
    verify(session).save();
    // The update must consume the upload.
    assertNull(uploads.getUploadResource("up1"));
    ArgumentCaptor<DocumentStatus> saved = ArgumentCaptor.forClass(DocumentStatus.class);
    ArgumentCaptor<DocumentStatus> outside = ArgumentCaptor.forClass(DocumentStatus.class);
    verify(listener).onSaved(saved.capture());
    verify(listener).onContentUpdatedOutsideEditor(outside.capture());
    // Both events must carry the same document, the same user and a null key.
    for (DocumentStatus status : List.of(saved.getValue(), outside.getValue())) {
      assertEquals("doc1", status.getConfig().getDocId());
      assertEquals("john", status.getUserId());
      assertNull(status.getKey());
    }
  }

  private static List<Path> workFolders() throws Exception {
    try (Stream<Path> files = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
      // Sorted so the before and after lists compare equal whatever order the directory listing
      // uses.
      return files.filter(f -> f.getFileName().toString().startsWith("docbuilder-")).sorted().toList();
    }
  }
}
