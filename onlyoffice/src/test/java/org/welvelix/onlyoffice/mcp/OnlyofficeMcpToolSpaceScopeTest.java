package org.welvelix.onlyoffice.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.meeds.mcp.server.constant.Origin;
import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.plugin.SpaceScopeResolver;
import io.meeds.mcp.server.tool.util.UploadToolUtils;
import io.meeds.mcp.server.tool.util.UploadToolUtils.FetchedContent;
import io.meeds.mcp.server.util.McpToolUtils;

import java.io.ByteArrayInputStream;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.Session;

import org.welvelix.commons.file.services.FileService;
import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.onlyoffice.OnlyofficeEditorService;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.upload.UploadService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.ObjectProvider;

/**
 * Tests the space scope on images added through DocBuilder :
 * {@code {"type":"add_image","document_id":...}} streams a JCR node into the
 * document. In a scoped run every image must then be placed : a source the
 * check cannot see at all (a URL fetched, an attachment) is refused, as is a
 * node living outside the space, and only a node resolved to the current space
 * passes. Nothing is scoped when the run is not.
 */
public class OnlyofficeMcpToolSpaceScopeTest {

  private static final String USER          = "john";

  private static final long   SPACE_ID      = 12L;

  private static final String DOC_ID        = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";

  // Resolved inside the space
  private static final String IMAGE_IN      = "be0688cd7f00010134384ab7e1b15a48";

  private static final String IMAGE_OUT     = "00000000000000000000000000000001";

  private OnlyofficeEditorService                   editorService;

  private ObjectProvider<SpaceScopeResolver>        resolvers;

  private SpaceScopeResolver                        documentResolver;

  private OnlyofficeMcpTool                         tool;

  private Session                                   session;

  private MockedStatic<McpToolUtils>                        utils;

  @SuppressWarnings("unchecked")
  @Before
  public void setUp() throws Exception {
    editorService = mock(OnlyofficeEditorService.class);

    // One resolver places both images of this suite in two different spaces.
    // Other writings of the inside id (case, whitespace, a number) are placed in
    // the space too, yet the tool must still refuse them
    resolvers         = mock(ObjectProvider.class);
    documentResolver  = mock(SpaceScopeResolver.class);
    // The name matters: only a resolver named "document" is consulted for images.
    when(documentResolver.getName()).thenReturn("document");
    when(documentResolver.spaceOf(IMAGE_IN)).thenReturn(SPACE_ID);
    // IMAGE_OUT lands in space 13, one off the scoped space 12.
    when(documentResolver.spaceOf(IMAGE_OUT)).thenReturn(SPACE_ID + 1);
    // These variants resolve inside the space, so their refusal proves the tool rejects them by
    // itself rather than through the resolver.
    when(documentResolver.spaceOf(IMAGE_IN.toUpperCase())).thenReturn(SPACE_ID);
    when(documentResolver.spaceOf(" " + IMAGE_IN)).thenReturn(SPACE_ID);
    // A plain number is not a document id
    when(documentResolver.spaceOf("7")).thenReturn(SPACE_ID);
    // thenAnswer builds a fresh Stream on every call, since a Stream can be consumed only once;
    // thenReturn would hand an already used stream to the second edit within a test.
    when(resolvers.orderedStream()).thenAnswer(invocation -> Stream.of(documentResolver));

    UserACL userAcl = mock(UserACL.class);
    when(userAcl.getUserIdentity(USER)).thenReturn(new Identity(USER));
    tool = spy(new OnlyofficeMcpTool(editorService,
                                     mock(DocumentFileService.class),
                                     mock(IdentityManager.class),
                                     userAcl,
                                     mock(RepositoryService.class),
                                     mock(UploadService.class),
                                     mock(AttachmentService.class),
                                     mock(FileService.class),
                                     resolvers));

    // The tool reads the current user from the conversation state.
    ConversationState.setCurrent(new ConversationState(new Identity(USER)));

    // Social identity of the current user
    org.welvelix.social.core.identity.model.Identity socialIdentity =
                                                                       mock(org.welvelix.social.core.identity.model.Identity.class);
    when(socialIdentity.getIdentityId()).thenReturn(1L);
    IdentityManager identityManager = mock(IdentityManager.class);
    when(identityManager.getOrCreateUserIdentity(USER)).thenReturn(socialIdentity);

    session = mock(Session.class);
    // doReturn keeps the real openUserSession from running while the spy is stubbed, which
    // when(tool.openUserSession()) would not.
    doReturn(new OnlyofficeMcpTool.UserSession(mock(SessionProvider.class), session)).when(tool).openUserSession();
    // Keeps a passing edit from reaching the real upload service.
    doReturn("upload-1").when(tool).materializeUpload(any(byte[].class), anyString());

    // A one-byte result lets a permitted edit finish with a non-null return value.
    when(editorService.runDocBuilderScript(anyString(), any(), anyString(), anyString(), eq(USER))).thenReturn(new byte[] { 1 });

    stubNode(DOC_ID, "doc.docx");
    stubNode(IMAGE_IN, "in.png");
    stubNode(IMAGE_OUT, "out.png");

    // Every test starts scoped to SPACE_ID; tests about other modes restub
    // getCurrentActingIdentity.
    utils = mockStatic(McpToolUtils.class);
    limitTo(SPACE_ID);
  }

  @After
  public void tearDown() {
    // A static mock stays registered on the thread until closed; leaving it open would make the
    // next test's mockStatic fail.
    utils.close();
    // Clears the current user set in setUp so it does not carry over to other tests.
    ConversationState.setCurrent(null);
  }

  @Test
  public void scoped_urlImageIsRefused() {
    // A URL can't be placed in a space, so a scoped run refuses it without
    // fetching it
    try (MockedStatic<UploadToolUtils> upload = mockStatic(UploadToolUtils.class)) {
      assertRefused(() -> editDocument("[{\"type\":\"add_image\",\"url\":\"https://example.com/a.png\"}]", null, null));
      assertRefused(() -> editPresentation("[{\"type\":\"add_image\",\"slide\":0,\"url\":\"https://example.com/a.png\"}]"));

      // An image naming a node beside a URL is refused too
      assertRefused(() -> editDocument("[{\"type\":\"add_image\",\"url\":\"https://example.com/a.png\","
          + "\"document_id\":\"" + IMAGE_IN + "\"}]", null, null));
      // Proves the refusal happens before any fetch is attempted.
      upload.verifyNoInteractions();
    }
  }

  @Test
  public void scoped_attachmentImageIsRefused() {
    // Not a node, not something a resolver can place, so no space to verify
    assertRefused(() -> editDocument("[{\"type\":\"add_image\",\"attachment_object_type\":\"activity\",\"attachment_object_id\":\"5\"}]", null, null));
    assertRefused(() -> editDocument("[{\"type\":\"add_image\",\"attachment_object_type\":\"activity\",\"document_id\":\"" + IMAGE_IN + "\"}]",
                                        null, null));

    // An attachment given at the top level is refused too, even beside a node id
    assertRefused(() -> editDocument("[{\"type\":\"add_image\"}]", "activity", "5"));
    assertRefused(() -> editDocument("[{\"type\":\"add_image\",\"document_id\":\"" + IMAGE_IN + "\"}]",
                                     "activity", "5"));
    assertRefused(() -> editDocument("[{\"type\":\"add_image\",\"document_id\":\"" + IMAGE_IN + "\","
        + "\"attachment_object_id\":\"5\"}]", null, null));

    // No refused edit may reach the script runner.
    verify(editorService, never()).runDocBuilderScript(anyString(), any(), anyString(), anyString(), anyString());
  }

  @Test
  public void scoped_imageWithNoNodeIsRefused() {
    // Neither url nor document : nothing the limit could place, so nothing runs
    assertRefused(() -> editDocument("[{\"type\":\"add_image\"}]", null, null));
  }

  @Test
  public void scoped_imageNodeOutsideTheSpaceIsRefused() {
    assertRefused(() -> editDocument(imageOp("document_id", IMAGE_OUT), null, null));
    assertRefused(() -> editDocument(imageOp("image_document_id", IMAGE_OUT), null, null));

    // An id the check doesn't know isn't passed : refusing a space you meant is
    // better than letting a stranger's node in
    assertRefused(() -> editDocument(imageOp("document_id", "00000000000000000000000000000002"), null, null));

    // Only one form of writing is recognized, and we don't change it
    assertRefused(() -> editDocument(imageOp("document_id", IMAGE_IN.toUpperCase()), null, null));
    assertRefused(() -> editDocument(imageOp("document_id", " " + IMAGE_IN), null, null));
    assertRefused(() -> editDocument(imageOp("document_id", "7"), null, null));

    // Both names set : an image_document_id outside the space is refused even
    // when document_id is inside
    assertRefused(() -> editDocument("[{\"type\":\"add_image\",\"document_id\":\"" + IMAGE_IN + "\","
        + "\"image_document_id\":\"" + IMAGE_OUT + "\"}]", null, null));

    assertRefused(() -> editPresentation(imageOp("document_id", IMAGE_OUT)));
    verify(editorService, never()).runDocBuilderScript(anyString(), any(), anyString(), anyString(), anyString());
  }

  @Test
  public void scoped_imageNodeOfTheSpacePasses() throws Exception {
    assertNotNull(editDocument(imageOp("document_id", IMAGE_IN), null, null));
    assertNotNull(editPresentation(imageOp("document_id", IMAGE_IN)));

    // image_document_id is checked the same way
    assertNotNull(editDocument(imageOp("image_document_id", IMAGE_IN), null, null));

    // The resolver was asked about the image id
    verify(documentResolver, atLeastOnce()).spaceOf(IMAGE_IN);
  }

  @Test
  public void scoped_otherOperationsPass() throws Exception {
    // Operations without an image aren't limited
    assertNotNull(editDocument("[{\"type\":\"add_paragraph\",\"text\":\"hi\"}]", null, null));
  }

  @Test
  public void scoped_missingOrAmbiguousResolverRefuses() {
    String op = imageOp("document_id", IMAGE_IN);

    // Nothing able to place the image : the action can't be limited, so it is
    // refused
    when(resolvers.orderedStream()).thenAnswer(invocation -> Stream.empty());
    // This case carries its own message rather than the usual refusal prefix, so assertRefused
    // can't be used.
    IllegalArgumentException noResolver = assertThrows(IllegalArgumentException.class,
                                                       () -> editDocument(op, null, null));
    assertTrue(noResolver.getMessage(), noResolver.getMessage().contains("can't be told"));

    // Only a resolver named "document" speaks for an image ; another one
    // answering doesn't count
    SpaceScopeResolver other = mock(SpaceScopeResolver.class);
    when(other.getName()).thenReturn("activity");
    when(other.spaceOf(IMAGE_IN)).thenReturn(SPACE_ID);
    when(resolvers.orderedStream()).thenAnswer(invocation -> Stream.of(other));
    assertRefused(() -> editDocument(op, null, null));

    // Two resolvers claiming to speak for the images : the tool doesn't choose
    // between them
    SpaceScopeResolver twin = mock(SpaceScopeResolver.class);
    when(twin.getName()).thenReturn("document");
    when(twin.spaceOf(IMAGE_IN)).thenReturn(SPACE_ID);
    when(resolvers.orderedStream()).thenAnswer(invocation -> Stream.of(documentResolver, twin));
    assertRefused(() -> editDocument(op, null, null));
    // Restores the single resolver for the remaining checks.
    when(resolvers.orderedStream()).thenAnswer(invocation -> Stream.of(documentResolver));

    // A lookup that errors or comes back empty is the same thing as one that
    // returned nothing : we don't know
    doThrow(new IllegalStateException("down")).when(documentResolver).spaceOf(IMAGE_IN);
    assertRefused(() -> editDocument(op, null, null));
    // doReturn is needed here because the stub above now throws, so
    // when(documentResolver.spaceOf(IMAGE_IN)) would raise the exception while stubbing.
    doReturn(null).when(documentResolver).spaceOf(IMAGE_IN);
    assertRefused(() -> editDocument(op, null, null));
  }

  @Test
  public void unreadableIdentity_refusesEveryImage() {
    // Overrides the scoped identity from setUp; URL images are refused too, not only nodes.
    utils.when(McpToolUtils::getCurrentActingIdentity).thenThrow(new IllegalStateException("refused"));

    // We don't know what mode we are in, so we don't let it pass
    assertRefused(() -> editDocument(imageOp("document_id", IMAGE_IN), null, null));
    assertRefused(() -> editDocument("[{\"type\":\"add_image\",\"url\":\"https://example.com/a.png\"}]", null, null));
  }

  @Test
  public void notScoped_imagesAreAddedAsBefore() throws Exception {
    // A person with no space id, so the run is not scoped.
    utils.when(McpToolUtils::getCurrentActingIdentity)
         .thenReturn(ActingIdentity.person(USER, Origin.CHAT, null));

    // No limit : a node outside the space is added too
    assertNotNull(editDocument(imageOp("document_id", IMAGE_OUT), null, null));
    assertNotNull(editPresentation(imageOp("document_id", IMAGE_OUT)));

    // URL and attachment images are fetched as before
    try (MockedStatic<UploadToolUtils> upload = mockStatic(UploadToolUtils.class)) {
      FetchedContent fetched = new FetchedContent(new byte[] { 9 }, "image/png", "a.png");
      upload.when(() -> UploadToolUtils.fetchUrl(eq("https://example.com/a.png"), anyLong(), anyString()))
            .thenReturn(fetched);
      upload.when(() -> UploadToolUtils.resolveImage(any(), any(), any(), any(), anyLong())).thenReturn(fetched);
      assertNotNull(editDocument("[{\"type\":\"add_image\",\"url\":\"https://example.com/a.png\"}]", null, null));
      // A top-level attachment goes through resolveImage instead of a node lookup.
      assertNotNull(editDocument("[{\"type\":\"add_image\"}]", "activity", "5"));

      upload.verify(() -> UploadToolUtils.fetchUrl(eq("https://example.com/a.png"), anyLong(), anyString()));
      upload.verify(() -> UploadToolUtils.resolveImage(any(), any(), any(), any(), anyLong()));
    }

    // No resolver is consulted
    verify(documentResolver, never()).spaceOf(anyString());
  }

  @Test
  public void noIdentity_isNotScoped() {
    // Overrides the scoped identity from setUp.
    utils.when(McpToolUtils::getCurrentActingIdentity).thenReturn(null);
    // No acting identity means no scope
    assertFalse(tool.isSpaceScoped());
    assertEquals(null, tool.getSpaceScope());
  }

  /**
   * Carries slide 0 so the same string serves editPresentation too. The id is inserted without
   * escaping; the ids used here hold no quotes.
   */
  private static String imageOp(String key, String id) {
    return "[{\"type\":\"add_image\",\"slide\":0,\"" + key + "\":\"" + id + "\"}]";
  }

  /**
   * An agent identity carrying a space id is what makes the run scoped to that space.
   */
  private void limitTo(long spaceId) {
    utils.when(McpToolUtils::getCurrentActingIdentity)
         .thenReturn(ActingIdentity.agent("agent-docs", "DOCS", Origin.PROPOSAL, spaceId));
  }

  private Object editDocument(String operations, String attachmentObjectType, String attachmentObjectId) throws Exception {
    // DOC_ID is always the document being edited; images come only from the operations or from the
    // attachment arguments.
    return tool.editDocument(DOC_ID, null, null, operations, attachmentObjectType, attachmentObjectId);
  }

  private Object editPresentation(String operations) throws Exception {
    return tool.editPresentation(DOC_ID, null, null, operations, null, null);
  }

  private static void assertRefused(ThrowingCall call) {
    IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, call::run);
    // Checking the prefix keeps some other IllegalArgumentException from passing as a scope
    // refusal; the message is shown when it fails.
    assertTrue(refused.getMessage(), refused.getMessage().startsWith("Not executed: while this run is limited to the space"));
  }

  @FunctionalInterface
  private interface ThrowingCall {
    /**
     * Lets the lambdas call edit methods that declare checked exceptions.
     */
    void run() throws Exception;
  }

  /** Stubs the JCR node behind a document id. */
  private void stubNode(String id, String title) throws Exception {
    Node node = mock(Node.class);
    // Document ids are looked up as node UUIDs in the user session.
    when(session.getNodeByUUID(id)).thenReturn(node);
    // exo:title supplies the file name of the node.
    when(node.hasProperty("exo:title")).thenReturn(true);
    Property titleProp = mock(Property.class);
    when(titleProp.getString()).thenReturn(title);
    when(node.getProperty("exo:title")).thenReturn(titleProp);
    // Every node, IMAGE_OUT included, sits under the same space folder, so a refusal shows the
    // space comes from the resolver and not from the path.
    when(node.getPath()).thenReturn("/Groups/spaces/x/Documents/" + title);

    Node content = mock(Node.class);
    // The bytes and mime type are read from the jcr:content child.
    when(node.getNode("jcr:content")).thenReturn(content);
    Property data = mock(Property.class);
    when(content.getProperty("jcr:data")).thenReturn(data);
    // Each read gets a new input stream, because one stream is used up by the first image that
    // reads it and later edits would get nothing.
    when(data.getStream()).thenAnswer(inv -> new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
    Property mime = mock(Property.class);
    when(content.getProperty("jcr:mimeType")).thenReturn(mime);
    when(mime.getString()).thenReturn("image/png");
  }
}
