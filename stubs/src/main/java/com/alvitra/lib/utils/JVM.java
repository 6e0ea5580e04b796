/*
 * Stand-in for the platform's JVM helper: which operating system the JVM runs on (from os.name).
 */
package com.alvitra.lib.utils;

import java.util.Locale;

public class JVM
{
    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static boolean isWindowsOS()
    {
        return OS.startsWith("windows");
    }

    public static boolean isMacOS()
    {
        return OS.startsWith("mac");
    }

    public static boolean isLinuxOS()
    {
        return OS.startsWith("linux");
    }
}
