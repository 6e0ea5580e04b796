/*
 * Implements FileCodec's merge for audio by passing the target, the input list and the extra
 * argument string straight to FFmpegExecutor.mergeAudioFiles.
 */
package com.alvitra.codec;

import com.alvitra.ffmpeg.FFmpegExecutor;
import com.alvitra.lib.fs.client.FileCodec;

import java.util.List;

public class AudioFileCodec implements FileCodec{
	@Override
	public void mergeFiles(String targetFile, List<String> inputFiles, String args) {
		FFmpegExecutor.mergeAudioFiles(targetFile, inputFiles,args);
	}
}
