/*
 * Runs streaming speech-to-text conversations as background tasks of a shared STText service.
 * startTranscription checks the request and can open transcript and WAV output files. It then
 * builds a punctuator and a task that reads from an in-memory blocking stream, registers the task
 * and starts it. submitWavBytes pushes audio into that stream and can block until it is consumed;
 * endTranscription finishes the task. Output files are closed by a task-finish callback, or at
 * once if setup fails, and callers receive punctuated text through a listener that buffers it
 * between polls.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.Trace;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemProvider;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.file.SLFileOutputStream;
import com.alvitra.text.service.sttext.core.STTextModelUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;

import org.vosk.Recognizer;

/**
 * Holds no per-conversation state itself; each conversation lives in a task registered with the
 * callable service, and later calls find it by the id returned from startTranscription.
 */
public class STTextTranscriptionHandler {

    /**
     * Setters return this so requests can be built by chaining; a null or empty conversationId or
     * file path means a generated id or no file.
     */
    public static class StartTranscriptionRequest {
        private String conversationId;
        private String type;
        private String transcriptFilePath;
        private String wavFilePath;
        /**
         * When true, each new batch of words is logged as JSON, and the transcript file gets a
         * closing "\n]\n" written before it is closed.
         */
        boolean explain;
        private PunctuationParams punctuationParams;

        public String getType() {
            return type;
        }

        public StartTranscriptionRequest setType(String type) {
            this.type = type;
            return this;
        }

        public String getTranscriptFilePath() {
            return transcriptFilePath;
        }

        public StartTranscriptionRequest setTranscriptFilePath(String transcriptFilePath) {
            this.transcriptFilePath = transcriptFilePath;
            return this;
        }

        public boolean isExplain() {
            return explain;
        }

        public StartTranscriptionRequest setExplain(boolean explain) {
            this.explain = explain;
            return this;
        }

        public String getWavFilePath() {
            return wavFilePath;
        }

        public StartTranscriptionRequest setWavFilePath(String wavFilePath) {
            this.wavFilePath = wavFilePath;
            return this;
        }

        public PunctuationParams getPunctuationParams() {
            return punctuationParams;
        }

        public StartTranscriptionRequest setPunctuationParams(PunctuationParams punctuationParams) {
            this.punctuationParams = punctuationParams;
            return this;
        }

        public String getConversationId() {
            return conversationId;
        }

        public StartTranscriptionRequest setConversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }
    }

    /**
     * conversationId here is the full owner-prefixed id that must be sent in later submit and end
     * requests.
     */
    public static class StartTranscriptionResponse {
        private String conversationId;
        private STText.AudioFormat audioFormatSuggested;
        private PunctuationParams punctuationParams;

        public StartTranscriptionResponse() {}

        public StartTranscriptionResponse(String conversationId, STText.AudioFormat audioFormatSuggested, PunctuationParams punctuationParams) {
            this.conversationId = conversationId;
            this.audioFormatSuggested = audioFormatSuggested;
            this.punctuationParams = punctuationParams;
        }
    }

    public static class SubmitWavBytesRequest {
        private String conversationId;
        private STText.AudioFormat audioFormat;
        private byte[] bytes;
        /**
         * When true, submitWavBytes blocks until these bytes and a control byte have been consumed
         * by the task, so the returned text covers this audio.
         */
        private boolean sync;

        public SubmitWavBytesRequest() {}
        public SubmitWavBytesRequest(String conversationId, STText.AudioFormat audioFormat, byte[] bytes, boolean sync) {
            this.conversationId = conversationId;
            this.audioFormat = audioFormat;
            this.bytes = bytes;
            this.sync = sync;
        }
    }

    public static class SubmitWavBytesResponse {
        private String conversationId;
        private STTextPunctuator.PunctuatedText punctuatedText;
        private STTextTranscribeTask.AudioInfo audioInfo;
        /**
         * True only when no task is registered under the id any more.
         */
        private boolean isConversationComplete;

        public SubmitWavBytesResponse() {}

        public SubmitWavBytesResponse(String conversationId, STTextPunctuator.PunctuatedText punctuatedText, STTextTranscribeTask.AudioInfo audioInfo, boolean isConversationComplete) {
            this.conversationId = conversationId;
            this.punctuatedText = punctuatedText;
            this.audioInfo = audioInfo;
            this.isConversationComplete = isConversationComplete;
        }
    }

    public static class EndTranscriptionRequest {
        private String conversationId;

        public EndTranscriptionRequest() {}

        public EndTranscriptionRequest(String conversationId) {
            this.conversationId = conversationId;
        }
    }

    public static class EndTranscriptionResponse {
        private String conversationId;
        private STTextPunctuator.PunctuatedText punctuatedText;
        /**
         * Holds every piece of text returned by earlier polls plus whatever was still pending at
         * the end.
         */
        private STTextPunctuator.PunctuatedText punctuatedTextFull;
        private STTextTranscribeTask.AudioInfo audioInfo;

        public EndTranscriptionResponse() {}

        public EndTranscriptionResponse(String conversationId, STTextPunctuator.PunctuatedText punctuatedText, STTextPunctuator.PunctuatedText punctuatedTextFull, STTextTranscribeTask.AudioInfo audioInfo) {
            this.conversationId = conversationId;
            this.punctuatedText = punctuatedText;
            this.punctuatedTextFull = punctuatedTextFull;
            this.audioInfo = audioInfo;
        }
    }

    private STText callable;

    public STTextTranscriptionHandler(STText callable) {
        this.callable = callable;
    }

    public StartTranscriptionResponse startTranscription(MFSession session, StartTranscriptionRequest request) {

        // The id is scoped by owner name; for example, owner "u1" with conversationId "c7" gives
        // "u1:c7", and a null or empty conversationId gives "u1:" followed by a random UUID.
        String id = session.getOwnerName() + ":" + (request.conversationId != null && request.conversationId.length() > 0 ? request.conversationId : UUID.randomUUID().toString());

        // Only conversations already in the service's background-task registry are caught here;
        // the new task is registered near the end of the try block.
        if (callable.listBackgroundTasksIds().contains(id)) {
            throw new STTextException("Conversation with ID " + id + " already exist.");
        }

        STTextTranscribeTask.ConversationId conversationId =
                new STTextTranscribeTask.ConversationId(
                        id,
                        request.type,
                        session.getOwnerName(),
                        session.getSLSessionName(),
                        session.getSLSessionData().getSLFileSessionContext());

        // Signed 16-bit little-endian mono PCM at 8000 Hz with 2-byte frames. The task uses this
        // format until the first submit supplies one, and the client receives it as a suggestion.
        AudioFormat audioFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000.0f, 16, 1, 2, 8000.0f, false);
        STText.AudioFormat audioFormatSuggested = new STText.AudioFormat(audioFormat);

        // These start as null so the catch block can tell which resources were opened and need
        // closing.
        FileSystem transcriptFileSystem = null;
        OutputStream transcriptOutputStream = null;
        FileSystem wavFileSystem = null;
        OutputStream wavOutputStream = null;
        STTextPunctuator punctuator = null;

        try {
            if (request.transcriptFilePath != null && request.transcriptFilePath.length() > 0) {

                logInfo(conversationId.getId(), "Opening transcript file " + request.transcriptFilePath);
                transcriptFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, request.transcriptFilePath);
                // An existing file is refused rather than overwritten; the exception is raised
                // inside the try, so the catch closes the file system opened just before.
                if (transcriptFileSystem.exists(request.transcriptFilePath)) {
                    throw new STTextException("Transcription file '" + request.transcriptFilePath + "' already exist.");
                }
                transcriptOutputStream = transcriptFileSystem.openForWrite(request.transcriptFilePath);
                if (transcriptOutputStream instanceof SLFileOutputStream) {
                    ((SLFileOutputStream)transcriptOutputStream).setVerbose(false);
                }
            }

            if (request.wavFilePath != null && request.wavFilePath.length() > 0) {
                logInfo(conversationId.getId(), "Opening WAV file " + request.wavFilePath);
                wavFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, request.wavFilePath);
                if (wavFileSystem.exists(request.wavFilePath)) {
                    throw new STTextException("Wav file '" + request.wavFilePath + "' already exist.");
                }
                wavOutputStream = wavFileSystem.openForWrite(request.wavFilePath);
                if (wavOutputStream instanceof SLFileOutputStream) {
                    ((SLFileOutputStream)wavOutputStream).setVerbose(false);
                }
            }

            // Missing punctuation params fall back to NO_PUNCTUATION with the BERT algorithm. The
            // result may be null, which is why it is checked here and in the response.
            punctuator = STTextDSLProvider.STTextPunctuateOperation.createPunctuator(callable, request.punctuationParams != null ? request.punctuationParams : PunctuationParams.NO_PUNCTUATION, PunctuationParams.PunctuationAlgorithm.BERT);
            if (punctuator != null) {
                logInfo(conversationId.getId(), "Punctuation params: " + punctuator.getPunctuationParams().toString());
            }

            // Pre-check that a recognizer can be created
            Recognizer recognizer = callable.createRecognizer(audioFormatSuggested.getSampleRate());
            // This recognizer is only a probe and is closed at once; the task's real recognizer is
            // created on the first submitWavBytes, when the audio format is known.
            recognizer.close();

            // The task reads audio from a fresh STTextTranscriptionInputStream, whose reads block
            // until submitWavBytes writes bytes.
            STTextTranscribeTask task = new STTextTranscribeTask(conversationId, null, new STTextTranscriptionInputStream(),
                    audioFormatSuggested, callable, punctuator);
            if (transcriptOutputStream != null) {
                task.setTranscriptFile(request.transcriptFilePath, transcriptOutputStream, request.explain);
            }

            if (wavOutputStream != null) {
                // wavOutputStream is reassigned above, so the lambda needs this effectively final
                // copy. Write errors are only logged, so transcription goes on even if the WAV
                // copy is incomplete.
                OutputStream finalWavFileOutputStream = wavOutputStream;
                task.setOnNewBytesListener((bytes, length) -> {
                    try {
                        finalWavFileOutputStream.write(bytes, 0, length);
                    } catch (IOException e) {
                        logError(conversationId.getId(), "Failed to write wav file: " + e.toString());
                    }
                });
            }

            // Close files when the task finishes
            OutputStream finalWavOutputStream = wavOutputStream;
            FileSystem finalWavFileSystem = wavFileSystem;
            OutputStream finalTranscriptOutputStream = transcriptOutputStream;
            FileSystem finalTranscriptFileSystem = transcriptFileSystem;

            // The nested finally makes sure the transcript file is still closed if closing the WAV
            // file throws; an IOException from either part is logged once through Trace and not
            // rethrown.
            task.addOnTaskFinishConsumer(taskId -> {
                try {
                    try {
                        if (finalWavOutputStream != null) {
                            logInfo(conversationId.getId(), "Closing WAV file");
                            finalWavOutputStream.close();
                        }
                        if (finalWavFileSystem != null) {
                            finalWavFileSystem.close();
                        }
                    } finally {
                        if (finalTranscriptOutputStream != null) {
                            logInfo(conversationId.getId(), "Closing transcript file");
                            if (request.explain) {
                                finalTranscriptOutputStream.write("\n]\n".getBytes());
                            }
                            finalTranscriptOutputStream.close();
                        }
                        if (finalTranscriptFileSystem != null) {
                            finalTranscriptFileSystem.close();
                        }
                    }
                } catch (IOException e) {
                    Trace.logException(this, e, true);
                }
            });

            task.setOnExceptionMessage(message -> logError(conversationId.getId(), "ERROR: " + message));

            // In explain mode each non-empty batch of new words is logged as JSON, and a finish
            // with no words logs nothing; otherwise each non-null punctuated text is logged as
            // plain text.
            if (request.explain) {
                task.addOnNewWordsListener((newWords, totalProcessedBytes, finish) -> {
                    if (newWords.size() > 0 || finish) {
                        try {
                            if (newWords.size() > 0) {
                                logInfo(conversationId.getId(), STTextModelUtils.getJsonSerializer().serialize(newWords));
                            }
                        } catch (SerializerException e) {
                            Trace.logException(this, e, true);
                        }
                    }
                });
            } else {
                task.addOnPunctuatedTextListener((text, totalProcessedBytes, finish) -> {
                    if (text != null) {
                        logInfo(conversationId.getId(), text.getText());
                    }
                });
            }

            // This listener is added on every path;
            // getSTTextTranscriptionHandlerPunctuatedTextListener finds it by type to build the
            // submit and end responses.
            task.addOnPunctuatedTextListener(new STTextTranscriptionHandlerPunctuatedTextListener());

            // The task is registered before it starts so that submit and end calls can look it up
            // by id.
            callable.addServiceBackgroundTask(task);
            task.start();
        } catch (Exception e) {
            logError(conversationId.getId(), "Error: " + e.getMessage());
            if (transcriptOutputStream != null) {
                try {
                    transcriptOutputStream.close();
                } catch (IOException e1) {
                }
            }
            if (transcriptFileSystem != null) {
                try {
                    transcriptFileSystem.close();
                } catch (IOException e1) {
                }
            }
            if (wavOutputStream != null) {
                try {
                    wavOutputStream.close();
                } catch (IOException e1) {
                }
            }
            if (wavFileSystem != null) {
                try {
                    wavFileSystem.close();
                } catch (IOException e1) {
                }
            }
            throw new STTextException(e);
        }

        // The echoed params are the punctuator's effective ones, or null when there is no
        // punctuator.
        return new StartTranscriptionResponse(id, audioFormatSuggested, punctuator != null ? punctuator.getPunctuationParams() : null);
    }

    /**
     * request.bytes must not be null, because its length is read in the first log line.
     */
    public SubmitWavBytesResponse submitWavBytes(SubmitWavBytesRequest request) {

        logInfo(request.conversationId, "submit bytes, length: " + request.bytes.length + (request.audioFormat != null ? ", audioInfo: " + request.audioFormat.toString() : ""));

        STTextTranscribeTask task = (STTextTranscribeTask) callable.getBackgroundTask(request.conversationId);

        if (task == null) {
            // Task is no longer registered, the conversation is complete
            return new SubmitWavBytesResponse(request.conversationId, null, null, true);
        }

        // The recognizer is created only on the first submit, so a format sent later does not
        // change it. For example, a first request at 16000 Hz creates a 16000 Hz recognizer, and
        // later formats are only logged.
        if (task.getRecognizer() == null) {
            try {
                // Without a format the bytes are taken in the one suggested at start.
                STText.AudioFormat audioFormat = request.audioFormat != null ? request.audioFormat : task.getAudioInfo().getAudioFormat();
                task.setRecognizer(callable.createRecognizer(audioFormat.getSampleRate()));
                task.setAudioFormat(audioFormat);
            } catch (IOException e) {
                // The conversation is finished before the exception is thrown, so it does not stay
                // registered waiting for audio that cannot be recognized.
                endTranscriptionInternal(request.conversationId);
                throw new STTextException("Failed to create recognizer, cause: " + e.toString());
            }
        }

        try {
            ((STTextTranscriptionInputStream)task.getAudioInputStream()).write(request.bytes, 0, request.bytes.length);
        } catch (IOException e) {
            throw new STTextException("Failed to submit bytes: " + e.toString());
        }

        // An empty buffer only means the reader has taken the bytes, not that they were
        // recognized. The control byte written after the latch is raised marks the point the task
        // must reach before the latch wait returns.
        if (request.sync) {

            logInfo(request.conversationId, "sync request: waiting for all bytes to be processed");

            // Waiting for all submitted bytes to be consumed
            ((STTextTranscriptionInputStream)task.getAudioInputStream()).waitForAllBytesProcessed();
            // Inject control byte to get punctuated text out
            task.countUpDownLatchUp();
            try {
                logInfo(request.conversationId, "sync request: write 1 control byte");
                ((STTextTranscriptionInputStream)task.getAudioInputStream()).write(new byte[]{15}, 0, 1);
            } catch (IOException e) {
                throw new STTextException("Failed to submit bytes: " + e.toString());
            }

            logInfo(request.conversationId, "sync request: waiting for control byte is processed");

            // Waiting for control byte processed
            task.waitForCountUpDownLatch();

            logInfo(request.conversationId, "sync request: get punctuated text");
        }

        // getPunctuatedTextLast clears the pending text, so each piece of text is returned by only
        // one submit or end response.
        STTextTranscriptionHandlerPunctuatedTextListener listener = getSTTextTranscriptionHandlerPunctuatedTextListener(task);
        return new SubmitWavBytesResponse(request.conversationId, listener != null ? listener.getPunctuatedTextLast() : null, task.getAudioInfo(), false);
    }

    /**
     * Unlike submitWavBytes, an unknown id throws here instead of reporting the conversation as
     * complete.
     */
    public EndTranscriptionResponse endTranscription(EndTranscriptionRequest request) {

        logInfo(request.conversationId, "end transcription");

        STTextTranscribeTask task = (STTextTranscribeTask) callable.getBackgroundTask(request.conversationId);
        if (task == null) {
            throw new STTextException("Conversation ID '" + request.conversationId + "' not found.");
        }

        endTranscriptionInternal(request.conversationId);
        // getPunctuatedTextLast is called before getPunctuatedTextFull, so the pending text goes
        // into the first field and is already folded into the full text by the time the second is
        // read.
        STTextTranscriptionHandlerPunctuatedTextListener listener = getSTTextTranscriptionHandlerPunctuatedTextListener(task);
        return new EndTranscriptionResponse(request.conversationId,
                listener != null ? listener.getPunctuatedTextLast() : null,
                listener != null ? listener.getPunctuatedTextFull() : null,
                task.getAudioInfo());
    }

    private STTextTranscriptionHandlerPunctuatedTextListener getSTTextTranscriptionHandlerPunctuatedTextListener(STTextTranscribeTask task) {
        List<STTextOnPunctuatedTextListener> listeners = task.getOnPunctuatedTextListeners();
        // Takes the first listener of the handler's type; when there is none, the error is logged
        // and callers put null text in their responses.
        STTextTranscriptionHandlerPunctuatedTextListener result = (STTextTranscriptionHandlerPunctuatedTextListener)listeners.stream().filter(l -> l instanceof STTextTranscriptionHandlerPunctuatedTextListener).findFirst().orElse(null);
        if (result == null) {
            logError(task.getId(), "STTextOnPunctuatedTextListener not found");
        }
        return result;
    }

    /**
     * Does nothing when the task is gone. endTranscription and the recognizer-failure path in
     * submitWavBytes both use it.
     */
    private void endTranscriptionInternal(String conversationId) {
        STTextTranscribeTask task = (STTextTranscribeTask) callable.getBackgroundTask(conversationId);
        if (task != null) {
            task.finishTask();
        }
    }

    /**
     * An unbounded in-memory pipe between the submitting thread and the task's reader. read blocks
     * while the buffer is empty, and the buffer's monitor carries both the wake-ups and the
     * drained signal.
     */
    public static class STTextTranscriptionInputStream extends InputStream {

        private final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            int read = read(b, 0, 1);
            // Masking with 0xFF maps the byte to 0..255, so -1 is left for end-of-stream, which
            // read reports only after an interrupt.
            return read > 0 ? (b[0] & 0xFF) : -1;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            synchronized (outputStream) {
                // Waiting in a loop re-checks the buffer after spurious or unrelated wake-ups.
                while (outputStream.size() == 0) {
                    try {
                        outputStream.wait();
                    } catch (InterruptedException e) {
                        // The interrupt flag is cleared and -1 is returned, so the reader sees
                        // end-of-stream.
                        Thread.interrupted();
                        return -1;
                    }
                }
                byte[] bytes = outputStream.toByteArray();
                outputStream.reset();
                // The buffer is drained, and any unread tail is written back. For example, with 10
                // buffered bytes and len 4, four bytes are copied out, bytes 4 to 9 go back into
                // the buffer, and 4 is returned.
                int read = Math.min(len, bytes.length);
                System.arraycopy(bytes, 0, b, off, read);
                if (len < bytes.length) {
                    outputStream.write(bytes, len, bytes.length - len);
                }
                // Waiters are notified only once the buffer is fully drained, which is the
                // condition waitForAllBytesProcessed waits for.
                if (outputStream.size() == 0) {
                    outputStream.notifyAll();
                }
                return read;
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (outputStream) {
                outputStream.write(b, off, len);
                // This also wakes threads in waitForAllBytesProcessed, which check the buffer
                // again and keep waiting because it is not empty.
                outputStream.notifyAll();
            }
        }

        /**
         * Returns once a reader has taken every buffered byte. On interrupt it returns early and
         * sets the interrupt flag again.
         */
        public void waitForAllBytesProcessed() {
            synchronized (outputStream) {
                while (outputStream.size() > 0) {
                    try {
                        outputStream.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Keeps the text that has arrived since the last poll in punctuatedTextLast, and all text
     * already handed out in punctuatedTextFull.
     */
    public static class STTextTranscriptionHandlerPunctuatedTextListener implements STTextOnPunctuatedTextListener {

        private volatile STTextPunctuator.PunctuatedText punctuatedTextLast;
        private volatile STTextPunctuator.PunctuatedText punctuatedTextFull;

        @Override
        public synchronized void onPunctuatedText(STTextPunctuator.PunctuatedText punctuatedText, long totalProcessedBytes, boolean finish) {
            // Texts that arrive between polls are merged into one pending value.
            punctuatedTextLast = punctuatedTextLast != null ? STTextPunctuator.PunctuatedTextBuilder.merge(punctuatedTextLast, punctuatedText) : punctuatedText;
        }

        /**
         * Polling folds the pending text into the full text before clearing it. For example, texts
         * A then B make the pending value merge(A,B); a poll returns it and adds it to full, and
         * an immediate second poll returns null.
         */
        public synchronized STTextPunctuator.PunctuatedText getPunctuatedTextLast() {
            if (punctuatedTextLast != null) {
                punctuatedTextFull = punctuatedTextFull != null ? STTextPunctuator.PunctuatedTextBuilder.merge(punctuatedTextFull, punctuatedTextLast) : punctuatedTextLast;
            }
            STTextPunctuator.PunctuatedText result = punctuatedTextLast;
            punctuatedTextLast = null;
            return result;
        }

        /**
         * Pending text is folded in first so that the full text is complete; this also clears it,
         * so a later getPunctuatedTextLast will not return it.
         */
        public synchronized STTextPunctuator.PunctuatedText getPunctuatedTextFull() {
            getPunctuatedTextLast();
            return punctuatedTextFull;
        }
    }

    /**
     * Every message is prefixed with the conversation id; args are passed on to Trace unchanged.
     */
    private void logInfo(String conversationId, String message, Object... args) {
        Trace.logInfo(this, "Conversation ID: " + conversationId + ", " + message, args);
    }

    private void logError(String conversationId, String message, Object... args) {
        Trace.logError(this, "Conversation ID: " + conversationId + ", " + message, args);
    }
}
