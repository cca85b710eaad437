/*
 * Describes one configured HTTP request route: the handler class name, an optional HTML link and
 * the allowed methods. LoadRequestConfig fills it in.
 */
package com.lantazo.settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HTTPRequest 
{
    private volatile String htmlLink;
    private volatile String className;
    private volatile List<String> allowMethod;
    
    public HTTPRequest()
    {
        // Stays an empty string when the route has no htmlLink tag; className stays null unless it
        // is set.
        this.htmlLink = "";
        // Synchronized wrapper so the list can be read while methods are being added.
        this.allowMethod = Collections.synchronizedList(new ArrayList<String>(4));
    }
    
    public String getHtmlLink()
    {
        return htmlLink;
    }
    
    public String getClassName()
    {
        return className;
    }
    
    public List<String> getAllowMethod()
    {
        return allowMethod;
    }
    
    protected void setHtmlLink(String htmlLink)
    {
        this.htmlLink = htmlLink;
    }
    
    protected void setClassName(String className)
    {
        this.className = className;
    }
    
    /**
     * Stores the method in lower case, e.g. "POST" becomes "post", so lookups must compare against
     * lower-case names.
     */
    protected synchronized void addAllowMethod(String method)
    {
        allowMethod.add(method.toLowerCase());
    }    
}
