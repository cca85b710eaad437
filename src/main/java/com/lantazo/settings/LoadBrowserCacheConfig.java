/*
 * Reads a vhost's browser-cache.xml. A default-cache-control tag under the first root element sets
 * the vhost's default. Each cache-control element adds a type-to-time pair to a new map, which
 * replaces the vhost's browser cache map as a whole.
 */
package com.lantazo.settings;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadBrowserCacheConfig extends LoadConfig
{   
    public LoadBrowserCacheConfig(String filePath) throws ParserConfigurationException, SAXException, IOException
    {
        super(filePath);
    }
    
    protected void load(VHostConfig vHostConfig)
    {
        HashMap<String, String> browserCacheMap = new HashMap<>();
        
        NodeList nodeList = document.getElementsByTagName("root");
        
        Node nNode;
        Element element;
        
        nNode = nodeList.item(0);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
            element = (Element) nNode;
            
            String defaultCacheControl = parseElementAsString(element, "default-cache-control");
            // The default is left unchanged when the tag is absent.
            if(defaultCacheControl!=null)
                vHostConfig.setDefaultCacheControl(defaultCacheControl);
        }
        
        nodeList = document.getElementsByTagName("cache-control");
        
        for (int temp = 0; temp < nodeList.getLength(); temp++) {
            nNode = nodeList.item(temp);
            
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                element = (Element)nNode;

                // getElementsByTagName searches all descendants, so the first type and time tags
                // anywhere inside the element are used. A missing tag gives a null key or value,
                // and a repeated type keeps the last time.
                String key = parseElementAsString(element, "type");
                String value = parseElementAsString(element, "time");

                browserCacheMap.put(key, value);
            }            
        }
        
        vHostConfig.setBrowserCacheMap(browserCacheMap);
    }
}
