/*
 * Callbacks for server start, given the virtual host, and for server stop.
 */
package com.lantazo.webserver;

import com.lantazo.settings.VHost;

public interface ServerContextListener {

    public void onStart(VHost virtualhost);

    public void onStop();
}
