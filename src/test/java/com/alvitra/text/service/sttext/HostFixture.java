package com.alvitra.text.service.sttext;

import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.sef.service.ServiceHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Starts the service through the stand-in host in the tests' node directory (target/node) and
 * runs statements at it; makes the toy model zip and tone-burst audio the tests feed it.
 */
public class HostFixture
{
    public static final File PROJECT = new File(System.getProperty("basedir", "../.."));
    public static final File MODELS = new File(PROJECT, "stubs/models");

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public final ServiceHost host;

    private HostFixture(boolean fresh) throws Exception
    {
        if (fresh) {
            FileIOUtils.deleteFileDir(new File(".mlcache"));
            new File(ServiceHost.SCO_FILE).delete();
        }
        host = new ServiceHost(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** A service in an empty node directory. */
    public static HostFixture fresh() throws Exception
    {
        return new HostFixture(true);
    }

    /** A service started again in the node directory as the last one left it. */
    public static HostFixture restarted() throws Exception
    {
        return new HostFixture(false);
    }

    /** Runs one line and returns what the host printed for it. */
    public synchronized String run(String line)
    {
        output.reset();
        host.runLine(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    /** What the host printed since the last run, e.g. by background tasks. */
    public synchronized String printed()
    {
        return output.toString(StandardCharsets.UTF_8);
    }

    public void destroy() throws Exception
    {
        host.getService().destroy();
    }

    /** vosk-toy.zip, whose first entry is its top folder vosk-toy/, as REGISTER MODEL takes it. */
    public static File transcriptModelZip() throws IOException
    {
        File zip = new File(Files.createTempDirectory("sttext").toFile(), "vosk-toy.zip");
        Path root = new File(MODELS, "vosk-toy").toPath();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)); Stream<Path> paths = Files.walk(root)) {
            for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                String name = "vosk-toy/" + root.relativize(path).toString().replace('\\', '/');
                boolean directory = Files.isDirectory(path);
                out.putNextEntry(new ZipEntry(directory ? (name.endsWith("/") ? name : name + "/") : name));
                if (!directory) {
                    Files.copy(path, out);
                }
                out.closeEntry();
            }
        }
        return zip;
    }

    /** Registers the toy transcript and punctuation models as 'toy' and 'toypunct' and sets both. */
    public String setUpModels() throws IOException
    {
        return run("REGISTER MODEL TYPE TRANSCRIPT DESCRIPTION 'toy' VERSION '1' VENDOR 'us' LICENSE 'none' SOURCE AT '" + transcriptModelZip() + "' WITH NAME 'toy'")
                + run("REGISTER MODEL TYPE PUNCTUATION DESCRIPTION 'toy' VERSION '1' VENDOR 'us' LICENSE 'none' SOURCE AT '" + new File(MODELS, "punctuation/model.pt") + "' VOCABULARY AT '" + new File(MODELS, "punctuation/vocab.json") + "' WITH NAME 'toypunct'")
                + run("SET TRANSCRIPT MODEL 'toy'")
                + run("SET PUNCTUATION MODEL 'toypunct'");
    }

    /**
     * A WAV of tone bursts (8 kHz mono 16-bit unless given): 0.5 s of silence, then one 0.3 s
     * burst a word, each followed by the pause in ms given for it (the toy model says the n-th
     * burst as word n of "hello world call me back cancel order please").
     */
    public static File toneWav(File file, float sampleRate, int channels, List<Integer> pausesMs) throws IOException
    {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        silence(pcm, 500, sampleRate, channels);
        for (int pause : pausesMs) {
            int samples = (int) (sampleRate * 0.3);
            for (int i = 0; i < samples; i++) {
                short value = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / sampleRate));
                for (int c = 0; c < channels; c++) {
                    pcm.write(value & 0xff);
                    pcm.write((value >> 8) & 0xff);
                }
            }
            silence(pcm, pause, sampleRate, channels);
        }
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
        byte[] bytes = pcm.toByteArray();
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(bytes), format, bytes.length / format.getFrameSize()), AudioFileFormat.Type.WAVE, file);
        return file;
    }

    public static File toneWav(File file, List<Integer> pausesMs) throws IOException
    {
        return toneWav(file, 8000, 1, pausesMs);
    }

    private static void silence(ByteArrayOutputStream pcm, int ms, float sampleRate, int channels)
    {
        pcm.writeBytes(new byte[(int) (sampleRate * ms / 1000) * 2 * channels]);
    }
}
