package com.lantazo.settings;

/**
 * this class implements a new exception
 * it is thrown when illegal port num is provided
 */

public class IllegalServerPortException extends Exception
{
    /**
     * Thrown by GlobalConfig.getServerPort when the port is outside 1 to 65535.
     */
    public IllegalServerPortException(String msg)
    {
        super(msg);
    }
}
