/*
 * Stand-in for the platform's FileSystem: the file access a session gets for a path. Only local
 * file systems exist here (see FileSystemProvider).
 */
package com.alvitra.lib.fs.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileSystem extends AutoCloseable
{
    boolean exists(String path) throws IOException;

    FileInfo getInfo(String path) throws IOException;

    InputStream open(String path) throws IOException;

    /**
     * Creates the file, or empties an existing one.
     */
    OutputStream openForWrite(String path) throws IOException;

    /**
     * Writes after the end of an existing file (creating it if missing).
     */
    OutputStream append(String path) throws IOException;

    @Override
    void close() throws IOException;
}
