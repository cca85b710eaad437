/*
 * Reads a vhost's request.xml into two maps. Each httprequest element becomes an HTTPRequest keyed
 * by its name tag, and each wslistener element maps its name to a class name. Both maps are built
 * fresh and replace the vhost's maps, so elements removed from the file disappear on reload.
 */
package com.lantazo.settings;

import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadRequestConfig extends LoadConfig
{
    public LoadRequestConfig(String filePath) throws ParserConfigurationException, SAXException, IOException
    {
        super(filePath);
    }
    
    protected void load(VHostConfig vHostConfig)
    {
        HashMap<String, HTTPRequest> httpRequestMap = new HashMap<>();
        HashMap<String, String> webSocketRequestMap = new HashMap<>();
        
        
        NodeList nodeList = document.getElementsByTagName("httprequest");
        
        for (int temp = 0; temp < nodeList.getLength(); temp++) {
            
            Node nNode = nodeList.item(temp);
            
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element)nNode;

                // A missing name tag gives a null key, and a repeated name keeps the later
                // element.
                String key = parseElementAsString(element, "name");
                HTTPRequest httpRequest = new HTTPRequest();
                
                // Null when there is no class tag.
                httpRequest.setClassName(parseElementAsString(element, "class"));
                
                String htmlLink = parseElementAsString(element, "htmlLink");
                if(htmlLink!=null)
                    httpRequest.setHtmlLink(htmlLink);
                
                // getElementsByTagName searches all descendants, so allow-method tags at any depth
                // inside the element count.
                NodeList subNodeList = element.getElementsByTagName("allow-method");
                int allowRequestLength = subNodeList.getLength();
                // With no allow-method tags the route accepts only "get". Once any tag is given,
                // only the listed methods are allowed, lower-cased by addAllowMethod.
                if(allowRequestLength<1)
                    httpRequest.addAllowMethod("get");
                else{
                    for(int i=0;i<allowRequestLength;i++)
                        httpRequest.addAllowMethod(subNodeList.item(i).getTextContent().trim());
                }
                
                httpRequestMap.put(key, httpRequest);
            }            
        }      
        
        
        nodeList = document.getElementsByTagName("wslistener");
        
        for (int temp = 0; temp < nodeList.getLength(); temp++) {
            
            Node nNode = nodeList.item(temp);
            
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element)nNode;

                String key = parseElementAsString(element, "name");
                String value = parseElementAsString(element, "class");

                // Same key rules as for httprequest: a missing name gives a null key, and the last
                // duplicate wins.
                webSocketRequestMap.put(key, value);
            }            
        }
        
        
        vHostConfig.setHttpRequestMap(httpRequestMap);
        vHostConfig.setWebSocketRequestMap(webSocketRequestMap);
    }
}
