/*
 * Passes the first two command-line arguments and an empty list of name/version pairs to the
 * manifest writer; fewer than two arguments throws before anything is written.
 */
package com.alvitra;

import com.alvitra.runtime.mf.operation.frm.WriteFrmBuildManifestUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Main entry point for writing the FRM Build Manifest.
 */
public class WriteFrmBuildManifest {

    public static void main(String[] args) throws IOException {
        List<ImmutablePair<String, String>> serviceVersions = Arrays.asList();
        WriteFrmBuildManifestUtils.writeFrmBuildManifest(args[0], args[1], serviceVersions);
    }
}
