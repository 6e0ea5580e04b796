/*
 * Stand-in for the platform's SLAudioInputStreamFactory: opens the session's microphone. Here the
 * microphone is a WAV file named by the system property sttext.microphone.wav (else the env var
 * STTEXT_MICROPHONE_WAV), played as if captured live in the requested format.
 */
package com.alvitra.slex.audio;

import com.alvitra.slex.MFSession;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class SLAudioInputStreamFactory
{
    static final String PROPERTY = "sttext.microphone.wav";
    static final String ENV = "STTEXT_MICROPHONE_WAV";

    /** The session is not used: every session hears the same file. */
    public AudioInputStream create(MFSession session, AudioFormat format) throws IOException
    {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.isBlank()) {
            path = System.getenv(ENV);
        }
        if (path == null || path.isBlank()) {
            throw new IOException("No microphone: set the system property " + PROPERTY + " or the environment variable "
                    + ENV + " to a WAV file to play as the microphone");
        }
        File file = new File(path);
        if (!file.isFile()) {
            throw new IOException("Microphone WAV file " + file.getAbsolutePath() + " (from " + PROPERTY + "/" + ENV
                    + ") does not exist");
        }
        AudioInputStream source;
        try {
            source = AudioSystem.getAudioInputStream(file);
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("Microphone file " + file.getAbsolutePath() + " is not a supported WAV file", e);
        }
        try {
            return new SLAudioInputStream(convert(source, format));
        } catch (IllegalArgumentException e) {
            source.close();
            throw new IOException("Cannot convert microphone file " + file.getAbsolutePath() + " from "
                    + source.getFormat() + " to " + format, e);
        }
    }

    /**
     * Converts in one step when javax.sound can, else through 16-bit PCM at the source rate, then
     * at the target rate (javax.sound resamples only between PCM formats).
     */
    private static AudioInputStream convert(AudioInputStream in, AudioFormat target)
    {
        if (AudioSystem.isConversionSupported(target, in.getFormat())) {
            return AudioSystem.getAudioInputStream(target, in);
        }
        AudioFormat source = in.getFormat();
        AudioInputStream pcm = AudioSystem.getAudioInputStream(
                new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false), in);
        AudioInputStream resampled = AudioSystem.getAudioInputStream(
                new AudioFormat(target.getSampleRate(), 16, target.getChannels(), true, false), pcm);
        return AudioSystem.getAudioInputStream(target, resampled);
    }
}
