/*
 * On start, launches a ShutdownDetection thread that watches for the trigger file; stop does
 * nothing.
 */
package com.lantazo.webserver.utils;

import com.lantazo.settings.VHost;
import com.lantazo.webserver.ServerContextListener;

public class ServerInitContextLisener implements ServerContextListener {

    @Override
    public void onStart(VHost vHost) {
        new ShutdownDetection().start();
    }

    @Override
    public void onStop() {
    }
}
