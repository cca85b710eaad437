/*
 * Parses the global configuration file into GlobalConfig and builds the virtual host map. load
 * first reads server settings from the first root element, then every vhost element. For each host
 * it parses the five per-host XML files under contextFolder/config into a VHostConfig and wraps it
 * in a VHost. reloadVHosts repeats that per-host parsing for the hosts already known.
 * isReloadNeeded tells callers whether 5 seconds have passed since the last load or reload. A
 * missing host list or a missing host field ends the process.
 */
package com.lantazo.settings;

import com.lantazo.webserver.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadGlobalConfig extends LoadConfig
{
    private final Log logger;
    
    /**
     * Stays zero until load succeeds, so isReloadNeeded returns true before the first load.
     */
    private volatile long lastUpdateTime;  
    
    public LoadGlobalConfig(String filePath) throws ParserConfigurationException, SAXException, IOException
    {
        super(filePath);
        
        logger = new Log(LoadGlobalConfig.class.getSimpleName());
        
        this.lastUpdateTime = 0;
    }
    
    /**
     * Throws NumberFormatException when a numeric tag holds non-numeric text. The settings applied
     * before that point stay in place.
     */
    protected void load(GlobalConfig globalConfig) throws NumberFormatException, DOMException
    {
        NodeList nodeList = document.getElementsByTagName("root");
        
        Node nNode;
        Element element;
        
        nNode = nodeList.item(0);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
            element = (Element) nNode;
            
            boolean logStatus;
            int keepAliveTimeOut, keepAliveMaxValue, maxClient, 
                    serverPort, sessionClearTime;
            
            {
                serverPort = parseElementAsInt(element, "serverPort");
                // Set even when the tag is missing, which stores -1, so the failure comes later
                // from getServerPort rather than here.
                globalConfig.setServerPort(serverPort);
            
                
                sessionClearTime = parseElementAsInt(element, "sessionClear");
                // The other numeric settings keep their GlobalConfig defaults when the tag is
                // absent, which parseElementAsInt reports as -1.
                if(sessionClearTime!=-1)
                    globalConfig.setSessionClearTime(sessionClearTime);
                
                keepAliveTimeOut = parseElementAsInt(element, "keepAliveTimeOut");
                if(keepAliveTimeOut!=-1)
                    globalConfig.setKeepAliveTimeOut(keepAliveTimeOut);
                
                keepAliveMaxValue = parseElementAsInt(element, "keepAliveMaxValue");
                if(keepAliveMaxValue!=-1)
                    globalConfig.setKeepAliveMaxValue(keepAliveMaxValue);
                
                maxClient = parseElementAsInt(element, "maxClient");
                if(maxClient!=-1)
                    globalConfig.setMaxClient(maxClient);
                
                
                logStatus = parseElementAsBoolean(element, "logStatus");
                // A missing tag parses as false too, so it is only turned off by a present tag;
                // true leaves the current setting.
                if(!logStatus && element.getElementsByTagName("logStatus").getLength()>0)
                    globalConfig.setLogStatus(logStatus);
                
                String filterMethod = parseElementAsString(element, "filter");
                // An empty or missing filter tag keeps the current filter class.
                if(filterMethod!=null && !filterMethod.isEmpty())
                    globalConfig.setFilterMethod(filterMethod);  
            }
        }
        
        
        nodeList = document.getElementsByTagName("vhost");
        
        int length = nodeList.getLength();
        // At least one vhost element is required. With none, the else branch logs an error and
        // exits the process with status 0.
        if (length > 0) {
            // Hosts are collected in a new map and installed with a single set call, so readers of
            // GlobalConfig never see a half-built host list.
            HashMap<String, VHost> vHostMap = new HashMap<>();
            
            for (int temp = 0; temp < length; temp++) {
                nNode = nodeList.item(temp);
                
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    element = (Element)nNode;
                    
                    String key = parseElementAsString(element, "webSite");
                    String contextFolder = parseElementAsString(element, "contextFolder");
                    
                    // Both webSite and contextFolder must be present and non-empty or the process
                    // exits with status 0.
                    if(key==null || contextFolder==null || key.length()<=0 || contextFolder.length()<=0){
                        logger.error("Context folder or Website name not provided or incorrect context folder");
                        System.exit(0);
                    } 
                   
                    // The per-host files are read now, before the host is added.
                    VHost value = parseVHostConfig(contextFolder); 
                    
                    // A repeated webSite name keeps the later vhost.
                    vHostMap.put(key, value);
                }
            }
            
            globalConfig.setvHostMap(vHostMap);
            
            this.lastUpdateTime = System.currentTimeMillis();
        } else {
            logger.error("No virtual host has been provided. Need at least 1 virtual host to run the server."); 
            System.exit(0);
        }
    }
    
    /**
     * For example, after a load at t=1000 ms this returns true once the clock passes 6000 ms.
     */
    protected synchronized boolean isReloadNeeded()
    {
        return (System.currentTimeMillis()-lastUpdateTime)>5000;
    }
    
    /**
     * Rebuilds each known host from its existing context folder and keeps the host names. The
     * global file is not read again, so hosts added to or removed from it are not picked up here.
     */
    protected synchronized void reloadVHosts(GlobalConfig globalConfig)
    {
        HashMap<String, VHost> newVHostMap = new HashMap<>();
        HashMap<String, VHost> vHostMap = globalConfig.getvHostMap();
        
        for(Map.Entry<String, VHost> entry : vHostMap.entrySet()){
            String contextFolder = entry.getValue().getContextFolder();
            
            VHost value = parseVHostConfig(contextFolder); 
            
            newVHostMap.put(entry.getKey(), value);
        }
        
        // Swaps in the whole map at once, as load does.
        globalConfig.setvHostMap(newVHostMap);
        
        this.lastUpdateTime = System.currentTimeMillis();
    }
    
    private VHost parseVHostConfig(String contextFolder)
    {
        VHostConfig vHostConfig = new VHostConfig();
        
        // For example, contextFolder "/srv/site" on a Unix system gives "/srv/site/config/".
        String parentPath = contextFolder+File.separator+"config"+File.separator;
        
        // Each loader writes its own fields of the shared VHostConfig. A file that is missing or
        // fails to parse is skipped, leaving those fields as VHostConfig initialises them.
        loadVHostConfig(parentPath+"vhost-config.xml", vHostConfig);                
        loadRequestConfig(parentPath+"request.xml", vHostConfig);        
        loadBrowserCacheConfig(parentPath+"browser-cache.xml", vHostConfig);         
        loadRewriteRuleConfig(parentPath+"rewrite.xml", vHostConfig);                
        loadGZipConfig(parentPath+"gzip.xml", vHostConfig);
        
        
        VHost vHost = new VHost();
        vHost.setContextFolder(contextFolder);            
        vHost.setvHostConfig(vHostConfig); 
        
        return vHost;
    }
    
    /**
     * All five loaders have this shape. Only checked parse and I/O errors are caught and logged at
     * info level. Runtime errors from load, such as NumberFormatException, propagate to the
     * caller.
     */
    private void loadBrowserCacheConfig(String path, VHostConfig vHostConfig)
    {
        LoadBrowserCacheConfig config = null;

        try {
            config = new LoadBrowserCacheConfig(path);   
            
            config.load(vHostConfig);
        } catch (ParserConfigurationException | SAXException | IOException ex){
            logger.info("no "+path+" file provided");
            return;
        }finally{
            if(config!=null)
                config.close();
        }
    }
    
    private void loadGZipConfig(String path, VHostConfig vHostConfig)
    {
        LoadGZipConfig config = null;

        try {
            config = new LoadGZipConfig(path);   
            
            config.load(vHostConfig);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            logger.info("no "+path+" file provided");
            return;
        }finally{
            if(config!=null)
                config.close();
        }
    }
    
    private void loadRequestConfig(String path, VHostConfig vHostConfig)
    {
        LoadRequestConfig config = null;

        try {
            config = new LoadRequestConfig(path);   
            
            config.load(vHostConfig);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            logger.info("no "+path+" file provided");
            return;
        }finally{
            if(config!=null)
                config.close();
        }
    }
    
    private void loadVHostConfig(String path, VHostConfig vHostConfig)
    {
        LoadVHostConfig config = null;

        try {
            config = new LoadVHostConfig(path);   
            
            config.load(vHostConfig);
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            logger.info("no "+path+" file provided");
            return;
        }finally{
            if(config!=null)
                config.close();
        }
    }
    
    private void loadRewriteRuleConfig(String path, VHostConfig vHostConfig)
    {
        LoadRewriteRuleConfig config = null;

        try {
            config = new LoadRewriteRuleConfig(path);   
            
            config.load(vHostConfig);
        } catch (ParserConfigurationException | SAXException | IOException ex){
            logger.info("no "+path+" file provided");
            return;
        }finally{
            if(config!=null)
                config.close();
        }
    }
}
