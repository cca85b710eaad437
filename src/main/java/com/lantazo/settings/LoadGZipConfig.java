/*
 * Reads a vhost's gzip.xml, collecting the trimmed text of every type tag inside every gzip-encode
 * element, in document order. The resulting list, which is empty if there are none, replaces the
 * vhost's gzip list.
 */
package com.lantazo.settings;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadGZipConfig extends LoadConfig
{
    public LoadGZipConfig(String filePath) throws ParserConfigurationException, SAXException, IOException
    {
        super(filePath);
    }
    
    protected void load(VHostConfig vHostConfig)
    {
        ArrayList<String> gzipList = new ArrayList<>();
        
        NodeList nodeList = document.getElementsByTagName("gzip-encode");
        
        for (int temp = 0; temp < nodeList.getLength(); temp++) {
            Node nNode = nodeList.item(temp);
            
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element)nNode;
                
                // Searches all descendants, so type tags nested at any depth under gzip-encode are
                // included.
                NodeList subNodeList = element.getElementsByTagName("type");
                
                for (int i = 0; i < subNodeList.getLength(); i++) {
                    String type = subNodeList.item(i).getTextContent().trim();
                    
                    gzipList.add(type);
                }
            }
        }
        
        vHostConfig.setGzipList(gzipList);
    }
}
