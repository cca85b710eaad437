/*
 * Filter implementation that returns true for every call without reading either argument.
 */
package com.lantazo.webserver.utils;

import com.lantazo.webserver.FilterExecutor;
import com.lantazo.webserver.HTTPServer;

public class FilterExecutorImpl extends FilterExecutor{
    
    @Override
    public boolean execute(HTTPServer.Request request, HTTPServer.Response response) {
        return true;
    }
    
}
