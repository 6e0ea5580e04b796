/*
 * Drives a fresh host's transcript commands through HostFixture.run, which returns the host's
 * printed answer, and checks that text. It also reads the stored rows directly through a
 * DataspaceAccessor on tspace.transcripts. withTranscript sets up the models and adds one
 * transcript 'c1' from a generated WAV, so several tests start from the same state. row pulls
 * single values out of the Name | Value tables that DESCRIBE prints. Each test that creates a
 * collection uses its own name and drops that collection before destroying its fixture.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.cli.ds.DataspaceAccessor;
import com.alvitra.cli.ds.DataspaceType;
import com.alvitra.sdo.rowset.RowSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Date;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TranscriptCollectionTest
{
    /**
     * JUnit gives each test a new temporary directory, and the generated WAV is written there, so
     * its size and creation time are read back from that same file.
     */
    @TempDir
    File dir;

    /** The store behind the host's default sessionDataspace tspace.transcripts, as another program sees it. */
    private static DataspaceAccessor transcripts()
    {
        return new DataspaceAccessor(DataspaceType.TSPACE, "transcripts");
    }

    /** The value of the row called name (below the header) in a Name | Value table that the host printed. */
    private static String row(String table, String name)
    {
        // Skips everything before the first line that starts with a dash, which is the header and
        // its rule; a table with no such line makes indexOf give -1, and substring then throws.
        for (String line : table.substring(table.indexOf("\n-")).split("\n")) {
            // name is used as a regular expression and may be followed only by spaces and the bar,
            // so "Source" matches the Source row but not the "Source Date" or "Source Size" rows.
            if (line.matches(name + " +\\|.*")) {
                return line.substring(line.indexOf('|') + 1).trim();
            }
        }
        // null when no row has that name, which the calling assertEquals then reports as a
        // mismatch.
        return null;
    }

    /** A fresh service with the toy models and the transcript 'c1' of three tone bursts in collection calls. */
    private HostFixture withTranscript(String collection) throws Exception
    {
        HostFixture fixture = HostFixture.fresh();
        fixture.setUpModels();
        File wav = HostFixture.toneWav(new File(dir, "three.wav"), List.of(300, 300, 300));
        // Exactly "OK\n", so creating must print nothing else.
        assertEquals("OK\n", fixture.run("CREATE TRANSCRIPT COLLECTION " + collection));
        // Adding may print other lines before its final OK, so only the ending is checked.
        assertTrue(fixture.run("ADD TRANSCRIPT COLLECTION " + collection + " NAME 'c1' SOURCE '" + wav + "' CODEC ARGS '-v error'").endsWith("OK\n"));
        return fixture;
    }

    @Test
    void createsListsAndDropsOnlyTranscriptCollections() throws Exception
    {
        HostFixture fixture = HostFixture.fresh();
        assertEquals("OK\n", fixture.run("CREATE TRANSCRIPT COLLECTION h7calls"));
        // A second CREATE of the same name also answers OK, so creating is expected to be
        // idempotent rather than an error.
        assertEquals("OK\n", fixture.run("CREATE TRANSCRIPT COLLECTION h7calls"));
        // a collection of another kind in the same dataspace, trName not its first tuple
        transcripts().executeQuery("create persistent table h7notes(id long, trName string)");

        // h7notes has a trName column yet must not be listed, so the listing has to tell
        // transcript collections apart by more than that column.
        String list = fixture.run("LIST TRANSCRIPT COLLECTIONS");
        assertTrue(list.contains("h7calls"), list);
        assertFalse(list.contains("h7notes"), list);

        assertEquals("OK\n", fixture.run("DROP TRANSCRIPT COLLECTION h7calls"));
        assertFalse(fixture.run("LIST TRANSCRIPT COLLECTIONS").contains("h7calls"));
        // Dropping a collection that no longer exists is an error, and the message names it with
        // its dataspace in brackets.
        assertTrue(fixture.run("DROP TRANSCRIPT COLLECTION h7calls").startsWith("ERROR: Collection [transcripts].h7calls doesn't exist."));
        // h7notes was made outside the service, so it is removed through the accessor as well.
        transcripts().executeQuery("drop collection h7notes");
        fixture.destroy();
    }

    @Test
    void addTranscriptStoresTheTextWithTheSource() throws Exception
    {
        HostFixture fixture = withTranscript("h7add");
        // Reads the row straight from the dataspace by its trName key, without going through the
        // service.
        RowSet rs = transcripts().executeQuery("select trFile, trSource, trSourceSize, trSize from h7add where trName = ?", new Object[]{"c1"});
        assertTrue(rs.next());
        // The text column pairs the source's name plus ".tr" with the transcript text; trSize 16
        // below is that text's length, 5 + 1 + 5 + 1 + 4 characters.
        assertEquals(Map.entry("three.wav.tr", "hello world call"), rs.getObject("trFile"));
        // Only the file name is stored as the source, not the temporary directory path.
        assertEquals("three.wav", rs.getString("trSource"));
        assertEquals(new File(dir, "three.wav").length(), rs.getLong("trSourceSize"));
        assertEquals(16, rs.getLong("trSize"));
        // Exactly one row exists for c1.
        assertFalse(rs.next());

        // Adding the name c1 a second time fails on the primary key even without CODEC ARGS, and
        // the error ends the output.
        assertTrue(fixture.run("ADD TRANSCRIPT COLLECTION h7add NAME 'c1' SOURCE '" + new File(dir, "three.wav") + "'").endsWith("ERROR: Duplicate primary key trName = c1.\n"));
        fixture.run("DROP TRANSCRIPT COLLECTION h7add");
        fixture.destroy();
    }

    @Test
    void describesATranscript() throws Exception
    {
        HostFixture fixture = withTranscript("h7describe");
        String table = fixture.run("DESCRIBE TRANSCRIPT 'c1' AT COLLECTION h7describe");
        assertEquals("c1", row(table, "Name"), table);
        // "16 B" matches the trSize of 16 that the add test reads from the store.
        assertEquals("16 B", row(table, "Size"));
        // A new transcript has no facets or aspects, and both are printed as ().
        assertEquals("()", row(table, "Facets"));
        assertEquals("()", row(table, "Aspects"));
        assertEquals("three.wav", row(table, "Source"));
        // Source Date must be the file's creation time as a java.sql.Date, whose toString gives
        // yyyy-mm-dd in the default time zone.
        long created = Files.readAttributes(new File(dir, "three.wav").toPath(), BasicFileAttributes.class).creationTime().toMillis();
        assertEquals(new Date(created).toString(), row(table, "Source Date"));
        // The source file's byte length, printed in KB with two decimals.
        assertEquals("35.98 KB", row(table, "Source Size"));
        assertEquals("FILE", row(table, "Source Type"));

        // An unknown transcript name gives an error line, not an empty table.
        assertEquals("ERROR: Transcript with specified name not found.\n", fixture.run("DESCRIBE TRANSCRIPT 'c9' AT COLLECTION h7describe"));
        fixture.run("DROP TRANSCRIPT COLLECTION h7describe");
        fixture.destroy();
    }

    @Test
    void addsAndRemovesFacetsAndAspects() throws Exception
    {
        HostFixture fixture = withTranscript("h7facets");
        // Common tail that names transcript c1 in this test's collection.
        String at = " 'c1' AT COLLECTION h7facets";
        assertEquals("OK\n", fixture.run("ADD TRANSCRIPT FACET ('speaker'='ann', 'topic'='sales') TO" + at));
        // Facets merge by key, so 'topic' becomes 'refund' while 'speaker' stays 'ann'.
        assertEquals("OK\n", fixture.run("ADD TRANSCRIPT FACET ('topic'='refund') TO" + at));
        assertEquals("OK\n", fixture.run("ADD TRANSCRIPT ASPECT ('urgent', 'vip') TO" + at));
        // Aspects are appended in the order they are given, which yields urgent, vip, late.
        assertEquals("OK\n", fixture.run("ADD TRANSCRIPT ASPECT ('late') TO" + at));
        String table = fixture.run("DESCRIBE TRANSCRIPT" + at);
        String facets = row(table, "Facets");
        // Facets are checked with contains because their printed order is not fixed; 'sales' must
        // be gone once the second ADD has replaced it.
        assertTrue(facets.contains("'speaker'='ann'") && facets.contains("'topic'='refund'") && !facets.contains("sales"), facets);
        assertEquals("('urgent', 'vip', 'late')", row(table, "Aspects"));

        // Removing facets clears all of them and leaves the aspects as they were; the next step
        // checks the reverse.
        assertEquals("OK\n", fixture.run("REMOVE TRANSCRIPT FACETS FROM" + at));
        table = fixture.run("DESCRIBE TRANSCRIPT" + at);
        assertEquals("()", row(table, "Facets"));
        assertEquals("('urgent', 'vip', 'late')", row(table, "Aspects"));

        assertEquals("OK\n", fixture.run("REMOVE TRANSCRIPT ASPECTS FROM" + at));
        assertEquals("()", row(fixture.run("DESCRIBE TRANSCRIPT" + at), "Aspects"));
        fixture.run("DROP TRANSCRIPT COLLECTION h7facets");
        fixture.destroy();
    }

    @Test
    void refusesWithoutSessionDataspace() throws Exception
    {
        String before = System.getProperty("sttext.sessionDataspace");
        // An empty value is expected to count as not set, just like a missing property.
        System.setProperty("sttext.sessionDataspace", "");
        try {
            HostFixture fixture = HostFixture.fresh();
            assertEquals("ERROR: Property sessionDataspace is not set or empty.\n", fixture.run("CREATE TRANSCRIPT COLLECTION h7none"));
            fixture.destroy();
        } finally {
            // System.setProperty throws on a null value, so an absent property is restored by
            // clearing it; the finally block keeps later tests on the default dataspace.
            if (before == null) {
                System.clearProperty("sttext.sessionDataspace");
            } else {
                System.setProperty("sttext.sessionDataspace", before);
            }
        }
    }
}
