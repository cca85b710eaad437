/*
 * Thin wrapper over a log4j Logger named after the given class. Each message is prefixed with that
 * name and an arrow. Each level method writes only while Constants.LOG_STATUS is true, so clearing
 * that flag silences all output at once. The overloads that take a Throwable pass it on to log4j
 * so the stack trace is logged.
 */
package com.lantazo.webserver.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Log {

    private final Logger logger;
    private final String logInfo;

    public Log(String className) {
        // Built once so each call only concatenates, e.g. "SessionClearTask --> " before the
        // message.
        this.logInfo = className + " --> ";
        this.logger = LogManager.getLogger(className);
    }

    public void debug(Object msg) {
        // The flag is checked before concatenating, so a disabled call builds no string.
        if (Constants.LOG_STATUS) {
            logger.debug(logInfo + msg);
        }
    }

    public void debug(Object msg, Throwable throwable) {
        if (Constants.LOG_STATUS) {
            logger.debug(logInfo + msg, throwable);
        }
    }

    public void info(Object msg) {
        if (Constants.LOG_STATUS) {
            logger.info(logInfo + msg);
        }
    }

    public void info(Object msg, Throwable throwable) {
        if (Constants.LOG_STATUS) {
            logger.info(logInfo + msg, throwable);
        }
    }

    public void fatal(Object msg) {
        if (Constants.LOG_STATUS) {
            logger.fatal(logInfo + msg);
        }
    }

    public void fatal(Object msg, Throwable throwable) {
        if (Constants.LOG_STATUS) {
            logger.fatal(logInfo + msg, throwable);
        }
    }

    public void error(Object msg) {
        if (Constants.LOG_STATUS) {
            logger.error(logInfo + msg);
        }
    }

    public void error(Object msg, Throwable throwable) {
        if (Constants.LOG_STATUS) {
            logger.error(logInfo + msg, throwable);
        }
    }

    /**
     * Emits one line per level; whether the debug line appears depends on the log4j configuration.
     */
    public static void main(String[] args) {
        Log logger = new Log(Log.class.getSimpleName());

        logger.debug("Debug info");
        logger.info("Info info");
        logger.error("Error info");
        logger.fatal("Fatal info");
    }
}
