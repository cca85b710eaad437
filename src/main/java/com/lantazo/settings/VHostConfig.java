/*
 * Holds one vhost's settings, which HTTPServer reads for every request: the index page, cache
 * headers, gzip types, rewrite rules and the handler and WebSocket paths. Getters hand out the
 * live collection itself. The loaders in this package swap in whole new collections through the
 * protected setters, so a reader keeps whichever collection it fetched.
 */
package com.lantazo.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * What the files under a vhost's config folder set; the loaders replace each collection whole.
 */
public class VHostConfig
{
    /**
     * Sent as the Cache-Control value when browserCacheMap has no entry for the response's content
     * type.
     */
    private volatile String defaultCacheControl;
    private volatile String indexPage;
    private volatile String contextListener;
    
    /**
     * Maps a content type to max-age seconds as text; "60" for text/css becomes "Cache-Control:
     * max-age=60".
     */
    private volatile HashMap<String, String> browserCacheMap;
    /**
     * Content types whose gzip form is sent when the client's Accept-Encoding mentions gzip; an
     * entry must equal the guessed type exactly.
     */
    private volatile ArrayList<String> gzipList;
    /**
     * Maps a path to its handler definition. This map is checked before the WebSocket map, so a
     * path in both goes to the handler.
     */
    private volatile HashMap<String, HTTPRequest> httpRequestMap;
    /**
     * Maps a path to the class name of a WebSocket listener, used only when the request asks to
     * upgrade to websocket.
     */
    private volatile HashMap<String, String> webSocketRequestMap;
    
    /**
     * Rewrite rules from regex to replacement, kept in file order.
     */
    private volatile LinkedHashMap<String, String> rewriteRules;
    
    /**
     * These defaults stay in force for any value the config files leave out.
     */
    public VHostConfig()
    {
        this.defaultCacheControl = "no-cache";
        this.indexPage = "index.html";
        // Instantiated by reflection at startup, so it must name a class with an accessible
        // no-argument constructor.
        this.contextListener = "com.lantazo.webserver.utils.ServerInitContextLisener";
        
        this.browserCacheMap = new HashMap<>();
        this.gzipList = new ArrayList<>();
        this.httpRequestMap = new HashMap<>();
        this.webSocketRequestMap = new HashMap<>();
        this.rewriteRules = new LinkedHashMap<>();
    }
    
    public String getDefaultCacheControl()
    {
        return defaultCacheControl;
    }
    
    public String getIndexPage()
    {
        return indexPage;
    }
    
    public String getContextListener()
    {
        return contextListener;
    }
    
    public HashMap<String, String> getBrowserCacheMap()
    {
        return browserCacheMap;
    }
    
    public ArrayList<String> getGzipList()
    {
        return gzipList;
    }
    
    public HashMap<String, HTTPRequest> getHttpRequestMap()
    {
        return httpRequestMap;
    }
    
    public HashMap<String, String> getWebSocketRequestMap()
    {
        return webSocketRequestMap;
    }
    
    public LinkedHashMap<String, String> getRewriteRules()
    {
        return rewriteRules;
    }
    
    /**
     * Protected, so only this package's loaders and subclasses can change the config.
     */
    protected void setDefaultCacheControl(String defaultCacheControl)
    {
        this.defaultCacheControl = defaultCacheControl;
    }
    protected void setIndexPage(String indexPage)
    {
        this.indexPage = indexPage;
    }
    protected void setContextListener(String contextListener)
    {
        this.contextListener = contextListener;
    }
    protected void setBrowserCacheMap(HashMap<String, String> browserCacheMap)
    {
        this.browserCacheMap = browserCacheMap;
    }
    protected void setGzipList(ArrayList<String> gzipList)
    {
        this.gzipList = gzipList;
    }
    protected void setHttpRequestMap(HashMap<String, HTTPRequest> httpRequestMap)
    {
        this.httpRequestMap = httpRequestMap;
    }
    protected void setWebSocketRequestMap(HashMap<String, String> webSocketRequestMap)
    {
        this.webSocketRequestMap = webSocketRequestMap;
    }
    protected void setRewriteRules(LinkedHashMap<String, String> rewriteRules)
    {
        this.rewriteRules = rewriteRules;
    }
}
