/*
 * Bridges document events and editor messages over CometD. Once the server runs, start() has
 * CometD process the inner CometdService. Its postConstruct registers an editor listener that
 * publishes DOCUMENT_SAVED and DOCUMENT_UPDATED_OUTSIDE on the document's channel, and
 * publishDeletedEvent does the same for removals. In the other direction, subscribeDocuments takes
 * title updates from a user's own session and hands them to a thread pool, which renames the node
 * as that user. stop() drains the pool.
 */
package org.welvelix.onlyoffice.cometd;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jcr.Session;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import org.cometd.annotation.Listener;
import org.cometd.annotation.Param;
import org.cometd.annotation.Service;
import org.cometd.annotation.server.ServerAnnotationProcessor;
import org.cometd.bayeux.Promise;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerMessage;
import org.cometd.bayeux.server.ServerSession;
import org.eclipse.jetty.util.component.LifeCycle;
import org.json.JSONObject;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;
import org.picocontainer.Startable;
import org.welvelix.onlyoffice.DocumentStatus;
import org.welvelix.onlyoffice.OnlyofficeEditorListener;
import org.welvelix.onlyoffice.OnlyofficeEditorService;
import org.welvelix.services.jcr.RepositoryService;
import org.welvelix.services.jcr.ext.common.SessionProvider;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;

/**
 * Tells the editors of a document, over CometD, what happens to it, and handles what they send.
 */
public class CometdOnlyofficeService implements Startable {

  /**
   * Each document has its own channel, this prefix followed by its id.
   */
  private static final String CHANNEL = "/eXo/Application/Onlyoffice/editor/";

  private static final Logger LOG = Logger.getLogger(CometdOnlyofficeService.class.getName());

  private final EXoContinuationBayeux exoBayeux;

  private final OnlyofficeEditorService editors;

  private final RepositoryService repositoryService;

  /**
   * Public so the owner can publish events, such as a deletion, directly.
   */
  public final CometdService service = new CometdService();

  final ExecutorService eventsHandlers;

  public CometdOnlyofficeService(EXoContinuationBayeux exoBayeux,
                                 OnlyofficeEditorService editors,
                                 RepositoryService repositoryService) {
    this.exoBayeux = exoBayeux;
    this.editors = editors;
    this.repositoryService = repositoryService;
    // With 8 processors this gives 16 threads and a queue of 1,600 commands.
    this.eventsHandlers = createThreadExecutor("onlyoffice-cometd-", 2, 100);
  }

  /**
   * @return a pool of maxFactor daemon threads a processor, queueing up to queueFactor commands a thread
   */
  protected ExecutorService createThreadExecutor(String threadNamePrefix, int maxFactor, int queueFactor) {
    // Core and maximum sizes are equal, so the pool is fixed. Once the bounded queue is full,
    // submit throws RejectedExecutionException under the default policy.
    int max = Runtime.getRuntime().availableProcessors() * maxFactor;
    AtomicInteger count = new AtomicInteger();
    return new ThreadPoolExecutor(max, max, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(max * queueFactor), r -> {
      Thread thread = new Thread(r, threadNamePrefix + count.incrementAndGet());
      // Daemon threads do not keep the JVM alive after everything else has ended.
      thread.setDaemon(true);
      return thread;
    });
  }

  @Override
  public void start() {
    // The ** wildcard covers every document's channel below the prefix.
    exoBayeux.observeChannel(CHANNEL + "**");
    // Processing injects the service's fields, calls postConstruct and subscribes its listeners.
    // Either branch does this once the server runs, whatever order things start in.
    if (exoBayeux.isRunning()) {
      new ServerAnnotationProcessor(exoBayeux).process(service);
    } else {
      exoBayeux.addEventListener(new LifeCycle.Listener() {
        @Override
        public void lifeCycleStarted(LifeCycle event) {
          new ServerAnnotationProcessor(exoBayeux).process(service);
        }
      });
    }
  }

  /** Stops taking commands and waits for those already submitted, unless interrupted. */
  @Override
  public void stop() {
    eventsHandlers.shutdown();
    try {
      // Waits at most one minute. Commands still running after that go on in their daemon threads.
      eventsHandlers.awaitTermination(1, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Renames the document as the user who sent the event, in the workspace the event names.
   * Failures are only logged because this runs on a pool thread with no caller to report to.
   */
  private void updateTitle(String docId, String userId, String title, String workspace) {
    SessionProvider provider = new SessionProvider(new ConversationState(new Identity(userId)));
    try {
      Session session = provider.getSession(workspace, repositoryService.getCurrentRepository());
      session.getNodeByUUID(docId).setProperty("exo:title", title);
      session.save();
    } catch (Exception e) {
      LOG.log(Level.WARNING, "Cannot rename document " + docId, e);
    } finally {
      provider.close();
    }
  }

  /**
   * The CometD side: publishes the documents' events and listens to their editors.
   */
  @Service
  public class CometdService {

    /**
     * Both fields are filled when the annotation processor handles this service.
     */
    @Inject
    private BayeuxServer bayeux;

    @org.cometd.annotation.Session
    private LocalSession localSession;

    @PostConstruct
    public void postConstruct() {
      editors.addListener(new OnlyofficeEditorListener() {
        @Override
        public void onSaved(DocumentStatus status) {
          String docId = status.getConfig().getDocId();
          // DOCUMENT_SAVED carries the document and the user who wrote it.
          publish(docId, new JSONObject().put("type", "DOCUMENT_SAVED").put("docId", docId).put("userId", status.getUserId()));
        }

        @Override
        public void onContentUpdatedOutsideEditor(DocumentStatus status) {
          // The key is null for writes from updateContent, and JSONObject.put with a null value
          // leaves writingKey out of the message.
          publishUpdatedOutsideEvent(status.getConfig().getDocId(), status.getKey());
        }
      });
    }

    /** Tells the editors of a document that it was removed. */
    public void publishDeletedEvent(String docId) {
      publish(docId, new JSONObject().put("type", "DOCUMENT_DELETED").put("docId", docId));
    }

    /** Tells the editors of a document that it was written by the editor session writingKey, or outside any when null. */
    public void publishUpdatedOutsideEvent(String docId, String writingKey) {
      publish(docId, new JSONObject().put("type", "DOCUMENT_UPDATED_OUTSIDE").put("docId", docId).put("writingKey", writingKey));
    }

    /** Handles an event that the user's editor sent on the document's channel. */
    @Listener(CHANNEL + "{docId}")
    public void subscribeDocuments(ServerSession remote, ServerMessage.Mutable message, @Param("docId") String docId) {
      // Skips relayed messages, this service's own publications and any message whose data is not
      // a map.
      if (exoBayeux.isRelayed(remote) || (localSession != null && remote == localSession.getServerSession())
          || !(message.getData() instanceof Map<?, ?> event)) {
        return;
      }
      String userId = (String) event.get("userId");
      // The userId in the event must be present and bound to the sending session, so one session
      // cannot act as another user.
      if (userId == null || !exoBayeux.isSubscribed(userId, remote.getId())) {
        return;
      }
      if ("DOCUMENT_TITLE_UPDATED".equals(event.get("type"))) {
        String title = (String) event.get("title");
        String workspace = (String) event.get("workspace");
        // The rename runs on the pool, so the CometD thread does not wait on the repository. Other
        // event types are ignored.
        eventsHandlers.submit(() -> updateTitle(docId, userId, title, workspace));
      }
    }

    private void publish(String docId, JSONObject event) {
      // Reuses the channel or creates it, so publishing works before anyone has subscribed.
      ServerChannel channel = bayeux.getChannel(CHANNEL + docId);
      if (channel == null) {
        channel = bayeux.createChannelIfAbsent(CHANNEL + docId).getReference();
      }
      // The event is sent as JSON text, so receivers get a string rather than a map. Promise.noop
      // ignores the outcome.
      channel.publish(localSession, event.toString(), Promise.noop());
    }
  }
}
