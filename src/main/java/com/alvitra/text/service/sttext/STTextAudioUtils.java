/*
 * Prepares audio for the recognizer, which accepts signed PCM WAV at 8000 Hz mono. A caller can
 * test a file with the check method and, when it returns false, run the conversion, which returns
 * the path of a local temporary WAV made by FFmpeg with the same rate and channel count. The check
 * reads only the stream header through the file system. The conversion first copies the file into
 * the node temporary directory so that FFmpeg can work on a local path.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.Trace;
import com.alvitra.ffmpeg.FFmpegExecutor;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.NodeTmpDirectory;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.slex.file.SLFileInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class STTextAudioUtils {

    /**
     * Returns false for any stream the audio system cannot parse or whose format differs. Only a
     * failure to open or close the source file becomes an STTextException.
     */
    public static boolean isAudioFileWavAndAcceptableForRecognizer(FileSystem fs, String inputAudioFilePath) {
        try (InputStream inputAudioFile = fs.open(inputAudioFilePath)) {
            if (inputAudioFile instanceof SLFileInputStream) {
                ((SLFileInputStream) inputAudioFile).setVerbose(false);
            }
            // The buffered wrapper supplies the mark and reset support that the audio system needs
            // to probe the header.
            try (AudioInputStream audioStream = AudioSystem.getAudioInputStream(new BufferedInputStream(inputAudioFile))) {
                STText.AudioFormat audioFormat = new STText.AudioFormat(audioStream.getFormat());
                Trace.logDebug(STTextAudioUtils.class, "Audio Format: " + audioFormat.toString());
                return audioFormat.encoding.equals(AudioFormat.Encoding.PCM_SIGNED.toString())
                        && audioFormat.sampleRate == 8000f
                        && audioFormat.channels == 1;
            } catch (Exception e) {
                // Not a readable audio stream, so it cannot be used as is
                return false;
            }
        } catch (IOException e) {
            throw new STTextException("Audio file reading error.", e);
        }
    }

    public static String convertAudioFileToAcceptableForRecognizer(FileSystem fs, String inputAudioFilePath, String args) throws IOException {
        Trace.logDebug(STTextAudioUtils.class, "Converting file {}", new Object[] {inputAudioFilePath});
        // Only the unique path is wanted here. The empty placeholder is deleted, then recreated by
        // the copy below.
        File copiedAudioFileTmp = NodeTmpDirectory.createNodeTmpFile("sstext", "local_audio_file", new File(inputAudioFilePath).getName());
        copiedAudioFileTmp.delete();
        try {
            try (InputStream inputAudioFileStream = fs.open(inputAudioFilePath);
                    OutputStream outputStream = new FileOutputStream(copiedAudioFileTmp)) {
                FileIOUtils.copy(inputAudioFileStream, outputStream);
            } catch (UtilitiesException e) {
                throw new STTextException("Failed to copy audio file.", e);
            }
            File convertedAudioFileTmp = NodeTmpDirectory.createNodeTmpFile("sstext", "converted_audio_file", new File(inputAudioFilePath).getName() + ".wav");
            convertedAudioFileTmp.delete();
            // The output uses 8000 Hz and one channel to match the check above, and the extra args
            // are passed to FFmpeg unchanged.
            FFmpegExecutor.convertToWav(copiedAudioFileTmp.getAbsolutePath(), convertedAudioFileTmp.getAbsolutePath(), 8000, 1, args);
            Trace.logDebug(STTextAudioUtils.class, "Converted file {}", new Object[] {convertedAudioFileTmp});
            return convertedAudioFileTmp.getAbsolutePath();
        } finally {
            copiedAudioFileTmp.delete();
        }
    }
}
