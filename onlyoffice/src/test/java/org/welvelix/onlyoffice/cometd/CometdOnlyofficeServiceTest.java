/*
 * Tests CometdOnlyofficeService in two setups. Several tests build a fresh service from mocks and
 * check start, stop and the thread pool that runs its commands. setUp instead runs the service's
 * inner CometdService on a real in-memory BayeuxServerImpl and swaps the worker pool for a mocked
 * executor. On that server john publishes on CHANNEL and mary's subscription records each
 * delivery, so tests read handling from executor.submit and delivery from the size of delivered.
 * Other tests put a mocked BayeuxServer into the inner service's private bayeux field by
 * reflection.
 */
package org.welvelix.onlyoffice.cometd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentCaptor.forClass;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cometd.annotation.server.ServerAnnotationProcessor;
import org.cometd.bayeux.MarkedReference;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.cometd.server.AbstractServerTransport;
import org.cometd.server.BayeuxServerImpl;
import org.welvelix.onlyoffice.DocumentStatus;
import org.welvelix.onlyoffice.OnlyofficeEditorListener;
import org.welvelix.onlyoffice.OnlyofficeEditorService;
import org.welvelix.services.jcr.RepositoryService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;

/**
 * Unit test for {@link CometdOnlyofficeService} : recipient targeting, the
 * deleted-document notification, and the editor channels relayed to every node.
 */
public class CometdOnlyofficeServiceTest {

  /**
   * Document id that the editor channel CHANNEL ends with.
   */
  private static final String DOC_ID = "doc1";

  private static final String CHANNEL = "/eXo/Application/Onlyoffice/editor/doc1";

  /**
   * Real server built in setUp and stopped in tearDown, so no channel or session outlives a test.
   */
  private BayeuxServerImpl                 bayeux;

  /**
   * Mocked cluster bayeux on which tests stub isSubscribed and isRelayed.
   */
  private EXoContinuationBayeux            exoBayeux;

  /**
   * Mocked editor service; the service registers its OnlyofficeEditorListener on it, which
   * testOwnPublishedEventIsNotHandled captures.
   */
  private OnlyofficeEditorService          editors;

  /**
   * Returned by the overridden createThreadExecutor, so submitted workers never run and tests only
   * count submit calls.
   */
  private ExecutorService                  executor;

  private CometdOnlyofficeService          service;

  private ServerAnnotationProcessor        processor;

  /**
   * Session that publishes the test events; mary's session only subscribes.
   */
  private LocalSession                     john;

  /**
   * Messages mary received on CHANNEL; a size of 1 shows the publish reached other subscribers
   * whether or not the service handled it.
   */
  private List<Message>                    delivered;

  @Before
  public void setUp() throws Exception {
    bayeux = new BayeuxServerImpl();
    bayeux.addTransport(new AbstractServerTransport(bayeux, "test") {
    });
    bayeux.start();

    exoBayeux = mock(EXoContinuationBayeux.class);
    editors = mock(OnlyofficeEditorService.class);
    executor = mock(ExecutorService.class);
    // The anonymous subclass makes the service's worker pool the mocked executor, so no real
    // thread runs a worker.
    service = new CometdOnlyofficeService(exoBayeux,
                                          editors,
                                          mock(RepositoryService.class, RETURNS_DEEP_STUBS)) {
      @Override
      protected ExecutorService createThreadExecutor(String threadNamePrefix,
                                                     int maxFactor,
                                                     int queueFactor) {
        return CometdOnlyofficeServiceTest.this.executor;
      }
    };
    // Processing the inner service registers its annotated channel listeners on the real server
    // and runs its post-construct step, which adds the editor listener.
    processor = new ServerAnnotationProcessor(bayeux);
    processor.process(service.service);

    // Both sessions handshake so that their publish and subscribe calls reach the server.
    john = bayeux.newLocalSession("john");
    john.handshake();
    LocalSession mary = bayeux.newLocalSession("mary");
    mary.handshake();

    delivered = new ArrayList<>();
    mary.getChannel(CHANNEL).subscribe((channel, message) -> delivered.add(message));
  }

  @After
  public void tearDown() throws Exception {
    // Listeners are removed before the server stops, in the reverse order of setUp.
    processor.deprocess(service.service);
    bayeux.stop();
  }

  @Test
  public void testTheEditorChannelsAreRelayedToEveryNode() {
    // A local mock rather than the field, so the verify sees only what this service's start did.
    EXoContinuationBayeux exoBayeux = mock(EXoContinuationBayeux.class);
    CometdOnlyofficeService cometdService = new CometdOnlyofficeService(exoBayeux,
                                                                        mock(OnlyofficeEditorService.class),
                                                                        mock(RepositoryService.class));

    cometdService.start();

    // The "**" pattern matches every editor channel below the prefix, whatever the document id.
    verify(exoBayeux).observeChannel("/eXo/Application/Onlyoffice/editor/**");
  }

  @Test
  public void testTheCommandsRunOnDaemonThreadsThatEndWithTheService() throws Exception {
    // No override here, so the service builds its real thread pool.
    CometdOnlyofficeService cometdService =
                                          new CometdOnlyofficeService(mock(EXoContinuationBayeux.class),
                                                                      mock(OnlyofficeEditorService.class),
                                                                      mock(RepositoryService.class));

    // The task reports whether its own thread is a daemon; get waits up to 5 seconds for it.
    Future<Boolean> daemon = cometdService.eventsHandlers.submit(() -> Thread.currentThread().isDaemon());

    assertTrue(daemon.get(5, TimeUnit.SECONDS));

    cometdService.stop();

    // The pool is already terminated when stop returns, so stop shuts it down and waits.
    assertTrue(cometdService.eventsHandlers.isTerminated());
  }

  @Test
  public void testTheStopWaitsForACommandAlreadySubmitted() throws Exception {
    CometdOnlyofficeService cometdService =
                                          new CometdOnlyofficeService(mock(EXoContinuationBayeux.class),
                                                                      mock(OnlyofficeEditorService.class),
                                                                      mock(RepositoryService.class));

    // started ensures the command is running before stop is called; ended is set only after the
    // 300 ms sleep.
    CountDownLatch started = new CountDownLatch(1);
    AtomicBoolean ended = new AtomicBoolean();
    cometdService.eventsHandlers.submit(() -> {
      started.countDown();
      try {
        Thread.sleep(300);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      ended.set(true);
    });
    assertTrue(started.await(5, TimeUnit.SECONDS));

    // If stop interrupted the command, it would return before setting ended, so ended being true
    // shows stop waited for it.
    cometdService.stop();

    assertTrue(ended.get());
    assertTrue(cometdService.eventsHandlers.isTerminated());
  }

  // A stop interrupted while a command still runs must return without waiting
  // and keep the interrupt of its thread.
  @Test
  public void testAStopInterruptedWhileWaitingKeepsTheInterruptOfItsThread() throws Exception {
    CometdOnlyofficeService cometdService =
                                          new CometdOnlyofficeService(mock(EXoContinuationBayeux.class),
                                                                      mock(OnlyofficeEditorService.class),
                                                                      mock(RepositoryService.class));
    // A command that keeps running until it is released.
    CountDownLatch started = new CountDownLatch(1);
    // The command waits on release for at most 5 seconds, so the 5-second bound on the stop below
    // tells waiting from not waiting.
    CountDownLatch release = new CountDownLatch(1);
    cometdService.eventsHandlers.submit(() -> {
      started.countDown();
      try {
        release.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    assertTrue(started.await(5, TimeUnit.SECONDS));

    long start = System.nanoTime();
    // The flag is set before stop, so the wait inside stop is interrupted at once.
    Thread.currentThread().interrupt();
    try {
      cometdService.stop();

      // Thread.interrupted both checks the flag and clears it.
      assertTrue("A stop interrupted while waiting for the commands must keep the interrupt of its thread",
                 Thread.interrupted());
      long waited = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start);
      assertTrue("An interrupted stop must not wait for the commands", waited < 5);
    } finally {
      // Clears the flag as well when an assertion failed before the first interrupted call.
      Thread.interrupted(); // Clears the interrupt of the test thread.
      // Lets the command end so the pool can terminate.
      release.countDown();
    }

    // Even after an interrupted stop, the pool still terminates once the command returns.
    assertTrue(cometdService.eventsHandlers.awaitTermination(5, TimeUnit.SECONDS));
  }

  // No channel of the document exists yet on this node: the event must be
  // published anyway, another node may still hold a subscriber.
  @Test
  public void testAnEventIsPublishedWithNoSessionOfThisNodeSubscribed() throws Exception {
    CometdOnlyofficeService cometdService =
                                          new CometdOnlyofficeService(mock(EXoContinuationBayeux.class),
                                                                      mock(OnlyofficeEditorService.class),
                                                                      mock(RepositoryService.class));
    BayeuxServer bayeux = mock(BayeuxServer.class);
    ServerChannel channel = mock(ServerChannel.class);
    // getChannel returning null means this node has no channel for the document;
    // createChannelIfAbsent returns the mocked channel marked as just created.
    when(bayeux.getChannel(anyString())).thenReturn(null);
    when(bayeux.createChannelIfAbsent(eq(CHANNEL))).thenReturn(new MarkedReference<>(channel, true));
    // The inner service's bayeux field is private, so the mock is put in by reflection.
    java.lang.reflect.Field bayeuxField =
                                        CometdOnlyofficeService.CometdService.class.getDeclaredField("bayeux");
    bayeuxField.setAccessible(true);
    bayeuxField.set(cometdService.service, bayeux);

    cometdService.service.publishDeletedEvent(DOC_ID);

    // Any publish on the created channel passes; its content is not checked.
    verify(channel).publish(any(), anyString(), any());
  }

  // A message relayed from another node has already been handled by that node.
  @Test
  public void testAnEditorEventRelayedFromAnotherNodeIsLeftToThatNode() throws Exception {
    EXoContinuationBayeux exoBayeux = mock(EXoContinuationBayeux.class);
    CometdOnlyofficeService cometdService = new CometdOnlyofficeService(exoBayeux,
                                                                        mock(OnlyofficeEditorService.class),
                                                                        mock(RepositoryService.class));
    ServerSession oortSession = mock(ServerSession.class);
    // Marks oortSession as a session relayed from another node.
    when(exoBayeux.isRelayed(oortSession)).thenReturn(true);
    ServerMessage.Mutable relayed = mock(ServerMessage.Mutable.class);
    ServerMessage.Mutable published = mock(ServerMessage.Mutable.class);

    cometdService.service.subscribeDocuments(oortSession, relayed, DOC_ID);
    // A plain mocked session is not stubbed, so isRelayed returns false for it and its message is
    // handled.
    cometdService.service.subscribeDocuments(mock(ServerSession.class), published, DOC_ID);

    // The relayed message's data is never read, so it is dropped before any parsing; the other
    // message is read.
    verify(relayed, never()).getData();
    verify(published).getData();
  }

  // Another user is editing: the event must not be sent to this one, so no worker
  // must be started.
  @Test
  public void testEventNamingAnotherUserIsNotHandled() {
    // john's session counts as subscribed, so only the user named in the event decides.
    when(exoBayeux.isSubscribed("john", john.getServerSession().getId())).thenReturn(true);

    // john's session publishes an event that names mary.
    john.getChannel(CHANNEL).publish(titleEvent("mary"));

    // No worker is submitted, yet mary still got the message, so only handling is skipped, not
    // delivery.
    verify(executor, never()).submit(any(Runnable.class));
    assertEquals(1, delivered.size());
  }

  // The normal case : the user of the session is the one editing : the event is
  // sent, so a worker is started.
  @Test
  public void testEventOfTheSessionUserIsHandled() {
    when(exoBayeux.isSubscribed("john", john.getServerSession().getId())).thenReturn(true);

    john.getChannel(CHANNEL).publish(titleEvent("john"));

    verify(executor, times(1)).submit(any(Runnable.class));
    assertEquals(1, delivered.size());
  }

  // Without a user, the recipient cannot be chosen : rather drop the event than
  // send it to someone it is not for.
  @Test
  public void testEventWithoutUserIsNotHandled() {
    // isSubscribed would answer true for any user; its never being called shows a missing userId
    // stops handling before the subscription check.
    when(exoBayeux.isSubscribed(nullable(String.class), anyString())).thenReturn(true);

    john.getChannel(CHANNEL).publish(titleEvent(null));

    verify(exoBayeux, never()).isSubscribed(nullable(String.class), nullable(String.class));
    verify(executor, never()).submit(any(Runnable.class));
  }

  // A notification published by this very node must be ignored
  @Test
  public void testOwnPublishedEventIsNotHandled() {
    // Captures the listener registered while setUp processed the inner service.
    ArgumentCaptor<OnlyofficeEditorListener> listener = forClass(OnlyofficeEditorListener.class);
    verify(editors).addListener(listener.capture());

    // Deep stubs let getConfig().getDocId() be stubbed in a single chain.
    DocumentStatus status = mock(DocumentStatus.class, RETURNS_DEEP_STUBS);
    when(status.getConfig().getDocId()).thenReturn(DOC_ID);
    when(status.getUserId()).thenReturn("john");
    // onSaved publishes on CHANNEL for DOC_ID; mary receives it, but the service's own channel
    // listener neither checks a subscription nor submits a worker.
    listener.getValue().onSaved(status);

    verify(exoBayeux, never()).isSubscribed(any(), any());
    verify(executor, never()).submit(any(Runnable.class));
    assertEquals(1, delivered.size());
  }

  /**
   * DOCUMENT_TITLE_UPDATED payload; HashMap allows a null userId, which the test without a user
   * relies on.
   */
  private Map<String, Object> titleEvent(String userId) {
    Map<String, Object> data = new HashMap<>();
    data.put("type", "DOCUMENT_TITLE_UPDATED");
    data.put("userId", userId);
    data.put("title", "renamed.docx");
    data.put("workspace", "collaboration");
    return data;
  }
}
