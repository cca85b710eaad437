/*
 * Tests Settings.load against real files in a temporary folder. A helper writes server.xml with
 * two hosts, plus all five config files for one of them. The tests then check each loaded value,
 * and check that an edit on disk shows up after the reload interval.
 */
package com.lantazo.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest
{
    @TempDir
    Path dir;
    
    /**
     * Only the rewrite rules vary between tests; every other file is the same each time.
     */
    private Settings load(String rewriteRules) throws Exception
    {
        // A host's files go in the config folder under its context folder.
        Path config = Files.createDirectories(dir.resolve("site/config"));
        Files.writeString(config.resolve("vhost-config.xml"),
                "<root><index-page>home.html</index-page><context-listener>my.Listener</context-listener></root>");
        Files.writeString(config.resolve("request.xml"), "<root>"
                + "<httprequest><name>/hello</name><class>my.Hello</class><htmlLink>hello.html</htmlLink>"
                + "<allow-method>GET</allow-method><allow-method>POST</allow-method></httprequest>"
                + "<httprequest><name>/plain</name><class>my.Plain</class></httprequest>"
                + "<wslistener><name>/echo</name><class>my.Echo</class></wslistener></root>");
        Files.writeString(config.resolve("browser-cache.xml"), "<root><default-cache-control>private</default-cache-control>"
                + "<cache-control><type>text/css</type><time>60</time></cache-control></root>");
        Files.writeString(config.resolve("gzip.xml"), "<root><gzip-encode><type>text/html</type><type>text/css</type></gzip-encode></root>");
        Files.writeString(config.resolve("rewrite.xml"), "<root>" + rewriteRules + "</root>");
        // No logStatus tag, and the highest valid port; "bare" has no config files at all.
        Files.writeString(dir.resolve("server.xml"), "<root><serverPort>65535</serverPort>"
                + "<vhost><webSite>localhost</webSite><contextFolder>" + dir.resolve("site") + "</contextFolder></vhost>"
                + "<vhost><webSite>bare</webSite><contextFolder>" + dir.resolve("bare") + "</contextFolder></vhost></root>");
        
        // A fresh Settings rather than getInstance keeps each test's config separate.
        Settings settings = new Settings();
        settings.load(dir.resolve("server.xml").toString());
        return settings;
    }
    
    @Test
    void loadsGlobalConfigAndAllFiveHostFiles() throws Exception
    {
        // Two rules with /b first check that file order, not sort order, is kept.
        GlobalConfig global = load("<rule><from>/b</from><to>/1</to></rule><rule><from>/a</from><to>/2</to></rule>").getGlobalConfig();
        assertEquals(65535, global.getServerPort());
        // True even though server.xml has no logStatus tag, so true is the default.
        assertTrue(global.isLogStatus());
        
        VHostConfig config = global.getvHostMap().get("localhost").getvHostConfig();
        assertEquals("home.html", config.getIndexPage());
        assertEquals("my.Listener", config.getContextListener());
        HTTPRequest hello = config.getHttpRequestMap().get("/hello");
        assertEquals("my.Hello", hello.getClassName());
        assertEquals("hello.html", hello.getHtmlLink());
        // Allowed methods come back lower-cased.
        assertEquals(List.of("get", "post"), hello.getAllowMethod());
        // A handler with no allow-method tag allows get only.
        assertEquals(List.of("get"), config.getHttpRequestMap().get("/plain").getAllowMethod());
        assertEquals("my.Echo", config.getWebSocketRequestMap().get("/echo"));
        assertEquals("private", config.getDefaultCacheControl());
        assertEquals("60", config.getBrowserCacheMap().get("text/css"));
        // Types keep their order from the file.
        assertEquals(List.of("text/html", "text/css"), config.getGzipList());
        assertEquals(List.of("/b", "/a"), List.copyOf(config.getRewriteRules().keySet()));
        
        // The host with no config files keeps every VHostConfig default.
        VHostConfig bare = global.getvHostMap().get("bare").getvHostConfig();
        assertEquals("index.html", bare.getIndexPage());
        assertEquals("no-cache", bare.getDefaultCacheControl());
        assertEquals("com.lantazo.webserver.utils.ServerInitContextLisener", bare.getContextListener());
    }
    
    @Test
    void hostConfigEditIsPickedUpAfterReload() throws Exception
    {
        Settings settings = load("<rule><from>/a</from><to>/1</to></rule>");
        Files.writeString(dir.resolve("site/config/rewrite.xml"), "<root><rule><from>/new</from><to>/2</to></rule></root>");
        // Waits past the five-second interval so the next getGlobalConfig re-reads the host files.
        Thread.sleep(5100);
        
        VHostConfig config = settings.getGlobalConfig().getvHostMap().get("localhost").getvHostConfig();
        assertEquals("/2", config.getRewriteRules().get("/new"));
    }
}
