/*
 * Stand-in for the platform's WavFileWriter: writes raw audio bytes as a WAV file (RIFF header
 * from the format) with javax.sound.
 */
package com.alvitra.slex.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class WavFileWriter
{
    /** Writes whole frames of bytes; the stream is left open. */
    public static void writeWavFile(OutputStream os, AudioFormat format, byte[] bytes) throws IOException
    {
        long frames = bytes.length / format.getFrameSize();
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(bytes), format, frames);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, os);
    }
}
