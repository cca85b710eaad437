/*
 * Collects every rule element of the parsed configuration into an ordered map from its from value
 * to its to value, then hands that map to the virtual host config.
 */
package com.lantazo.settings;

import java.io.IOException;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadRewriteRuleConfig extends LoadConfig
{
    public LoadRewriteRuleConfig(String filePath) throws ParserConfigurationException, SAXException, IOException
    {
        super(filePath);
    }
    
    /**
     * Reads rewrite.xml: each rule maps its from regex to its to replacement, in file order.
     */
    protected void load(VHostConfig vHostConfig)
    {
        // A LinkedHashMap keeps file order; a repeated from value keeps its first position but
        // takes the later to value.
        LinkedHashMap<String, String> rewriteRules = new LinkedHashMap<>();
        
        // Matches rule elements at any depth, in document order.
        NodeList nodeList = document.getElementsByTagName("rule");
        
        for (int temp = 0; temp < nodeList.getLength(); temp++) {
            Node nNode = nodeList.item(temp);
            
            if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element)nNode;
                
                rewriteRules.put(parseElementAsString(element, "from"), parseElementAsString(element, "to"));
            }
        }
        
        // With no rule elements, the host gets an empty map.
        vHostConfig.setRewriteRules(rewriteRules);
    }
}
