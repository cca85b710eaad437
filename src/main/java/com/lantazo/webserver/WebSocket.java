/*
 * Per-connection callbacks: ReceiveMessage passes each completed data frame's payload to onMessage
 * and calls onClose once reading ends.
 */
package com.lantazo.webserver;

/* 1. Abstract class
 * 2. WebSocket for Server
 */
public abstract class WebSocket {

    public abstract void onOpen(HTTPServer.Request request, HTTPServer.WebSocketServerResponse webSocketServerResponse, String[] httpRequestLine);

    public abstract void onMessage(byte[] byteMessage);

    public abstract void sendMessage(byte[] byteMessage);

    public abstract void onClose();
}
