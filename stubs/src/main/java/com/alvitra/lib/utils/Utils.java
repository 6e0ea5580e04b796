/*
 * Stand-in for the platform's general Utils: formatting an exception with its causes.
 */
package com.alvitra.lib.utils;

public class Utils
{
    /**
     * Joins the messages of the exception and its causes with "; ", leaving out a cause whose
     * message is already part of the text (as when a wrapper repeats its cause's message).
     * A throwable without a message contributes its class name.
     */
    public static String formatExceptionWithUnrepeatedCauses(Throwable throwable)
    {
        StringBuilder text = new StringBuilder();
        int depth = 0;
        for (Throwable t = throwable; t != null && depth++ < 32; t = t.getCause()) {
            String message = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
            if (text.indexOf(message) < 0) {
                text.append(text.length() > 0 ? "; " : "").append(message);
            }
        }
        return text.toString();
    }
}
