/*
 * Stand-in for the platform's FileIOUtils: stream copy, whole-file read and recursive delete.
 */
package com.alvitra.lib.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class FileIOUtils
{
    /**
     * Copies until the end of in and flushes out; neither stream is closed. Returns the byte count.
     */
    public static long copy(InputStream in, OutputStream out) throws UtilitiesException
    {
        return copy(in, out, new byte[64 * 1024]);
    }

    public static long copy(InputStream in, OutputStream out, byte[] buffer) throws UtilitiesException
    {
        try {
            long total = 0;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                total += n;
            }
            out.flush();
            return total;
        } catch (IOException e) {
            throw new UtilitiesException("Copy failed: " + e, e);
        }
    }

    public static byte[] getFileContent(File file) throws UtilitiesException
    {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UtilitiesException("Cannot read file " + file + ": " + e, e);
        }
    }

    /**
     * Deletes a file, or a directory with everything under it (symbolic links are removed, not
     * followed). Returns true when nothing is left at the path.
     */
    public static boolean deleteFileDir(File file)
    {
        if (file == null) {
            return true;
        }
        Path path = file.toPath();
        if (Files.exists(path) || Files.isSymbolicLink(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException | UncheckedIOException e) {
                // What could not be deleted stays; the result below says so.
            }
        }
        return !Files.exists(path) && !Files.isSymbolicLink(path);
    }
}
