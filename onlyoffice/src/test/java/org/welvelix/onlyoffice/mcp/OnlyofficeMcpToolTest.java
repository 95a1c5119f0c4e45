/*
 * Tests OnlyofficeMcpTool against mocked editor and document services: setUp wraps the tool in a
 * spy whose user session and upload step are stubbed, so each call ends in the mocks'
 * runDocBuilderScript, createDocument or updateContent. Each test binds a JCR node to DOC through
 * stubNode, calls one tool method, then uses script() to capture that method's runDocBuilderScript
 * call and check the script, source name, output type and files passed. The thread's
 * ConversationState must be "john", because the stubs only answer for that user; tearDown clears
 * it.
 */
package org.welvelix.onlyoffice.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Answers;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.ObjectProvider;
import org.welvelix.commons.file.services.FileService;
import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.onlyoffice.OnlyofficeEditorService;
import org.welvelix.onlyoffice.mcp.OnlyofficeMcpTool.DocumentResult;
import org.welvelix.onlyoffice.mcp.model.SpreadsheetCellsModel;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.upload.UploadService;

/** The office tools the space scope tests don't reach: each one's script and where its result goes. */
public class OnlyofficeMcpToolTest {

  /**
   * Thirty-two lower-case hex digits, the id form the tool's sessions use; stubNode binds the
   * mocked node to this id.
   */
  private static final String DOC = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";

  private OnlyofficeEditorService editors = mock(OnlyofficeEditorService.class);

  private DocumentFileService documents = mock(DocumentFileService.class);

  private Session session = mock(Session.class);

  private OnlyofficeMcpTool tool;

  @SuppressWarnings("unchecked")
  @Before
  public void setUp() throws Exception {
    IdentityManager identities = mock(IdentityManager.class);
    org.welvelix.social.core.identity.model.Identity social = mock(org.welvelix.social.core.identity.model.Identity.class);
    // Identity id 7 is the owner every createDocument verification expects.
    when(social.getIdentityId()).thenReturn(7L);
    when(identities.getOrCreateUserIdentity("john")).thenReturn(social);
    tool = spy(new OnlyofficeMcpTool(editors, documents, identities, mock(UserACL.class), mock(RepositoryService.class),
                                     mock(UploadService.class), mock(AttachmentService.class), mock(FileService.class),
                                     mock(ObjectProvider.class)));
    ConversationState.setCurrent(new ConversationState(new Identity("john")));
    // doReturn rather than when, so the spy's real openUserSession is not run while stubbing; the
    // session returned is the mock that stubNode fills.
    doReturn(new OnlyofficeMcpTool.UserSession(mock(SessionProvider.class), session)).when(tool).openUserSession();
    // Every produced file becomes upload "upload-1", the id the updateContent and createDocument
    // checks expect.
    doReturn("upload-1").when(tool).materializeUpload(any(byte[].class), anyString());
    // eq("john") ties the stub to the conversation user; a call for another user would get null
    // back.
    when(editors.runDocBuilderScript(anyString(), any(), any(), anyString(), eq("john"))).thenReturn(new byte[] { 1 });
    // The link echoes its id, so an expected DocumentResult shows which document was linked.
    when(editors.getEditorLink(anyString())).thenAnswer(i -> "link/" + i.getArgument(0));
    when(documents.createDocument(anyString(), anyString(), anyString(), eq(7L))).thenReturn("new-id");
  }

  @After
  public void tearDown() {
    ConversationState.setCurrent(null);
  }

  @Test
  public void editorLink() throws Exception {
    stubNode("doc.docx", new byte[] { 1 });
    assertEquals(new DocumentResult(DOC, "doc.docx", "link/" + DOC), tool.getDocumentEditorLink(DOC));
  }

  @Test
  public void cells() throws Exception {
    stubNode("grid.xlsx", workbook());
    // "data" finds the sheet "Data" whatever the case, and B2 is row index 1, cell index 1, where
    // workbook() put 42.5.
    SpreadsheetCellsModel cells = tool.getSpreadsheetCells(DOC, "data", "B2");
    assertEquals("Data", cells.sheet());
    assertEquals(42.5, cells.cells().get(0).value());
  }

  @Test
  public void spreadsheetEditWritesTheNamedSheet() throws Exception {
    byte[] grid = workbook();
    stubNode("grid.xlsx", grid);
    // The first operation names " data" with a leading space and still lands on "Data"; the second
    // names no sheet and goes to the active sheet, with its quote escaped in the script.
    tool.editSpreadsheet(DOC, null, null, "[{\"type\":\"set_cell\",\"sheet\":\" data\",\"cell\":\"B2\",\"value\":3},"
        + "{\"type\":\"set_cell\",\"cell\":\"A1\",\"value\":\"a\\\"b\"}]", null, null);
    assertEquals("Api.GetSheet(\"Data\").GetRange(\"B2\").SetValue(3);\nApi.GetActiveSheet().GetRange(\"A1\").SetValue(\"a\\\"b\");\n",
                 script("grid.xlsx", "xlsx", Map.of("grid.xlsx", grid)));
    // An edit of an existing document replaces its content in place instead of creating a
    // document.
    verify(editors).updateContent(DOC, "upload-1", "john");
  }

  @Test
  public void editWithoutDocumentMakesANewOne() throws Exception {
    // A null document id makes a new document in "folder": ".docx" is appended to the title and no
    // source file goes to the builder.
    DocumentResult made = tool.editDocument(null, "folder", "Report", "[{\"type\":\"add_paragraph\",\"text\":\"Hi\"}]", null, null);
    assertEquals("var doc = Api.GetDocument();\nvar p = Api.CreateParagraph(); p.AddText(\"Hi\"); doc.Push(p);\n",
                 script(null, "docx", Map.of()));
    verify(documents).createDocument("folder", "Report.docx", "upload-1", 7L);
    assertEquals(new DocumentResult("new-id", "Report.docx", "link/new-id"), made);
  }

  @Test
  public void convertGoesBesideTheSource() throws Exception {
    stubNode("doc.docx", new byte[] { 1 });
    tool.convertDocument(DOC, "odt", null);
    // A conversion runs an empty script, so only the output type changes, and the result goes into
    // the source's parent.
    assertEquals("", script("doc.docx", "odt", Map.of("doc.docx", new byte[] { 1 })));
    verify(documents).createDocument("parent", "doc.odt", "upload-1", 7L);
  }

  @Test
  public void aTitleWithASlashStaysOneFileOfTheWorkFolder() throws Exception {
    stubNode("Minutes 3/4.docx", new byte[] { 1 });
    tool.convertDocument(DOC, "odt", null);
    // The builder's file name has the slash turned into "_", while the new document's name keeps
    // "Minutes 3/4".
    script("Minutes 3_4.docx", "odt", Map.of("Minutes 3_4.docx", new byte[] { 1 }));
    verify(documents).createDocument("parent", "Minutes 3/4.odt", "upload-1", 7L);
  }

  @Test
  public void exportGoesToTheFolderGiven() throws Exception {
    stubNode("doc.docx", new byte[] { 1 });
    tool.exportDocumentAsPdf(DOC, "folder");
    script("doc.docx", "pdf", Map.of("doc.docx", new byte[] { 1 }));
    verify(documents).createDocument("folder", "doc.pdf", "upload-1", 7L);
  }

  @Test
  public void generateReplacesEachKey() throws Exception {
    stubNode("offer.docx", new byte[] { 1 });
    tool.generateDocument(DOC, "ACME offer", "{\"client\":\"ACME\"}", null);
    String script = script("offer.docx", "docx", Map.of("offer.docx", new byte[] { 1 }));
    // (?s) lets .* span the newlines inside the replacement JSON.
    assertTrue(script, script.matches("(?s)var doc = Api.GetDocument\\(\\);\ndoc.SearchAndReplace\\(\\{.*\\}\\);\n"));
    // Each key of the JSON is searched wrapped in double braces.
    assertTrue(script, script.contains("\"searchString\":\"{{client}}\"") && script.contains("\"replaceString\":\"ACME\""));
    verify(documents).createDocument("parent", "ACME offer.docx", "upload-1", 7L);
  }

  /** The script run on the source as outputType, checking the files given with it. */
  private String script(String source, String outputType, Map<String, byte[]> files) {
    // A raw Map class is all forClass takes, hence the unchecked cast to the generic captor.
    @SuppressWarnings("unchecked")
    ArgumentCaptor<Map<String, byte[]>> given = ArgumentCaptor.forClass(Map.class);
    ArgumentCaptor<String> script = ArgumentCaptor.forClass(String.class);
    // verify without a count means exactly one call, so each test may run only one script.
    verify(editors).runDocBuilderScript(script.capture(), given.capture(), eq(source), eq(outputType), eq("john"));
    assertEquals(files.keySet(), given.getValue().keySet());
    // Only names and lengths are compared, not the bytes.
    files.forEach((name, bytes) -> assertEquals(bytes.length, given.getValue().get(name).length));
    return script.getValue();
  }

  private static byte[] workbook() throws Exception {
    try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      book.createSheet("Intro");
      // "Data" is the second sheet, so a lookup falling back to the first would find "Intro" and
      // fail the test.
      book.createSheet("Data").createRow(1).createCell(1).setCellValue(42.5);
      book.write(out);
      return out.toByteArray();
    }
  }

  private void stubNode(String title, byte[] bytes) throws Exception {
    // Deep stubs let the chained getters below be stubbed without a mock for each link.
    Node node = mock(Node.class, Answers.RETURNS_DEEP_STUBS);
    when(session.getNodeByUUID(DOC)).thenReturn(node);
    when(node.hasProperty("exo:title")).thenReturn(true);
    when(node.getProperty("exo:title").getString()).thenReturn(title);
    when(node.getParent().getIdentifier()).thenReturn("parent");
    Property data = mock(Property.class);
    when(node.getNode("jcr:content").getProperty("jcr:data")).thenReturn(data);
    // thenAnswer gives a fresh stream on each read, so the content can be read more than once.
    when(data.getStream()).thenAnswer(i -> new ByteArrayInputStream(bytes));
  }
}
