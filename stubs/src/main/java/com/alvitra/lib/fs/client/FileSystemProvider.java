/*
 * Stand-in for the platform's FileSystemProvider: picks the file system that holds a session's
 * path. Only local paths exist here, so it is always a LocalFileSystem.
 */
package com.alvitra.lib.fs.client;

import com.alvitra.lib.fs.client.local.LocalFileSystem;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.slex.MFSession;

import java.io.IOException;

public class FileSystemProvider
{
    /**
     * The platform looks providers up in the runtime context; here there is only the local one.
     */
    public FileSystemProvider(RuntimeContext context)
    {
    }

    public FileSystem createFileSystem(MFSession session, String path) throws IOException
    {
        if (path == null || path.isEmpty()) {
            throw new IOException("No file path given.");
        }
        return new LocalFileSystem();
    }
}
