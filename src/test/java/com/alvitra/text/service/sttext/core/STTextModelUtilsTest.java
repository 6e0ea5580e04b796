/*
 * Exercises STTextModelUtils on real files in a temporary directory. It covers naming .mlm model
 * files, packing a model and its vocabulary into one .mlm, reading and altering the stored model
 * info, listing .mlm files and unpacking. zip builds small archives in memory, so unpacking can be
 * tried on hand-made entries, including one whose path climbs out of the target. The pack test
 * runs its steps in order, each checking what the step before it wrote.
 */
package com.alvitra.text.service.sttext.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class STTextModelUtilsTest
{
    @TempDir
    File dir;

    /**
     * Each file entry holds its own name as content, so a test can check what was written where;
     * names ending in '/' become empty directory entries.
     */
    private static ByteArrayInputStream zip(String... entries) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/")) {
                    out.write(entry.getBytes());
                }
                out.closeEntry();
            }
        }
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    @Test
    void stripsStackedSuffixesAndPlacesRelativeNamesInTheCatalog()
    {
        // Both stacked suffixes are stripped, but an unrelated extension such as .pt is kept.
        assertEquals("m", STTextModelUtils.removeExtensionMlmZip("m.zip.mlm"));
        assertEquals("m.pt", STTextModelUtils.removeExtensionMlmZip("m.pt"));
        // A bare name is placed under .mlcache/sys/models/ in a folder named by the first
        // argument, with .zip replaced by .mlm; a name that has a directory stays in that
        // directory and just gains .mlm.
        assertEquals(new File(".mlcache/sys/models/STText/m.mlm"), STTextModelUtils.buildMlmFilePath("STText", "sttext1", "m.zip"));
        assertEquals(new File(dir, "m.mlm"), STTextModelUtils.buildMlmFilePath("STText", "sttext1", new File(dir, "m").getPath()));
    }

    @Test
    void packsAltersAndUnpacksModelFile() throws Exception
    {
        File model = Files.writeString(new File(dir, "model.pt").toPath(), "weights").toFile();
        File vocabulary = Files.writeString(new File(dir, "vocabulary.json").toPath(), "{}").toFile();
        File mlm = new File(dir, "p.mlm");
        STTextModelUtils.packModel(mlm, new STTextModelInfo().setName("p").setZipFilename("model.pt").setModelType(STTextModelInfo.STTextModelType.PUNCTUATION), model, vocabulary);

        STTextModelInfo info = STTextModelUtils.getModelInfoFromMlm(mlm);
        // The info read back reports the .mlm file's own name, length and modification time, not
        // those of model.pt.
        assertEquals(List.of("p", "p.mlm", STTextModelInfo.STTextModelType.PUNCTUATION, mlm.length(), mlm.lastModified()),
                List.of(info.getName(), info.getFilename(), info.getModelType(), info.getZipFilesize(), info.getLastModified()));

        // Altering rewrites the info inside p.mlm without renaming the file, so listing still
        // finds p.mlm.
        STTextModelUtils.alterModelInfoForModel(dir.getPath(), info.setName("q").setVersion("2"));
        assertEquals(List.of("p.mlm"), STTextModelUtils.listModelMlmFilenames(dir.getPath()));
        // listing leaves no directory open
        int open = new File("/proc/self/fd").list().length;
        // Counts the entries of /proc/self/fd, which exists on Linux, before and after 50
        // listings; leaving one directory stream open per call would add about 50, so a limit of
        // fewer than 25 new entries leaves room for unrelated descriptors.
        for (int i = 0; i < 50; i++) {
            STTextModelUtils.listModelMlmFilenames(dir.getPath());
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 25);
        File unpacked = new File(dir, "unpacked");
        try (FileInputStream in = new FileInputStream(mlm)) {
            STTextModelUtils.unpackModel(in, unpacked);
        }
        // Unpacking the altered file shows the new name and version with the type kept, and both
        // packed files come back with their contents.
        STTextModelInfo altered = STTextModelUtils.getModelInfoFromUnpackedMlm(unpacked);
        assertEquals(List.of("q", "2", STTextModelInfo.STTextModelType.PUNCTUATION), List.of(altered.getName(), altered.getVersion(), altered.getModelType()));
        assertEquals("weights", Files.readString(new File(unpacked, "model.pt").toPath()));
        assertEquals("{}", Files.readString(new File(unpacked, "vocabulary.json").toPath()));
    }

    @Test
    void unpackAnswersTopFolderAndRefusesEntriesOutsideTarget() throws Exception
    {
        File target = new File(dir, "target");
        // unpackModel answers the archive's top folder, here m.
        assertEquals("m", STTextModelUtils.unpackModel(zip("m/", "m/conf/a.conf"), target));
        assertEquals("m/conf/a.conf", Files.readString(new File(target, "m/conf/a.conf").toPath()));

        // m/../../target2/evil resolves to dir/target2/evil, which is outside target, so unpacking
        // must refuse it with this message and create nothing there.
        IOException refused = assertThrows(IOException.class, () -> STTextModelUtils.unpackModel(zip("m/", "m/../../target2/evil"), target));
        assertEquals("Invalid zip entry 'm/../../target2/evil'.", refused.getMessage());
        assertFalse(new File(dir, "target2").exists());
    }
}
