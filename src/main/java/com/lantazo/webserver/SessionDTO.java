/*
 * Per-session state: a concurrent attribute map plus a last-activity timestamp that
 * SessionClearTask checks for expiry and ReceiveMessage refreshes after each completed frame. The
 * timestamp and id setters are protected, so only package code or subclasses change them.
 */
package com.lantazo.webserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionDTO {

    /**
     * ConcurrentHashMap rejects null names and values with NullPointerException.
     */
    private final Map<String, Object> attribute = new ConcurrentHashMap<String, Object>();
    private long lastModified = System.currentTimeMillis();
    private String webSessionId;

    protected void setLastModified() {
        this.lastModified = System.currentTimeMillis();
    }

    protected long getLastModified() {
        return lastModified;
    }

    public Object setAttribute(String name, Object value) {
        return this.attribute.put(name, value);
    }

    public Object removeAttribute(String name) {
        return this.attribute.remove(name);
    }

    public Object getAttribute(String name) {
        return this.attribute.get(name);
    }

    public boolean hasAttribute(String name) {
        return this.attribute.containsKey(name);
    }

    public String getWebSessionId() {
        return webSessionId;
    }

    protected void setWebSessionId(String webSessionId) {
        this.webSessionId = webSessionId;
    }
}
