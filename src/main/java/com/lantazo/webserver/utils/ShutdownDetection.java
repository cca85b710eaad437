/*
 * A polling thread. The constructor removes any leftover trigger file so that a stale one cannot
 * stop the server at launch. run then checks once per second until the file exists, deletes it and
 * calls HTTPServer.stop.
 */
package com.lantazo.webserver.utils;

import com.lantazo.webserver.HTTPServer;

import java.io.File;

/**
 * Stops the server once a "shutdown.dat" file appears in the working directory.
 */
public class ShutdownDetection extends Thread {

    private boolean running = false;
    private static long shutdownDetectionInterval = 1000;
    private static File file = new File("shutdown.dat");
    private final static Log logger = new Log(ShutdownDetection.class.getSimpleName());

    public ShutdownDetection() {
        running = true;

        if (file.exists()) {

            try {

                file.delete();
            } catch (Exception e) {
                // If the first delete throws, one retry follows after the poll interval, and a
                // second failure is ignored.
                try {

                    Thread.sleep(shutdownDetectionInterval);
                    file.delete();
                } catch (Exception ex) {

                }
            }

        }

    }

    @Override
    public void run() {
        // running is only ever set true, so the loop ends only through the break once the file
        // appears.
        while (running) {
            if (!file.exists()) {

                try {
                    Thread.sleep(shutdownDetectionInterval);
                } catch (Exception ex) {

                }

            } else {
                try {
                    file.delete();
                } catch (Exception e) {

                }
                break;
            }

        }
        // Reached only after the file was found.
        HTTPServer.stop();

    }
}
