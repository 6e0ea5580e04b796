/*
 * Runs the bundled ffmpeg binary as a child process and builds argument lists for two jobs:
 * converting an input to 16-bit PCM WAV, and joining the audio of several files into one. Both
 * jobs go through execute, which gets the binary's path from FFmpegExecutorExtractor, puts it in
 * front of the arguments, and turns a non-zero exit, an I/O failure or an interruption into
 * FFmpegException. Merging writes to a temporary file and copies it over the target only after
 * ffmpeg succeeds. Free-form extra arguments are split on spaces by splitArgsString.
 */
package com.alvitra.ffmpeg;

import com.alvitra.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 *  Internal FFMPEG execution manager
 *
 */
public class FFmpegExecutor {
    public static void execute(List<String> arguments) {
        Trace.logDebug(FFmpegExecutor.class,"Executing with arguments {}",arguments.toString());
        File executorPath = FFmpegExecutorExtractor.extractExecutableAndGetAbsolutePath();
        // Drops null and empty entries so optional arguments can be passed as null; copying into
        // an ArrayList also makes the list mutable for the insert below.
        List<String> argumentsList = new ArrayList<>(
                arguments.stream().filter(arg -> (arg != null && !arg.isEmpty())).collect(Collectors.toList()));
        // The binary's absolute path becomes the first argument, so callers pass only ffmpeg
        // options.
        argumentsList.add(0,executorPath.getAbsolutePath());
        // Merges stderr into stdout, where ffmpeg writes its progress and errors, so one reader
        // collects everything and the exception message can carry it.
        ProcessBuilder processBuilder = new ProcessBuilder(argumentsList.toArray(new String[0]))
                .redirectErrorStream(true);
        try {
            Process process = processBuilder.start();
            StringBuilder output = new StringBuilder();
            // drain the output before waiting so the process cannot block on a full pipe
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append(System.lineSeparator());
                }
            }
            int exitCode = process.waitFor();
            Trace.logInfo(FFmpegExecutor.class,"Execution output: {}", output.toString());
            if (exitCode != 0) {
                throw new FFmpegException("Execution failed, exit code: " + exitCode + ", output: " + output.toString());
            }
        } catch (IOException | InterruptedException e) {
            // Interruption while waiting is wrapped in the same unchecked exception as a failed
            // start or read.
            throw new FFmpegException("Execution failed, cause: " + e.toString(), e);
        }
    }

    /**
     * Builds -i input, -vn to drop any video stream, the 16-bit little-endian PCM codec, the given
     * sample rate and channel count, -y to overwrite, then the output path; extra arguments go
     * after the output path.
     */
    public static void convertToWav(String inputPath, String outputPath, int sampleRate, int channels, String args) {
        List<String> argsList = new ArrayList<>();
        argsList.addAll(Arrays.asList(new String[]{"-i", inputPath, "-vn", "-acodec", "pcm_s16le",
                "-ar", String.valueOf(sampleRate), "-ac", String.valueOf(channels), "-y", outputPath}));
        argsList.addAll(splitArgsString(args));
        execute(argsList);
    }

    public static void mergeAudioFiles(String targetFile, List<String> files, String args) {
        File targetFileTmp = null;
        try {
            // The target's file name is used as the temp suffix, so the temp file keeps the
            // target's extension (out.mp3 gives ffmpeg_targetFile<random>out.mp3), which ffmpeg
            // uses to choose the output format. The empty file is deleted at once and only its
            // unique name is kept.
            targetFileTmp = File.createTempFile("ffmpeg_targetFile",new File(targetFile).getName());
            targetFileTmp.delete();
            List<String> argsList = new ArrayList<>();
            for (String file : files) {
                argsList.add("-i");
                argsList.add(file);
            }
            // one audio input pad per file
            StringBuilder inputPads = new StringBuilder();
            for (int i = 0; i < files.size(); i++) {
                inputPads.append("[").append(i).append(":a:0]");
            }
            argsList.add("-filter_complex");
            // For two files this gives [0:a:0][1:a:0]concat=n=2:v=0:a=1, which takes the first
            // audio stream of each input and joins them in list order into one audio-only output.
            argsList.add(inputPads + "concat=n=" + files.size() + ":v=0:a=1");
            argsList.add("-y");
            argsList.add(targetFileTmp.getAbsolutePath());
            if (args != null) {
                argsList.addAll(splitArgsString(args));
            }
            FFmpegExecutor.execute(argsList);
            // The copy runs only after execute returns normally, so a failed ffmpeg run leaves an
            // existing target unchanged; FFmpegException from execute passes through uncaught, and
            // the finally block still removes the temp file.
            Files.copy(targetFileTmp.toPath(), new File(targetFile).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch(IOException x) {
            throw new FFmpegException("Failed to merge files",x);
        }
        finally {
            if (targetFileTmp != null) {
                targetFileTmp.delete();
            }
        }
    }

    /**
     * Splits on single spaces, trims, and drops empty pieces, so " -ar  16000 " becomes [-ar,
     * 16000]; null or blank input gives an empty list. Quotes are not treated specially, so a
     * value that contains spaces becomes several arguments.
     */
    private static List<String> splitArgsString(String args) {
        List<String> result = new ArrayList<>();
        if (args != null && args.trim().length() > 0) {
            Arrays.stream(args.split(" ")).map(a -> a.trim()).filter(
                    a -> a.length() > 0).forEach(a -> result.add(a));
        }
        return result;
    }

    /**
     * Runs three sample merges of fixed local webm files into webm, mp3 and wav targets, with no
     * extra arguments.
     */
    public static void main(String[] args) {
        mergeAudioFiles("/Users/devuser/Alvitra/mnodes/Sysplex1/TestNode15_vosk/quiltaudio/quiltaudio_23.webm",
                Arrays.asList("/Users/devuser/Alvitra/mnodes/Sysplex1/TestNode15_vosk/quiltaudio/quiltaudio_2.webm",
                        "/Users/devuser/Alvitra/mnodes/Sysplex1/TestNode15_vosk/quiltaudio/quiltaudio_3.webm"),null);
        mergeAudioFiles("/Users/devuser/Alvitra/mnodes/Sysplex1/TestNode15_vosk/quiltaudio/quiltaudio_231.mp3",
                Arrays.asList("/Users/devuser/Alvitra/mnodes/Sysplex1/TestNode15_vosk/quiltaudio/quiltaudio_2.webm",
                        "/Users/devuser/Alvitra/mnodes/Sysplex1/TestNode15_vosk/quiltaudio/quiltaudio_3.webm",
                        "/Users/devuser/Alvitra/mnodes/Sysplex1/TestNode15_vosk/quiltaudio/quiltaudio_1.webm"),null);
        mergeAudioFiles("/Users/devuser/Alvitra/mnodes/Sysplex1/TestNode15_vosk/quiltaudio/quiltaudio_231.wav",
                Arrays.asList("/Users/devuser/Alvitra/mnodes/Sysplex1/TestNode15_vosk/quiltaudio/quiltaudio_2.webm",
                        "/Users/devuser/Alvitra/mnodes/Sysplex1/TestNode15_vosk/quiltaudio/quiltaudio_3.webm",
                        "/Users/devuser/Alvitra/mnodes/Sysplex1/TestNode15_vosk/quiltaudio/quiltaudio_1.webm"),null);
    }
}
