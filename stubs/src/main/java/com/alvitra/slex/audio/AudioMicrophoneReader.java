/*
 * Stand-in for the platform's AudioMicrophoneReader: captures the microphone on a thread between
 * start() and stop() and hands each chunk (about 100 ms) to the listeners. The microphone is the
 * WAV stand-in of SLAudioInputStreamFactory.
 */
package com.alvitra.slex.audio;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;

public class AudioMicrophoneReader
{
    /** Gets each captured chunk; the array holds exactly bufferLengthInBytes bytes. */
    public interface Listener
    {
        void onAudio(byte[] bytes, int bufferLengthInBytes) throws IOException;
    }

    private final AudioFormat format;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private SLAudioInputStream stream;
    private Thread thread;

    public AudioMicrophoneReader(AudioFormat format)
    {
        this.format = format;
    }

    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    /** Opens the microphone (IOException if its setting is missing) and starts capturing. */
    public synchronized void start() throws IOException
    {
        if (thread != null) {
            return;
        }
        SLAudioInputStream in = (SLAudioInputStream) new SLAudioInputStreamFactory().create(null, format);
        in.open();
        int chunk = Math.max(1, Math.round(format.getFrameRate() / 10)) * format.getFrameSize();
        stream = in;
        thread = new Thread(() -> {
            byte[] buffer = new byte[chunk];
            try {
                for (int n; (n = in.read(buffer, 0, buffer.length)) > 0; ) {
                    for (Listener listener : listeners) {
                        listener.onAudio(Arrays.copyOf(buffer, n), n);
                    }
                }
            } catch (IOException e) {
                System.err.println("Microphone capture stopped: " + e);
            }
        }, "microphone-reader");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops capturing; when it returns, no listener is called any more. */
    public synchronized void stop() throws IOException, InterruptedException
    {
        if (thread == null) {
            return;
        }
        stream.closeReading();
        thread.join();
        stream.close();
        thread = null;
        stream = null;
    }
}
