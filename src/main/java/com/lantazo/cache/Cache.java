/*
 * Keeps an in-memory, per-host map of file contents from each site's content folder, loading a
 * file from disk the first time it is requested. get strips a leading slash and asks onlyGet for a
 * cached entry. On a miss it reads the file under contextFolder/content, gzips it, and stores both
 * forms through put on the shared instance. CacheHandler later calls onlyGet and put to refresh
 * entries whose modification time has changed. Both levels of the map are ConcurrentHashMaps, so
 * request threads and the refresh thread can read and write them at the same time.
 */
package com.lantazo.cache;

import com.lantazo.settings.Settings;
import com.lantazo.webserver.utils.GZipConversion;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class will keep cached files
 */
public class Cache 
{
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully constructed
     * Cache to other threads.
     */
    private static volatile Cache cache = null;
        
    /**
     * The outer key is the host name. The inner key is the file path relative to the content
     * folder, without a leading slash, e.g. "css/a.css".
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, CacheFile>> map;
    
    public Cache()
    {
        map = new ConcurrentHashMap<>();
    }  
    
    /**
     * Unsynchronized fast path. Only the first callers reach createCache, which checks again under
     * the class lock so that a single instance is created.
     */
    public static Cache getInstance()
    {
        if(cache==null)
            createCache();
        
        return cache;
    }
    
    private static synchronized void createCache()
    {
        if(cache==null)
            cache = new Cache();
    }
    
    /**
     * Returns null for a null name or an unknown host. For an unknown host it also registers an
     * empty inner map, which later puts then find.
     */
    protected CacheFile onlyGet(String hostname, String fileName)
    {
        if(fileName==null)
            return null;
        
        CacheFile cacheFile = null; 
        ConcurrentHashMap<String, CacheFile> hostFiles = map.get(hostname);
        if(hostFiles==null){
            map.putIfAbsent(hostname, new ConcurrentHashMap<>());
        }else{
            cacheFile = hostFiles.get(fileName);
        }  
        
        return cacheFile;
    }
       
    
    /**
     * return cached file
     * @param hostname  name
     * @param fileName  name
     * @return file
     */    
    public CacheFile get(String hostname, String fileName)
    {
        // "/index.html" becomes "index.html", the same key form that CacheHandler builds from
        // relative paths.
        if(fileName!=null && fileName.startsWith("/"))
            fileName = fileName.substring(1);
        
        CacheFile cacheFile = onlyGet(hostname, fileName);
        if(cacheFile!=null)
            return cacheFile;
        
        /**
         * if file not found in cache then get from hard disk
         * if file does not exists in hard disk, then return null
         * otherwise load in cache and return CacheFile 
         */
        String contextFolder = Settings.getInstance().getGlobalConfig().getvHostMap().get(hostname).getContextFolder();
        File file = new File(contextFolder+File.separator+"content"+File.separator+fileName);
        // Both paths are normalized before comparing. "../config/x.xml" resolves to
        // contextFolder/config/x.xml, which does not start with contextFolder/content, so it gets
        // null; the content folder itself is rejected too.
        if(!isInsideFolder(contextFolder+File.separator+"content", file))
            return null;
        if(file.isHidden()|| !file.canRead())
            return null;
        
        try {
            // Reading a directory, or any read failure, throws here, and the catch turns it into
            // null with nothing cached.
            byte[] fileData = Files.readAllBytes(file.toPath());
            byte[] gZipFileData = GZipConversion.makeGZIPData(fileData);

            CacheFile newFile = new CacheFile();
            newFile.setData(fileData);
            newFile.setFile(file);
            newFile.setGZipData(gZipFileData);
            // CacheHandler compares this stored timestamp against the file on disk to decide
            // whether to reload.
            newFile.setLastModifiedDate(file.lastModified());
            
            // Stored through the singleton rather than this, so entries land in the shared cache
            // even if get is called on another instance.
            getInstance().put(hostname, fileName, newFile);
            
            return newFile;
        } catch (Exception e) {
            return null;
        }  
    }
    
    private static boolean isInsideFolder(String folder, File file)
    {
        try {
            Path basePath = Paths.get(folder).toAbsolutePath().normalize();
            Path filePath = file.toPath().toAbsolutePath().normalize();
            return filePath.startsWith(basePath) && !filePath.equals(basePath);
        } catch (InvalidPathException e) {
            return false;
        }
    }
    
    /**
     * put new cached file
     * @param website  name
     * @param fileName  name
     * @param file cached file
     */
    public void put(String website, String fileName, CacheFile file)
    {
        // Replaces the entry under an existing key, so repeated puts keep the latest CacheFile.
        ConcurrentHashMap<String, CacheFile> hostFiles = map.get(website);
        if(hostFiles==null){
            ConcurrentHashMap<String, CacheFile> newMap = new ConcurrentHashMap<>();
            newMap.put(fileName, file);
            
            map.put(website, newMap);
        }else{
            hostFiles.put(fileName, file);
        }  
    }
}
