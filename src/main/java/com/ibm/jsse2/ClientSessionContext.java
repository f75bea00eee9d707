/*
 * Caches sessions in two maps under the instance lock: by session id for every session, and by
 * peer key for sessions that have one. Lookups pass through check, which invalidates a session
 * older than the timeout and returns null for it.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

/**
 * A session cache: by id, and for client sessions also by peer host:port.
 * Size unbounded; sessions expire after the timeout (24 hours by default).
 */
final class ClientSessionContext implements SSLSessionContext {

    private final Map<SessionId, SSLSessionImpl> byId = new HashMap<>();

    private final Map<String, SSLSessionImpl> byPeer = new HashMap<>();

    private int timeout = 86400;

    private int cacheSize;

    synchronized SSLSessionImpl getSession(String host, int port) {
        // The peer key is the host and port joined by a colon, e.g. "h:443".
        return check(byPeer.get(host + ":" + port));
    }

    synchronized SSLSessionImpl get(SessionId id) {
        return check(byId.get(id));
    }

    synchronized void putSession(SSLSessionImpl session) {
        session.setContext(this);
        // A session with the same id or peer key replaces the earlier entry.
        byId.put(session.getSessionId(), session);
        // a client engine made without a peer host has no key for its sessions
        if (session.peerKey() != null)
            byPeer.put(session.peerKey(), session);
    }

    synchronized void remove(SSLSessionImpl session) {
        // The two-argument remove deletes the id entry only if it still maps to this session, so a
        // newer session under the same id stays. values().remove drops one peer entry that holds
        // this session.
        byId.remove(session.getSessionId(), session);
        byPeer.values().remove(session);
    }

    // an expired session is dropped from the cache
    private SSLSessionImpl check(SSLSessionImpl session) {
        // Age is measured from creation, not last use. A timeout of 0 or less disables expiry;
        // 86400 seconds becomes 86,400,000 ms.
        if (session != null && timeout > 0
                && System.currentTimeMillis() - session.getCreationTime() > timeout * 1000L) {
            session.invalidate();
            return null;
        }
        return session;
    }

    @Override
    public synchronized SSLSession getSession(byte[] sessionId) {
        // Wraps the raw bytes in a SessionId to match the map keys. The lock is reentrant, so
        // calling get inside it is fine.
        return get(new SessionId(sessionId));
    }

    @Override
    public synchronized Enumeration<byte[]> getIds() {
        ArrayList<byte[]> ids = new ArrayList<>();
        for (SessionId id : byId.keySet())
            ids.add(id.getId());
        return Collections.enumeration(ids);
    }

    @Override
    public synchronized void setSessionTimeout(int seconds) {
        timeout = seconds;
    }

    @Override
    public synchronized int getSessionTimeout() {
        return timeout;
    }

    @Override
    public synchronized void setSessionCacheSize(int size) {
        cacheSize = size;
    }

    @Override
    public synchronized int getSessionCacheSize() {
        return cacheSize;
    }
}
