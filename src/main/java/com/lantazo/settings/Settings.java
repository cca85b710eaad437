package com.lantazo.settings;

import com.lantazo.webserver.utils.Constants;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds the GlobalConfig loaded from the global config file; asked for more than five seconds
 * after the last read, it first re-reads every host's config files.
 */
public class Settings
{
    private static Settings settings = null;
    
    private volatile GlobalConfig globalConfig;
    private volatile LoadGlobalConfig loadGlobalConfig;
    
    public Settings()
    {
        globalConfig = new GlobalConfig();
    }
    
    public static Settings getInstance()
    {
        if(settings==null)
            createSettings();
        
        return settings;
    }
    
    private static synchronized void createSettings()
    {
        if(settings==null)
            settings = new Settings();
    }
    
    public void load(String path) throws ParserConfigurationException, SAXException, IOException
    {
        LoadGlobalConfig config = new LoadGlobalConfig(path);
        GlobalConfig newConfig = new GlobalConfig();
        try{
            config.load(newConfig);
        }finally{
            config.close();
        }
        
        globalConfig = newConfig;
        loadGlobalConfig = config;
        
        // Log reads the switch from Constants.
        Constants.LOG_STATUS = newConfig.isLogStatus();
    }
    
    public GlobalConfig getGlobalConfig()
    {
        // Checked and reloaded under one lock, so threads that arrive together reload once.
        if(loadGlobalConfig!=null)
        {
            synchronized(loadGlobalConfig)
            {
                if(loadGlobalConfig.isReloadNeeded())
                    loadGlobalConfig.reloadVHosts(globalConfig);
            }
        }
        
        return globalConfig;
    }
}
