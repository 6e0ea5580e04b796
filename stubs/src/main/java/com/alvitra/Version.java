/*
 * Stand-in for the platform's Version helper: formats a version with its build number and writes
 * the build number file (a small properties file) that a build reads.
 */
package com.alvitra;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Version
{
    /**
     * For example 2, 0, 37, 16 gives "2.0.37.16".
     */
    public static String formatVersionWithBuild(int majorVersion, int minorVersion, int majorBuild, int minorBuild)
    {
        return majorVersion + "." + minorVersion + "." + majorBuild + "." + minorBuild;
    }

    /**
     * Writes major.version, minor.version, major.build, minor.build and version, one key=value a line.
     */
    public static void writeBuildNumberFile(String file, int majorVersion, int minorVersion, int majorBuild, int minorBuild) throws IOException
    {
        String text = "major.version=" + majorVersion + "\nminor.version=" + minorVersion
                + "\nmajor.build=" + majorBuild + "\nminor.build=" + minorBuild
                + "\nversion=" + formatVersionWithBuild(majorVersion, minorVersion, majorBuild, minorBuild) + "\n";
        Files.writeString(Path.of(file), text, StandardCharsets.UTF_8);
    }
}
