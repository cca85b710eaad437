/*
 * Mutable holder of a class name, an HTML link and a list of allowed request strings.
 * getAllowRequest returns the live synchronized list itself, so additions made through
 * addAllowRequest show up for every caller holding it.
 */
package com.lantazo.webserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapDTO {

    private String className;
    private String htmlLink;
    private final List<String> allowRequest = Collections.synchronizedList(new ArrayList<String>());

    public MapDTO() {
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getHtmlLink() {
        return htmlLink;
    }

    public void setHtmlLink(String htmlLink) {
        this.htmlLink = htmlLink;
    }

    public List<String> getAllowRequest() {
        return allowRequest;
    }

    public void addAllowRequest(String type) {
        allowRequest.add(type);
    }
}
