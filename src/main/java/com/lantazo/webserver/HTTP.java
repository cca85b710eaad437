/*
 * Abstract handler type whose single method takes a request and a response.
 */
package com.lantazo.webserver;

public abstract class HTTP {

    public abstract void doProcess(HTTPServer.Request request, HTTPServer.Response response);
}
