/*
 * Stand-in for the platform's LocalFileSystem: files on this machine, relative paths resolved
 * against the working directory (the node directory). Streams are SLFileInputStream and
 * SLFileOutputStream.
 */
package com.alvitra.lib.fs.client.local;

import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FilePermissions;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

public class LocalFileSystem implements FileSystem
{
    @Override
    public boolean exists(String path)
    {
        return new File(path).exists();
    }

    @Override
    public FileInfo getInfo(String path) throws IOException
    {
        Path file = Path.of(path);
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        return new FileInfo(file.getFileName().toString(), attributes.size(), attributes.creationTime().toMillis());
    }

    @Override
    public InputStream open(String path) throws IOException
    {
        return new SLFileInputStream(new File(path));
    }

    @Override
    public OutputStream openForWrite(String path) throws IOException
    {
        return new SLFileOutputStream(new File(path), false);
    }

    @Override
    public OutputStream append(String path) throws IOException
    {
        return new SLFileOutputStream(new File(path), true);
    }

    /**
     * Sets the file's POSIX permissions (e.g. r-xr-xr-x to make an extracted program runnable).
     */
    public void setPermissions(String path, FilePermissions permissions) throws IOException
    {
        Files.setPosixFilePermissions(Path.of(path), permissions.toPosixPermissions());
    }

    @Override
    public void close()
    {
        // Nothing is held open by the file system itself.
    }
}
