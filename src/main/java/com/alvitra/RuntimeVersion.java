package com.alvitra;

/**
 * Holds the runtime version numbers and writes them to a build number file.
 */
public class RuntimeVersion {
    /**
     * These are compile-time constants inlined into callers, so classes using them must be
     * recompiled after a change.
     */
    public static final int MAJOR_VERSION = 3;
    public static final int MINOR_VERSION = 8;
    public static final int MAJOR_BUILD = 37;
    public static final int MINOR_BUILD = 16;

    // static getters on constants
    public static int getRuntimeMajorVersion() {
        return MAJOR_VERSION;
    }
    public static int getRuntimeMinorVersion() {
        return MINOR_VERSION;
    }
    public static int getRuntimeMajorBuild() { return MAJOR_BUILD; }
    public static int getRuntimeMinorBuild() { return MINOR_BUILD; }

    public static void main(String[] args) throws Exception {
        // Needs one argument; without it this throws ArrayIndexOutOfBoundsException.
        Version.writeBuildNumberFile(args[0], MAJOR_VERSION, MINOR_VERSION, MAJOR_BUILD, MINOR_BUILD );
    }
}
