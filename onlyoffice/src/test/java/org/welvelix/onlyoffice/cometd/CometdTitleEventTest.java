/*
 * Checks that a DOCUMENT_TITLE_UPDATED message renames the document it is about. The mocked
 * repository opens the collaboration workspace and returns the node for UUID doc1. The test
 * expects the new title to be stored as exo:title and the session to be saved. The Bayeux mock
 * reports client1 as subscribed for john, matching both the remote session id and the message's
 * userId.
 */
package org.welvelix.onlyoffice.cometd;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Map;

import javax.jcr.Credentials;
import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.Session;

import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.junit.Test;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;
import org.welvelix.onlyoffice.OnlyofficeEditorService;
import org.welvelix.services.jcr.RepositoryService;

public class CometdTitleEventTest {

  @Test
  public void testATitleEventRenamesTheDocumentInItsWorkspace() throws Exception {
    Repository repository = mock(Repository.class);
    Session session = mock(Session.class);
    Node node = mock(Node.class);
    // Only the collaboration workspace, the one named in the message, is stubbed to log in.
    when(repository.login(any(Credentials.class), eq("collaboration"))).thenReturn(session);
    when(session.getNodeByUUID("doc1")).thenReturn(node);
    EXoContinuationBayeux exoBayeux = mock(EXoContinuationBayeux.class);
    when(exoBayeux.isSubscribed("john", "client1")).thenReturn(true);
    CometdOnlyofficeService service = new CometdOnlyofficeService(exoBayeux,
                                                                  mock(OnlyofficeEditorService.class),
                                                                  new RepositoryService(repository));
    ServerSession remote = mock(ServerSession.class);
    when(remote.getId()).thenReturn("client1");
    ServerMessage.Mutable message = mock(ServerMessage.Mutable.class);
    when(message.getData()).thenReturn(Map.of("type", "DOCUMENT_TITLE_UPDATED",
                                              "userId", "john",
                                              "title", "renamed.docx",
                                              "workspace", "collaboration"));

    // doc1 is both the subscribed document and the UUID the session resolves.
    service.service.subscribeDocuments(remote, message, "doc1");
    // stop() waits for the worker the event started.
    service.stop();

    // exo:title receives the message's title, then the session is saved.
    verify(node).setProperty("exo:title", "renamed.docx");
    verify(session).save();
  }
}
