/*
 * Abstract filter hook that receives a request and response and returns a boolean.
 */
package com.lantazo.webserver;

public abstract class FilterExecutor {

    public abstract boolean execute(HTTPServer.Request request, HTTPServer.Response response);
}
