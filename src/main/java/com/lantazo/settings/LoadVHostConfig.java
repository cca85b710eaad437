/*
 * Copies the index page and context listener tags from a vhost's vhost-config.xml into its
 * VHostConfig, using the document parsed by the LoadConfig constructor.
 */
package com.lantazo.settings;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LoadVHostConfig extends LoadConfig
{
    public LoadVHostConfig(String filePath) throws ParserConfigurationException, SAXException, IOException
    {
        super(filePath);
    }
    
    /**
     * Reads vhost-config.xml: the index page and the context listener class; an absent tag keeps
     * the VHostConfig default.
     */
    protected void load(VHostConfig vHostConfig)
    {
        // Both tags are looked for under the root element, as in
        // <root><index-page>home.html</index-page></root>.
        Element element = document.getDocumentElement();
        
        String indexPage = parseElementAsString(element, "index-page");
        if(indexPage!=null)
            vHostConfig.setIndexPage(indexPage);
        
        String contextListener = parseElementAsString(element, "context-listener");
        if(contextListener!=null)
            vHostConfig.setContextListener(contextListener);
    }
}
