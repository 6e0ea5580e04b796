/*
 * Checks what the host offers for a ? placeholder in a statement. The offers are registered
 * transcript model names, existing dispatch names, running audio transcript ids and transcript
 * collection names, one per line.
 */
package com.alvitra.text.service.sttext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompletionTest
{
    @Test
    void offersModelsDispatchesRunningTranscriptsAndCollections() throws Exception
    {
        HostFixture fixture = HostFixture.fresh();
        fixture.setUpModels();
        // Sorted, because the test does not fix the order of the suggestions.
        assertEquals(List.of("'toy'", "'toypunct'"), fixture.run("SET TRANSCRIPT MODEL ?").lines().sorted().toList());

        fixture.run("CREATE AUDIO DISPATCH 'd1'");
        assertEquals("'d1'\n", fixture.run("DROP AUDIO DISPATCH ?"));

        File wav = HostFixture.toneWav(new File(Files.createTempDirectory("sttext").toFile(), "mic.wav"), List.of(500, 500));
        System.setProperty("sttext.microphone.wav", wav.getPath());
        try {
            fixture.run("TRANSCRIBE FROM AUDIO CONVERSATION ID 'c7' IN BACKGROUND");
            String id = System.getProperty("user.name") + ":c7";
            // The running id is offered with its user-name prefix.
            assertEquals("'" + id + "'\n", fixture.run("STOP AUDIO TRANSCRIPT ?"));
            fixture.run("STOP AUDIO TRANSCRIPT '" + id + "'");
        } finally {
            System.clearProperty("sttext.microphone.wav");
        }

        fixture.run("CREATE TRANSCRIPT COLLECTION c1");
        // Other collections may exist, so the test only checks that c1 is present.
        assertTrue(fixture.run("DROP TRANSCRIPT COLLECTION ?").lines().anyMatch("c1"::equals));
        fixture.run("DROP TRANSCRIPT COLLECTION c1");
        fixture.destroy();
    }
}
