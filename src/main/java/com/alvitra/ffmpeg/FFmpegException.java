/*
 * Unchecked exception that the ffmpeg extraction and execution code throws on failure, with or
 * without a wrapped cause.
 */
package com.alvitra.ffmpeg;

public class FFmpegException extends RuntimeException {

    public FFmpegException(String message) {
        super(message);
    }

    public FFmpegException(String message, Exception e) {
        super(message,e);
    }
}
