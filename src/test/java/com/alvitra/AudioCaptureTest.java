/*
 * Points the sttext.microphone.wav property at a tone-burst WAV and runs AudioCapture.main. It
 * then checks the recorded_sample.wav left in the working directory: its format, its length of
 * about ten seconds, and that it starts with the input's samples.
 */
package com.alvitra;

import com.alvitra.text.service.sttext.HostFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AudioCaptureTest
{
    @TempDir
    Path dir;

    @Test
    void recordsTenSecondsOfTheMicrophoneIntoRecordedSampleWav() throws Exception
    {
        File mic = HostFixture.toneWav(dir.resolve("mic.wav").toFile(), List.of(400, 200));
        System.setProperty("sttext.microphone.wav", mic.getPath());
        File recorded = new File("recorded_sample.wav");
        try {
            AudioCapture.main(new String[0]);

            try (AudioInputStream in = AudioSystem.getAudioInputStream(recorded)) {
                assertEquals(new AudioFormat(8000, 16, 1, true, false).toString(), in.getFormat().toString());
                // the capture stops after 10 s, give or take the last 100 ms chunk
                assertTrue(Math.abs(in.getFrameLength() - 80000) <= 800, "frames: " + in.getFrameLength());
                byte[] sound = Files.readAllBytes(mic.toPath());
                // With the 44-byte WAV header skipped, the recording must begin with the
                // microphone file's PCM bytes, compared over the input's length.
                assertArrayEquals(Arrays.copyOfRange(sound, 44, sound.length), Arrays.copyOf(in.readAllBytes(), sound.length - 44));
            }
        } finally {
            // Done in finally so a failed assertion leaves no property or file behind for later
            // tests.
            System.clearProperty("sttext.microphone.wav");
            recorded.delete();
        }
    }
}
