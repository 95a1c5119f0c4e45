// Stand-in for the documents app's "document" space scope resolver: a document's space from its path
// /Groups/spaces/<space>/..., the space ids given by name.
package org.welvelix.documents.mcp;

import io.meeds.mcp.server.plugin.SpaceScopeResolver;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;

public class DocumentSpaceScopeResolver implements SpaceScopeResolver {

  private static final Pattern SPACE_PATH = Pattern.compile("^/Groups/spaces/([^/]+)/");

  private final RepositoryService repositoryService;

  private final Map<String, Long> spaceIdsByName;

  public DocumentSpaceScopeResolver(RepositoryService repositoryService, Map<String, Long> spaceIdsByName) {
    this.repositoryService = repositoryService;
    this.spaceIdsByName = spaceIdsByName;
  }

  @Override
  public String getName() {
    return "document";
  }

  /** The space of the document, null when it is in none or the id is unknown. */
  @Override
  public Long spaceOf(String objectId) {
    SessionProvider provider = SessionProvider.createSystemProvider();
    try {
      String path = provider.getSession("collaboration", repositoryService.getCurrentRepository()).getNodeByUUID(objectId).getPath();
      Matcher space = SPACE_PATH.matcher(path);
      return space.find() ? spaceIdsByName.get(space.group(1)) : null;
    } catch (RepositoryException | IllegalArgumentException e) {
      return null;
    } finally {
      provider.close();
    }
  }
}
