/*
 * Stand-in for the platform's NodeTmpDirectory: the node's temporary directory, "tmp" under the
 * node directory (the working directory).
 */
package com.alvitra.lib.fs.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class NodeTmpDirectory
{
    public static File getNodeTmpDiretoryFile()
    {
        return nodeRoot().resolve("tmp").toFile();
    }

    /**
     * Creates a new empty file tmp/area/purpose/NNN_name, NNN making it unique, so the name (and
     * its extension) is kept.
     */
    public static File createNodeTmpFile(String area, String purpose, String name) throws IOException
    {
        Path directory = Files.createDirectories(getNodeTmpDiretoryFile().toPath().resolve(area).resolve(purpose));
        return Files.createTempFile(directory, null, "_" + name).toFile();
    }

    /**
     * The file's path relative to the node directory, or its absolute path if it lies outside.
     */
    public static String getRelativeFilePathOfNodeRoot(File file)
    {
        Path path = file.toPath().toAbsolutePath().normalize();
        return path.startsWith(nodeRoot()) ? nodeRoot().relativize(path).toString() : path.toString();
    }

    private static Path nodeRoot()
    {
        return Path.of("").toAbsolutePath();
    }
}
