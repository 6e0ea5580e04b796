/*
 * Stand-in for the platform's Trace: the service's log. Each call writes one line (time, level,
 * thread, source, message) to stderr, or to the log file set by TraceConfigurator.enableLog.
 * "{}" in a message is replaced by the next argument. Debug lines are written only when
 * TraceConfigurator enables them (init(true, ..) or -Dtrace.debug=true).
 */
package com.alvitra;

import com.alvitra.sef.trace.TraceConfigurator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class Trace
{
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static void logInfo(Object source, String message, Object... args)
    {
        write("INFO ", source, format(message, args));
    }

    public static void logError(Object source, String message, Object... args)
    {
        write("ERROR", source, format(message, args));
    }

    public static void logDebug(Object source, String message, Object... args)
    {
        if (TraceConfigurator.getInstance().isDebugEnabled()) {
            write("DEBUG", source, format(message, args));
        }
    }

    /**
     * Logs the exception with its causes; withStackTrace adds the full stack trace.
     */
    public static void logException(Object source, Throwable throwable, boolean withStackTrace)
    {
        if (!withStackTrace) {
            StringBuilder text = new StringBuilder(String.valueOf(throwable));
            for (Throwable cause = throwable.getCause(); cause != null; cause = cause.getCause()) {
                text.append("\n  caused by: ").append(cause);
            }
            write("ERROR", source, text.toString());
            return;
        }
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        write("ERROR", source, trace.toString().stripTrailing());
    }

    private static String format(String message, Object[] args)
    {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(message, from, at).append(arg);
            from = at + 2;
        }
        return text.append(message.substring(from)).toString();
    }

    private static void write(String level, Object source, String message)
    {
        Class<?> type = source instanceof Class ? (Class<?>) source : source == null ? Trace.class : source.getClass();
        String name = type.getSimpleName().isEmpty() ? type.getName() : type.getSimpleName();
        TraceConfigurator.getInstance().write(LocalDateTime.now().format(TIME) + " " + level + " ["
                + Thread.currentThread().getName() + "] " + name + ": " + message);
    }
}
