/*
 * Records ten seconds of microphone audio and saves it as a WAVE file. A listener copies each
 * captured buffer into an in-memory byte stream while main sleeps between start and stop. The
 * bytes are then wrapped as an AudioInputStream in the same format and written to disk, so
 * recording must stop before conversion and saving.
 */
package com.alvitra;

import com.alvitra.slex.audio.AudioMicrophoneReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;

/** Sample program to showcase capturing the audio from microphone. */
public class AudioCapture {
    public static void main(String args[])
            throws LineUnavailableException, InterruptedException, IOException {
        // 8 kHz, 16-bit, mono, little-endian signed PCM: 2-byte frames at 8000 frames per second,
        // so 10 seconds is about 160000 bytes.
        AudioFormat format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000, 16, 1, 2, 8000, false);
        AudioMicrophoneReader microphoneReader = new AudioMicrophoneReader(format);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Each buffer the reader delivers is appended in arrival order; the length argument is not
        // used.
        microphoneReader.addListener((bytes, bufferLengthInBytes) -> byteArrayOutputStream.write(bytes));
        System.out.println("Start recording ....");
        microphoneReader.start();
        Thread.sleep(10000);
        microphoneReader.stop();
        AudioInputStream audioInputStream = convertToAudioIStream(byteArrayOutputStream, format);
        AudioCapture.saveToFile("./recorded_sample", AudioFileFormat.Type.WAVE, audioInputStream);
    }

    public static AudioInputStream convertToAudioIStream(final ByteArrayOutputStream out, AudioFormat format)
            throws IOException {
        byte[] audioBytes = out.toByteArray();
        System.out.println("Converting to audio stream: bytes length: " + audioBytes.length);
        ByteArrayInputStream bais = new ByteArrayInputStream(audioBytes);
        // Frame length is bytes divided by frame size, e.g. 160000 / 2 = 80000 frames.
        AudioInputStream audioInputStream =
                new AudioInputStream(bais, format, audioBytes.length / format.getFrameSize());
        System.out.println(
                "Created another AudioInputStream, format: "
                        + audioInputStream.getFormat()
                        + ", frameLength: "
                        + audioInputStream.getFrameLength());
        // For 80000 frames at 8000 frames per second this gives 80000 * 1000 / 8000 = 10000 ms,
        // printed as 10.
        long milliseconds = (long) ((audioInputStream.getFrameLength() * 1000) / format.getFrameRate());
        double duration = milliseconds / 1000.0;
        System.out.println("Recorded duration in seconds:" + (long) duration);
        // Rewinds so the returned stream starts at the first frame.
        audioInputStream.reset();
        return audioInputStream;
    }

    public static boolean saveToFile(String name, AudioFileFormat.Type fileType, AudioInputStream audioInputStream) {
        System.out.println("Saving...");
        if (null == name || null == fileType || null == audioInputStream) {
            return false;
        }
        // With the name from main and type WAVE this is "./recorded_sample.wav".
        File myFile = new File(name + "." + fileType.getExtension());
        myFile.delete();
        int i = 0;
        try {
            audioInputStream.reset();
        } catch (Exception e) {
            return false;
        }
        // if the file could not be deleted, prefix the name until it is free
        while (myFile.exists()) {
            // getName drops the directory, so the prefixed file is relative to the working
            // directory: "0recorded_sample.wav", then "00recorded_sample.wav".
            myFile = new File("" + i + myFile.getName());
        }
        try {
            AudioSystem.write(audioInputStream, fileType, myFile);
        } catch (Exception ex) {
            // Any write failure is reported only as false.
            return false;
        }
        System.out.println("Saved " + myFile.getAbsolutePath());
        return true;
    }
}
