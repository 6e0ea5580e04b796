/*
 * Stand-in for the platform's WriteFrmBuildManifestUtils, which writes the build manifest of a
 * platform release (FRM). Not done yet: see issue 8.
 */
package com.alvitra.runtime.mf.operation.frm;

import java.util.List;
import java.util.Map;

public class WriteFrmBuildManifestUtils
{
    /**
     * first and second are the two program arguments of WriteFrmBuildManifest.
     */
    public static void writeFrmBuildManifest(String first, String second, List<? extends Map.Entry<String, String>> serviceVersions)
    {
        throw new UnsupportedOperationException("issue 8: writing the FRM build manifest is not done yet");
    }
}
