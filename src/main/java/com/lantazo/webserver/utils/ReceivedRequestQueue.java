/*
 * Hands accepted sockets from producer to consumer threads through a ring buffer guarded by the
 * instance monitor. push blocks while the ring is full and pop blocks while it is empty, and each
 * wakes the other side with notify when it moves the ring out of that state. One slot always stays
 * unused so that head == tail can mean empty, so the 204800 slots hold at most 204799 sockets.
 */
package com.lantazo.webserver.utils;

import java.net.Socket;

/**
 * Fixed-size circular queue of accepted sockets shared by producer and consumer threads.
 */
public class ReceivedRequestQueue {

    private final Log logger = new Log(ReceivedRequestQueue.class.getSimpleName());
    /**
     * volatile makes a fully built instance visible to threads that skip the synchronized path.
     */
    private static volatile ReceivedRequestQueue messageQueue = null;
    Socket[] receivedSocket;
    int head, tail, initialSize;

    private ReceivedRequestQueue() {

        initialSize = 102400 * 2;

        receivedSocket = new Socket[initialSize];

        tail = 0;
        head = 0;

    }

    public static ReceivedRequestQueue getInstance() {
        if (messageQueue == null) {
            // The synchronized create repeats the null test, so two racing callers build only one
            // queue.
            createRequestQueue();
        }

        return messageQueue;
    }

    private static synchronized void createRequestQueue() {
        if (messageQueue == null) {
            messageQueue = new ReceivedRequestQueue();
        }
    }

    public synchronized void destroy() {

        receivedSocket = null;
        // Clearing the instance lets the next getInstance build a fresh queue.
        messageQueue = null;
    }

    public synchronized void push(Socket socket) {

        while (isFull()) {
            try {
                wait();
            } catch (InterruptedException ex) {
                logger.error(ex, ex);
            }
        }

        if (isEmpty()) {

            // Notifying before storing still works, because the woken pop cannot run until push
            // releases the monitor.
            notify();
        }
        receivedSocket[tail] = socket;
        tail = (tail + 1) % (receivedSocket.length);
    }

    public synchronized Socket pop() {

        while (isEmpty()) {
            try {
                wait();
            } catch (InterruptedException ex) {
                logger.error(ex, ex);
            }
        }
        if (isFull()) {

            notify();
        }

        Socket socket = receivedSocket[head];
        // Nulling the slot drops the queue's reference to the socket handed out.
        receivedSocket[head] = null;

        head = (head + 1) % (receivedSocket.length);

        return socket;

    }

    public boolean isFull() {
        // Example: head 0 and tail 204799 give (204799 + 1) % 204800 = 0, so the ring is full.
        return ((tail + 1) % (receivedSocket.length) == head);
    }

    public boolean isEmpty() {
        return (head == tail);
    }

}
