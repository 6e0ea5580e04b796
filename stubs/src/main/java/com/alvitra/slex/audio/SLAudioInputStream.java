/*
 * Stand-in for the platform's SLAudioInputStream: the session's live microphone stream. Here it
 * plays converted audio (see SLAudioInputStreamFactory) at its real rate: a read blocks until the
 * audio it returns would have been captured since open(), and after the file ends it returns
 * silence until closeReading() or close(), after which reads return -1.
 */
package com.alvitra.slex.audio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class SLAudioInputStream extends AudioInputStream
{
    private final AudioInputStream source;
    private final byte[] silence;
    private final double bytesPerSecond;
    private final Object lock = new Object();
    private long startNanos = -1;
    private long delivered;
    private boolean sourceEnded;
    private volatile boolean closed;
    private String uniqueStreamId;

    SLAudioInputStream(AudioInputStream source)
    {
        super(InputStream.nullInputStream(), source.getFormat(), AudioSystem.NOT_SPECIFIED);
        this.source = source;
        this.silence = silenceFrame(format);
        this.bytesPerSecond = format.getFrameRate() * format.getFrameSize();
    }

    public void setUniqueStreamId(String uniqueStreamId)
    {
        this.uniqueStreamId = uniqueStreamId;
    }

    /** Starts the capture clock; a read before open() opens the stream itself. */
    public void open()
    {
        synchronized (lock) {
            if (startNanos < 0) {
                startNanos = System.nanoTime();
            }
        }
    }

    public AudioFormat getAudioFormat()
    {
        return getFormat();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        len -= len % frameSize;
        open();
        synchronized (lock) {
            while (!closed) {
                long wait = startNanos + (long) ((delivered + len) * 1e9 / bytesPerSecond) - System.nanoTime();
                if (wait <= 0) {
                    break;
                }
                try {
                    lock.wait(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Microphone read interrupted (stream " + uniqueStreamId + ")");
                }
            }
            if (closed) {
                return -1;
            }
        }
        int n = 0;
        while (n < len && !sourceEnded) {
            int r = source.read(b, off + n, len - n);
            if (r < 0) {
                sourceEnded = true;
            } else {
                n += r;
            }
        }
        for (; n < len; n++) {
            b[off + n] = silence[(int) ((delivered + n) % frameSize)];
        }
        delivered += len;
        return len;
    }

    /** Makes a blocked or later read return -1. */
    public void closeReading()
    {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    @Override
    public void close() throws IOException
    {
        closeReading();
        source.close();
    }

    private static byte[] silenceFrame(AudioFormat f)
    {
        byte[] frame = new byte[f.getFrameSize()];
        AudioFormat.Encoding e = f.getEncoding();
        if (e.equals(AudioFormat.Encoding.ULAW) || e.equals(AudioFormat.Encoding.ALAW)) {
            Arrays.fill(frame, (byte) (e.equals(AudioFormat.Encoding.ULAW) ? 0xFF : 0xD5));
        } else if (e.equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
            int sampleBytes = frame.length / f.getChannels();
            for (int i = f.isBigEndian() ? 0 : sampleBytes - 1; i < frame.length; i += sampleBytes) {
                frame[i] = (byte) 0x80;
            }
        }
        return frame;
    }
}
