package com.lantazo.cache;

import java.io.File;

/**
 * A file held in the Cache: its bytes, their gzip form, and the modified time they were read at.
 */
public class CacheFile
{
    private volatile byte[] data;
    private volatile byte[] gZipData;
    private volatile File file;
    private volatile long lastModifiedDate;
    
    public byte[] getData()
    {
        return data;
    }
    
    public byte[] getGZipData()
    {
        return gZipData;
    }
    
    public File getFile()
    {
        return file;
    }
    
    public long getLastModifiedDate()
    {
        return lastModifiedDate;
    }
    
    public void setData(byte[] data)
    {
        this.data = data;
    }
    
    public void setGZipData(byte[] gZipData)
    {
        this.gZipData = gZipData;
    }
    
    public void setFile(File file)
    {
        this.file = file;
    }
    
    public void setLastModifiedDate(long lastModifiedDate)
    {
        this.lastModifiedDate = lastModifiedDate;
    }
}
