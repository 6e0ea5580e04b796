/*
 * Stand-in for the platform's ZipUtils: unpacks a zip archive into a directory.
 */
package com.alvitra.lib.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils
{
    /**
     * Extracts every entry of zipFile under targetDirectory (created if missing); an entry that
     * would land outside it is rejected.
     */
    public static void extract(File zipFile, File targetDirectory) throws IOException
    {
        Path target = targetDirectory.toPath().toAbsolutePath().normalize();
        Files.createDirectories(target);
        try (InputStream in = Files.newInputStream(zipFile.toPath()); ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path path = target.resolve(entry.getName()).normalize();
                if (!path.startsWith(target)) {
                    throw new IOException("Invalid zip entry '" + entry.getName() + "'.");
                }
                if (entry.isDirectory()) {
                    Files.createDirectories(path);
                } else {
                    Files.createDirectories(path.getParent());
                    Files.copy(zip, path, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
