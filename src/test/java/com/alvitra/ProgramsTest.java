/*
 * Runs three command-line programs and checks what they produce. STText's main runs in a separate
 * JVM, and its standard output must parse as JSON describing the service's properties, event
 * handlers and actionable events. RuntimeVersion writes a properties file of version numbers to
 * the path given as its first argument. WriteFrmBuildManifest writes a manifest that holds only
 * the given version.
 */
package com.alvitra;

import com.alvitra.text.service.sttext.STText;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ProgramsTest
{
    @TempDir
    Path dir;

    /** Run in a JVM of its own, as the README starts it: main sends the trace to ./tnode.log for good. */
    @Test
    void stTextMainPrintsTheServiceConfiguration() throws Exception
    {
        // The child uses this JVM's java binary and class path. It runs in the temporary directory
        // so files it writes to its working directory land there. Standard error is discarded so
        // only standard output reaches the JSON parser.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), STText.class.getName())
                .directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The output is parsed before waitFor, so the child cannot block on a full output pipe.
        JsonNode sco = new ObjectMapper().readTree(process.getInputStream());
        assertEquals(0, process.waitFor());

        List<String> properties = new ArrayList<>();
        sco.get("properties").fieldNames().forEachRemaining(properties::add);
        // A list comparison, so the property names must also come in this order.
        assertEquals(List.of("sttext.model.name", "sttext.audio.dispatch"), properties);
        List<String> handlers = new ArrayList<>();
        for (JsonNode handler : sco.get("eventHandlers")) {
            // Each handler is flattened to "method requestEvent:requestType
            // responseEvent:responseType" so all five can be compared as one list.
            handlers.add(handler.get("method").asText() + " " + handler.get("requestEvent").asText() + ":" + handler.get("requestType").asText()
                    + " " + handler.get("responseEvent").asText() + ":" + handler.get("responseType").asText());
        }
        String s = "event.request.sttext.", r = "event.response.sttext.";
        assertEquals(List.of(
                "transcribe " + s + "transcribe:string " + r + "transcribe:string",
                "transcribeWithExplain " + s + "transcribeWithExplain:string " + r + "transcribeWithExplain:string",
                "startTranscription " + s + "startTranscription:StartTranscriptionRequest " + r + "startTranscription:StartTranscriptionResponse",
                "submitWavBytes " + s + "submitWavBytes:SubmitWavBytesRequest " + r + "submitWavBytes:SubmitWavBytesResponse",
                "endTranscription " + s + "endTranscription:EndTranscriptionRequest " + r + "endTranscription:EndTranscriptionResponse"), handlers);
        assertEquals("[\"event.audio.Dispatch\",\"event.audio.Transcript\"]", sco.get("actionableEvents").toString());
    }

    @Test
    void runtimeVersionWritesTheBuildNumberFileAndNeedsItsName() throws Exception
    {
        File file = dir.resolve("build.properties").toFile();
        RuntimeVersion.main(new String[] {file.getPath()});
        assertEquals("major.version=3\nminor.version=8\nmajor.build=37\nminor.build=16\nversion=3.8.37.16\n", Files.readString(file.toPath()));
        // The path argument is required: an empty argument array must throw
        // ArrayIndexOutOfBoundsException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> RuntimeVersion.main(new String[0]));
    }

    @Test
    void writeFrmBuildManifestWritesTheVersionWithNoServices() throws Exception
    {
        File manifest = dir.resolve("manifest.properties").toFile();
        WriteFrmBuildManifest.main(new String[] {manifest.getPath(), "3.8.37.16"});
        assertEquals("version=3.8.37.16\n", Files.readString(manifest.toPath()));
    }
}
