/*
 * Stand-in for the platform's SLFileInputStream: reads a local file; when verbose (the default)
 * closing it logs how many bytes were read.
 */
package com.alvitra.slex.file;

import com.alvitra.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public class SLFileInputStream extends FilterInputStream
{
    private final File file;
    private volatile boolean verbose = true;
    private long count;
    private boolean closed;

    public SLFileInputStream(File file) throws IOException
    {
        super(new FileInputStream(file));
        this.file = file;
    }

    public void setVerbose(boolean verbose)
    {
        this.verbose = verbose;
    }

    @Override
    public int read() throws IOException
    {
        int b = super.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int n = super.read(buffer, offset, length);
        if (n > 0) {
            count += n;
        }
        return n;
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
            Trace.logInfo(this, "{}: {} bytes read", file, count);
        }
    }
}
