/*
 * Stand-in for the platform's NonCloseableInputStream: passes reads through but ignores close(),
 * so a reader can be handed a shared stream (e.g. one zip entry) without closing it.
 */
package com.alvitra.lib.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

public class NonCloseableInputStream extends FilterInputStream
{
    public NonCloseableInputStream(InputStream in)
    {
        super(in);
    }

    @Override
    public void close()
    {
        // The wrapped stream stays open.
    }
}
