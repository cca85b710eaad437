/*
 * Pairs a host's context folder, whose config subfolder holds its XML files, with the VHostConfig
 * built from them; volatile fields let other threads see a newly set value.
 */
package com.lantazo.settings;

public class VHost
{
    private volatile String contextFolder;
    private volatile VHostConfig vHostConfig;
    
    public String getContextFolder()
    {
        return contextFolder;
    }
    
    public VHostConfig getvHostConfig()
    {
        return vHostConfig;
    }
    
    public void setContextFolder(String contextFolder)
    {
        this.contextFolder = contextFolder;
    }
    
    public void setvHostConfig(VHostConfig vHostConfig)
    {
        this.vHostConfig = vHostConfig;
    }
}
