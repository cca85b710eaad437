/*
 * Shared constants, of which only LOG_STATUS is not final.
 */
package com.lantazo.webserver.utils;

public class Constants {

    /**
     * Read by every Log method; setting it false at runtime silences all logging.
     */
    public static boolean LOG_STATUS = true;

    public static final int DEFAULT_PACKET_SIZE = 1024;

    public static final int MAX_RESEND_COUNTER = 10;
    public static final long SLEEP_TIME_1SEC = 1000;
    public static final long SLEEP_TIME_2SEC = 2000;
    
    public static final int TYPE_SESSION_VALIDATION = 76;
    public static final int REQUEST_TYPE_AUTH = 3;

}
