/*
 * Stand-in for the platform's FileInfo: name, size and creation time (ms since the epoch) of a file.
 */
package com.alvitra.lib.fs.client;

public class FileInfo
{
    private final String name;
    private final long size;
    private final long creationTime;

    public FileInfo(String name, long size, long creationTime)
    {
        this.name = name;
        this.size = size;
        this.creationTime = creationTime;
    }

    public String getName()
    {
        return name;
    }

    public long getSize()
    {
        return size;
    }

    public long getCreationTime()
    {
        return creationTime;
    }
}
