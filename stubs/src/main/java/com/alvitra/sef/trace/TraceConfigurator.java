/*
 * Stand-in for the platform's TraceConfigurator: where Trace writes (stderr until enableLog names
 * a file, which is then appended to) and whether debug lines are written.
 */
package com.alvitra.sef.trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class TraceConfigurator
{
    private static final TraceConfigurator INSTANCE = new TraceConfigurator();

    private PrintWriter out = new PrintWriter(System.err, true);
    private boolean toFile;
    private volatile boolean debug = Boolean.getBoolean("trace.debug");

    public static TraceConfigurator getInstance()
    {
        return INSTANCE;
    }

    /**
     * From now on trace lines are appended to the given file instead of stderr.
     */
    public synchronized void enableLog(String file) throws IOException
    {
        PrintWriter log = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8), true);
        if (toFile) {
            out.close();
        }
        out = log;
        toFile = true;
    }

    /**
     * Starts the trace under the given name (written as the first line); debug turns on debug lines
     * (-Dtrace.debug=true keeps them on).
     */
    public void init(boolean debug, String name)
    {
        this.debug = debug || Boolean.getBoolean("trace.debug");
        write("--- trace " + name + " started");
    }

    public boolean isDebugEnabled()
    {
        return debug;
    }

    public synchronized void write(String line)
    {
        out.println(line);
    }
}
