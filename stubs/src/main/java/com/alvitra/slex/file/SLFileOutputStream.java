/*
 * Stand-in for the platform's SLFileOutputStream: writes a local file (from the start or appending);
 * when verbose (the default) closing it logs how many bytes were written.
 */
package com.alvitra.slex.file;

import com.alvitra.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

public class SLFileOutputStream extends FilterOutputStream
{
    private final File file;
    private volatile boolean verbose = true;
    private long count;
    private boolean closed;

    public SLFileOutputStream(File file, boolean append) throws IOException
    {
        super(new FileOutputStream(file, append));
        this.file = file;
    }

    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    @Override
    public void write(int b) throws IOException
    {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException
    {
        out.write(buffer, offset, length);
        count += length;
    }

    @Override
    public synchronized void close() throws IOException
    {
        if (closed) {
            return;
        }
        closed = true;
        super.close();
        if (verbose) {
            Trace.logInfo(this, "{}: {} bytes written", file, count);
        }
    }
}
