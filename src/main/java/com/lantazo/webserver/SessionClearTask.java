/*
 * Periodic timer job that logs the live thread count of a group, then evicts from the shared
 * session store every session idle for at least sessionClearInterval seconds.
 */
package com.lantazo.webserver;

import com.lantazo.webserver.utils.Log;

import java.util.Map;
import java.util.TimerTask;

public class SessionClearTask extends TimerTask {

    private int sessionClearInterval;
    private ThreadGroup threadGroup;
    private final static Log logger = new Log(SessionClearTask.class.getSimpleName());

    public SessionClearTask(int sessionClearInterval, ThreadGroup threadGroup) {
        this.sessionClearInterval = sessionClearInterval;
        this.threadGroup = threadGroup;
    }

    @Override
    public void run() {
        logger.info("Thread Number -> " + threadGroup.activeCount());
        Map<String, SessionDTO> data = StoredSessionData.getInstance().getFullData();
        for (Map.Entry<String, SessionDTO> entry : data.entrySet()) {
            String key = entry.getKey();
            SessionDTO value = entry.getValue();
            // The interval is in seconds: 1800 removes sessions untouched for 1,800,000 ms;
            // removing while iterating is allowed by the concurrent map.
            if (value.getLastModified() + (sessionClearInterval * 1000) <= System.currentTimeMillis()) {
                StoredSessionData.getInstance().deleteData(key);
            }
        }
    }
}
