/*
 * Static helpers that forward a message at error, info or debug level to one Commons Logging log
 * created for this class and shared by every caller.
 */
package com.quaredex.httpconnection.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Logger {
    private static Log log = LogFactory.getLog(Logger.class);
    
    public static void errorLog(String message) {
        log.error(message);
    }
    
    public static void infoLog(String message) {
        log.info(message);
    }
    
    public static void debugLog(String message) {
        log.debug(message);
    }
    
}
