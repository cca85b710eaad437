/*
 * Opens one XML file, parses it into a DOM Document and records the file's modified time. The
 * input stream stays open until close() is called.
 */
package com.lantazo.settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parses one XML config file and remembers when that file was last modified.
 */
public class XMLManager
{
    private InputStream inputStream;
    private long lastModifiedTime;
    
    /**
     * A missing file throws FileNotFoundException; malformed XML throws SAXException.
     */
    public Document init(String path) throws ParserConfigurationException, SAXException, IOException
    {
        File file = new File(path);
        // Taken before the file is opened; File.lastModified gives 0 for a missing file.
        lastModifiedTime = file.lastModified();
        inputStream = new FileInputStream(file);
        
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
        // Merges adjacent text nodes so each tag's text reads as one node.
        document.getDocumentElement().normalize();
        
        return document;
    }
    
    public long getLastModifiedTime()
    {
        return lastModifiedTime;
    }
    
    public void close() throws IOException
    {
        // The check makes close() do nothing when init never opened a stream.
        if(inputStream!=null)
            inputStream.close();
    }
}
