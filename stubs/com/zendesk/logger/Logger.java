/*
 * Stand-in for Zendesk's Logger (the help-centre service is not here): keeps whether the SDK may
 * log; the stand-ins log nothing.
 */
package com.zendesk.logger;

public class Logger {
    private static boolean loggable;

    public static void setLoggable(boolean loggable) {
        Logger.loggable = loggable;
    }
}
