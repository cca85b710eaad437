/*
 * A background thread that keeps cached files in step with disk. Every 10 seconds it walks each
 * virtual host's content folder. For each file the Cache already holds with a different
 * modification time, it re-reads the bytes, re-gzips them and updates that CacheFile in place.
 * Files not yet cached are skipped, because Cache.get loads them on demand. The host list is read
 * from Settings on every pass, so a reloaded vhost map takes effect on the next cycle.
 */
package com.lantazo.cache;

import com.lantazo.settings.Settings;
import com.lantazo.settings.VHost;
import com.lantazo.webserver.utils.GZipConversion;
import com.lantazo.webserver.utils.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;

/**
 * this class reloads all cached files at a fixed interval
 */

public class CacheHandler extends Thread
{    
    private final Log logger;
    
    /**
     * Volatile so that a shutDown call from another thread is seen by the loop. The loop exits
     * only after its current walk and sleep finish, up to about 10 s later.
     */
    private volatile boolean running;
    private final long fileParseInterval;
    
    public CacheHandler()
    {
        logger = new Log(CacheHandler.class.getSimpleName());
        
        this.running = true;
        // Milliseconds between passes.
        this.fileParseInterval = 10000;
    }
    
    @Override
    public void run()
    {        
        while(running){
            for(Map.Entry<String, VHost> en : Settings.getInstance().getGlobalConfig().getvHostMap().entrySet()){
                final String website = en.getKey();
                final String contextFolder = en.getValue().getContextFolder()+File.separator+"content";
                
                Path folderpath = Paths.get(contextFolder.trim());
                try {
                    Files.walkFileTree(folderpath, new FileVisitor<Path>()
                    {
                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFile(Path filePath, BasicFileAttributes attrs) throws IOException {
                            // Strips the folder and the separator after it. For example,
                            // "/srv/site/content/css/a.css" with folder "/srv/site/content" gives
                            // "css/a.css", matching the keys Cache.get stores.
                            String path = filePath.toString().substring(contextFolder.length()+1); 

                            long lastModifiedTime = attrs.lastModifiedTime().toMillis();
                            CacheFile file = Cache.getInstance().onlyGet(website, path);

                            // A null entry means the file was never requested. Any difference in
                            // modification time, older or newer, triggers a reload.
                            if (file != null && lastModifiedTime != file.getLastModifiedDate()) {
                                // An IOException here ends the walk for this host. The catch below
                                // logs it and the loop moves on to the next host.
                                byte[] fileData = Files.readAllBytes(filePath);
                                byte[] gZipFileData = GZipConversion.makeGZIPData(fileData);

                                file.setData(fileData);
                                file.setGZipData(gZipFileData);
                                file.setFile(filePath.toFile());
                                file.setLastModifiedDate(lastModifiedTime);

                                // Mutates the same object so that threads already holding it see
                                // the new data; the put stores it again under its key.
                                Cache.getInstance().put(website, path, file);
                            }

                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                            // Returning CONTINUE keeps a single unreadable entry from stopping the
                            // whole walk.
                            return FileVisitResult.CONTINUE;
                        }       
                    });  
                } catch (Exception e) {
                    logger.error(e, e);
                } 
            }
                     
            try {
                // An interrupt here is only logged and does not end the thread; only running set
                // to false does.
                Thread.sleep(fileParseInterval);
            } catch (Exception e) {
                logger.error(e, e);
            }   
        }
        
        logger.error("cache handler stopped");
    }
    
    public void shutDown()
    {
        this.running = false;
    }
}
