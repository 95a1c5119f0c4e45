package org.welvelix.onlyoffice.mcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.meeds.mcp.server.constant.Origin;
import io.meeds.mcp.server.model.ActingIdentity;
import io.meeds.mcp.server.model.SimpleToolDefinition;
import io.meeds.mcp.server.model.SpaceScopeDeclaration;
import io.meeds.mcp.server.model.SpaceScopeRefusedException;
import io.meeds.mcp.server.plugin.SpaceScopeResolver;
import io.meeds.mcp.server.service.McpToolSpaceScopeService;
import io.meeds.mcp.server.util.McpToolUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.springframework.beans.factory.ObjectProvider;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Checks the space-scope declarations of the shipped office tool definitions
 * and drives their enforcement through {@link McpToolSpaceScopeService}.
 */
public class OnlyofficeToolDefinitionSpaceScopeTest {

  /**
   * The read tools, each with its object argument first and its allowed
   * arguments after it.
   */
  private static final Map<String, List<String>> READS = Map.of("get_document_editor_link",
                                                                List.of("document_id"),
                                                                "get_spreadsheet_cells",
                                                                List.of("document_id", "sheet", "range"));

  /** The write tools, in the same shape. */
  private static final Map<String, List<String>> WRITES = Map.of("edit_document",
                                                                 List.of("document_id", "operations"),
                                                                 "edit_presentation",
                                                                 List.of("document_id", "operations"),
                                                                 "edit_spreadsheet",
                                                                 List.of("document_id", "operations"),
                                                                 "convert_document",
                                                                 List.of("document_id", "target_format"),
                                                                 "export_document_as_pdf",
                                                                 List.of("document_id"),
                                                                 "generate_document",
                                                                 List.of("template_document_id", "name", "data"));

  /** The space role each scoped write declares. */
  private static final Map<String, String> SPACE_ROLES = Map.of("convert_document", "redactor",
                                                                "edit_document", "redactor",
                                                                "edit_presentation", "redactor",
                                                                "edit_spreadsheet", "redactor",
                                                                "export_document_as_pdf", "redactor",
                                                                "generate_document", "redactor");

  /** The tool definitions file, next to the compiled classes. */
  private static final String DEFINITIONS = "ai-tool-definitions.json";

  /**
   * Argument names that look like a reference to another object - an allowed
   * argument must never be one.
   */
  private static final Pattern REFERENCE_SHAPED = Pattern.compile("(^|_)ids?$|[a-z]Ids?$|(?i:folder|space)");

  /** A document identifier in the asker's space. */
  private static final String NODE_ID = "be0688cd7f00010134384ab7e1b15a48";

  /** A document identifier in another space. */
  private static final String OTHER_NODE_ID = "00000000000000000000000000000001";

  /** The one space the askers in the tests act for. */
  private static final long SPACE_ID = 12L;

  @Test
  public void exactlyTheListedToolsAreDeclaredInTheExpectedShape() {
    Map<String, SimpleToolDefinition> all = shippedTools();
    // Comparing name sets, so a dropped scope fails the declared check and a newly declared tool fails too
    Set<String> declared = all.entrySet().stream()
                              .filter(e -> e.getValue().getSpaceScope() != null)
                              .map(Entry::getKey)
                              .collect(Collectors.toSet());
    Set<String> expected = new HashSet<>(READS.keySet());
    expected.addAll(WRITES.keySet());
    assertEquals(expected, declared);
    // The file may hold no tool beyond the listed ones, so a newly shipped tool fails until it is
    // added to READS or WRITES.
    assertEquals(expected, all.keySet());

    READS.forEach((name, args) -> assertObjectDeclaration(all.get(name), name, args, false));
    WRITES.forEach((name, args) -> assertObjectDeclaration(all.get(name), name, args, true));
  }

  @Test
  public void aCallLimitedToASpaceReachesTheDocumentsOfThatSpaceOnly() {
    Map<String, SimpleToolDefinition> all = shippedTools();
    // one document resolver, answering for documents of two spaces
    SpaceScopeResolver resolver = resolver();
    @SuppressWarnings("unchecked")
    ObjectProvider<SpaceScopeResolver> resolvers = mock(ObjectProvider.class);
    // A stream can be consumed only once, so each call gets a fresh one. A single returned stream
    // would be empty from the second enforce on.
    when(resolvers.orderedStream()).thenAnswer(inv -> Stream.of(resolver));
    McpToolSpaceScopeService service = new McpToolSpaceScopeService(resolvers);
    ActingIdentity reader = ActingIdentity.agent("agent-docs", "DOCS", Origin.MENTION, SPACE_ID);
    // writes are run under a proposal
    ActingIdentity proposal = ActingIdentity.agent("agent-docs", "DOCS", Origin.PROPOSAL, SPACE_ID);

    // each tool accepts a document of the space and refuses the rest
    READS.forEach((toolName, args) -> checkTool(service, all.get(toolName), toolName, args, reader));
    WRITES.forEach((toolName, args) -> checkTool(service, all.get(toolName), toolName, args, proposal));

    // writes are refused outside a proposal
    WRITES.forEach((toolName, args) -> {
      String inputWithId = inputOf(args.get(0), NODE_ID);
      // The document is in the space, so the MENTION origin alone causes the refusal.
      assertThrows(toolName, SpaceScopeRefusedException.class, () -> service.enforce(toolName, all.get(toolName), inputWithId, reader));
    });
    for (String name : List.of("edit_document", "edit_presentation", "edit_spreadsheet")) {
      // a write naming no document is refused
      assertThrows(name,
                   SpaceScopeRefusedException.class,
                   () -> service.enforce(name, all.get(name), "{\"operations\":\"[]\"}", proposal));
      // so is one naming a folder instead of the document
      assertThrows(name,
                   SpaceScopeRefusedException.class,
                   () -> service.enforce(name, all.get(name), "{\"parent_folder_id\":\"" + NODE_ID + "\",\"name\":\"n\",\"operations\":\"[]\"}", proposal));
      // and one naming a folder beside the document
      assertThrows(name,
                   SpaceScopeRefusedException.class,
                   () -> service.enforce(name,
                                         all.get(name),
                                         "{\"document_id\":\"" + NODE_ID + "\"," +
                                                 "\"parent_folder_id\":\"" + NODE_ID + "\",\"operations\":\"[]\"}",
                                         proposal));
    }
    // a folder argument beside the document is refused for the other writes too
    for (String name : List.of("convert_document", "export_document_as_pdf", "generate_document")) {
      String idArg = WRITES.get(name).get(0);
      // The folder argument is named differently for export; neither name is an allowed argument.
      String folderArg = "export_document_as_pdf".equals(name) ? "parent_folder_id" : "folder_id";
      String input = "{\"" + idArg + "\":\"" + NODE_ID + "\",\"" + folderArg + "\":\"" + NODE_ID + "\"}";
      assertThrows(name,
                   SpaceScopeRefusedException.class,
                   () -> service.enforce(name, all.get(name), input, proposal));
    }
    assertFalse(all.isEmpty());
  }

  /**
   * The object argument naming a document of the space is passed through, with
   * each allowed argument too, and every other input is refused.
   */
  private static void checkTool(McpToolSpaceScopeService service, SimpleToolDefinition tool, String name,
                                List<String> args, ActingIdentity identity) {
    String idArg = args.get(0);
    String sent = inputOf(idArg, NODE_ID);
    // A passing input comes back as the very same string, with nothing rewritten.
    assertEquals(name, sent, service.enforce(name, tool, sent, identity));

    // Each of these names the object argument, or leaves it out, in a way the hex32 format or the
    // resolver rejects. The mock resolver has no answer for the all-zero-and-2 identifier.
    List<String> refused = List.of(
                                   // a document of another space
                                   inputOf(idArg, OTHER_NODE_ID),
                                   // an identifier that is not a hexadecimal one
                                   inputOf(idArg, "7"),
                                   // a number instead of a string
                                   "{\"" + idArg + "\":7}",
                                   // case and padding are not normalised
                                   inputOf(idArg, NODE_ID.toUpperCase()),
                                   inputOf(idArg, " " + NODE_ID),
                                   // a document no space is known for
                                   inputOf(idArg, "00000000000000000000000000000002"),
                                   // no document at all
                                   "{}");
    for (String input : refused) {
      assertThrows(name + " " + input, SpaceScopeRefusedException.class, () -> service.enforce(name, tool, input, identity));
    }

    // an argument that is not allowed is refused
    String withExtra = "{\"" + idArg + "\":\"" + NODE_ID + "\",\"base64\":\"AAAA\"}";
    // base64 is not in any allowed list, so an extra argument is refused even beside a valid
    // document.
    assertThrows(name, SpaceScopeRefusedException.class, () -> service.enforce(name, tool, withExtra, identity));

    // the allowed arguments pass
    for (String other : args.subList(1, args.size())) {
      String withAllowedExtra = "{\"" + idArg + "\":\"" + NODE_ID + "\",\"" + other + "\":\"x\"}";
      assertEquals(name, withAllowedExtra, service.enforce(name, tool, withAllowedExtra, identity));
    }
  }

  /** The object input that names the given document by the given argument. */
  private static String inputOf(String arg, String id) {
    return "{\"" + arg + "\":\"" + id + "\"}";
  }

  /**
   * Checks the declaration of one tool: the object kind, the resolver, the
   * object argument, the allowed arguments and the input schema.
   */
  private static void assertObjectDeclaration(SimpleToolDefinition tool, String name, List<String> args, boolean write) {
    assertNotNull(name, tool);
    SpaceScopeDeclaration scope = tool.getSpaceScope();
    // Whether a tool counts as a write is decided by isReadTool, not by this test's grouping, and
    // the two must agree.
    assertEquals(name, write, !McpToolSpaceScopeService.isReadTool(tool));
    if (write) {
      assertTrue(name, tool.isRequireApproval());
      assertNotNull(name, tool.getAnnotations());
      // Comparing with Boolean.FALSE fails on a missing hint, so a write must state readOnlyHint
      // as false.
      assertEquals(name, Boolean.FALSE, tool.getAnnotations().readOnlyHint());
    }
    assertTrue(name, scope.isWellFormedFor(write));
    assertTrue(name, scope.isObjectKind());
    assertTrue(name, scope.isHexId());
    assertEquals(name, "hex32", scope.getIdFormat());
    assertEquals(name, "document", scope.getResolver());
    assertEquals(name, args.get(0), scope.getObjectArg());
    // An absent allowed list is read as an empty one.
    assertEquals(name, args.subList(1, args.size()), scope.getAllowedArgs() == null ? List.of() : scope.getAllowedArgs());
    assertTrue(name, scope.getFalseOnlyArgs() == null || scope.getFalseOnlyArgs().isEmpty());
    // With no whenAbsent rule, an input lacking the object argument is refused, as the "{}" case
    // in checkTool expects.
    assertTrue(name, scope.getWhenAbsent() == null);
    assertFalse(name, scope.isSpaceAdmin());

    // every argument checked here is a property of the input schema
    JsonNode schema = JsonMapper.builder().build().readTree(tool.getInputSchema());
    Set<String> properties = new HashSet<>();
    // Only top-level schema properties are collected.
    schema.path("properties").propertyNames().forEach(properties::add);
    assertTrue(name + " " + properties, properties.containsAll(args));
    if (write) {
      // no allowed argument of a write may look like a reference
      for (String allowed : scope.getAllowedArgs() == null ? List.<String>of() : scope.getAllowedArgs()) {
        // For example document_id, template_document_id, parentId, ids and anything containing
        // folder or space match. Operations, target_format, name and data do not. Only the folder
        // and space alternatives ignore case.
        assertFalse(name + " " + allowed, REFERENCE_SHAPED.matcher(allowed).find());
      }
    } else {
      // a read has no property beyond the listed arguments
      assertEquals(name, properties, new HashSet<>(args));
    }
    // skip(1) leaves the object argument out, so only allowed arguments are checked for attachment
    // or url names.
    assertFalse(name, args.stream().skip(1).anyMatch(p -> p.startsWith("attachment_object") || p.equals("url")));
  }

  /** A document resolver placing NODE_ID in SPACE_ID and OTHER_NODE_ID in another space. */
  private static SpaceScopeResolver resolver() {
    SpaceScopeResolver resolver = mock(SpaceScopeResolver.class);
    when(resolver.getName()).thenReturn("document");
    when(resolver.spaceOf(NODE_ID)).thenReturn(SPACE_ID);
    // Any space other than SPACE_ID; the value only has to differ.
    when(resolver.spaceOf(OTHER_NODE_ID)).thenReturn(13L);
    return resolver;
  }

  /**
   * The tool definitions shipped next to the compiled classes, by name.
   */
  private static Map<String, SimpleToolDefinition> shippedTools() {
    try {
      // The definitions file is looked up in the compiled classes directory. A packed jar location
      // would not resolve to that directory.
      URL classes = OnlyofficeMcpTool.class.getProtectionDomain().getCodeSource().getLocation();
      URL definitions = new File(new File(classes.toURI()), DEFINITIONS).toURI().toURL();
      List<SimpleToolDefinition> tools = McpToolUtils.parseToolDefinitions(definitions);
      // toMap throws on a repeated key, so two definitions with the same name fail here.
      return tools.stream().collect(Collectors.toMap(SimpleToolDefinition::getName, tool -> tool));
    } catch (Exception e) {
      // Wraps checked URI and I/O failures so callers need no throws clause.
      throw new IllegalStateException("The office tool definitions couldn't be read", e);
    }
  }

  /**
   * Each scoped write declares the space role an asker must hold, read from the
   * raw definitions file; a read-only scoped tool declares none.
   */
  @Test
  public void spaceScopedWritesDeclareTheAskersSpaceRole() throws Exception {
    Map<String, String> roles = new HashMap<>();
    URL classes = OnlyofficeMcpTool.class.getProtectionDomain().getCodeSource().getLocation();
    JsonNode definitions = JsonMapper.builder().build().readTree(new File(new File(classes.toURI()), DEFINITIONS));
    for (JsonNode tool : definitions.path("tools")) {
      String name = tool.path("name").asString();
      JsonNode scope = tool.path("space_scope");
      // An unscoped tool has nothing to check; the first test already requires every tool to be
      // scoped.
      if (!scope.isObject()) {
        continue;
      }
      // a read-only tool declares no space role
      if (tool.path("annotations").path("readOnlyHint").asBoolean(false)) {
        assertFalse(name, scope.has("space_role"));
        continue;
      }
      assertTrue(name, scope.has("space_role"));
      roles.put(name, scope.path("space_role").asString());
      // a space_admin scope requires the manager role
      if (scope.path("space_admin").asBoolean(false)) {
        // Only reached by a space_admin scope. The parsed declarations are asserted not to be
        // space admin, so no shipped tool triggers it.
        assertEquals(name, "manager", roles.get(name));
      }
    }
    // Map equality also fails if a listed write lacks its role or a role is declared for a tool
    // not in SPACE_ROLES.
    assertEquals(SPACE_ROLES, roles);
  }
}
