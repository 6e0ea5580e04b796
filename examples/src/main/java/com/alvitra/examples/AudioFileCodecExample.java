/*
 * Writes two sine-tone WAV files with Java Sound and passes their paths to
 * AudioFileCodec.mergeFiles, which joins them into a third file. It then reads each file's header
 * back and prints its length in seconds.
 */
package com.alvitra.examples;

import com.alvitra.codec.AudioFileCodec;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Makes two short tone WAV files (1 s at 440 Hz, 2 s at 880 Hz) in the given directory (default:
 * the working directory) and merges them into merged.wav through AudioFileCodec, i.e. ffmpeg.
 */
public class AudioFileCodecExample
{
    public static void main(String[] args) throws Exception
    {
        File dir = new File(args.length > 0 ? args[0] : ".");
        dir.mkdirs();
        File first = tone(new File(dir, "tone440.wav"), 440, 1);
        File second = tone(new File(dir, "tone880.wav"), 880, 2);
        File merged = new File(dir, "merged.wav");

        new AudioFileCodec().mergeFiles(merged.getPath(), List.of(first.getPath(), second.getPath()), null);

        for (File file : List.of(first, second, merged)) {
            System.out.printf("%s: %.2f s%n", file.getPath(), seconds(file));
        }
    }

    private static File tone(File file, int hz, int seconds) throws Exception
    {
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        // Two bytes per 16-bit mono frame at 16000 frames a second, so 2 s gives 64000 bytes and
        // 32000 frames.
        byte[] pcm = new byte[16000 * seconds * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 16000.0));
            // Low byte first, as the little-endian format above declares.
            pcm[2 * i] = (byte) value;
            pcm[2 * i + 1] = (byte) (value >> 8);
        }
        // The stream length is counted in frames, hence half the byte count.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    private static double seconds(File file) throws Exception
    {
        AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
        // Frames over frame rate: 32000 frames at 16000 per second print 2.00 s.
        return format.getFrameLength() / format.getFormat().getFrameRate();
    }
}
