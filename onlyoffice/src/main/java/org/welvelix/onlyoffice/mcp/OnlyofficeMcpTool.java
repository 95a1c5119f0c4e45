/*
 * Implements the tools agents call on repository documents. Each tool opens a JCR session as the
 * current user, loads documents by UUID and builds a document builder script from its arguments.
 * It runs the script through the editor service, then either writes the output back as the
 * source's new content, which notifies editors, or stores it as a new document in a folder. The
 * user and any space limit come from thread-local state, ConversationState and the acting
 * identity, so both must be set before a call. Results carry the id, the name and the editor link.
 */
package org.welvelix.onlyoffice.mcp;

import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.plugin.SpaceScopeResolver;
import io.meeds.mcp.server.tool.util.UploadToolUtils;
import io.meeds.mcp.server.tool.util.UploadToolUtils.FetchedContent;
import io.meeds.mcp.server.util.McpToolUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.welvelix.commons.file.services.FileService;
import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.onlyoffice.OnlyofficeEditorService;
import org.welvelix.onlyoffice.mcp.model.SpreadsheetCellsModel;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.security.ConversationState;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.upload.UploadService;

/**
 * The office tools agents call: read, edit, convert and generate documents through the document builder.
 */
@Component
public class OnlyofficeMcpTool {

  /**
   * 20 << 20 is 20 × 1,048,576 = 20,971,520 bytes, the size limit on a fetched image.
   */
  private static final long MAX_IMAGE_BYTES = 20L << 20;

  private final OnlyofficeEditorService editorService;

  private final DocumentFileService documentFileService;

  private final IdentityManager identityManager;

  private final UserACL userAcl;

  private final RepositoryService repositoryService;

  private final UploadService uploadService;

  private final AttachmentService attachmentService;

  private final FileService fileService;

  private final ObjectProvider<SpaceScopeResolver> spaceScopeResolvers;

  public OnlyofficeMcpTool(OnlyofficeEditorService editorService, DocumentFileService documentFileService,
                           IdentityManager identityManager, UserACL userAcl, RepositoryService repositoryService,
                           UploadService uploadService, AttachmentService attachmentService, FileService fileService,
                           ObjectProvider<SpaceScopeResolver> spaceScopeResolvers) {
    this.editorService = editorService;
    this.documentFileService = documentFileService;
    this.identityManager = identityManager;
    this.userAcl = userAcl;
    this.repositoryService = repositoryService;
    this.uploadService = uploadService;
    this.attachmentService = attachmentService;
    this.fileService = fileService;
    this.spaceScopeResolvers = spaceScopeResolvers;
  }

  /** A JCR session of the current user, closed with its provider. */
  public record UserSession(SessionProvider provider, Session session) implements AutoCloseable {
    /**
     * The provider owns the session, so closing the provider ends both.
     */
    @Override
    public void close() {
      provider.close();
    }
  }

  /** A document written by a tool, and where to open it. */
  public record DocumentResult(String documentId, String name, String link) {
  }

  /**
   * Keeps the node so that create can fall back to the source's parent folder.
   */
  private record Doc(String id, String name, byte[] content, String mimeType, Node node) {
  }

  /** What a run limited to one space may not do with an image. */
  private static IllegalArgumentException refused(Object space, String reason) {
    return new IllegalArgumentException("Not executed: while this run is limited to the space " + space + ", " + reason);
  }

  public UserSession openUserSession() throws RepositoryException {
    // The session is opened with the identity UserACL returns for the current user.
    SessionProvider provider = new SessionProvider(new ConversationState(userAcl.getUserIdentity(userId())));
    return new UserSession(provider, provider.getSession("collaboration", repositoryService.getCurrentRepository()));
  }

  /** Stores bytes as a new upload; returns its id. */
  public String materializeUpload(byte[] bytes, String fileName) throws IOException {
    String uploadId = UUID.randomUUID().toString();
    // The type is guessed from the file name's extension, with a generic binary type when nothing
    // matches.
    String type = URLConnection.guessContentTypeFromName(fileName);
    uploadService.createUploadResource(uploadId, fileName, type == null ? "application/octet-stream" : type,
                                       new ByteArrayInputStream(bytes));
    return uploadId;
  }

  /** Whether the current run is limited to a space. */
  public boolean isSpaceScoped() {
    return getSpaceScope() != null;
  }

  /** The space the current run is limited to, null when none. */
  public Long getSpaceScope() {
    ActingIdentity identity = McpToolUtils.getCurrentActingIdentity();
    // With no acting identity set, the run has no space limit.
    return identity == null ? null : identity.spaceId();
  }

  public DocumentResult getDocumentEditorLink(String documentId) throws Exception {
    try (UserSession user = openUserSession()) {
      // The whole document is loaded just to read its name for the result.
      return result(documentId, load(user, require(documentId, "document_id")).name());
    }
  }

  public SpreadsheetCellsModel getSpreadsheetCells(String documentId, String sheet, String range) throws Exception {
    try (UserSession user = openUserSession()) {
      Doc doc = load(user, require(documentId, "document_id"));
      // Sheet and range are passed to the reader as given, and it also resolves the sheet name.
      return SpreadsheetCellReader.read(documentId, doc.name(), doc.content(), sheet, range);
    }
  }

  public DocumentResult editDocument(String documentId, String parentFolderId, String name, String operations,
                                     String attachmentObjectType, String attachmentObjectId) throws Exception {
    // The kind sets which operations are accepted and the output type when the document name has
    // no extension.
    return edit("docx", documentId, parentFolderId, name, operations, attachmentObjectType, attachmentObjectId);
  }

  public DocumentResult editPresentation(String documentId, String parentFolderId, String name, String operations,
                                         String attachmentObjectType, String attachmentObjectId) throws Exception {
    return edit("pptx", documentId, parentFolderId, name, operations, attachmentObjectType, attachmentObjectId);
  }

  public DocumentResult editSpreadsheet(String documentId, String parentFolderId, String name, String operations,
                                        String attachmentObjectType, String attachmentObjectId) throws Exception {
    return edit("xlsx", documentId, parentFolderId, name, operations, attachmentObjectType, attachmentObjectId);
  }

  public DocumentResult convertDocument(String documentId, String targetFormat, String folderId) throws Exception {
    try (UserSession user = openUserSession()) {
      Doc doc = load(user, require(documentId, "document_id"));
      String format = require(targetFormat, "target_format");
      // Only the last extension is replaced: report.final.docx becomes report.final.pdf. A name
      // with no dot just gets .pdf added.
      String name = doc.name().replaceFirst("\\.[^.]*$", "") + "." + format;
      // The script is empty, so opening the source and saving it in the target format is the whole
      // conversion.
      byte[] bytes = run("", doc, new LinkedHashMap<>(), format);
      // A null folderId puts the result in the source's own folder.
      return create(folderId, doc, name, bytes);
    }
  }

  public DocumentResult exportDocumentAsPdf(String documentId, String parentFolderId) throws Exception {
    return convertDocument(documentId, "pdf", parentFolderId);
  }

  public DocumentResult generateDocument(String templateDocumentId, String name, String data, String folderId) throws Exception {
    try (UserSession user = openUserSession()) {
      Doc template = load(user, require(templateDocumentId, "template_document_id"));
      // Each key becomes a {{key}} placeholder. For example {"client":"ACME","total":42} replaces
      // {{client}} with ACME and {{total}} with 42. The replacement object is written as JSON, so
      // quotes in values are escaped.
      JSONObject values = new JSONObject(require(data, "data (a JSON object)"));
      StringBuilder script = new StringBuilder("var doc = Api.GetDocument();\n");
      for (String key : values.keySet()) {
        JSONObject replace = new JSONObject().put("searchString", "{{" + key + "}}")
                                             .put("replaceString", String.valueOf(values.get(key)));
        script.append("doc.SearchAndReplace(").append(replace).append(");\n");
      }
      // The output keeps the template's extension, or docx when it has none, and the new name gets
      // that extension if missing.
      String type = extension(template.name(), "docx");
      byte[] bytes = run(script.toString(), template, new LinkedHashMap<>(), type);
      return create(folderId, template, withExtension(require(name, "name"), type), bytes);
    }
  }

  private DocumentResult edit(String kind, String documentId, String parentFolderId, String name, String operations,
                              String attachmentType, String attachmentId) throws Exception {
    // Operations are parsed before any session opens, so malformed JSON fails without touching the
    // repository.
    JSONArray ops = new JSONArray(require(operations, "operations (a JSON array)"));
    try (UserSession user = openUserSession()) {
      // With a document id the document is edited in place. Without one, a folder and a name are
      // needed to create a new document.
      Doc doc = documentId == null ? null : load(user, documentId);
      if (doc == null) {
        require(parentFolderId, "parent_folder_id (or document_id)");
        require(name, "name (or document_id)");
      }
      Map<String, byte[]> files = new LinkedHashMap<>();
      List<String> sheets = null;
      // docx and pptx scripts start by binding the document. A spreadsheet script needs no
      // prelude, because each set_cell begins from a sheet expression.
      StringBuilder script = new StringBuilder(switch (kind) {
      case "docx" -> "var doc = Api.GetDocument();\n";
      case "pptx" -> "var pres = Api.GetPresentation();\n";
      default -> "";
      });
      for (int i = 0; i < ops.length(); i++) {
        JSONObject op = ops.getJSONObject(i);
        // The kind is prefixed to the type, so an operation only counts for its own kind.
        // xlsx:add_paragraph, for example, falls to the error.
        String type = kind + ":" + op.optString("type");
        switch (type) {
        // The text is quoted as a string literal before it enters the script.
        case "docx:add_paragraph" -> script.append("var p = Api.CreateParagraph(); p.AddText(")
                                           .append(JSONObject.quote(require(op.optString("text", null), "text")))
                                           .append("); doc.Push(p);\n");
        case "docx:add_image" -> script.append("var p = Api.CreateParagraph(); p.AddDrawing(")
                                       .append(image(user, op, attachmentType, attachmentId, files))
                                       .append("); doc.Push(p);\n");
        // The slide index defaults to 0.
        case "pptx:add_image" -> script.append("pres.GetSlideByIndex(")
                                       .append(op.optInt("slide", 0))
                                       .append(").AddObject(")
                                       .append(image(user, op, attachmentType, attachmentId, files))
                                       .append(");\n");
        case "xlsx:set_cell" -> {
          String wanted = op.optString("sheet", null);
          if (!op.has("value")) {
            throw new IllegalArgumentException("Missing argument: expected value in set_cell");
          }
          // Sheet names are read once, and only when some set_cell names a sheet. A new
          // spreadsheet gives an empty list, so any named sheet is refused there.
          if (wanted != null && sheets == null) {
            sheets = doc == null ? List.of() : SpreadsheetCellReader.sheetNames(doc.content());
          }
          script.append(sheet(sheets, wanted))
                .append(".GetRange(")
                .append(JSONObject.quote(require(op.optString("cell", null), "cell")))
                .append(").SetValue(")
                .append(JSONObject.valueToString(op.opt("value")))
                .append(");\n");
        }
        default -> throw new IllegalArgumentException("Unknown operation " + op.optString("type") + "; expected "
            + (kind.equals("docx") ? "add_paragraph or add_image" : kind.equals("pptx") ? "add_image" : "set_cell"));
        }
      }
      if (doc != null) {
        // The output type follows the document's own extension and uses the kind only when there
        // is none. The result becomes the document's new content, written as the current user.
        byte[] bytes = run(script.toString(), doc, files, extension(doc.name(), kind));
        editorService.updateContent(doc.id(), materializeUpload(bytes, doc.name()), userId());
        return result(doc.id(), doc.name());
      }
      // With no source, the builder creates a new document of the kind, and it is stored under the
      // given name with the kind's extension.
      return create(parentFolderId, null, withExtension(name, kind), run(script.toString(), null, files, kind));
    }
  }

  /** The builder expression of a named sheet (found as the reader finds it), else of the active one. */
  private static String sheet(List<String> sheets, String wanted) {
    // Without a sheet name, the active sheet is used.
    if (wanted == null) {
      return "Api.GetActiveSheet()";
    }
    // Matching is left to the reader, so editing finds sheet names the same way reading does.
    String found = SpreadsheetCellReader.findSheetName(sheets, wanted);
    if (found == null) {
      throw new IllegalArgumentException("No sheet " + wanted + "; expected one of " + sheets);
    }
    return "Api.GetSheet(" + JSONObject.quote(found) + ")";
  }

  /** Adds an operation's image to the files; returns the builder expression of the image. */
  private String image(UserSession user, JSONObject op, String attachmentType, String attachmentId,
                       Map<String, byte[]> files) throws Exception {
    String url = op.optString("url", null);
    // Attachment keys on an operation override the tool-level attachment arguments.
    String objectType = op.optString("attachment_object_type", attachmentType);
    String objectId = op.optString("attachment_object_id", attachmentId);
    // Both id keys are accepted. Under a space limit every id is checked, but the image itself
    // comes from the last one, image_document_id when both are given.
    List<String> nodeIds = Stream.of(op.optString("document_id", null), op.optString("image_document_id", null))
                                  .filter(Objects::nonNull)
                                  .toList();
    Long space;
    try {
      // If the limit cannot be read, the image is refused rather than added without a limit.
      space = getSpaceScope();
    } catch (RuntimeException e) {
      throw refused("it may be limited to (its identity can't be read)", "no image is added.");
    }
    if (space != null) {
      // Under a limit an image needs at least one document id and no URL or attachment. Tool-level
      // attachment arguments count too, so passing them refuses every image.
      if (url != null || objectType != null || objectId != null || nodeIds.isEmpty()) {
        throw refused(space, "an image must be a document of that space, not a URL or an attachment.");
      }
      for (String id : nodeIds) {
        checkInSpace(space, id);
      }
    }
    FetchedContent image;
    if (!nodeIds.isEmpty()) {
      Doc doc = load(user, nodeIds.get(nodeIds.size() - 1));
      // The stored MIME type must start with image/.
      if (doc.mimeType() == null || !doc.mimeType().startsWith("image/")) {
        throw new IllegalArgumentException(doc.name() + " is not an image");
      }
      image = new FetchedContent(doc.content(), doc.mimeType(), doc.name());
    } else if (url != null) {
      // The fetch is capped at MAX_IMAGE_BYTES and requires the image/ type prefix.
      image = UploadToolUtils.fetchUrl(url, MAX_IMAGE_BYTES, "image/");
    } else if (objectType != null && objectId != null) {
      image = UploadToolUtils.resolveImage(attachmentService, fileService, objectType, objectId, MAX_IMAGE_BYTES);
    } else {
      throw new IllegalArgumentException("add_image expects image_document_id, url, or attachment_object_type and attachment_object_id");
    }
    // Files are numbered by how many are already collected, and the extension comes from the
    // fetched name, png when it has none. The first image named logo.JPG becomes image1.jpg. A
    // null name turns into the text null, which has no dot, so png is used.
    String fileName = "image" + (files.size() + 1) + "." + extension(String.valueOf(image.fileName()), "png");
    files.put(fileName, image.content());
    // Width and height are multiplied by 36000, so the defaults 60 and 40 give 2,160,000 and
    // 1,440,000.
    return "Api.CreateImage(" + JSONObject.quote(fileName) + ", " + op.optInt("width", 60) * 36000 + ", "
        + op.optInt("height", 40) * 36000 + ")";
  }

  /** Refuses an image id not written as 32 hex digits or not placed in the space by the one document resolver. */
  private void checkInSpace(Long space, String id) {
    // Only 32 lowercase hex digits pass, so a UUID written with dashes is refused.
    if (!id.matches("[0-9a-f]{32}")) {
      throw refused(space, "the image id " + id + " is not a document id.");
    }
    // Exactly one resolver named document must exist. None or several means the space cannot be
    // told.
    List<SpaceScopeResolver> resolvers = spaceScopeResolvers.orderedStream().filter(r -> "document".equals(r.getName())).toList();
    if (resolvers.size() != 1) {
      throw refused(space, "the space of the image " + id + " can't be told.");
    }
    Long found;
    try {
      found = resolvers.get(0).spaceOf(id);
    } catch (RuntimeException e) {
      // A resolver error is treated as an unknown space, so the image is refused below.
      found = null;
    }
    // space.equals(null) is false, so an unknown space is refused as well.
    if (!space.equals(found)) {
      throw refused(space, "the image " + id + " is not a document of that space.");
    }
  }

  private Doc load(UserSession user, String id) throws RepositoryException, IOException {
    Node node = user.session().getNodeByUUID(id);
    // The display name is exo:title when present, otherwise the node name.
    String name = node.hasProperty("exo:title") ? node.getProperty("exo:title").getString() : node.getName();
    Node content = node.getNode("jcr:content");
    try (InputStream data = content.getProperty("jcr:data").getStream()) {
      // The whole content is read into memory, and jcr:mimeType must exist on jcr:content.
      return new Doc(id, name, data.readAllBytes(), content.getProperty("jcr:mimeType").getString(), node);
    }
  }

  /** Runs the script on the source, given to the builder as a file of its work folder: its name without '/'. */
  private byte[] run(String script, Doc source, Map<String, byte[]> files, String outputType) {
    // Q1/Q2.docx becomes Q1_Q2.docx, so the name stays a single file in the builder's folder. The
    // source is added to the caller's map.
    String sourceName = source == null ? null : source.name().replace('/', '_');
    if (source != null) {
      files.put(sourceName, source.content());
    }
    return editorService.runDocBuilderScript(script, files, sourceName, outputType, userId());
  }

  /** Stores bytes as a new document of the folder, by default the source's. */
  private DocumentResult create(String folderId, Doc source, String name, byte[] bytes) throws Exception {
    String folder = folderId == null ? source.node().getParent().getIdentifier() : folderId;
    // The new document is created under the current user's identity id.
    long identityId = identityManager.getOrCreateUserIdentity(userId()).getIdentityId();
    return result(documentFileService.createDocument(folder, name, materializeUpload(bytes, name), identityId), name);
  }

  private DocumentResult result(String id, String name) {
    return new DocumentResult(id, name, editorService.getEditorLink(id));
  }

  private static String require(String value, String expected) {
    // Blank text counts as missing, just like null.
    if (value == null || value.isBlank()) {
      throw new IllegalArgumentException("Missing argument: expected " + expected);
    }
    return value;
  }

  private static String extension(String name, String otherwise) {
    int dot = name.lastIndexOf('.');
    // Returns the lowercased text after the last dot: a.DOCX gives docx, and README gives the
    // fallback.
    return dot < 0 ? otherwise : name.substring(dot + 1).toLowerCase();
  }

  private static String withExtension(String name, String type) {
    // The check ignores case, so Plan.XLSX is kept as is, while Plan becomes Plan.xlsx.
    return name.toLowerCase().endsWith("." + type) ? name : name + "." + type;
  }

  private static String userId() {
    // Reads the current thread's ConversationState, which must be set before any tool is called.
    return ConversationState.getCurrent().getIdentity().getUserId();
  }
}
