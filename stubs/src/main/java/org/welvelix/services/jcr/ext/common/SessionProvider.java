// Stand-in for the platform's JCR session provider. It logs in as the repository's administrator
// (admin/admin, as Jackrabbit ships) and checks none of the user's permissions. Like the platform's
// JCR, its sessions take and give node ids as 32 lower-case hex digits.
package org.welvelix.services.jcr.ext.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.welvelix.services.security.ConversationState;

public class SessionProvider {

  private final Map<String, Session> sessions = new HashMap<>();

  /** Every session is the administrator's, whoever the state names. */
  public SessionProvider(ConversationState state) {
  }

  public static SessionProvider createSystemProvider() {
    return new SessionProvider(null);
  }

  public synchronized Session getSession(String workspace, Repository repository) throws RepositoryException {
    Session session = sessions.get(workspace);
    if (session == null || !session.isLive()) {
      session = hexIds(repository.login(new SimpleCredentials("admin", "admin".toCharArray()), workspace), Session.class);
      sessions.put(workspace, session);
    }
    return session;
  }

  public synchronized void close() {
    sessions.values().forEach(Session::logout);
    sessions.clear();
  }

  /** Wraps a session or node so that ids go in and come out as 32 hex digits. */
  private static <T> T hexIds(T target, Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      String name = method.getName();
      if ((name.equals("getNodeByUUID") || name.equals("getNodeByIdentifier")) && args[0] instanceof String id
          && id.matches("[0-9a-f]{32}")) {
        args[0] = id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
      }
      Object result;
      try {
        result = method.invoke(target, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      if (result instanceof Node node) {
        return hexIds(node, Node.class);
      }
      if ((name.equals("getUUID") || name.equals("getIdentifier")) && result instanceof String id) {
        return id.replace("-", "");
      }
      return result;
    }));
  }
}
