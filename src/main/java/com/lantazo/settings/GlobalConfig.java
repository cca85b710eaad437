/*
 * Holds server-wide settings with built-in defaults. LoadGlobalConfig overwrites them through the
 * protected setters when it parses the global XML file, and swaps in a fresh vhost map on each
 * reload. Every field is volatile, so request threads and the reload path see the latest value
 * written.
 */
package com.lantazo.settings;

import java.util.HashMap;

public class GlobalConfig 
{    
    private volatile int keepAliveMaxValue;
    private volatile int keepAliveTimeOut;
    private volatile int maxClient;
    /**
     * Starts at 0, which getServerPort rejects, so the port must come from the configuration.
     */
    private volatile int serverPort;
    private volatile int sessionClearTime;
    
    private volatile String filterMethod;
    
    private volatile boolean logStatus;
    
    /**
     * Replaced as a whole by setvHostMap rather than changed in place, so readers get either the
     * complete old map or the complete new one.
     */
    private volatile HashMap<String,VHost> vHostMap;
    
    public GlobalConfig()
    {
        // These defaults stay in effect when the XML omits the matching tag, because
        // LoadGlobalConfig only sets these values when it finds one.
        this.sessionClearTime = 604800;
        this.keepAliveTimeOut = 15;
        this.keepAliveMaxValue = 100;
        this.maxClient = 1024;
        // A fully qualified class name. LoadGlobalConfig replaces it only when the filter tag is
        // non-empty.
        this.filterMethod = "com.lantazo.webserver.utils.FilterExecutorImpl";
        
        this.logStatus = true;
        
        this.vHostMap = new HashMap<>();
    }
    
    public int getKeepAliveMaxValue()
    {
        return keepAliveMaxValue;
    }
    
    public int getKeepAliveTimeOut()
    {
        return keepAliveTimeOut;
    }
    
    public int getMaxClient()
    {
        return maxClient;
    }
    
    public int getServerPort() throws IllegalServerPortException
    {
        // Accepts 1 through 65535 only; a missing serverPort tag is stored as -1 and fails here.
        if(serverPort<=0 || serverPort>65535)
            throw new IllegalServerPortException("No port provided or incorrect port");
        
        return serverPort;
    }
    
    public int getSessionClearTime()
    {
        return sessionClearTime;
    }
    
    /**
     * Returns the live map, not a copy. Cache and CacheHandler read vhost entries from it.
     */
    public HashMap<String, VHost> getvHostMap()
    {
        return vHostMap;
    } 
    
    public boolean isLogStatus()
    {
        return logStatus;
    }
    
    public String getFilterMethod()
    {
        return filterMethod;
    }
    
    protected void setKeepAliveTimeOut(int keepAliveTimeOut)
    {
        this.keepAliveTimeOut = keepAliveTimeOut;
    }
    protected void setKeepAliveMaxValue(int keepAliveMaxValue)
    {
        this.keepAliveMaxValue = keepAliveMaxValue;
    }
    /**
     * Public, unlike the other setters, so code outside the settings package can change the client
     * limit.
     */
    public void setMaxClient(int maxClient)
    {
        this.maxClient = maxClient;
    }
    protected void setServerPort(int serverPort)
    {
        this.serverPort = serverPort;
    }
    protected void setvHostMap(HashMap<String, VHost> vHostMap)
    {
        this.vHostMap = vHostMap;
    }
    protected void setSessionClearTime(int sessionClearTime)
    {
        this.sessionClearTime = sessionClearTime;
    }
    protected void setLogStatus(boolean logStatus)
    {
        this.logStatus = logStatus;
    }
    protected void setFilterMethod(String filterMethod)
    {
        this.filterMethod = filterMethod;
    }
}
