/*
 * Stand-in for the platform's FileCodec: a codec the platform's file handling calls to merge
 * several media files into one target file (args are extra codec arguments).
 */
package com.alvitra.lib.fs.client;

import java.util.List;

public interface FileCodec
{
    void mergeFiles(String targetFile, List<String> inputFiles, String args);
}
