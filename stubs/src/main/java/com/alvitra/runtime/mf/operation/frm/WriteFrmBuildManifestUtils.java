/*
 * Stand-in for the platform's WriteFrmBuildManifestUtils, which writes the build manifest of a
 * platform release (FRM): the release's build version and the version of each service in it.
 */
package com.alvitra.runtime.mf.operation.frm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class WriteFrmBuildManifestUtils
{
    /**
     * Writes the manifest file, one key=value a line: "version=" the build version, then
     * "service.<name>=<version>" for each service version. For example "manifest.properties",
     * "3.8.37.16" and no services give the one line "version=3.8.37.16".
     */
    public static void writeFrmBuildManifest(String manifestFile, String buildVersion, List<? extends Map.Entry<String, String>> serviceVersions) throws IOException
    {
        StringBuilder text = new StringBuilder("version=").append(buildVersion).append('\n');
        for (Map.Entry<String, String> service : serviceVersions) {
            text.append("service.").append(service.getKey()).append('=').append(service.getValue()).append('\n');
        }
        Files.writeString(Path.of(manifestFile), text, StandardCharsets.UTF_8);
    }
}
