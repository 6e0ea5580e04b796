/*
 * End-to-end tests of TRANSCRIBE, PUNCTUATE and the transcribe request events on a fresh fixture
 * with both models set. start() builds a new fixture and a WAV of eight tone bursts separated by
 * PAUSES before each test, and stop() destroys the fixture. Outputs are compared with TIMED, the
 * text of the time algorithm under default delays, and SMART, the text of the punctuation model.
 */
package com.alvitra.text.service.sttext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TranscribeTest
{
    /** After each burst: none, long (1.77 s), comma, comma, dot (0.99 s), none, long (1.98 s), end. */
    private static final List<Integer> PAUSES = List.of(200, 1800, 400, 400, 1000, 200, 2000, 500);
    /**
     * One word per burst, in order.
     */
    private static final String WORDS = "hello world call me back cancel order please";
    /**
     * Under the default 300, 500 and 1500 ms delays, the 0.4 s pauses give commas, the 0.99 s
     * pause a dot, and the two long pauses a dot and a blank line.
     */
    private static final String TIMED = "Hello world.\n\nCall, me, back. Cancel order.\n\nPlease.";
    private static final String SMART = "Hello world. Call me back, cancel order? Please! ";
    /**
     * The parameter line printed for the default time algorithm; callers append the collection
     * time they expect.
     */
    private static final String DEFAULT_TIME = "punctuation algorithm TIME, commaDelayMs 300ms, dotDelayMs 500ms, newLineDelayMs 1500ms";

    @TempDir
    File dir;

    private HostFixture fixture;
    private String wav;

    @BeforeEach
    void start() throws Exception
    {
        fixture = HostFixture.fresh();
        fixture.setUpModels();
        wav = HostFixture.toneWav(new File(dir, "a.wav"), PAUSES).getPath();
    }

    @AfterEach
    void stop() throws Exception
    {
        fixture.destroy();
    }

    private String transcribe(String file, String options)
    {
        return fixture.run("TRANSCRIBE FROM '" + file + "'" + options);
    }

    @Test
    void transcribesAWavWithEachOption() throws Exception
    {
        String out = transcribe(wav, "");
        // With the punctuation model loaded, a plain TRANSCRIBE uses the BERT algorithm.
        assertTrue(out.endsWith("punctuation algorithm BERT, newLineDelayMs 1500ms, collectionTimeMs 5000ms\n" + SMART + "\n\n\n"), out);
        assertTrue(out.contains("Processed 150444/150444, words count: 8") && out.contains("Total words: 8"), out);

        File text = new File(dir, "a.txt");
        String to = " TO '" + text + "'";
        transcribe(wav, to + " WITH SMART PUNCTUATION NEW LINE DELAY 0 COLLECTION TIME 1000");
        assertEquals(SMART, Files.readString(text.toPath()));
        // A second write to an existing file without APPEND is refused.
        assertTrue(transcribe(wav, to + " WITH TIME PUNCTUATION").endsWith("ERROR: Result transcript file '" + text + "' already exist, but APPEND option is not specified.\n"));

        fixture.run("UNLOAD PUNCTUATION MODEL");
        // Once the punctuation model is unloaded, the default falls back to TIME with a collection
        // time of 0.
        assertTrue(transcribe(wav, "").endsWith(DEFAULT_TIME + ", collectionTimeMs 0ms\n" + TIMED + "\n"));
        assertTrue(transcribe(wav, " WITH SMART PUNCTUATION").endsWith("ERROR: Punctuator model is not loaded.\n"));
        out = transcribe(wav, to + " APPEND WITH TIME PUNCTUATION EOS DELAY 1200 COMMA DELAY 900 NEW LINE DELAY 1900");
        assertTrue(out.contains("commaDelayMs 900ms, dotDelayMs 1200ms, newLineDelayMs 1900ms, collectionTimeMs 5000ms\n"), out);
        assertEquals(SMART + "\nHello world. Call me back, cancel order.\n\nPlease.", Files.readString(text.toPath()));

        // Drops everything up to the first line that starts with "{", leaving only the JSON part
        // to parse.
        JsonNode explained = new ObjectMapper().readTree(transcribe(wav, " EXPLAIN TYPE 'sales'").replaceFirst("(?s)^.*?\n\\{", "{"));
        assertEquals(WORDS, String.join(" ", explained.findValuesAsText("word")));
        assertEquals(0.48, explained.get("words").get(0).get("start").asDouble());

        assertTrue(transcribe(dir + "/none.wav", "").endsWith("ERROR: File '" + dir + "/none.wav' doesn't exist.\n"));
    }

    @Test
    void convertsOtherAudioThroughFfmpeg() throws Exception
    {
        fixture.run("UNLOAD PUNCTUATION MODEL");
        // A 16 kHz mono file is converted; RETAIN keeps the converted file, which is 8 kHz,
        // 16-bit, mono and little-endian.
        String out = transcribe(HostFixture.toneWav(new File(dir, "b.wav"), 16000, 1, PAUSES).getPath(), " RETAIN");
        assertTrue(out.endsWith(TIMED + "\n"), out);
        assertEquals("PCM_SIGNED 8000.0 Hz, 16 bit, mono, 2 bytes/frame, little-endian", AudioSystem.getAudioFileFormat(converted(out)).getFormat().toString());

        String stereo = HostFixture.toneWav(new File(dir, "c.wav"), 8000, 2, PAUSES).getPath();
        out = transcribe(stereo, "");
        assertTrue(out.endsWith(TIMED + "\n"), out);
        // The stereo file is also converted, but without RETAIN the converted file is gone
        // afterwards.
        assertFalse(converted(out).exists());

        out = transcribe(stereo, " CODEC ARGS '-no-such-option'");
        // CODEC ARGS are passed to ffmpeg, whose exit code and message appear in the error.
        assertTrue(out.contains("ERROR: Execution failed, exit code: 1") && out.contains("Unrecognized option 'no-such-option'"), out);
    }

    private static File converted(String out)
    {
        // Finds the path the service prints after "Converted WAV file: ".
        Matcher matcher = Pattern.compile("Converted WAV file: (.*)\n").matcher(out);
        assertTrue(matcher.find(), out);
        return new File(matcher.group(1));
    }

    @Test
    void punctuatesAnExplainedFile() throws Exception
    {
        File json = new File(dir, "a.json");
        // EXPLAIN writes the words JSON that PUNCTUATE then reads.
        transcribe(wav, " TO '" + json + "' EXPLAIN");
        String from = "PUNCTUATE FROM '" + json + "'";
        assertTrue(fixture.run(from).endsWith(DEFAULT_TIME + ", collectionTimeMs 5000ms\n" + TIMED + "\n"));

        File text = new File(dir, "a.txt");
        fixture.run(from + " TO '" + text + "' USING TIME ALGORITHM EOS DELAY 1200 COMMA DELAY 900 NEW LINE DELAY 1900");
        // PUNCTUATE also refuses an existing file without APPEND.
        assertTrue(fixture.run(from + " TO '" + text + "' USING TIME ALGORITHM").endsWith("ERROR: File '" + text + "' already exist.\n"));
        String out = fixture.run(from + " TO '" + text + "' APPEND USING SMART ALGORITHM NEW LINE DELAY 0");
        assertTrue(out.startsWith("Punctuation params: punctuation algorithm BERT, newLineDelayMs 0ms, collectionTimeMs 5000ms\n"), out);
        // PUNCTUATE's APPEND adds the new text straight after the old, with no separator, unlike
        // the TRANSCRIBE append above.
        assertEquals("Hello world. Call me back, cancel order.\n\nPlease." + SMART, Files.readString(text.toPath()));

        File hand = new File(dir, "hand.json");
        Files.writeString(hand.toPath(), "[{\"word\":\"yes\",\"start\":0.5,\"end\":0.8}, {\"word\":\"i\",\"start\":2.6,\"end\":2.8},"
                + " {\"word\":\"call\",\"start\":3.2,\"end\":3.4}, {\"word\":\"back\",\"start\":3.5,\"end\":3.8}, {\"word\":\"ok\",\"start\":3.9,\"end\":4.0}]");
        // The pauses are 1.8, 0.4, 0.1 and 0.1 s, giving a dot and paragraph, then a comma, then
        // nothing.
        assertTrue(fixture.run("PUNCTUATE FROM '" + hand + "'").endsWith("Yes.\n\nI, call back ok.\n"));
        assertTrue(fixture.run("PUNCTUATE FROM '" + hand + "' USING SMART ALGORITHM").endsWith("Yes I call back, ok .\n"));
        Files.writeString(hand.toPath(), "[{\"word\":\"café\",\"start\":0.5,\"end\":0.8}, {\"word\":\"naïve\",\"start\":0.9,\"end\":1.2}]");
        // Non-ASCII letters pass through, and "café" is capitalized to "Café".
        assertTrue(fixture.run("PUNCTUATE FROM '" + hand + "'").endsWith("Café naïve.\n"));
    }

    @Test
    void handlersAnswerTheWordsAndTheExplainedWords() throws Exception
    {
        // The plain transcribe event answers the words as a JSON string.
        assertEquals("\"" + WORDS + "\"\n", fixture.run("EVENT event.request.sttext.transcribe '" + wav + "'"));
        JsonNode explained = new ObjectMapper().readTree(fixture.run("EVENT event.request.sttext.transcribeWithExplain '" + wav + "'"));
        assertEquals(WORDS, String.join(" ", explained.findValuesAsText("word")));
        assertTrue(explained.get("explainSupported").asBoolean());
        // The error names the file as it was given.
        assertEquals("ERROR: Audio file none.wav not found.\n", fixture.run("EVENT event.request.sttext.transcribe 'none.wav'"));
    }
}
