/*
 * Runs STTextTranscribeTask with a real vosk model on generated tone audio, feeding bytes through
 * an STTextTranscriptionInputStream and recording the task's listener callbacks. task() wires the
 * words, bytes and finish listeners, sets the end phrase and maximum duration, and then starts the
 * task. submitSync mimics a synchronous submit: it writes audio, waits until it is read, raises
 * the task latch, writes the 0x0F control byte and waits for the latch. The stream, results,
 * finished latch and byte count belong to the test instance.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.text.service.sttext.STTextTranscriptionHandler.STTextTranscriptionInputStream;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.vosk.Model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The reading rules of STTextTranscribeTask (control byte, end phrase, max duration) and its AudioInfo. */
class STTextTranscribeTaskTest
{
    /**
     * Loaded once in load() and shared by every test's recognizer.
     */
    private static Model model;
    /**
     * PCM samples of the generated WAV, without its header.
     */
    private static byte[] helloWorld;

    private final STTextTranscriptionInputStream in = new STTextTranscriptionInputStream();
    private final List<String> results = new ArrayList<>();
    /**
     * Counted down by the task-finish consumer; tests wait on it for up to 5 s.
     */
    private final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Sum of the lengths passed to the new-bytes listener.
     */
    private long bytesHeard;

    @BeforeAll
    static void load() throws Exception
    {
        model = new Model(new File(HostFixture.MODELS, "vosk-toy").getPath());
        byte[] wav = Files.readAllBytes(HostFixture.toneWav(File.createTempFile("hello", ".wav"), List.of(400, 200)).toPath());
        // Skips the first 44 bytes, the size of a canonical WAV header, keeping raw samples.
        helloWorld = Arrays.copyOfRange(wav, 44, wav.length);
    }

    /** A started task reading in; each words batch is noted as "word word", with "!" when finishing. */
    private STTextTranscribeTask task(String endPhrase, int maxDurationSeconds) throws Exception
    {
        STText service = new STText();
        STTextTranscribeTask task = new STTextTranscribeTask(new STTextTranscribeTask.ConversationId("c1", null, "ann", "session1", null),
                service.createRecognizer(model, 8000f), in, null, service, null);
        // Each batch becomes its words joined by spaces, so a finish with no words is recorded as
        // "!" alone.
        task.addOnNewWordsListener((words, bytes, finish) -> results.add(
                String.join(" ", words.stream().map(STText.TranscribeExplainedWord::getWord).toList()) + (finish ? "!" : "")));
        task.setOnNewBytesListener((bytes, length) -> {
            bytesHeard += length;
            // a slow reader: a chunk just taken is still being read when the submit goes on
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        task.addOnTaskFinishConsumer(id -> finished.countDown());
        task.setEndPhrase(endPhrase);
        task.setMaxDuration(maxDurationSeconds);
        task.start();
        return task;
    }

    /** Writes the bytes, then the control byte, and waits until its result is taken (as a sync submit does). */
    private void submitSync(STTextTranscribeTask task, byte[] bytes) throws Exception
    {
        in.write(bytes, 0, bytes.length);
        // The audio must be fully read before the control byte, so the result taken covers all of
        // it.
        in.waitForAllBytesProcessed();
        // The latch is raised before the control byte is written, so the task's count-down for
        // that byte cannot come before the count-up.
        task.countUpDownLatchUp();
        in.write(new byte[] {0x0F}, 0, 1);
        task.waitForCountUpDownLatch();
    }

    @Test
    void theControlByteTakesThePendingResultAndIsNoAudio() throws Exception
    {
        STTextTranscribeTask task = task(null, 0);
        submitSync(task, helloWorld);
        assertEquals(List.of("hello world"), results);
        // The control byte is neither counted in the bytes read nor passed to the bytes listener;
        // both equal the audio length.
        assertEquals(helloWorld.length, task.getAudioInfo().getTotalBytesRead());
        assertEquals(helloWorld.length, bytesHeard);
        assertTrue(task.isRunning());
        task.finishTask();
        // finishTask delivers one more, empty batch marked as finishing.
        assertEquals(List.of("hello world", "!"), results);
    }

    @Test
    void anEndPhraseStopsAtTheResultThatHoldsItAll() throws Exception
    {
        // Case and extra spaces in the end phrase are ignored.
        STTextTranscribeTask task = task("  Hello  WORLD ", 0);
        // The first 14400 bytes give only "hello", which lacks part of the end phrase, so the task
        // keeps running.
        submitSync(task, Arrays.copyOf(helloWorld, 14400));
        assertTrue(task.isRunning());
        submitSync(task, helloWorld);
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("hello", "hello world", "!"), results);
    }

    @Test
    void maxDurationIsCheckedAfterEachRead() throws Exception
    {
        STTextTranscribeTask task = task(null, 1);
        // The task sleeps past the one-second limit with these 8000 bytes, yet is still running.
        // The limit is checked only after a read, and the next write triggers it, giving a single
        // finishing batch.
        in.write(helloWorld, 0, 8000);
        Thread.sleep(1200);
        assertTrue(task.isRunning());
        in.write(helloWorld, 8000, helloWorld.length - 8000);
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("hello world!"), results);
    }

    @Test
    void audioInfoCountsWordsAndKeepsTheDurationFromStop() throws Exception
    {
        STTextTranscribeTask task = task("hello world", 0);
        in.write(helloWorld, 0, helloWorld.length);
        in.waitForAllBytesProcessed();
        STTextTranscribeTask.AudioInfo running = task.getAudioInfo();
        // "finished" reads true while running: stoppedAt is still 0
        assertTrue(running.isFinished() && running.getStoppedAt() == 0);
        long duration = running.getDuration();
        Thread.sleep(50);
        // While running, the duration keeps growing with wall-clock time.
        assertTrue(running.getDuration() >= duration + 50);

        // An empty submit still takes the pending result, whose words hold the end phrase, so the
        // task ends.
        submitSync(task, new byte[0]);
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        STTextTranscribeTask.AudioInfo stopped = task.getAudioInfo();
        // "hello" and "world" with one separator each
        assertEquals(2, stopped.getWordsCount());
        // 5 + 1 + 5 + 1 = 12.
        assertEquals(12, stopped.getWordsLength());
        assertFalse(stopped.isFinished());
        // Once stopped, the duration is fixed at stoppedAt minus startedAt.
        assertEquals(stopped.getStoppedAt() - stopped.getStartedAt(), stopped.getDuration());
    }
}
