/*
 * Runs live transcription through one shared HostFixture with the toy transcript and punctuation
 * models set, using a tone-burst WAV as the microphone. It covers a foreground run with a time
 * limit, file output, a saved source and an interruption. It also covers a background run that is
 * listed, described, notifies and is stopped. Finally it feeds WAV bytes to the
 * startTranscription, submitWavBytes and endTranscription handlers.
 */
package com.alvitra.text.service.sttext;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Live audio through the host; the microphone plays tone bursts: "hello" at 0.5 s, "world" at 1.2 s. */
class LiveAudioTest
{
    private static final String USER = System.getProperty("user.name");
    /**
     * Created once in start and destroyed in stop, so every test shares the service, its models
     * and its running conversations.
     */
    private static HostFixture fixture;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        fixture = HostFixture.fresh();
        fixture.setUpModels();
    }

    @AfterAll
    static void stop() throws Exception
    {
        System.clearProperty("sttext.microphone.wav");
        fixture.destroy();
    }

    /**
     * Writes the WAV into the test's temporary directory and points the microphone property at it;
     * each call replaces the previous file and setting.
     */
    private File microphone(List<Integer> pausesMs) throws Exception
    {
        File wav = HostFixture.toneWav(dir.resolve("mic.wav").toFile(), pausesMs);
        System.setProperty("sttext.microphone.wav", wav.getPath());
        return wav;
    }

    @Test
    void foregroundRunPrintsTheWordsSavesTheSourceAndStopsOnCtrlC() throws Exception
    {
        byte[] mic = Files.readAllBytes(microphone(List.of(400, 200)).toPath());
        // Without IN BACKGROUND, a run needs a duration or an end phrase, or it is refused.
        assertEquals("ERROR: Duration or end phrase should be specified for non background mode.\n", fixture.run("TRANSCRIBE FROM AUDIO"));

        // The two bursts come out as "Hello, world." with time punctuation; the source is saved
        // under the given path with .wav appended, as src.wav is read below.
        String out = fixture.run("TRANSCRIBE FROM AUDIO MAX DURATION 2 WITH TIME PUNCTUATION TO '" + dir + "/t.txt' WITH SOURCE AT '" + dir + "/src'");
        assertTrue(out.matches("(?s).*Start speaking now\n\nHello, world\\.\n.*Finished\n\nOK\n"), out);
        assertEquals("Hello, world.", Files.readString(dir.resolve("t.txt")));
        // the reads of 16 KiB captured: the microphone's audio, then silence
        byte[] source = AudioSystem.getAudioInputStream(dir.resolve("src.wav").toFile()).readAllBytes();
        // The saved source is a whole number of 16384-byte reads.
        assertEquals(0, source.length % 16384);
        // After the 44-byte WAV header, the microphone's PCM must lead the saved audio byte for
        // byte.
        assertArrayEquals(Arrays.copyOfRange(mic, 44, mic.length), Arrays.copyOf(source, mic.length - 44));

        CompletableFuture<String> run = CompletableFuture.supplyAsync(() -> fixture.run("TRANSCRIBE FROM AUDIO MAX DURATION 30"));
        STText service = (STText) fixture.host.getService();
        // Waits until the 30 s run shows up as a background task before interrupting it.
        while (service.listBackgroundTasks().isEmpty()) {
            Thread.sleep(100);
        }
        // The session interrupt ends the 30 s run early; it must still print Finished and OK
        // within 5 s and report no failure.
        assertTrue(fixture.host.getSession().interrupt());
        assertTrue(run.get(5, TimeUnit.SECONDS).endsWith("Finished\n\nOK\n"));
        assertFalse(fixture.printed().contains("Failed"), fixture.printed());
    }

    @Test
    void backgroundRunIsListedDescribedNotifiesAndStops() throws Exception
    {
        microphone(List.of(400, 4500, 200));
        String id = USER + ":c1";
        // The reply is JSON holding the prefixed conversation id and the 8000 Hz sample rate of
        // the microphone WAV.
        String started = fixture.run("TRANSCRIBE FROM AUDIO IN BACKGROUND CONVERSATION ID 'c1' TYPE 'sales' NOTIFY INTERVAL 1 WORD COUNT 2 WITH TIME PUNCTUATION");
        assertTrue(started.contains("\"conversationId\" : \"" + id + "\"") && started.contains("\"sampleRate\" : 8000.0"), started);
        // A second run with the same conversation id is refused while the first one is active.
        assertEquals("ERROR: Conversation with ID " + id + " already exist.\n", fixture.run("TRANSCRIBE FROM AUDIO CONVERSATION ID 'c1' MAX DURATION 1"));
        assertTrue(fixture.run("LIST AUDIO TRANSCRIPTS").matches("(?s).*\n" + id + " +\\| " + USER + " +\\| sales .*\n1 row\\(s\\)\n"));
        assertTrue(fixture.run("DESCRIBE AUDIO TRANSCRIPT '" + id + "'").matches("(?s).*\nNotify Word Count +\\| 2 .*"));

        // "hello world" and then "hello" each end an utterance after 3 s of silence; each next notify raises
        // the last two words of the whole transcript
        long end = System.currentTimeMillis() + 15000;
        // With limit -1 the split gives one more piece than there are event lines, so fewer than 3
        // pieces means fewer than two events; the wait gives up after 15 s.
        while (fixture.printed().split("EVENT event.audio.Transcript", -1).length < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(fixture.printed().matches("(?s).*EVENT event.audio.Transcript group=" + id + " .*audioTranscriptType=sales conversationId=" + id
                + " .*transcriptWords=2 .* text=Hello, world\n.*transcriptWords=3 .* text=world\\. Hello\n"), fixture.printed());
        assertEquals("OK\n", fixture.run("STOP AUDIO TRANSCRIPT '" + id + "'"));
        assertEquals("ERROR: Audio transcript with ID " + id + " not found.\n", fixture.run("STOP AUDIO TRANSCRIPT '" + id + "'"));
    }

    @Test
    void streamingHandlersAnswerTheTextSoFarAndTheWholeText() throws Exception
    {
        String id = USER + ":s1";
        // The request passes the bare id 's1', and the reply carries the user-prefixed id that
        // later requests must use.
        String started = fixture.run("EVENT event.request.sttext.startTranscription {\"conversationId\":\"s1\",\"punctuationParams\":"
                + "{\"punctuationAlgorithm\":\"TIME\",\"commaDelayMs\":300,\"dotDelayMs\":500,\"newLineDelayMs\":1500,\"collectionTimeMs\":0}}");
        assertTrue(started.contains("\"conversationId\" : \"" + id + "\"") && started.contains("\"audioFormatSuggested\""), started);

        byte[] wav = Files.readAllBytes(HostFixture.toneWav(dir.resolve("in.wav").toFile(), List.of(400, 200)).toPath());
        // The request is synchronous with an explicit 8 kHz 16-bit mono format; the bytes are the
        // WAV's PCM without its 44-byte header, Base64 encoded.
        String submitted = fixture.run("EVENT event.request.sttext.submitWavBytes {\"conversationId\":\"" + id + "\",\"sync\":true,\"audioFormat\":"
                + "{\"encoding\":\"PCM_SIGNED\",\"sampleRate\":8000.0,\"sampleSizeInBits\":16,\"channels\":1,\"frameSize\":2,\"frameRate\":8000.0},"
                + "\"bytes\":\"" + Base64.getEncoder().encodeToString(Arrays.copyOfRange(wav, 44, wav.length)) + "\"}");
        // 27200 is all of the PCM: 0.5 s of silence, two 0.3 s bursts and 0.6 s of pauses make 1.7
        // s, which is 13600 frames of 2 bytes.
        assertTrue(submitted.contains("\"text\" : \"Hello, world\"") && submitted.contains("\"totalBytesRead\" : 27200"), submitted);

        String ended = fixture.run("EVENT event.request.sttext.endTranscription {\"conversationId\":\"" + id + "\"}");
        // endTranscription answers with the full punctuated text; after that the id no longer
        // exists.
        assertTrue(ended.matches("(?s).*\"punctuatedTextFull\" : \\{[^}]*\"text\" : \"Hello, world\".*"), ended);
        assertEquals("ERROR: Conversation ID '" + id + "' not found.\n", fixture.run("EVENT event.request.sttext.endTranscription {\"conversationId\":\"" + id + "\"}"));

        // without an audio format the bytes are taken in the suggested one
        fixture.run("EVENT event.request.sttext.startTranscription {\"conversationId\":\"s2\"}");
        submitted = fixture.run("EVENT event.request.sttext.submitWavBytes {\"conversationId\":\"" + USER + ":s2\",\"bytes\":\"AAAAAA==\"}");
        assertTrue(submitted.contains("\"isConversationComplete\" : false"), submitted);
        fixture.run("EVENT event.request.sttext.endTranscription {\"conversationId\":\"" + USER + ":s2\"}");
    }
}
