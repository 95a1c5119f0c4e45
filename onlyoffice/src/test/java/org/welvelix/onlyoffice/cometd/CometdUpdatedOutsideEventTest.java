/*
 * Checks the DOCUMENT_UPDATED_OUTSIDE message that the inner CometdService publishes, with a
 * writing key, without one, and through the editor listener. setUp builds the service with a
 * repository whose getCurrentRepository throws. It then puts in by reflection a mocked
 * BayeuxServer, which has no channel for DOC_ID and creates a mock one on request, and a mocked
 * local session. publishedMessage takes what that session published on the channel and parses its
 * string form as JSON.
 */
package org.welvelix.onlyoffice.cometd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentCaptor.forClass;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;

import javax.jcr.RepositoryException;

import org.cometd.bayeux.MarkedReference;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.welvelix.onlyoffice.Config;
import org.welvelix.onlyoffice.DocumentStatus;
import org.welvelix.onlyoffice.OnlyofficeEditorListener;
import org.welvelix.onlyoffice.OnlyofficeEditorService;
import org.welvelix.services.jcr.RepositoryService;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;

/**
 * Unit test for the {@code DOCUMENT_UPDATED_OUTSIDE} cometd notification.
 */
class CometdUpdatedOutsideEventTest {

  /**
   * Document id; its editor channel is the editor prefix followed by this id.
   */
  private static final String            DOC_ID = "doc-uuid";

  /**
   * Channel returned by createChannelIfAbsent; every assertion reads what was published on it.
   */
  private ServerChannel                  channel;

  /**
   * publishedMessage matches only a publish made by this very session.
   */
  private LocalSession                   localSession;

  private CometdOnlyofficeService.CometdService cometdService;

  private OnlyofficeEditorService        editors;

  @BeforeEach
  void setUp() throws Exception {
    editors = mock(OnlyofficeEditorService.class);
    // No repository is available in this test.
    RepositoryService repositoryService = mock(RepositoryService.class);
    // Any repository lookup by the service fails with RepositoryException.
    when(repositoryService.getCurrentRepository()).thenThrow(new RepositoryException("no repository in this test"));
    CometdOnlyofficeService service = new CometdOnlyofficeService(mock(EXoContinuationBayeux.class),
                                                                  editors,
                                                                  repositoryService);
    cometdService = service.service;

    BayeuxServer bayeux = mock(BayeuxServer.class);
    channel = mock(ServerChannel.class);
    // No channel exists yet, so the service has to create it; the reference is marked as newly
    // created.
    when(bayeux.getChannel("/eXo/Application/Onlyoffice/editor/" + DOC_ID)).thenReturn(null);
    when(bayeux.createChannelIfAbsent("/eXo/Application/Onlyoffice/editor/" + DOC_ID)).thenReturn(new MarkedReference<>(channel,
                                                                                                                         true));
    localSession = mock(LocalSession.class);
    inject("bayeux", bayeux);
    inject("localSession", localSession);
  }

  @Test
  void writeByAnEditorSessionNamesItsKey() throws Exception {
    // The key names the editor session that wrote the content.
    cometdService.publishUpdatedOutsideEvent(DOC_ID, "writing-key");

    JSONObject message = publishedMessage();
    assertEquals("DOCUMENT_UPDATED_OUTSIDE", message.getString("type"));
    assertEquals(DOC_ID, message.getString("docId"));
    assertEquals("writing-key", message.getString("writingKey"));
  }

  @Test
  void writeOutsideAnyEditorNamesNoKey() throws Exception {
    cometdService.publishUpdatedOutsideEvent(DOC_ID, null);

    JSONObject message = publishedMessage();
    assertEquals(DOC_ID, message.getString("docId"));
    // isNull holds both for a JSON null and for an absent key, so either passes.
    assertTrue(message.isNull("writingKey"));
  }

  // The real path : the editor service notifies, the listener published by the
  // service carries the key of the notification.
  @Test
  void editorListenerPublishesTheWritingKeyOfTheNotification() throws Exception {
    // No annotation processor runs here, so postConstruct is called directly to register the
    // editor listener.
    cometdService.postConstruct();
    ArgumentCaptor<OnlyofficeEditorListener> listener = forClass(OnlyofficeEditorListener.class);
    verify(editors).addListener(listener.capture());
    Config config = mock(Config.class);
    when(config.getDocId()).thenReturn(DOC_ID);

    // The status carries only a config with the doc id and a key; the message must take its
    // writingKey from that key.
    listener.getValue()
            .onContentUpdatedOutsideEditor(new DocumentStatus.Builder().config(config).key("writing-key").build());

    JSONObject message = publishedMessage();
    assertEquals(DOC_ID, message.getString("docId"));
    assertEquals("writing-key", message.getString("writingKey"));
  }

  /**
   * Requiring eq(localSession) checks the message is sent as the service's own session; the data's
   * toString is parsed as JSON.
   */
  private JSONObject publishedMessage() throws Exception {
    ArgumentCaptor<Object> data = forClass(Object.class);
    verify(channel).publish(eq(localSession), data.capture(), any());
    return new JSONObject(data.getValue().toString());
  }

  /**
   * Sets a private field of the inner CometdService, which the test has no other way to replace.
   */
  private void inject(String fieldName, Object value) throws Exception {
    Field field = CometdOnlyofficeService.CometdService.class.getDeclaredField(fieldName);
    field.setAccessible(true);
    field.set(cometdService, value);
  }
}
