/*
 * Base class for the XML configuration loaders. The constructor gets a parsed Document for the
 * given path from XMLManager. Subclasses walk that document in their load methods, and callers
 * close it afterwards. Each parse helper reads the first descendant with a given tag name, trims
 * its text, and maps a missing tag to a fixed fallback.
 */
package com.lantazo.settings;

import com.lantazo.webserver.utils.Log;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class LoadConfig 
{    
    private final Log logger;
    
    protected String filePath;
    protected Document document;
    
    private final XMLManager xmlManager;
    
    protected LoadConfig(String path) throws ParserConfigurationException, SAXException, IOException
    {
        logger = new Log(LoadConfig.class.getSimpleName());
        
        filePath = path;
        
        xmlManager = new XMLManager();
        // Parse or I/O failures surface as constructor exceptions, which LoadGlobalConfig treats
        // as the file not being provided.
        document = xmlManager.init(path);
    }  
    
    protected void close()
    {
        try{
            xmlManager.close();
        }catch (Exception e){  
            // Close failures are only logged at debug level, so a loader's caller never sees them.
            logger.debug("xml manager didn't closed properly");
        }
    }
    
    protected long getLastModifiedTime()
    {
        return xmlManager.getLastModifiedTime();
    }
    
    protected boolean parseElementAsBoolean(Element element, String tagName) throws DOMException
    {
        Node node = element.getElementsByTagName(tagName).item(0);
        
        boolean result = false;
        // Only the text "true", in any letter case, gives true. A missing tag or any other text,
        // such as "yes", gives false.
        if(node!=null){
            String textContent = node.getTextContent().trim();
            result = textContent.equalsIgnoreCase("true");
        }  
        
        return result;
    }
    
    protected int parseElementAsInt(Element element, String tagName) throws DOMException, NumberFormatException
    {
        Node node = element.getElementsByTagName(tagName).item(0);
        
        // -1 marks a missing tag, so an explicit -1 in the file cannot be told apart from no tag.
        // Non-numeric text such as "80a" throws NumberFormatException.
        int result = -1;
        if(node!=null){
            String textContent = node.getTextContent().trim();
            result = Integer.parseInt(textContent);
        }        
        
        return result;
    }
    
    protected String parseElementAsString(Element element, String tagName) throws DOMException
    {
        Node node = element.getElementsByTagName(tagName).item(0);
        
        // Returns null for a missing tag; a present but blank tag gives the empty string.
        String result = null;
        if(node!=null){
            result = node.getTextContent().trim();
        }   
        
        return result;
    }
    
}
