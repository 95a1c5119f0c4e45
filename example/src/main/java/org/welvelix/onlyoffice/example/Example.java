/*
 * Runs a command-line harness over a temporary Jackrabbit repository. It creates folders for one
 * user and two spaces, then wires the editor, document, attachment and tool services to a CometD
 * server. It then reads one JSON object per line from standard input and acts on whichever of the
 * keys import, attach, tool, editor or delete the object carries, printing each outcome or error.
 * A watcher session echoes every message on the editor channels. When input ends it stops CometD,
 * prints every stored document and renders the activity stream portlet once. The repository is
 * shut down and its directory deleted even when a step throws.
 */
package org.welvelix.onlyoffice.example;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.portlet.PortletConfig;
import javax.portlet.PortletMode;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.WindowState;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.api.JackrabbitWorkspace;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.server.AbstractServerTransport;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.welvelix.commons.file.services.FileService;
import org.welvelix.documents.mcp.DocumentSpaceScopeResolver;
import org.welvelix.documents.service.DocumentFileService;
import org.welvelix.onlyoffice.OnlyofficeEditorServiceImpl;
import org.welvelix.onlyoffice.cometd.CometdOnlyofficeService;
import org.welvelix.onlyoffice.mcp.OnlyofficeMcpTool;
import org.welvelix.onlyoffice.portlet.ActivityStreamPortlet;
import org.welvelix.portal.config.UserACL;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.social.attachment.AttachmentService;
import org.welvelix.social.core.manager.IdentityManager;
import org.welvelix.upload.UploadService;

import io.meeds.mcp.server.constant.Origin;
import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.plugin.SpaceScopeResolver;
import io.meeds.mcp.server.service.McpToolSpaceScopeService;
import io.meeds.mcp.server.util.McpToolUtils;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * The host's part: a Jackrabbit repository, the platform stand-ins, the add-on's services and CometD,
 * driven by JSON lines read from standard input.
 */
public class Example {

  /**
   * One mapper serves every JSON job here: parsing input lines, writing tool results and turning
   * editor data into maps.
   */
  private static final JsonMapper JSON = JsonMapper.builder().build();

  /**
   * The editor service and the tool open their sessions on a workspace of this same name, so
   * documents made here are the ones they see.
   */
  private static final String WORKSPACE = "collaboration";

  public static void main(String[] args) throws Exception {
    Path home = Files.createTempDirectory("example-jcr");
    // Derby normally writes derby.log into the working directory; pointing it into the temporary
    // home means it is deleted along with the repository.
    System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
    // install writes a default repository configuration under the temporary home, and create
    // starts the repository from it.
    RepositoryImpl repository = RepositoryImpl.create(RepositoryConfig.install(home.toFile()));
    try {
      run(repository);
    } finally {
      // Shutdown comes before deletion so the repository has released its files when the directory
      // is removed.
      repository.shutdown();
      FileUtils.deleteDirectory(home.toFile());
    }
  }

  private static void run(RepositoryImpl repository) throws Exception {
    // The admin session only does setup, registering the namespace and creating the workspace, and
    // is logged out before any service runs.
    Session admin = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
    // The exo prefix must exist before exo:title can be read or written, which the listing and the
    // title updates sent over CometD both do.
    admin.getWorkspace().getNamespaceRegistry().registerNamespace("exo", "http://www.welvelix.org/jcr/exo/1.0");
    ((JackrabbitWorkspace) admin.getWorkspace()).createWorkspace(WORKSPACE);
    admin.logout();

    // This system session builds the folders, removes documents on delete lines and does the final
    // listing.
    SessionProvider system = SessionProvider.createSystemProvider();
    Session session = system.getSession(WORKSPACE, repository);
    // The map links space names to ids, marketing to 12 and sales to 13, and is also handed to the
    // document scope resolver. Being a TreeMap, it prints the spaces in name order.
    Map<String, Long> spaces = new TreeMap<>(Map.of("marketing", 12L, "sales", 13L));
    // Printing the folder UUIDs gives input lines the ids to use as folder values.
    System.out.println("folder john: " + folder(session, "Users/john/Documents").getUUID());
    for (Map.Entry<String, Long> space : spaces.entrySet()) {
      System.out.println("folder " + space.getKey() + ": " + folder(session, "Groups/spaces/" + space.getKey() + "/Documents").getUUID()
          + " space id: " + space.getValue());
    }
    // One save after all folders are added. Other sessions, such as those of the services, only
    // see saved nodes.
    session.save();

    RepositoryService repositoryService = new RepositoryService(repository);
    UploadService uploads = new UploadService();
    OnlyofficeEditorServiceImpl editors = new OnlyofficeEditorServiceImpl(repositoryService, uploads);
    DocumentFileService documents = new DocumentFileService(repositoryService, uploads);
    AttachmentService attachments = new AttachmentService();
    FileService files = new FileService();
    StaticListableBeanFactory beans = new StaticListableBeanFactory();
    // This is the only SpaceScopeResolver in the factory, and both the tool and the scope service
    // find it through the same bean provider.
    beans.addBean("document", new DocumentSpaceScopeResolver(repositoryService, spaces));
    OnlyofficeMcpTool tool = new OnlyofficeMcpTool(editors,
                                                   documents,
                                                   new IdentityManager(),
                                                   new UserACL(),
                                                   repositoryService,
                                                   uploads,
                                                   attachments,
                                                   files,
                                                   beans.getBeanProvider(SpaceScopeResolver.class));
    // Before a tool runs, the scope service checks and can rewrite its arguments against the
    // caller's space limit.
    McpToolSpaceScopeService scope = new McpToolSpaceScopeService(beans.getBeanProvider(SpaceScopeResolver.class));
    Map<String, SimpleToolDefinition> definitions = new HashMap<>();
    // Tool definitions are keyed by name. callTool uses each definition's input schema to order a
    // call's arguments.
    McpToolUtils.parseToolDefinitions(OnlyofficeMcpTool.class.getResource("/ai-tool-definitions.json"))
                .forEach(definition -> definitions.put(definition.getName(), definition));

    EXoContinuationBayeux bayeux = new EXoContinuationBayeux();
    // An empty transport named local is added before start. Every session in this program is a
    // local, in-process one.
    bayeux.addTransport(new AbstractServerTransport(bayeux, "local") {
    });
    bayeux.start();
    // CometD is already running here, so start() processes the annotated service at once instead
    // of waiting for the lifecycle event.
    CometdOnlyofficeService cometd = new CometdOnlyofficeService(bayeux, editors, repositoryService);
    cometd.start();
    LocalSession watcher = bayeux.newLocalSession("watcher");
    watcher.handshake();
    // The * wildcard matches one path segment, so the watcher receives the messages of every
    // document's channel, including the events the service publishes.
    watcher.getChannel("/eXo/Application/Onlyoffice/editor/*")
           .subscribe((channel, message) -> System.out.println("cometd " + message.getChannel() + " " + message.getData()));
    // Holds one local session per user, made on that user's first editor line and reused after.
    Map<String, LocalSession> editorSessions = new HashMap<>();

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // Reads until end of input. Blank lines are skipped.
    for (String line; (line = in.readLine()) != null;) {
      if (line.isBlank()) {
        continue;
      }
      try {
        // For example {"import":"/tmp/a.docx","folder":"<folder uuid>"} uploads the file under a
        // random upload id and creates a document from it in that folder.
        JsonNode call = JSON.readTree(line);
        if (call.has("import")) {
          File file = new File(call.path("import").asString());
          String uploadId = UUID.randomUUID().toString();
          try (InputStream content = Files.newInputStream(file.toPath())) {
            uploads.createUploadResource(uploadId, file.getName(), mimeType(file.toPath()), content);
          }
          // The last argument, 0, is passed to createDocument as the identity id. The tool passes
          // the current user's identity id in that place.
          System.out.println("imported: " + documents.createDocument(call.path("folder").asString(), file.getName(), uploadId, 0));
        } else if (call.has("attach")) {
          Path file = Path.of(call.path("attach").asString());
          // The bytes are stored in the file service, and the file id is tied to object_type and
          // object_id, so add_image can later find the image by attachment.
          long fileId = files.writeFile(new FileService.FileItem(file.getFileName().toString(), mimeType(file), Files.readAllBytes(file)));
          attachments.attach(call.path("object_type").asString(), call.path("object_id").asString(), fileId);
          System.out.println("attached: file " + fileId);
        } else if (call.has("tool")) {
          System.out.println("result: " + callTool(tool, scope, definitions, call));
        } else if (call.has("editor")) {
          String user = call.path("user").asString();
          // The user's session is bound to the user with setUserSession. subscribeDocuments acts
          // only on events whose userId passes isSubscribed with the sender's session id.
          LocalSession editor = editorSessions.computeIfAbsent(user, u -> {
            LocalSession local = bayeux.newLocalSession(u);
            local.handshake();
            bayeux.setUserSession(u, local.getId());
            return local;
          });
          // The data is converted to a Map because the service's listener ignores any message
          // whose data is not a map.
          editor.getChannel("/eXo/Application/Onlyoffice/editor/" + call.path("editor").asString())
                .publish(JSON.convertValue(call.path("data"), Map.class));
        } else if (call.has("delete")) {
          String docId = call.path("delete").asString();
          // The document is removed and saved first, so editors hear of the deletion only once it
          // is stored.
          session.getNodeByUUID(docId).remove();
          session.save();
          cometd.service.publishDeletedEvent(docId);
          System.out.println("deleted: " + docId);
        } else {
          System.out.println("error: unknown line " + line);
        }
      } catch (Exception e) {
        // Reflection wraps the tool's own exception in InvocationTargetException. Unwrapping it
        // prints the tool's message instead.
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        System.out.println("error: " + cause);
      }
    }

    // Stopping the service first waits, up to a minute, for pending title updates before the
    // Bayeux server stops.
    cometd.stop();
    bayeux.stop();
    // refresh(false) drops this session's unsaved changes and brings in what other sessions saved,
    // such as new content and titles, before listing.
    session.refresh(false);
    list(session.getRootNode());
    system.close();
    // The portlet render does not touch the repository, so it runs after the system session is
    // closed.
    System.out.println("portlet markup length: " + renderPortlet());
  }

  /** Calls a tool as the line's user and acting identity, within the scope the definitions declare. */
  private static Object callTool(OnlyofficeMcpTool tool,
                                 McpToolSpaceScopeService scope,
                                 Map<String, SimpleToolDefinition> definitions,
                                 JsonNode call) throws Exception {
    // A call line carries user and tool, and may carry space, origin (CHAT when absent), agent and
    // arguments.
    String user = call.path("user").asString();
    String name = call.path("tool").asString();
    Long space = call.has("space") ? call.path("space").asLong() : null;
    Origin origin = Origin.valueOf(call.path("origin").asString("CHAT"));
    // With an agent key the call acts as that agent under the fixed label DOCS. Otherwise it acts
    // as the user in person. Either way, space sets the limit.
    ActingIdentity identity = call.has("agent") ? ActingIdentity.agent(call.path("agent").asString(), "DOCS", origin, space)
                                                : ActingIdentity.person(user, origin, space);
    // Both values are thread-local state that the tool reads: ConversationState gives userId(),
    // and the acting identity gives getSpaceScope().
    ConversationState.setCurrent(new ConversationState(new Identity(user)));
    McpToolUtils.setCurrentActingIdentity(identity);
    SimpleToolDefinition definition = definitions.get(name);
    if (definition == null) {
      throw new IllegalArgumentException("No tool " + name);
    }
    // The arguments are first written to JSON text for the scope check, and what it returns is
    // parsed back and used from then on.
    JsonNode arguments = JSON.readTree(scope.enforce(name, definition, JSON.writeValueAsString(call.path("arguments")), identity));
    List<Object> values = new ArrayList<>();
    // Arguments are passed by position in the order of the schema's properties, which must match
    // the method's parameter order. Strings pass as plain text, objects, arrays and numbers as
    // JSON text, and absent or null values as null. For example
    // {"document_id":"abc","operations":[{}]} gives "abc" and "[{}]".
    JSON.readTree(definition.getInputSchema()).path("properties").propertyNames().forEach(property -> {
      JsonNode value = arguments.path(property);
      values.add(value.isMissingNode() || value.isNull() ? null : value.isString() ? value.asString() : value.toString());
    });
    // The tool name is matched without underscores and ignoring case, so edit_document matches
    // editDocument. The first public method with that name wins.
    for (Method method : OnlyofficeMcpTool.class.getMethods()) {
      if (method.getName().equalsIgnoreCase(name.replace("_", ""))) {
        return JSON.writeValueAsString(method.invoke(tool, values.toArray()));
      }
    }
    throw new IllegalArgumentException("No tool " + name);
  }

  /**
   * Walks the path from the root, making any missing segment an unstructured, referenceable node
   * so getUUID works on it. Nothing is saved here.
   */
  private static Node folder(Session session, String path) throws Exception {
    Node node = session.getRootNode();
    for (String name : path.split("/")) {
      if (!node.hasNode(name)) {
        node.addNode(name, "nt:unstructured").addMixin("mix:referenceable");
      }
      node = node.getNode(name);
    }
    return node;
  }

  private static String mimeType(Path file) throws Exception {
    // probeContentType returns null when it cannot tell the type, so this falls back to a generic
    // binary type.
    String type = Files.probeContentType(file);
    return type == null ? "application/octet-stream" : type;
  }

  /** Prints every document below a node: id, title, type and size. */
  private static void list(Node node) throws Exception {
    if (node.hasNode("jcr:content")) {
      Node content = node.getNode("jcr:content");
      System.out.println("document " + node.getUUID().replace("-", "") + " " + node.getProperty("exo:title").getString() + " "
          + content.getProperty("jcr:mimeType").getString() + " " + content.getProperty("jcr:data").getLength() + " bytes");
      return;
    }
    for (NodeIterator children = node.getNodes(); children.hasNext();) {
      Node child = children.nextNode();
      // Children named jcr:*, such as the root's jcr:system, are skipped.
      if (!child.getName().startsWith("jcr:")) {
        list(child);
      }
    }
  }

  /** Renders the portlet's view once, as a portal would, and returns the markup's length. */
  private static int renderPortlet() throws Exception {
    // Every proxy below answers only the methods it names and returns null for all others.
    StringWriter markup = new StringWriter();
    ActivityStreamPortlet portlet = new ActivityStreamPortlet();
    // The config's bundle holds only the portlet title.
    portlet.init(proxy(PortletConfig.class, (name, args) -> name.equals("getResourceBundle") ? new ListResourceBundle() {
      @Override
      protected Object[][] getContents() {
        return new Object[][] { { "javax.portlet.title", "Activity Stream" } };
      }
    } : null));
    // The request reports VIEW mode and a NORMAL window, and the response's writer collects the
    // markup into the StringWriter.
    portlet.render(proxy(RenderRequest.class, (name, args) -> switch (name) {
      case "getPortletMode" -> PortletMode.VIEW;
      case "getWindowState" -> WindowState.NORMAL;
      default -> null;
    }), proxy(RenderResponse.class, (name, args) -> name.equals("getWriter") ? new PrintWriter(markup) : null));
    return markup.toString().length();
  }

  private interface Answer {
    Object answer(String method, Object[] args);
  }

  /**
   * Calls are dispatched by method name alone, so overloads share one answer.
   */
  private static <T> T proxy(Class<T> type, Answer answer) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(),
                                            new Class<?>[] { type },
                                            (proxy, method, args) -> answer.answer(method.getName(), args)));
  }
}
