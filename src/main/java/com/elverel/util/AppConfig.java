package com.elverel.util;

/**
 * Tells the code which program it runs in.
 */
public class AppConfig {
    /**
     * Volatile, so a value set once at startup is seen by every request thread.
     */
    private static volatile boolean s_isProtocolServer = false;

    public static boolean isProtocolServer() {
        return s_isProtocolServer;
    }

    public static void setProtocolServer(boolean isProtocolServer) {
        s_isProtocolServer = isProtocolServer;
    }
}
