/*
 * Defines the command set of a speech-to-text service: transcribing audio files or a live audio
 * stream, punctuating explained transcripts, managing transcript collections with their facets and
 * aspects, and registering, importing, altering, loading and dropping recognition and punctuation
 * models. Each command is a nested operation class. Its constructor builds the DSL syntax,
 * convertDslToSl turns a parsed DSLStatement into a small Definition holder, and doInvoke does the
 * work against the STText service passed in as callable. File and live transcription both run an
 * STTextTranscribeTask registered among the service's background tasks, which the list, describe
 * and stop commands then look up by conversation id. Model commands read and write catalog files
 * through STTextModelUtils, keyed by the service context's type and name.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.Trace;
import com.alvitra.ds.types.FacetsUtils;
import com.alvitra.lib.fs.client.FileInfo;
import com.alvitra.lib.fs.client.FileSystem;
import com.alvitra.lib.fs.client.FileSystemProvider;
import com.alvitra.lib.fs.client.NodeTmpDirectory;
import com.alvitra.lib.fs.client.local.LocalFileSystem;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.recasepunc.RecasepuncPunctuator;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.operation.AtModifier;
import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.FabricException;
import com.alvitra.sef.dispatcher.AbstractOperation;
import com.alvitra.sef.dispatcher.AbstractServiceCompletionAdviser;
import com.alvitra.sef.dispatcher.AbstractUserDefinedServiceDSLOperation;
import com.alvitra.sef.dispatcher.SLOperationLogger;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.dsl.UserDefinedServiceDSLProvider;
import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.SizeUnit;
import com.alvitra.slex.audio.SLAudioInputStream;
import com.alvitra.slex.audio.SLAudioInputStreamFactory;
import com.alvitra.slex.audio.WavFileWriter;
import com.alvitra.slex.file.SLFileInputStream;
import com.alvitra.slex.file.SLFileOutputStream;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.DSLStatementSyntax;
import com.alvitra.slex.lang.SyntaxHint;
import com.alvitra.slex.lang.completion.CompletionAdviser;
import com.alvitra.slex.lang.modifier.ChoiceModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.parameter.BooleanParameter;
import com.alvitra.slex.lang.parameter.EnumParameter;
import com.alvitra.slex.lang.parameter.IdentifierParameter;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.SLFilePathParameter;
import com.alvitra.slex.lang.parameter.SetParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.text.service.sttext.STText.TranscribeExplained;
import com.alvitra.text.service.sttext.STText.TranscribeExplainedWord;
import com.alvitra.text.service.sttext.STTextTranscribeTask.AudioInfo;
import com.alvitra.text.service.sttext.STTextTranscribeTask.ConversationId;
import com.alvitra.text.service.sttext.core.STTextModelInfo;
import com.alvitra.text.service.sttext.core.STTextModelUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.vosk.Recognizer;

import static com.alvitra.slex.SizeUnit.BYTES;
import static com.alvitra.slex.SizeUnit.convertToBestEvent;
import static com.alvitra.text.service.sttext.PunctuationParams.DEFAULT_BERT;
import static com.alvitra.text.service.sttext.PunctuationParams.DEFAULT_TIME;
import static com.alvitra.text.service.sttext.PunctuationParams.NO_PUNCTUATION;
import static com.alvitra.text.service.sttext.PunctuationParams.PunctuationAlgorithm.BERT;
import static com.alvitra.text.service.sttext.PunctuationParams.PunctuationAlgorithm.TIME;
import static com.alvitra.text.service.sttext.STTextDSLProvider.ModelState.LOADED;
import static com.alvitra.text.service.sttext.STTextDSLProvider.ModelState.UNUSED;
import static com.alvitra.text.service.sttext.core.STTextModelUtils.alterModelInfoForModel;
import static com.alvitra.text.service.sttext.core.STTextModelUtils.buildMlmFilePath;
import static com.alvitra.text.service.sttext.core.STTextModelUtils.buildMlmFilename;
import static com.alvitra.text.service.sttext.core.STTextModelUtils.buildModelInfoFromZipDirectory;
import static com.alvitra.text.service.sttext.core.STTextModelUtils.getModelInfoFromMlm;
import static com.alvitra.text.service.sttext.core.STTextModelUtils.getModelInfoFromMlmByModelName;
import static com.alvitra.text.service.sttext.core.STTextModelUtils.getModelInfosFromMlm;
import static com.alvitra.text.service.sttext.core.STTextModelUtils.getModelMlmLocation;
import static com.alvitra.text.service.sttext.core.STTextModelUtils.packModel;
import static com.alvitra.text.service.sttext.core.STTextModelUtils.unpackModel;

/**
 * The provider holds no state of its own beyond the version constant. All behaviour lives in the
 * operations registered by the constructor, and each of them reaches service state only through
 * the callable and call context handed to doInvoke.
 */
public class STTextDSLProvider extends UserDefinedServiceDSLProvider
{

    /**
     * Stamped as the initial syntax version on every operation whose syntax is built through
     * AbstractSTTextOperation.createDSLSyntax, so all commands defined here share it.
     */
    public static final String STTEXT_OPERATION_VERSION_DEFAULT = "3.8 Build 1";


    /**
     * Each registerOperation call adds one command. The groups are: live transcript runtime, file
     * transcription and punctuation, collections, transcripts, facets and aspects, model loading,
     * the model catalog, audio dispatches (from STTextAudioDispatchOperations) and flow steps.
     */
    public STTextDSLProvider(String language, ServiceContext serviceContext)
    {
        super(language, serviceContext);

        registerOperation(new STTextTranscribeFromAudioOperation());
        registerOperation(new STTextListAudioTranscriptsOperation());
        registerOperation(new STTextStopAudioTranscriptOperation());
        registerOperation(new STTextDescribeAudioTranscriptOperation());

        registerOperation(new STTextTranscribeOperation());
        registerOperation(new STTextPunctuateOperation());

        registerOperation(new STTextCreateTranscriptCollectionOperation());
        registerOperation(new STTextListTranscriptCollectionsOperation());
        registerOperation(new STTextDropTranscriptCollectionOperation());

        registerOperation(new STTextAddTranscriptOperation());
        registerOperation(new STTextDescribeTranscriptOperation());

        registerOperation(new STTextAddTranscriptFacetOperation());
        registerOperation(new STTextAddTranscriptAspectOperation());
        registerOperation(new STTextRemoveTranscriptFacetsOperation());
        registerOperation(new STTextRemoveTranscriptAspectsOperation());

        registerOperation(new STTextSetTranscriptModelOperation());
        registerOperation(new STTextUnloadTranscriptModelOperation());
        registerOperation(new STTextSetPunctuationModelOperation());
        registerOperation(new STTextUnloadPunctuationModelOperation());

        registerOperation(new STTextListModelsOperation());
        registerOperation(new STTextDescribeModelOperation());
        registerOperation(new STTextDropModelOperation());
        registerOperation(new STTextAlterModelOperation());
        registerOperation(new STTextImportModelOperation());
        registerOperation(new STTextRegisterModelOperation());

        registerOperation(new STTextAudioDispatchOperations.STTextCreateAudioDispatchOperation());
        registerOperation(new STTextAudioDispatchOperations.STTextListAudioDispatchesOperation());
        registerOperation(new STTextAudioDispatchOperations.STTextDropAudioDispatchOperation());
        registerOperation(new STTextAudioDispatchOperations.STTextDescribeAudioDispatchOperation());
        registerOperation(new STTextAudioDispatchOperations.STTextEnableAudioDispatchOperation());
        registerOperation(new STTextAudioDispatchOperations.STTextDisableAudioDispatchOperation());
        registerOperation(new STTextAudioDispatchOperations.STTextAttachAudioTranscriptOperation());
        registerOperation(new STTextAudioDispatchOperations.STTextDetachAudioTranscriptOperation());

        registerOperation(new STTextListFlowStepsOperation());

    }


    /**
     * Common base for every command here. It fixes the syntax version and holds transcribe, the
     * synchronous file transcription routine shared by TRANSCRIBE and ADD TRANSCRIPT.
     */
    public static abstract class AbstractSTTextOperation<T> extends AbstractUserDefinedServiceDSLOperation<T>
    {

        /**
         * Builds the syntax through the parent with its flag set to false, then stamps the shared
         * version. Each subclass constructor calls this first and then adds its action and
         * modifiers to syntax.
         */
        protected void createDSLSyntax(String name)
        {
            super.createDSLSyntax(name, false);

            syntax.setInitialVersion(STTEXT_OPERATION_VERSION_DEFAULT);
        }


        /**
         * Writes one progress line to the session's operation log, for example 'Processed
         * 40960/81920, words count: 12'. When a one-element array is passed, slot 0 is overwritten
         * with wordsCount so a caller can remember the last count it reported. transcribe passes
         * null, so nothing is stored in that case.
         */
        public void raiseSLMessageWithProgress(long totalProcessedBytes, long wordsCount, long[] previouslyNotifiedWordsCount, MFSession session, long fileSize)
        {
            if (previouslyNotifiedWordsCount != null) {
                previouslyNotifiedWordsCount[0] = wordsCount;
            }

            // The session is set on every call, not only once in transcribe, so the line reaches
            // this session even when the call comes from the task's word listener.
            SLOperationLogger.setCurrentSession(session);
            SLOperationLogger.log("Processed " + totalProcessedBytes + "/" + fileSize + ", words count: " + wordsCount + "\n");
        }


        /**
         * Transcribes one audio file and returns every recognized word together with the audio
         * format. It first checks that the source exists and optionally opens the transcript file.
         * If needed it converts the audio to a WAV the recognizer accepts, then builds a
         * recognizer at the stream's sample rate. Finally it runs an STTextTranscribeTask over the
         * stream, collects words through a listener and waits for the task. A non-null
         * punctuationParams gives the task a punctuator; explain selects the explained JSON form
         * for the transcript file.
         */
        public TranscribeExplained transcribe(MFSession session, STText callable, String audioFile, String resultTranscriptFile, boolean append, String type, boolean explain, boolean retainWav, PunctuationParams punctuationParams, String args) throws IOException, FabricException
        {
            SLOperationLogger.setCurrentSession(session);

            // Declared outside both try blocks so the outer finally can close them even when the
            // existence check, the header read or the conversion throws.
            FileSystem resultFileFileSystem = null;
            OutputStream resultFileOutputStream = null;

            try {
                // The source file system is closed by try-with-resources, after the inner finally
                // below has run and before the outer finally closes the transcript output.
                try (FileSystem fileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, audioFile)) {
                    if (!fileSystem.exists(audioFile)) {
                        throw new IOException("File '" + audioFile + "' doesn't exist.");
                    }

                    // This is the size of the original file. It is replaced further down by the
                    // converted WAV's length when conversion happens, so progress totals match the
                    // bytes actually read.
                    long fileSize = fileSystem.getInfo(audioFile).getSize();

                    SLOperationLogger.log("\n\nProcessing file of size " + SizeUnit.convertToBestFractional(fileSize, BYTES).toStringWithPrecision(2) + "\n\n");

                    if (resultTranscriptFile != null) {
                        resultFileFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, resultTranscriptFile);

                        boolean exists = resultFileFileSystem.exists(resultTranscriptFile);
                        // An existing transcript file is reused only with APPEND, otherwise the
                        // call fails before any audio is read. When appending, a newline is
                        // written first so the new transcript starts on its own line.
                        if (exists && !append) {
                            throw new IOException("Result transcript file '" + resultTranscriptFile + "' already exist, but APPEND option is not specified.");
                        }
                        resultFileOutputStream = exists ? resultFileFileSystem.append(resultTranscriptFile) : resultFileFileSystem.openForWrite(resultTranscriptFile);

                        if (exists && append) {
                            resultFileOutputStream.write("\n".getBytes());
                        }
                    }

                    // Turns off the stream's own verbose output. Only SL-backed streams offer this
                    // switch; other stream types are left as they are.
                    if (resultFileOutputStream instanceof SLFileOutputStream) {
                        ((SLFileOutputStream) resultFileOutputStream).setVerbose(false);
                    }


                    // Filled by the task's word listener and wrapped into the result. The finally
                    // block also reads its size, for the final progress line and to decide whether
                    // the explained JSON array needs its closing bracket.
                    List<TranscribeExplainedWord> transcribeExplainedWords = new ArrayList<>();


                    // workFileSystem and workFile start as the source and switch to the local file
                    // system and the converted file when the source is not an acceptable WAV.
                    // workFile stays the very same String object as audioFile unless a conversion
                    // replaced it, which the identity test in the finally block relies on.
                    FileSystem workFileSystem = fileSystem;
                    String workFile = audioFile;
                    if (!STTextAudioUtils.isAudioFileWavAndAcceptableForRecognizer(fileSystem, audioFile)) {
                        SLOperationLogger.log("\nConverting file to supported WAV format...\n");

                        // args is handed to the converter as given; it is null when CODEC ARGS was
                        // not in the statement. The returned value is a path on the local file
                        // system.
                        workFile = STTextAudioUtils.convertAudioFileToAcceptableForRecognizer(fileSystem, audioFile, args);
                        workFileSystem = new LocalFileSystem();

                        SLOperationLogger.log("\nConverted WAV file: " + NodeTmpDirectory.getRelativeFilePathOfNodeRoot(new File(workFile)) + "\n");

                        // From here on, progress totals use the converted file's length rather
                        // than the original file size.
                        fileSize = new File(workFile).length();
                    }

                    try (InputStream is = workFileSystem.open(workFile)) {
                        if (is instanceof SLFileInputStream) {
                            ((SLFileInputStream) is).setVerbose(false);
                        }

                        // AudioSystem parses the WAV header from the stream. The
                        // BufferedInputStream gives it mark/reset support, which the javax.sound
                        // parsers need to probe the header and rewind; a plain file-system stream
                        // may not offer that.
                        try (AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(new BufferedInputStream(is))) {
                            // The recognizer is built for the sample rate found in the header, so
                            // a converted file is recognized at the rate the converter produced.
                            Recognizer recognizer = callable.createRecognizer(audioInputStream.getFormat().getSampleRate());

                            STText.AudioFormat audioFormat = new STText.AudioFormat(audioInputStream.getFormat());

                            SLOperationLogger.log("\nAudio Format: " + audioInputStream.getFormat().toString() + "\n");
                            SLOperationLogger.log("Audio Frame Length: " + audioInputStream.getFrameLength() + "\n");

                            // A file run gets a random UUID as its conversation id, without the
                            // owner prefix that live transcription adds. type, owner, session name
                            // and file session context travel with it for the list and describe
                            // commands.
                            STTextTranscribeTask.ConversationId conversationId = new STTextTranscribeTask.ConversationId(UUID.randomUUID().toString(), type, session.getOwnerName(), session.getSLSessionName(), session.getSLSessionData().getSLFileSessionContext());

                            // The task only gets a punctuator when punctuation was requested.
                            // createPunctuator throws STTextException when BERT is requested
                            // without a loaded punctuator model, which aborts the transcription
                            // before it starts.
                            STTextTranscribeTask sttextTranscribeTask = new STTextTranscribeTask(conversationId, recognizer, audioInputStream, new STText.AudioFormat(audioInputStream.getFormat()), callable, punctuationParams != null ? STTextPunctuateOperation.createPunctuator(callable, punctuationParams, BERT) : null);
                            // File runs set this because their input has an end; live
                            // transcription never calls it.
                            sttextTranscribeTask.setStopOnStreamEnd(true);
                            if (resultTranscriptFile != null) {
                                sttextTranscribeTask.setTranscriptFile(resultTranscriptFile, resultFileOutputStream, explain);
                            }

                            // The listener lambda needs an effectively final copy, because
                            // fileSize may have been reassigned by the conversion branch.
                            long finalFileSize = fileSize;
                            // Each callback adds one batch of words and logs progress against the
                            // file size. The finish flag is not used here; the final progress line
                            // comes from the finally block.
                            sttextTranscribeTask.addOnNewWordsListener((newWords, totalProcessedBytes, finish) -> {
                                transcribeExplainedWords.addAll(newWords);

                                raiseSLMessageWithProgress(totalProcessedBytes, transcribeExplainedWords.size(), null, session, finalFileSize);
                            });

                            // Registered as a background task, so LIST, DESCRIBE and STOP AUDIO
                            // TRANSCRIPT can see the file run while it is in progress.
                            callable.addServiceBackgroundTask(sttextTranscribeTask);

                            sttextTranscribeTask.start();
                            // Blocks until the task completes. Only after this returns is
                            // transcribeExplainedWords treated as complete and returned.
                            sttextTranscribeTask.waitForCompletion(0);

                            return new TranscribeExplained(transcribeExplainedWords, audioFormat);

                        } catch (IOException e) {
                            // Read and format failures of the audio stream are rethrown as
                            // STTextException with the original cause kept, so callers see a
                            // single exception type for audio problems.
                            throw new STTextException("Audio file reading error.", e);
                        } catch (UnsupportedAudioFileException e) {
                            throw new STTextException("Audio file format is not supported.", e);
                        }
                    } finally {
                        // Runs on success and on failure. It reports the final total as the whole
                        // file size and logs the word count. It closes the explained JSON array
                        // only when a transcript file is open, at least one word arrived and
                        // explain mode is on.
                        raiseSLMessageWithProgress(fileSize, transcribeExplainedWords.size(), null, session, fileSize);

                        SLOperationLogger.log("\n\nTotal words: " + transcribeExplainedWords.size() + "\n\n");

                        if (resultFileOutputStream != null && transcribeExplainedWords.size() > 0 && explain) {
                            resultFileOutputStream.write("\n]\n".getBytes());
                        }

                        // A reference comparison that is true only when conversion assigned a new
                        // path. The converted WAV is deleted unless RETAIN was given; the result
                        // of delete is not checked.
                        if (workFile != audioFile && !retainWav) {
                            SLOperationLogger.log("\nDeleting converted audio file\n\n");
                            new File(workFile).delete();
                        }
                    }
                }
            } finally {
                // Runs after the source file system has been closed. The transcript stream is
                // closed first, then the file system it came from.
                if (resultFileOutputStream != null) {
                    resultFileOutputStream.close();
                }
                if (resultFileFileSystem != null) {
                    resultFileFileSystem.close();
                }
            }
        }
    }


    public static class AtFromModifier extends ChoiceModifier
    {
        public AtFromModifier()
        {
            this("AtFromModifier");
        }

        public AtFromModifier(String name)
        {
            this(name, "FROM");
        }

        public AtFromModifier(String name, String mainWord)
        {
            super(name);

            // mainWord is upper-cased for both the keyword and its value name, so passing 'from'
            // or 'FROM' gives the same modifier.
            addPossibleValue(mainWord.toUpperCase(), mainWord.toUpperCase() + name);
            addPossibleValue("@", "@" + name);

        }

    }


    /**
     * TRANSCRIBE command. It transcribes an audio file through transcribe and answers either with
     * the explained words as JSON or with the punctuated text.
     */
    public static class STTextTranscribeOperation<T extends STText> extends AbstractSTTextOperation<T>
    {

        public static final String NAME = "transcribe";

        public STTextTranscribeOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("TRANSCRIBE");

            // The source path is required: this compound is not marked optional. Its parameter
            // name 'audio file path' is the key convertDslToSl reads.
            syntax.addModifier(new CompoundModifier("AtFromCompound").addModifier(new AtFromModifier()).
                    addParameter(new SLFilePathParameter("audio file path")).setSyntaxHint(new SyntaxHint(" ", false)));

            syntax.addModifier(new Modifier("TYPE").addParameter(new StringParameter("type")).setRequired(false));

            // TO is optional. APPEND exists only inside this compound, so it can't be given
            // without a target file.
            syntax.addModifier(new CompoundModifier("ToCompound").
                    addModifier(new Modifier("TO").addParameter(new SLFilePathParameter("transcript file"))).
                    addModifier(new Modifier("APPEND").setRequired(false)).setRequired(false));


            // EXPLAIN and the punctuation compound are alternatives in one choice: a statement
            // asks for the explained JSON or for punctuation, never both.
            syntax.addModifier(new ChoiceModifier("EXPLAIN_PUNCT").setRequired(false).
                    addModifier(new Modifier("EXPLAIN")).
                    addModifier(STTextPunctuateOperation.createPunctuationCompound())
            );

            // setName gives the modifier the key retainWav, which convertDslToSl tests for
            // presence.
            syntax.addModifier(new Modifier("RETAIN").setName("retainWav").setRequired(false));

            // The codec args string is named codecArgs; convertDslToSl reads it with a null
            // default, and transcribe passes it to the audio converter.
            syntax.addModifier(new Modifier("CODEC ARGS").
                    addParameter(new StringParameter("args").setName("codecArgs")).
                    setRequired(false));


            syntax.setDescription("Transcribes a source audio file to text.\n" +
                    "The following file formats are supported: WAV, MP3, MP4\n\n" +
                    "If TYPE is specified it will be automatically attached to all Audio Dispatches with specified type.\n\n" +
                    "Noise reduction samples:\n\n" +
                    "   - codec args '-af \"afftdn=nt=w:w=0.03:m=0.8\"'\n\n" +
                    "Parameters:\n\n" +
                    "   at '<audio file path>' - source audio file\n" +
                    "   type '<type>'          - type of conversation, will be auto attached to Audio Dispatch with the same type\n" +
                    "   to '<transcript file>' - output transcript file\n" +
                    "   explain                - write explained transcript\n" +
                    "   retain                 - retain converted wav file\n" +
                    STTextPunctuateOperation.getPunctuationHelp(true));
            syntax.setExamples("" +
                    "transcribe from 'dropbox://audiofiles/root/steve.mp4' to '/tmp/steve.mp4.transcript.punctuated.txt' with smart punctuation\n" +
                    "transcribe from 'dropbox://audiofiles/root/steve.mp4' to '/tmp/steve.mp4.transcript.punctuated.txt' explain\n" +
                    "");
        }

        /**
         * Maps the statement to a Definition. Punctuation params are parsed only when a WITH ...
         * PUNCTUATION trigger is present, otherwise they stay null and transcribe gives the task
         * no punctuator. Absent codec args become null, and an absent TO leaves the transcript
         * file null.
         */
        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement.getParameter("audio file path").getValue(), dslStatement.getParameter("transcript file").getValue(), dslStatement.getModifier("APPEND").isPresent(), dslStatement.getModifier("EXPLAIN").isPresent(), dslStatement.getParameter("type").getValue(), dslStatement.getModifier("retainWav").isPresent(), STTextPunctuateOperation.isPunctuationEnabled(dslStatement) ? STTextPunctuateOperation.parsePunctuationParams(dslStatement) : null, dslStatement.getParameter("codecArgs").getValue(null));
        }

        /**
         * Runs the file transcription, then builds the response. With EXPLAIN the response is the
         * TranscribeExplained object serialized as JSON; otherwise it is the words run through a
         * punctuator. When no punctuation was requested, NO_PUNCTUATION with a BERT fallback goes
         * to createPunctuator, which picks the punctuator from those.
         */
        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            TranscribeExplained transcribeExplained = transcribe(session, callable, definition.audioFile, definition.resultTextFile, definition.append,  definition.type, definition.explain, definition.retainWav, definition.punctuationParams, definition.codecArgs);

            // This punctuator is separate from the one given to the task and formats the response
            // text. It is built in both modes, but only the non-explain branch below uses it.
            STTextPunctuator punctuator = STTextPunctuateOperation.createPunctuator(callable, definition.punctuationParams != null ? definition.punctuationParams : NO_PUNCTUATION, BERT);

            SLOperationLogger.log("Punctuation params: " + punctuator.getPunctuationParams().toString() + "\n");

            String result = definition.explain ? STTextModelUtils.getJsonSerializer().serialize(transcribeExplained) :
                    punctuator.punctuate(transcribeExplained.getWords(), true).getText();

            return new SLResponse(result);
        }


        /**
         * Parsed TRANSCRIBE arguments. A null resultTextFile means no transcript file is written;
         * a null punctuationParams means no punctuation was requested; a null type leaves the
         * conversation untyped.
         */
        public static class Definition extends AbstractSLStatement
        {

            private final String audioFile;
            private final String resultTextFile;
            private final boolean append;
            private final boolean retainWav;
            private final PunctuationParams punctuationParams;
            private String codecArgs;
            private boolean explain;
            private String type;


            protected Definition(String audioFile, String resultTextFile, boolean append, boolean explain, String type, boolean retainWav, PunctuationParams punctuationParams, String codecArgs)
            {
                super(NAME);

                this.audioFile = audioFile;
                this.resultTextFile = resultTextFile;
                this.append = append;
                this.explain = explain;
                this.type = type;
                this.retainWav = retainWav;
                this.punctuationParams = punctuationParams;
                this.codecArgs = codecArgs;
            }
        }
    }


    /**
     * PUNCTUATE command, plus the punctuation helpers shared with TRANSCRIBE and TRANSCRIBE FROM
     * AUDIO: help text, the two syntax variants, parameter parsing and punctuator construction.
     */
    public static class STTextPunctuateOperation<T extends STText> extends AbstractSTTextOperation<T>
    {

        public static final String NAME = "punctuate";

        public STTextPunctuateOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("PUNCTUATE");

            // Named explainedJsonFile, the key convertDslToSl reads. The file is expected to hold
            // the explained words array that doInvoke wraps before deserializing.
            syntax.addModifier(new CompoundModifier("AtFromCompound").addModifier(new AtFromModifier()).
                    addParameter(new SLFilePathParameter("explained transcript").setName("explainedJsonFile")).setSyntaxHint(new SyntaxHint(" ", false)));

            syntax.addModifier(new CompoundModifier("ToCompound").
                    addModifier(new Modifier("TO").addParameter(new SLFilePathParameter("punctuated transcript file").setName("punctuatedTextFile"))).
                    addModifier(new Modifier("APPEND").setRequired(false)).setRequired(false));

            // The algorithm choice is optional. When it is left out, parsePunctuationParams still
            // yields TIME params with default delays, so time punctuation is applied.
            addPunctuationSyntax(syntax);

            syntax.setDescription("Punctuates provided JSON file with explained transcript.\n\n" +
                    "Parameters:\n\n" +
                    "   @  '<explained transcript>' - source explained transcript JSON file\n" +
                    "   to '<transcript file>'      - output transcript file with punctuations\n" +
                    getPunctuationHelp(false));

            syntax.setExamples("" +
                    "punctuate from 'path/to/explained.json' using smart algorithm\n" +
                    "punctuate from 'path/to/explained.json' using time algorithm" +
                    "");
        }


        /**
         * Help text for the punctuation options. withPunctuation picks the 'with ...' wording of
         * the transcription commands or the 'using ...' wording of PUNCTUATE. The defaults it
         * quotes are read from DEFAULT_TIME and DEFAULT_BERT, so changing those constants changes
         * the help.
         */
        public static String getPunctuationHelp(boolean withPunctuation) {
            return ((withPunctuation ?
                    "   with time punctuation       - enable time based punctuation\n" +
                    "   with smart punctuation      - enable bert punctuation\n" :
                    "   using time punctuation       - using time punctuation\n" +
                    "   using smart punctuation     - using bert punctuation\n")
                    ) +
                    "   eos delay <ms>              - delay for dots, default " + DEFAULT_TIME.getDotDelayMs() + "ms\n" +
                    "   comma delay <ms>            - delay for commas, default " + DEFAULT_TIME.getCommaDelayMs() + "ms\n" +
                    "   new line delay <ms>         - delay for new lines, default " + DEFAULT_TIME.getNewLineDelayMs() + "ms\n" +
                    "   collection time <ms>        - how long to collect words, default " + DEFAULT_BERT.getCollectionTimeMs() + "ms\n";
        }


        /**
         * A choice of two compounds for the transcription commands. The trigger modifiers are
         * renamed withTimePunctuation and withSmartPunctuation, the keys that isPunctuationEnabled
         * and parsePunctuationParams test. The smart compound's NEW LINE DELAY stores its value
         * under newLineDelaySmartMs, apart from the time compound's newLineDelayMs. Only the smart
         * compound offers COLLECTION TIME.
         */
        public static ChoiceModifier createPunctuationCompound()
        {
            return new ChoiceModifier("PunctuationChoice").
                    addModifier(
                    new CompoundModifier("TimePunctuationCompound").
                            addModifier(new Modifier("WITH TIME PUNCTUATION").setName("withTimePunctuation")).
                            addModifier(new Modifier("EOS DELAY").addParameter(new IntegerParameter("ms").setName("dotDelayMs")).setRequired(false)).
                            addModifier(new Modifier("COMMA DELAY").addParameter(new IntegerParameter("ms").setName("commaDelayMs")).setRequired(false)).
                            addModifier(new Modifier("NEW LINE DELAY").addParameter(new IntegerParameter("ms").setName("newLineDelayMs")).setRequired(false))).
                    addModifier(new CompoundModifier("SmartPunctuationCompound").
                            addModifier(new Modifier("WITH SMART PUNCTUATION").setName("withSmartPunctuation")).
                            addModifier(new Modifier("NEW LINE DELAY").setName("NEW_LINE_DELAY_SMART").addParameter(new IntegerParameter("ms").setName("newLineDelaySmartMs")).setRequired(false)).
                            addModifier(new Modifier("COLLECTION TIME").setName("COLLECTION_TIME").addParameter(new IntegerParameter("ms").setName("collectionTimeMs")).setRequired(false))
                    );

        }


        /**
         * Adds the optional 'using ... algorithm' choice to a syntax. It reuses the trigger and
         * parameter names of createPunctuationCompound, so parsePunctuationParams and
         * isPunctuationEnabled work unchanged. The smart variant here has no COLLECTION TIME, so
         * collectionTimeMs always falls back to DEFAULT_BERT.
         */
        public static void addPunctuationSyntax(DSLStatementSyntax syntax)
        {

            syntax.addModifier(new ChoiceModifier("PunctuationChoice").
                    setRequired(false).
                    addModifier(
                            new CompoundModifier("UsingTimeAlgorithmCompound").
                                    addModifier(new Modifier("USING TIME ALGORITHM").setName("withTimePunctuation")).
                                    addModifier(new Modifier("EOS DELAY").addParameter(new IntegerParameter("ms").setName("dotDelayMs")).setRequired(false)).
                                    addModifier(new Modifier("COMMA DELAY").addParameter(new IntegerParameter("ms").setName("commaDelayMs")).setRequired(false)).
                                    addModifier(new Modifier("NEW LINE DELAY").addParameter(new IntegerParameter("ms").setName("newLineDelayMs")).setRequired(false))).
                    addModifier(
                            new CompoundModifier("UsingSmartAlgorithmCompound").
                                    addModifier(new Modifier("USING SMART ALGORITHM").setName("withSmartPunctuation")).
                                    addModifier(new Modifier("NEW LINE DELAY").setName("NEW_LINE_DELAY_SMART").addParameter(new IntegerParameter("ms").setName("newLineDelaySmartMs")).setRequired(false))
                    ));

        }


        /**
         * Builds PunctuationParams from a statement. The algorithm is TIME if the time trigger is
         * present, BERT if the smart one is, and TIME otherwise. Missing integers read as -1 and
         * are replaced with defaults: delays from DEFAULT_TIME, collection time from DEFAULT_BERT.
         * Example: 'with smart punctuation new line delay 2000' gives BERT, a new-line delay of
         * 2000 ms, and default comma, dot and collection values. An explicit -1 can't be told
         * apart from an absent value.
         */
        public static PunctuationParams parsePunctuationParams(DSLStatement dslStatement)
        {
            PunctuationParams.PunctuationAlgorithm punctuationAlgorithm = dslStatement.existsModifier("withTimePunctuation") ? TIME : dslStatement.existsModifier("withSmartPunctuation") ? BERT : TIME;
            int dotDelayMs = dslStatement.getParameter("dotDelayMs").getValue(-1);
            int commaDelayMs = dslStatement.getParameter("commaDelayMs").getValue(-1);
            // The new-line delay comes from the key of the chosen algorithm, because the two
            // compounds store it under different names. A time delay given alongside BERT would
            // not be read.
            int newLineDelayMs = punctuationAlgorithm == TIME ? dslStatement.getParameter("newLineDelayMs").getValue(-1) : dslStatement.getParameter("newLineDelaySmartMs").getValue(-1);
            int collectionTimeMs = dslStatement.getParameter("collectionTimeMs").getValue(-1);
            // The constructor order is algorithm, comma, dot, new line, collection. Comma comes
            // before dot here, the reverse of the local variables above.
            return new PunctuationParams(punctuationAlgorithm, commaDelayMs != -1 ? commaDelayMs : DEFAULT_TIME.getCommaDelayMs(), dotDelayMs != -1 ? dotDelayMs : DEFAULT_TIME.getDotDelayMs(),
                    newLineDelayMs != -1 ? newLineDelayMs : DEFAULT_TIME.getNewLineDelayMs(), collectionTimeMs != -1 ? collectionTimeMs : DEFAULT_BERT.getCollectionTimeMs());
        }


        /**
         * True when either trigger was given, in the 'with' or the 'using' syntax, since both
         * variants use the same modifier names.
         */
        public static boolean isPunctuationEnabled(DSLStatement dslStatement)
        {
            return dslStatement.getModifier("withTimePunctuation").isPresent() || dslStatement.getModifier("withSmartPunctuation").isPresent();
        }


        /**
         * Picks a punctuator from the params' algorithm. TIME gives an STTextTimePunctuator with
         * those params. BERT gives a RecasepuncPunctuator over the service's loaded punctuator, or
         * throws STTextException if none is loaded. Any other algorithm falls back to
         * defaultPunctuationAlgorithm with default params: TIME gives DEFAULT_TIME; BERT gives
         * DEFAULT_BERT when the model is loaded and DEFAULT_TIME when not; anything else gives
         * NO_PUNCTUATION. Every branch assigns or throws, so the result is never null.
         * punctuationParams itself must be non-null.
         */
        public static STTextPunctuator createPunctuator(STText callable, PunctuationParams punctuationParams, PunctuationParams.PunctuationAlgorithm defaultPunctuationAlgorithm)
        {
            STTextPunctuator punctuator = null;

            if (punctuationParams.getPunctuationAlgorithm() == TIME) {
                punctuator = new STTextTimePunctuator(punctuationParams);
            } else if (punctuationParams.getPunctuationAlgorithm() == BERT) {
                if (callable.isPunctuatorModelLoaded()) {
                    punctuator = new RecasepuncPunctuator(callable.getPunctuator(), punctuationParams);
                } else {
                    throw new STTextException("Punctuator model is not loaded.");
                }
            } else {
                // Unlike the explicit BERT branch above, this fallback does not throw when no
                // punctuator model is loaded; it uses time punctuation with default delays
                // instead.
                if (defaultPunctuationAlgorithm == TIME) {
                    punctuator = new STTextTimePunctuator(PunctuationParams.DEFAULT_TIME);
                } else if (defaultPunctuationAlgorithm == BERT) {
                    if (callable.isPunctuatorModelLoaded()) {
                        punctuator = new RecasepuncPunctuator(callable.getPunctuator(), PunctuationParams.DEFAULT_BERT);
                    } else {
                        punctuator = new STTextTimePunctuator(PunctuationParams.DEFAULT_TIME);
                    }
                } else {
                    punctuator = new STTextTimePunctuator(PunctuationParams.NO_PUNCTUATION);
                }
            }

            return punctuator;
        }


        /**
         * Punctuation params are always parsed here, so a statement with no algorithm gets TIME
         * with default delays. punctuatedTranscriptFile stays null without TO.
         */
        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement.getParameter("explainedJsonFile").getValue(), dslStatement.getParameter("punctuatedTextFile").getValue(), dslStatement.getModifier("APPEND").isPresent(), parsePunctuationParams(dslStatement));
        }


        /**
         * Reads the explained JSON file, deserializes it into TranscribeExplained, punctuates its
         * words and returns the text. It also writes the text to the TO file when one was given. A
         * missing source file raises IOException before anything is read.
         */
        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            SLOperationLogger.setCurrentSession(session);

            PunctuationParams punctuationParams = definition.punctuationParams;

            TranscribeExplained transcribeExplained = null;

            try (FileSystem fileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, definition.explainedJsonFile)) {
                if (!fileSystem.exists(definition.explainedJsonFile)) {
                    throw new IOException("File '" + definition.explainedJsonFile + "' doesn't exist.");
                }

                try (InputStream is = fileSystem.open(definition.explainedJsonFile);
                     InputStreamReader reader = new InputStreamReader(new BufferedInputStream(is), StandardCharsets.UTF_8)) {
                    if (is instanceof SLFileInputStream) {
                        ((SLFileInputStream) is).setVerbose(false);
                    }

                    // Each chunk copies exactly charsRead characters. Characters past that count
                    // in the buffer are left over from earlier reads and must not be appended.
                    StringBuilder sb = new StringBuilder();
                    int charsRead;
                    char[] buffer = new char[1024];
                    // The whole file is read into memory, as UTF-8, before parsing.
                    while((charsRead = reader.read(buffer)) != -1) {
                        for (int i = 0; i < charsRead; i++) {
                            sb.append(buffer[i]);
                        }
                    }

                    // The file holds only the words array, so wrap it into an object.
                    sb.insert(0, "{\n\"words\":\n");
                    // Example: a file holding [ {word 1}, {word 2} ] becomes { "words": [ {word
                    // 1}, {word 2} ] }. This is an object with the words property that
                    // TranscribeExplained is deserialized from.
                    sb.append("}\n");

                    transcribeExplained = STTextModelUtils.getJsonSerializer().
                            deserialize(TranscribeExplained.class, sb.toString());
                }
            }

            // parsePunctuationParams only yields TIME or BERT, so the BERT fallback argument is
            // not reached here. An explicit BERT still throws when no punctuator model is loaded.
            STTextPunctuator punctuator = createPunctuator(callable, punctuationParams, BERT);

            SLOperationLogger.log("Punctuation params: " + punctuator.getPunctuationParams().toString() + "\n");

            STTextPunctuator.PunctuatedText punctuatedText = punctuator.punctuate(transcribeExplained.getWords(), true);

            // An existing output file is refused without APPEND. With APPEND the text goes
            // directly after the existing content, with no separator. getBytes() uses the platform
            // default charset, while the source was read as UTF-8.
            if (definition.punctuatedTranscriptFile != null) {
                try (FileSystem outputFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, definition.punctuatedTranscriptFile)) {
                    boolean exists = outputFileSystem.exists(definition.punctuatedTranscriptFile);
                    if (!definition.append && exists) {
                        throw new IOException("File '" + definition.punctuatedTranscriptFile + "' already exist.");
                    }
                    try (OutputStream os = exists ? outputFileSystem.append(definition.punctuatedTranscriptFile) : outputFileSystem.openForWrite(definition.punctuatedTranscriptFile);
                         BufferedOutputStream bos = new BufferedOutputStream(os)) {
                        bos.write(punctuatedText.getText().getBytes());
                    }
                }
            }

            return new SLResponse(punctuatedText.getText());
        }


        /**
         * punctuatedTranscriptFile is null when TO was not given. punctuationParams is never null,
         * because convertDslToSl always parses it.
         */
        public static class Definition extends AbstractSLStatement
        {

            private final String explainedJsonFile;
            private final String punctuatedTranscriptFile;
            private final boolean append;
            private PunctuationParams punctuationParams;


            protected Definition(String explainedJsonFile, String punctuatedTranscriptFile, boolean append, PunctuationParams punctuationParams)
            {
                super(NAME);

                this.explainedJsonFile = explainedJsonFile;
                this.punctuatedTranscriptFile = punctuatedTranscriptFile;
                this.append = append;
                this.punctuationParams = punctuationParams;
            }
        }
    }


    /**
     * TRANSCRIBE FROM AUDIO command. It transcribes a live audio stream opened on the session's
     * side, either blocking until the run ends or returning at once in background mode. Output
     * goes to the session or the server log, to an optional transcript file, and optionally to a
     * WAV copy of the input.
     */
    public static class STTextTranscribeFromAudioOperation<T extends STText> extends AbstractSTTextOperation<T>
    {

        public static final String NAME = "transcribe from audio";

        public STTextTranscribeFromAudioOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("TRANSCRIBE FROM AUDIO");

            syntax.addModifier(new Modifier("TYPE").addParameter(new StringParameter("type")).setRequired(false));

            syntax.addModifier(new CompoundModifier("ToCompound").
                    addModifier(new Modifier("TO").addParameter(new SLFilePathParameter("transcript file"))).
                    addModifier(new Modifier("APPEND").setRequired(false)).setRequired(false));


            syntax.addModifier(new ChoiceModifier("EXPLAIN_PUNCT").setRequired(false).
                    addModifier(new Modifier("EXPLAIN")).
                    addModifier(STTextPunctuateOperation.createPunctuationCompound())
            );

            // An absent MAX DURATION becomes 0, which doInvoke treats as 'no duration given' when
            // it checks foreground runs.
            syntax.addModifier(new Modifier("MAX DURATION").addParameter(new IntegerParameter("seconds").setName("maxDurationSeconds")).setRequired(false));
            syntax.addModifier(new Modifier("END PHRASE").addParameter(new StringParameter("phrase").setName("endPhrase")).setRequired(false));
            // A given id is prefixed with the owner name in doInvoke; without one, a random UUID
            // takes its place.
            syntax.addModifier(new Modifier("CONVERSATION ID").addParameter(new StringParameter("id").setName("conversationId")).setRequired(false));
            syntax.addModifier(new CompoundModifier("WITH_SOURCE").addModifier(new Modifier("WITH SOURCE")).addModifier(new AtModifier()).addParameter(new SLFilePathParameter("wavFile")).setRequired(false));
            syntax.addModifier(new Modifier("IN BACKGROUND").setRequired(false));

            // WORD COUNT is accepted only inside NOTIFY INTERVAL. Absent values become 0 and -1 in
            // convertDslToSl.
            syntax.addModifier(new CompoundModifier("NOTIFY_COMPOUND").
                    addModifier(new Modifier("NOTIFY INTERVAL").
                            addParameter(new IntegerParameter("seconds").setName("notifyIntervalSeconds"))).
                    addModifier(new Modifier("WORD COUNT").
                            addParameter(new IntegerParameter("word count").setName("notifyWordCount")).setRequired(false)).
                    setRequired(false));

            syntax.setDescription("Transcribes audio captured from microphone.\n\n" +
                    "If TYPE is specified it will be automatically attached to all Audio Dispatches with specified type.\n\n" +
                    "Transcript will be stopped after max duration or after end phrase if specified. Otherwise it can be stopped\n" +
                    "using stop audio transcript command.\n\n" +
                    "Parameters:\n\n" +
                    "   type '<type>'          - type of conversation, will be auto attached to Audio Dispatch with the same type\n" +
                    "   to '<transcript file>' - write transcript to specified file\n" +
                    "   explain                - write explained transcript\n" +
                    "   max duration <seconds> - stop transcript after specified time\n" +
                    "   end phrase '<phrase>'  - stop after this phrase\n" +
                    "   conversation id '<id>' - conversation id\n" +
                    "   with source '<wavFile>'- saves input audio to specified wav file\n" +
                    "   in background          - runs command in background\n" +
                    "   notify interval <secs> - raises [event.audio.Transcript] event after each specified interval\n" +
                    "   word count <count>     - sends specified number of words in notify event [event.audio.Transcript]\n" +
                    STTextPunctuateOperation.getPunctuationHelp(true));
            syntax.setExamples("" +
                    "transcribe from audio with smart punctuation end phrase 'end'\n" +
                    "transcribe from audio with smart punctuation new line delay 2000 end phrase 'end'\n" +
                    "transcribe from audio in background\n" +
                    "transcribe from audio with smart punctuation collection time 5000 in background\n" +
                    "transcribe from audio with smart punctuation collection time 5000 with source at '/tmp/source.wav' in background" +
                    "");
        }

        /**
         * Defaults: maxDurationSeconds 0, notifyIntervalSeconds 0, notifyWordCount -1. String
         * options stay null when absent. Punctuation params are parsed only when a punctuation
         * trigger was given, otherwise null.
         */
        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(
                    dslStatement.getParameter("transcript file").getValue(),
                    dslStatement.getModifier("APPEND").isPresent(),
                    dslStatement.getParameter("type").getValue(),
                    dslStatement.getModifier("EXPLAIN").isPresent(),
                    dslStatement.getParameter("maxDurationSeconds").getValue(0),
                    dslStatement.getParameter("endPhrase").getValue(),
                    dslStatement.getParameter("conversationId").getValue(),
                    dslStatement.getParameter("wavFile").getValue(),
                    dslStatement.getModifier("IN BACKGROUND").isPresent(),
                    dslStatement.getParameter("notifyIntervalSeconds").getValue(0),
                    dslStatement.getParameter("notifyWordCount").getValue(-1),
                    STTextPunctuateOperation.isPunctuationEnabled(dslStatement) ? STTextPunctuateOperation.parsePunctuationParams(dslStatement) : null
            );
        }

        /**
         * The order matters. Validate options and id uniqueness; open the transcript target; probe
         * and then create the recognizer for the stream's actual format; build the task and wire
         * its listeners; register and start it. Then either return the stream format (background)
         * or wait for completion (foreground). On a normal end, the task-finish consumer closes
         * the transcript output. If anything throws before this method returns, the catch block
         * closes what was opened.
         */
        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            // A foreground run needs a stop condition: a non-zero max duration or a non-blank end
            // phrase. With no options and no IN BACKGROUND the call fails; with end phrase 'end'
            // it passes. Background runs may have neither and are ended with STOP AUDIO
            // TRANSCRIPT.
            if (!definition.inBackground && definition.maxDurationSeconds == 0 && (definition.endPhrase == null || definition.endPhrase.trim().length() == 0)) {
                throw new Exception("Duration or end phrase should be specified for non background mode.");
            }

            // Ids are namespaced by owner: owner user1 with CONVERSATION ID 'c1' gives 'user1:c1',
            // so different users can use the same short id. Stop and describe commands take the
            // full prefixed id.
            String conversationId = session.getOwnerName() + ":" + (definition.conversationId != null ? definition.conversationId : UUID.randomUUID().toString());
            // A repeated id among the running background tasks is rejected before any file,
            // recognizer or stream is opened.
            if (callable.listBackgroundTasksIds().contains(conversationId)) {
                throw new Exception("Conversation with ID " + conversationId + " already exist.");
            }

            STTextTranscribeTask.ConversationId omfTranscribeTaskId = new STTextTranscribeTask.ConversationId(conversationId, definition.type, session.getOwnerName(), session.getSLSessionName(), session.getSLSessionData().getSLFileSessionContext());

            // The log helpers prefix every message with the conversation id and trim it.
            // logAndSlangMessage sends the same text to the session and to the log.
            Consumer<String> log = (message) -> Trace.logInfo(STTextTranscribeFromAudioOperation.class, omfTranscribeTaskId.getId() + ": " + message.trim());

            Consumer<String> error = (message) -> Trace.logError(STTextTranscribeFromAudioOperation.class, omfTranscribeTaskId.getId() + ": " + message.trim());

            Consumer<String> slangMessage = (message) -> raiseSLMessage(message, session);

            Consumer<String> logAndSlangMessage = (message) -> {
                slangMessage.accept(message);
                log.accept(message);
            };

            FileSystem resultFileFileSystem = null;
            OutputStream resultFileOutputStream = null;
            File resultTmpFile = null;
            // Requested capture format: signed 16-bit PCM at 8000 Hz, mono, 2-byte frames, 8000
            // frames per second, little-endian. The stream reports its actual format after open(),
            // and everything later uses that actual format.
            javax.sound.sampled.AudioFormat audioFormatSuggested = new javax.sound.sampled.AudioFormat(javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED, 8000, 16, 1, 2, 8000, false);
            Recognizer recognizer = null;
            SLAudioInputStream is = null;
            STTextTranscribeTask sttextTranscribeTask = null;
            // Raw audio is kept in memory for the whole run and is only written out as WAV when
            // the task finishes.
            ByteArrayOutputStream resultWavBytes = new ByteArrayOutputStream();

            try {
                if (definition.resultTranscriptFile != null) {
                    // For sessions whose component name contains the tested marker, the transcript
                    // goes to a local temp file that is copied to the target when the task
                    // finishes. All other sessions write to the target directly.
                    if (!session.getComponentName().contains("quilt")) {
                        resultFileFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, definition.resultTranscriptFile);

                        // A failing existence check is ignored, so the file is treated as absent
                        // and opened with openForWrite.
                        boolean exists = false;
                        try {
                            exists = resultFileFileSystem.exists(definition.resultTranscriptFile);
                        } catch (Exception e) {
                            // Ignore.
                        }
                        if (exists && !definition.append) {
                            throw new IOException("Result file '" + definition.resultTranscriptFile + "' already exist, but APPEND option is not specified.");
                        }
                        resultFileOutputStream = exists ? resultFileFileSystem.append(definition.resultTranscriptFile) : resultFileFileSystem.openForWrite(definition.resultTranscriptFile);
                        if (resultFileOutputStream instanceof SLFileOutputStream) {
                            ((SLFileOutputStream) resultFileOutputStream).setVerbose(false);
                        }
                    } else {
                        // The temp file name is 'sttext_' plus the conversation id, followed by
                        // the random part File.createTempFile adds, with an empty suffix.
                        resultTmpFile = File.createTempFile("sttext_" + omfTranscribeTaskId.getId(), "");
                        // Deleted after the copy; deleteOnExit catches a run that never finishes.
                        resultTmpFile.deleteOnExit();

                        resultFileOutputStream = new FileOutputStream(resultTmpFile);
                    }
                }

                // Effectively final copies for the finish consumer, which closes these after the
                // task ends.
                FileSystem finalResultFileFileSystem = resultFileFileSystem;
                OutputStream finalResultFileOutputStream = resultFileOutputStream;
                // Checks that a recognizer can be created before the audio stream is opened.
                recognizer = callable.createRecognizer(audioFormatSuggested.getSampleRate());
                // The probe recognizer is released at once. The real recognizer is created once
                // the stream reports its actual sample rate.
                recognizer.close();
                recognizer = null;

                logAndSlangMessage.accept("\nOpening audio stream on " + session.getSLSessionData().getSLFileSessionContext().name() + " side in format " + audioFormatSuggested + "...\n\n");

                is = (SLAudioInputStream) new SLAudioInputStreamFactory().create(session, audioFormatSuggested);
                // The conversation id doubles as the stream's unique id.
                is.setUniqueStreamId(conversationId);
                is.open();
                // The recognizer, the task, the WAV header and the background response all use
                // this actual format rather than the requested one.
                AudioFormat actualAudioFormat = is.getAudioFormat();

                logAndSlangMessage.accept("\nAudio stream opened in format " + actualAudioFormat + "...\n\n");

                recognizer = callable.createRecognizer(actualAudioFormat.getSampleRate());

                // Without requested punctuation, NO_PUNCTUATION with a BERT fallback is passed,
                // and createPunctuator decides the punctuator from those. A requested BERT without
                // a loaded model throws here, and the catch block then closes the opened stream.
                STTextPunctuator punctuator = STTextPunctuateOperation.createPunctuator(callable, definition.punctuationParams != null ? definition.punctuationParams : PunctuationParams.NO_PUNCTUATION, BERT);
                if (punctuator != null) {
                    SLOperationLogger.log("Punctuation params: " + punctuator.getPunctuationParams().toString() + "\n");
                }

                // After this point, on the normal path, nothing in this method closes the
                // recognizer or the stream; only the failure catch does.
                sttextTranscribeTask = new STTextTranscribeTask(omfTranscribeTaskId, recognizer, is, new STText.AudioFormat(actualAudioFormat), callable, punctuator);
                sttextTranscribeTask.setEndPhrase(definition.endPhrase);
                sttextTranscribeTask.setMaxDuration(definition.maxDurationSeconds);
                // An interval of 0 and a word count of -1 are the 'not given' values produced by
                // convertDslToSl.
                sttextTranscribeTask.setNotifyOptions(definition.notifyIntervalSeconds, definition.notifyWordCount);
                if (resultFileOutputStream != null) {
                    sttextTranscribeTask.setTranscriptFile(definition.resultTranscriptFile, resultFileOutputStream, definition.explain);
                }
                // Bytes are only buffered when WITH SOURCE was given. Each chunk's size arrives as
                // a number and is narrowed with intValue().
                if (definition.wavFile != null) {
                    sttextTranscribeTask.setOnNewBytesListener((buffer, size) -> {
                        resultWavBytes.write(buffer, 0, size.intValue());
                    });
                }

                File finalResultTmpFile = resultTmpFile;
                // Runs when the task finishes, in this order: save the WAV copy, close the
                // transcript stream (after ending the explained JSON array), close its file
                // system, then copy the temp transcript to the target. A failure while saving the
                // WAV or copying is logged and does not stop later steps. An IOException from
                // closing the streams ends the consumer and is only logged.
                sttextTranscribeTask.addOnTaskFinishConsumer((id) -> {
                    try {
                        if (definition.wavFile != null) {
                            // The extension check ignores case: a name ending in '.WAV' is kept,
                            // while '/tmp/a' becomes '/tmp/a.wav'. The new name is stored back
                            // into the Definition.
                            if (!definition.wavFile.toLowerCase().endsWith(".wav")) {
                                definition.wavFile = definition.wavFile + ".wav";
                            }

                            FileSystem wavFileSystem = null;
                            OutputStream wavFileOutputStream = null;
                            try {
                                Thread.sleep(500);

                                if (!definition.inBackground) {
                                    // Session messages about the WAV file are sent only in
                                    // foreground mode; the log always gets them.
                                    slangMessage.accept("\n\nSaving result to WAV file " + definition.wavFile);
                                }
                                log.accept("Saving result to WAV file " + definition.wavFile);

                                wavFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, definition.wavFile);
                                wavFileOutputStream = wavFileSystem.openForWrite(definition.wavFile);
                                if (wavFileOutputStream instanceof SLFileOutputStream) {
                                    ((SLFileOutputStream) wavFileOutputStream).setVerbose(false);
                                }
                                // The WAV is written in one go from the in-memory buffer, with a
                                // header describing the actual stream format.
                                WavFileWriter.writeWavFile(wavFileOutputStream, actualAudioFormat, resultWavBytes.toByteArray());

                                if (!definition.inBackground) {
                                    raiseSLMessage("\n\nWAV file saved to " + definition.wavFile + "\n", session);
                                }
                                log.accept("WAV file saved to " + definition.wavFile);
                            } catch (Exception e) {
                                log.accept("Failed to write WAV file: " + e.toString());
                                Trace.logException(this, e, true);

                                if (!definition.inBackground) {
                                    slangMessage.accept("Failed to write WAV file: " + e.toString());
                                }
                            } finally {
                                if (wavFileOutputStream != null) {
                                    wavFileOutputStream.close();
                                }
                                if (wavFileSystem != null) {
                                    wavFileSystem.close();
                                }
                            }
                        }

                        if (finalResultFileOutputStream != null) {
                            log.accept("Closing result file for transcript");
                            // In explain mode the JSON array is closed here even when no words
                            // were written. The file transcription path closes it only when at
                            // least one word exists.
                            if (definition.explain) {
                                finalResultFileOutputStream.write("\n]\n".getBytes());
                            }
                            finalResultFileOutputStream.close();
                        }

                        if (finalResultFileFileSystem != null) {
                            finalResultFileFileSystem.close();
                        }

                        // In the temp-file branch the target is opened with openForWrite whatever
                        // APPEND says. The temp file is deleted only after a successful copy;
                        // otherwise deleteOnExit removes it when the JVM exits.
                        if (finalResultTmpFile != null) {
                            FileSystem fileSystem = null;
                            OutputStream os = null;
                            try {
                                Thread.sleep(500);

                                log.accept("Saving result words to file " + definition.resultTranscriptFile);

                                fileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, definition.resultTranscriptFile);
                                os = fileSystem.openForWrite(definition.resultTranscriptFile);
                                if (os instanceof SLFileOutputStream) {
                                    ((SLFileOutputStream) os).setVerbose(false);
                                }
                                try (FileInputStream fis = new FileInputStream(finalResultTmpFile)) {
                                    FileIOUtils.copy(fis, os);
                                }
                                log.accept("Result file saved to " + definition.resultTranscriptFile);
                                finalResultTmpFile.delete();
                            } catch (Exception e) {
                                log.accept("Failed to write result text file: " + e.toString());
                                Trace.logException(this, e, true);
                            } finally {
                                if (os != null) {
                                    os.close();
                                }
                                if (fileSystem != null) {
                                    fileSystem.close();
                                }
                            }
                        }
                    } catch (IOException e) {
                        Trace.logException(this, e, true);
                    }
                });

                // In background mode, task errors and output go only to the server log, because
                // this method has already answered the caller.
                if (definition.inBackground) {
                    sttextTranscribeTask.setOnExceptionMessage((message) -> error.accept(": ERROR: " + message));

                    if (definition.explain) {
                        // Explain mode logs each non-empty batch of words as JSON. A final empty
                        // batch with finish set logs nothing, and serialization errors are logged
                        // as exceptions.
                        sttextTranscribeTask.addOnNewWordsListener((words, totalProcessedBytes, finish) -> {
                            if (words.size() > 0 || finish) {
                                try {
                                    if (words.size() > 0) {
                                        log.accept(STTextModelUtils.getJsonSerializer().serialize(words));
                                    }
                                } catch (SerializerException e) {
                                    Trace.logException(this, e, true);
                                }
                            }
                        });
                    } else {
                        // Non-explain mode logs each punctuated text the task produces; null texts
                        // are skipped.
                        sttextTranscribeTask.addOnPunctuatedTextListener((text, totalProcessedBytes, finish) -> {
                            if (text != null) {
                                log.accept(text.getText());
                            }
                        });
                    }
                } else {
                    // In foreground mode, task errors and output are sent to the session instead
                    // of the log.
                    sttextTranscribeTask.setOnExceptionMessage((message) -> raiseSLMessage("\n\n" + message + "\n\n", true, session));

                    if (definition.explain) {
                        sttextTranscribeTask.addOnNewWordsListener((words, totalProcessedBytes, finish) -> {
                            if (words.size() > 0 || finish) {
                                try {
                                    if (words.size() > 0) {
                                        slangMessage.accept(STTextModelUtils.getJsonSerializer().serialize(words));
                                    }
                                } catch (Exception e) {
                                    // Ignore.
                                }
                            }
                        });
                    } else {
                        sttextTranscribeTask.addOnPunctuatedTextListener((text, totalProcessedBytes, finish) -> {
                            if (text != null) {
                                slangMessage.accept(text.getText());
                            }
                        });
                    }

                    // The interrupt listener ends the task when the session is interrupted and
                    // then clears itself. This assumes the session is an AbstractMFSession.
                    STTextTranscribeTask finalTask = sttextTranscribeTask;
                    ((AbstractMFSession) session).setInterruptListener(() -> {
                        finalTask.finishTask();

                        ((AbstractMFSession) session).setInterruptListener(null);
                    });
                }

                // Sent before the task starts, so the prompt reaches the user as capture begins.
                slangMessage.accept("\nStart speaking now\n\n");

                // Registered before start, so the id is listed as soon as audio flows and STOP
                // AUDIO TRANSCRIPT can find it.
                callable.addServiceBackgroundTask(sttextTranscribeTask);
                sttextTranscribeTask.start();

                if (definition.inBackground) {
                    log.accept("Run audio stream in background");

                    // The background response is JSON with conversationId and the actual stream
                    // format. For the requested format that is encoding PCM_SIGNED, sampleRate
                    // 8000.0, sampleSizeInBits 16, channels 1, frameSize 2, frameRate 8000.0 and
                    // bigEndian false. On a fresh map, putIfAbsent behaves like put.
                    Map<String, Object> response = new HashMap<>();
                    response.putIfAbsent("conversationId", sttextTranscribeTask.getId());
                    response.putIfAbsent("encoding", actualAudioFormat.getEncoding().toString());
                    response.putIfAbsent("sampleRate", actualAudioFormat.getSampleRate());
                    response.putIfAbsent("sampleSizeInBits", actualAudioFormat.getSampleSizeInBits());
                    response.putIfAbsent("channels", actualAudioFormat.getChannels());
                    response.putIfAbsent("frameSize", actualAudioFormat.getFrameSize());
                    response.putIfAbsent("frameRate", actualAudioFormat.getFrameRate());
                    response.putIfAbsent("bigEndian", actualAudioFormat.isBigEndian());

                    return new SLResponse(STTextModelUtils.getJsonSerializer().withPrettyPrint(true).serialize(response));
                } else {
                    log.accept("Waiting for completion of audio stream");

                    // Foreground mode blocks here until the task ends, then sends a final message
                    // and an empty response.
                    sttextTranscribeTask.waitForCompletion(0);

                    raiseSLMessage("\n\nFinished\n\n", session);

                    return new SLResponse();
                }
            } catch (Exception e) {
                // Failure cleanup. It closes the recognizer, the stream and the transcript output,
                // ends the task, removes it from the service so the id can be used again, and
                // rethrows the original exception.
                if (recognizer != null) {
                    recognizer.close();
                }
                if (is != null) {
                    is.close();
                }
                if (resultFileOutputStream != null) {
                    resultFileOutputStream.close();
                }
                if (resultFileFileSystem != null) {
                    resultFileFileSystem.close();
                }
                if (sttextTranscribeTask != null) {
                    sttextTranscribeTask.finishTask();
                    callable.removeServiceBackgroundTask(sttextTranscribeTask.getId());
                }

                throw e;
            }
        }

        /**
         * wavFile is not final because the finish consumer appends '.wav' to it.
         * maxDurationSeconds 0 and notifyWordCount -1 mean not given.
         */
        public static class Definition extends AbstractSLStatement
        {

            private String resultTranscriptFile;
            private boolean append;
            private String type;
            private boolean explain;
            private int maxDurationSeconds;
            private String endPhrase;
            private String conversationId;
            private String wavFile;
            private boolean inBackground;
            private final int notifyIntervalSeconds;
            private final int notifyWordCount;
            private final PunctuationParams punctuationParams;


            protected Definition(String resultTranscriptFile, boolean append, String type, boolean explain, int maxDurationSeconds, String endPhrase, String conversationId, String wavFile, boolean inBackground, int notifyIntervalSeconds, int notifyWordCount, PunctuationParams punctuationParams)
            {
                super(NAME);

                this.resultTranscriptFile = resultTranscriptFile;
                this.append = append;
                this.type = type;
                this.explain = explain;
                this.maxDurationSeconds = maxDurationSeconds;
                this.endPhrase = endPhrase;
                this.conversationId = conversationId;
                this.wavFile = wavFile;
                this.inBackground = inBackground;
                this.notifyIntervalSeconds = notifyIntervalSeconds;
                this.notifyWordCount = notifyWordCount;
                this.punctuationParams = punctuationParams;
            }
        }
    }


    /**
     * LIST AUDIO TRANSCRIPTS. Each row describes one background task of the service, and every
     * task is cast to STTextTranscribeTask.
     */
    public static class STTextListAudioTranscriptsOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "list audio transcripts";

        public STTextListAudioTranscriptsOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("LIST AUDIO TRANSCRIPTS");

            syntax.setDescription("Returns list of active audio transcripts.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition();
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            List<ServiceBackgroundTask> tasks = callable.listBackgroundTasks();

            // Twelve columns, all declared as String. The values added for each task follow the
            // same order.
            RowSet rowSet = new RowSet(
                    new RowMetaData().addColumn("Conversation ID", String.class).
                            addColumn("UserName", String.class).
                            addColumn("Type", String.class).
                            addColumn("SL Session Name", String.class).
                            addColumn("Started At", String.class).
                            addColumn("Duration(seconds)", String.class).
                            addColumn("Words Count", String.class).
                            addColumn("Total Bytes", String.class).
                            addColumn("Sample Rate", String.class).
                            addColumn("Source", String.class).
                            addColumn("Audio Dispatch Count", String.class).
                            addColumn("Notify Interval(sec)", String.class));

            // Duration is converted from milliseconds to whole seconds by truncation, e.g. 65432
            // becomes 65. Sample rate shows 'n/a' until the task has an audio format. Source is
            // the file session context name in lower case.
            for (ServiceBackgroundTask task : tasks)
            {
                ConversationId omfTranscribeTaskId = ((STTextTranscribeTask) task).getConversationId();
                AudioInfo audioInfo = ((STTextTranscribeTask) task).getAudioInfo();

                rowSet.addToRowSet(
                        omfTranscribeTaskId.getId(),
                        omfTranscribeTaskId.getUsername(),
                        omfTranscribeTaskId.getType() != null ? omfTranscribeTaskId.getType() : "",
                        omfTranscribeTaskId.getSlSessionName(),
                        formatDate(audioInfo.getStartedAt()),
                        (int) (audioInfo.getDuration() / 1000),
                        audioInfo.getWordsCount(),
                        convertToBestEvent(audioInfo.getTotalBytesRead(), BYTES),
                        audioInfo.getAudioFormat() != null ? audioInfo.getAudioFormat().getSampleRate() : "n/a",
                        omfTranscribeTaskId.getSlFileSessionContext().name().toLowerCase(),
                        ((STTextTranscribeTask) task).getAudioDispatches().size(),
                        ((STTextTranscribeTask) task).getAudioInfo().getNotifyIntervalSeconds()
                );
            }

            return new SLResponse(rowSet);
        }

        public static class Definition extends AbstractSLStatement
        {
            protected Definition()
            {
                super(NAME);
            }
        }
    }


    /**
     * DESCRIBE AUDIO TRANSCRIPT. Shows name/value rows for one task, found by its full
     * conversation id.
     */
    public static class STTextDescribeAudioTranscriptOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "describe audio transcript";

        public STTextDescribeAudioTranscriptOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("DESCRIBE AUDIO TRANSCRIPT").addActionParameter(new StringParameter("conversationId").setCompletionAdviser(new STTextAudioTranscriptCompletionAdviser()));

            syntax.setDescription("Describes specified audio transcript.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement.getParameter("conversationId").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            // The id must be the full owner-prefixed id; the completion adviser offers exactly
            // these ids.
            STTextTranscribeTask task = (STTextTranscribeTask) callable.getBackgroundTask(definition.conversationId);
            if (task == null) {
                throw new Exception("Audio transcript with ID " + definition.conversationId + " not found.");
            }

            RowSet rowSet = new RowSet(new RowMetaData().addColumn("Name", String.class).addColumn("Value", String.class));

            AudioInfo audioInfo = task.getAudioInfo();

            rowSet.addToRowSet("Conversation Id", task.getConversationId().getId());
            rowSet.addToRowSet("User Name", task.getConversationId().getUsername());
            rowSet.addToRowSet("Type", task.getConversationId().getType() != null ? task.getConversationId().getType() : "");
            rowSet.addToRowSet("SL Session Name", task.getConversationId().getSlSessionName());
            rowSet.addToRowSet("Stop After Seconds", audioInfo.getMaxDurationSeconds());
            rowSet.addToRowSet("End Phrase", audioInfo.getEndPhrase() != null ? audioInfo.getEndPhrase() : "n/a");
            rowSet.addToRowSet("Started At", formatDate(audioInfo.getStartedAt()));
            rowSet.addToRowSet("Duration Seconds", (int) (audioInfo.getDuration() / 1000));
            rowSet.addToRowSet("Word Count", audioInfo.getWordsCount());
            rowSet.addToRowSet("Transcript Size", convertToBestEvent(audioInfo.getTotalBytesRead(), BYTES));
            // The 'Audio Format' row holds only the sample rate, or 'n/a' before a format is
            // known.
            rowSet.addToRowSet("Audio Format", audioInfo.getAudioFormat() != null ? audioInfo.getAudioFormat().getSampleRate() : "n/a");
            rowSet.addToRowSet("Session Context", task.getConversationId().getSlFileSessionContext().name().toLowerCase());
            rowSet.addToRowSet("Audio Dispatch Count", task.getAudioDispatches().size());
            // Comma-joined names of the attached audio dispatches; an empty string when there are
            // none.
            rowSet.addToRowSet("Audio Dispatches", task.getAudioDispatches().stream().map((ad) -> ad.getAudioDispatchConfiguration().getName()).collect(Collectors.joining(",")));
            rowSet.addToRowSet("Notify Interval(seconds)", audioInfo.getNotifyIntervalSeconds());
            rowSet.addToRowSet("Notify Word Count", audioInfo.getNotifyWordCount());
            rowSet.addToRowSet("Notify Event", "event.audio.Transcript");

            return new SLResponse(rowSet);
        }

        public static class Definition extends AbstractSLStatement
        {

            private String conversationId;


            protected Definition(String conversationId)
            {
                super(NAME);

                this.conversationId = conversationId;
            }
        }
    }


    /**
     * Offers the ids of running tasks wrapped in single quotes, ready to use as a string
     * parameter. Matching is case-sensitive.
     */
    public static class STTextAudioTranscriptCompletionAdviser extends AbstractServiceCompletionAdviser<STText>
    {

        public boolean isCaseSensitive()
        {
            return true;
        }

        @Override
        protected List<String> doGetCompletions(STText callable, String script, String scriptUpper, MFSession session)
        {
            return callable.listBackgroundTasks().stream().map((t) -> "'" + t.getId() + "'").collect(Collectors.toList());
        }
    }


    /**
     * STOP AUDIO TRANSCRIPT. Removes the task from the service, then finishes it.
     */
    public static class STTextStopAudioTranscriptOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "stop audio transcript";

        public STTextStopAudioTranscriptOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("STOP AUDIO TRANSCRIPT").addActionParameter(new StringParameter("conversationId").setCompletionAdviser(new STTextAudioTranscriptCompletionAdviser()));

            syntax.setDescription("Stops specified audio transcript.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement.getParameter("conversationId").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            // Removal comes first, so the id no longer counts as taken once the call returns. An
            // unknown id raises an exception and nothing is finished.
            ServiceBackgroundTask task = callable.removeServiceBackgroundTask(definition.conversationId);
            if (task == null) {
                throw new Exception("Audio transcript with ID " + definition.conversationId + " not found.");
            }

            task.finishTask();

            return new SLResponse();
        }

        public static class Definition extends AbstractSLStatement
        {

            private String conversationId;


            protected Definition(String conversationId)
            {
                super(NAME);

                this.conversationId = conversationId;
            }
        }
    }


    /**
     * CREATE TRANSCRIPT COLLECTION. Delegates to a TranscriptCollectionHelper built from the call
     * context; the name must be an identifier.
     */
    public static class STTextCreateTranscriptCollectionOperation<T extends STText> extends AbstractSTTextOperation<T>
    {

        public static final String NAME = "create transcript collection";

        public STTextCreateTranscriptCollectionOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("CREATE TRANSCRIPT COLLECTION").addActionParameter(new IdentifierParameter("name"));

            syntax.setDescription("Create transcript collection with specified name.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement.getParameter("name").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            TranscriptCollectionHelper transcriptCollectionHelper = new TranscriptCollectionHelper(callContext);

            transcriptCollectionHelper.createTranscriptCollection(definition.collectionName);

            return new SLResponse();
        }

        public static class Definition extends AbstractSLStatement
        {

            private final String collectionName;


            protected Definition(String collectionName)
            {
                super(NAME);

                this.collectionName = collectionName;
            }
        }
    }


    public static class STTextDropTranscriptCollectionOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "drop transcript collection";

        /**
         * Completes collection names from the helper. Any failure yields an empty list, so
         * completion never raises.
         */
        public static class TranscriptCollectionCompletionAdviser<T> implements CompletionAdviser<ServiceContext>
        {

            @Override
            public List<String> getCompletions(String script, String scriptUpper, ServiceContext service, MFSession session)
            {
                try {
                    return new TranscriptCollectionHelper(service).listTranscriptCollections();
                } catch (Exception e) {
                    return new ArrayList<>();
                }
            }

            public boolean isCaseSensitive()
            {
                return true;
            }
        }


        public STTextDropTranscriptCollectionOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("DROP TRANSCRIPT COLLECTION").addActionParameter(new IdentifierParameter("name").setCompletionAdviser(new TranscriptCollectionCompletionAdviser<>()));

            syntax.setDescription("Drop transcript collection with specified name.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement.getParameter("name").getValue());
        }

        /**
         * Dropping goes through the same helper as creation and listing.
         */
        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            TranscriptCollectionHelper transcriptCollectionHelper = new TranscriptCollectionHelper(callContext);

            transcriptCollectionHelper.dropTranscriptCollection(definition.collectionName);

            return new SLResponse();
        }

        public static class Definition extends AbstractSLStatement
        {

            private final String collectionName;


            protected Definition(String collectionName)
            {
                super(NAME);

                this.collectionName = collectionName;
            }
        }
    }


    public static class STTextListTranscriptCollectionsOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "list transcript collections";

        public STTextListTranscriptCollectionsOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("LIST TRANSCRIPT COLLECTIONS");

            syntax.setDescription("Returns list of transcript collections.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition();
        }

        /**
         * Each collection name becomes one row of a single-column table.
         */
        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            TranscriptCollectionHelper transcriptCollectionHelper = new TranscriptCollectionHelper(callContext);

            List<String> collections = transcriptCollectionHelper.listTranscriptCollections();

            RowSet rowSet = new RowSet(
                    new RowMetaData().addColumn("Name", String.class)
            );

            for (String collection : collections)
            {
                rowSet.addToRowSet(collection);
            }

            return new SLResponse(rowSet);
        }

        public static class Definition extends AbstractSLStatement
        {
            protected Definition()
            {
                super(NAME);
            }
        }
    }


    /**
     * ADD TRANSCRIPT. Transcribes the source file, then stores the plain text in the named
     * collection together with the source file's name, size and creation time.
     */
    public static class STTextAddTranscriptOperation<T extends STText> extends AbstractSTTextOperation<T>
    {

        public static final String NAME = "add transcript";

        public STTextAddTranscriptOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("ADD TRANSCRIPT");

            syntax.addModifier(new Modifier("COLLECTION").addParameter(new IdentifierParameter("collection")));
            syntax.addModifier(new Modifier("NAME").addParameter(new StringParameter("transcript name")));
            syntax.addModifier(new Modifier("SOURCE").addParameter(new SLFilePathParameter("source audio filename")));
            syntax.addModifier(new Modifier("CODEC ARGS").addParameter(new StringParameter("args").setName("codecArgs")).setRequired(false));

            syntax.setDescription("Transcribes a source audio file to text and adds the resulting text file to Transcript Collection in the session dataspace.\n" +
                    "The following file formats are supported: WAV, M3, MP4");
        }

        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(
                    dslStatement.getParameter("collection").getValue(),
                    dslStatement.getParameter("transcript name").getValue(),
                    dslStatement.getParameter("source audio filename").getValue(),
                    dslStatement.getParameter("codecArgs").getValue(null)
            );
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            // No transcript file, no APPEND, no type, no EXPLAIN, no RETAIN and no punctuation:
            // only the returned word list is used.
            TranscribeExplained transcriptExplained = transcribe(session, callable, definition.sourceAudioFilename, null, false, null, false, false, null, definition.codecArgs);
            // Words are joined with single spaces, with no punctuation or recasing; for example
            // 'hello' and 'world' give 'hello world'. Audio with no recognized words gives an
            // empty string.
            String transcription = transcriptExplained.getWords().stream().map((w) -> w.getWord()).collect(Collectors.joining(" "));


            // The source file system is opened again after transcription, just to read the file's
            // metadata.
            FileInfo sourceFileInfo;
            try (FileSystem fileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, definition.sourceAudioFilename)) {
                sourceFileInfo = fileSystem.getInfo(definition.sourceAudioFilename);
            }


            TranscriptCollectionHelper transcriptCollectionHelper = new TranscriptCollectionHelper(callContext);

            transcriptCollectionHelper.addTranscription(definition.collectionName, definition.transcriptName, transcription,
                    sourceFileInfo.getName(),
                    sourceFileInfo.getSize(),
                    sourceFileInfo.getCreationTime());

            return new SLResponse();
        }


        public static class Definition extends AbstractSLStatement
        {
            private final String collectionName;
            private final String transcriptName;
            private final String sourceAudioFilename;
            private String codecArgs;


            protected Definition(String collectionName, String transcriptName, String sourceAudioFilename, String codecArgs)
            {
                super(NAME);

                this.collectionName = collectionName;
                this.transcriptName = transcriptName;
                this.sourceAudioFilename = sourceAudioFilename;
                this.codecArgs = codecArgs;
            }
        }
    }


    /**
     * DESCRIBE TRANSCRIPT. Shows name/value rows for one transcript in a collection, as returned
     * by the helper.
     */
    public static class STTextDescribeTranscriptOperation<T extends STText> extends AbstractSTTextOperation<T>
    {

        public static final String NAME = "describe transcript";

        public STTextDescribeTranscriptOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("DESCRIBE TRANSCRIPT").addActionParameter(new StringParameter("transcript name"));

            syntax.addModifier(new CompoundModifier("AT_COLLECTION_COMPOUND").
                    addModifier(new AtModifier("AT_COLLECTION")).
                    addModifier(new Modifier("COLLECTION").addParameter(new IdentifierParameter("transcript collection").setCompletionAdviser(new STTextDropTranscriptCollectionOperation.TranscriptCollectionCompletionAdviser<>()))));

            syntax.setDescription("Describe transcript with specified name in specified transcript collection.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(
                    dslStatement.getParameter("transcript name").getValue(),
                    dslStatement.getParameter("transcript collection").getValue()
            );
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            TranscriptCollectionHelper transcriptCollectionHelper = new TranscriptCollectionHelper(callContext);

            TranscriptCollectionHelper.TranscriptMeta meta = transcriptCollectionHelper.describeTranscript(definition.collectionName, definition.transcriptName);

            // A null result means the collection has no transcript with that name.
            if (meta == null) {
                throw new Exception("Transcript with specified name not found.");
            }

            RowSet rowSet = new RowSet(new RowMetaData().addColumn("Name", String.class).addColumn("Value", String.class));

            rowSet.addToRowSet("Name", meta.getTrName());
            rowSet.addToRowSet("Size", SizeUnit.convertToBestFractional(meta.getTrSize(), BYTES).toStringWithPrecision(2));
            rowSet.addToRowSet("Timestamp", AbstractOperation.formatDateMillis(meta.getTrTimestamp().getTime()));
            rowSet.addToRowSet("Facets", FacetsUtils.facetsToString(meta.getTrMeta()));
            rowSet.addToRowSet("Aspects", FacetsUtils.aspectsToString(meta.getTrKeys()));
            rowSet.addToRowSet("Source", meta.getTrSource());
            // Source Date uses toString(), while Timestamp goes through formatDateMillis.
            rowSet.addToRowSet("Source Date", meta.getTrSourceDate().toString());
            rowSet.addToRowSet("Source Size", SizeUnit.convertToBestFractional(meta.getTrSourceSize(), BYTES).toStringWithPrecision(2));
            rowSet.addToRowSet("Source Type", meta.getTrSourceType());

            return new SLResponse(rowSet);
        }

        public static class Definition extends AbstractSLStatement
        {

            private final String collectionName;
            private final String transcriptName;


            protected Definition(String transcriptName, String transcriptCollectionName)
            {
                super(NAME);

                this.transcriptName = transcriptName;
                this.collectionName = transcriptCollectionName;
            }
        }
    }


    /**
     * ADD TRANSCRIPT FACET. Attaches key/value pairs to a transcript in a collection.
     */
    public static class STTextAddTranscriptFacetOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "add transcript facet";

        public STTextAddTranscriptFacetOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("ADD TRANSCRIPT FACET");

            syntax.addParameter(new SetParameter("FacetKeyValues", new StringParameter("key"), new StringParameter("value")));
            syntax.addModifier(new Modifier("TO").addParameter(new StringParameter("transcript name")));
            syntax.addModifier(new CompoundModifier("AT_COLLECTION_COMPOUND").
                    addModifier(new AtModifier("AT_COLLECTION")).
                    addModifier(new Modifier("COLLECTION").addParameter(new IdentifierParameter("transcript collection").setCompletionAdviser(new STTextDropTranscriptCollectionOperation.TranscriptCollectionCompletionAdviser<>()))));

            syntax.setDescription("Add facets key/value pairs to specified transcript in specified transcript collection.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            // Duplicate keys in the set collapse in the HashMap, so the last value given for a key
            // wins, and the order of the pairs is not kept.
            Map<String, String> facet = new HashMap<>();

            dslStatement.getSet("FacetKeyValues").getElements().stream().forEach((e) -> facet.put(e.getParameter("key").getValue(), e.getParameter("value").getValue()));

            return new Definition(
                    facet,
                    dslStatement.getParameter("transcript name").getValue(),
                    dslStatement.getParameter("transcript collection").getValue()
            );
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            TranscriptCollectionHelper transcriptCollectionHelper = new TranscriptCollectionHelper(callContext);

            transcriptCollectionHelper.addTranscriptionFacet(definition.facet, definition.collectionName, definition.transcriptName);

            return new SLResponse();
        }

        public static class Definition extends AbstractSLStatement
        {

            private final String collectionName;
            private Map<String, String> facet;
            private final String transcriptName;


            protected Definition(Map<String, String> facet, String transcriptName, String transcriptCollectionName)
            {
                super(NAME);

                this.facet = facet;
                this.transcriptName = transcriptName;
                this.collectionName = transcriptCollectionName;
            }
        }
    }


    /**
     * ADD TRANSCRIPT ASPECT. Attaches plain values to a transcript in a collection.
     */
    public static class STTextAddTranscriptAspectOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "add transcript aspect";

        public STTextAddTranscriptAspectOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("ADD TRANSCRIPT ASPECT");

            syntax.addParameter(new SetParameter("AspectValues", new StringParameter("value")));
            syntax.addModifier(new Modifier("TO").addParameter(new StringParameter("transcript name")));
            syntax.addModifier(new CompoundModifier("AT_COLLECTION_COMPOUND").
                    addModifier(new AtModifier("AT_COLLECTION")).
                    addModifier(new Modifier("COLLECTION").addParameter(new IdentifierParameter("transcript collection").setCompletionAdviser(new STTextDropTranscriptCollectionOperation.TranscriptCollectionCompletionAdviser<>()))));

            syntax.setDescription("Add aspects values to specified transcript in specified transcript collection.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            // Aspect values keep the order given, duplicates included.
            List<String> aspect = new ArrayList<>();

            dslStatement.getSet("AspectValues").getElements().stream().forEach((e) -> aspect.add(e.getParameter("value").getValue()));

            return new Definition(
                    aspect,
                    dslStatement.getParameter("transcript name").getValue(),
                    dslStatement.getParameter("transcript collection").getValue()
            );
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            TranscriptCollectionHelper transcriptCollectionHelper = new TranscriptCollectionHelper(callContext);

            transcriptCollectionHelper.addTranscriptionAspect(definition.aspect, definition.transcriptCollectionName, definition.transcriptName);

            return new SLResponse();
        }

        public static class Definition extends AbstractSLStatement
        {

            private final String transcriptCollectionName;
            private final String transcriptName;
            private List<String> aspect;


            protected Definition(List<String> aspect, String transcriptName, String transcriptCollectionName)
            {
                super(NAME);

                this.aspect = aspect;
                this.transcriptName = transcriptName;
                this.transcriptCollectionName = transcriptCollectionName;
            }
        }
    }


    /**
     * REMOVE TRANSCRIPT FACETS. Clears every facet of the transcript; no key can be chosen.
     */
    public static class STTextRemoveTranscriptFacetsOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "remove transcript facets";

        public STTextRemoveTranscriptFacetsOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("REMOVE TRANSCRIPT FACETS");

            syntax.addModifier(new Modifier("FROM").addParameter(new StringParameter("transcript name")));
            syntax.addModifier(new CompoundModifier("AT_COLLECTION_COMPOUND").
                    addModifier(new AtModifier("AT_COLLECTION")).
                    addModifier(new Modifier("COLLECTION").addParameter(new IdentifierParameter("transcript collection").setCompletionAdviser(new STTextDropTranscriptCollectionOperation.TranscriptCollectionCompletionAdviser<>()))));

            syntax.setDescription("Removes all facets from specified transcript in specified transcript collection.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(
                    dslStatement.getParameter("transcript name").getValue(),
                    dslStatement.getParameter("transcript collection").getValue()
            );
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            TranscriptCollectionHelper transcriptCollectionHelper = new TranscriptCollectionHelper(callContext);

            transcriptCollectionHelper.removeTranscriptionFacets(definition.collectionName, definition.transcriptName);

            return new SLResponse();
        }

        public static class Definition extends AbstractSLStatement
        {

            private final String collectionName;
            private final String transcriptName;


            protected Definition(String transcriptName, String transcriptCollectionName)
            {
                super(NAME);

                this.transcriptName = transcriptName;
                this.collectionName = transcriptCollectionName;
            }
        }
    }


    /**
     * REMOVE TRANSCRIPT ASPECTS. Clears every aspect of the transcript; no value can be chosen.
     */
    public static class STTextRemoveTranscriptAspectsOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "remove transcript aspects";

        public STTextRemoveTranscriptAspectsOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("REMOVE TRANSCRIPT ASPECTS");

            syntax.addModifier(new Modifier("FROM").addParameter(new StringParameter("transcript name")));
            syntax.addModifier(new CompoundModifier("AT_COLLECTION_COMPOUND").
                    addModifier(new AtModifier("AT_COLLECTION")).
                    addModifier(new Modifier("COLLECTION").addParameter(new IdentifierParameter("transcript collection").setCompletionAdviser(new STTextDropTranscriptCollectionOperation.TranscriptCollectionCompletionAdviser<>()))));

            syntax.setDescription("Removes all aspects from specified transcript in specified transcript collection.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(
                    dslStatement.getParameter("transcript name").getValue(),
                    dslStatement.getParameter("transcript collection").getValue()
            );
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            TranscriptCollectionHelper transcriptCollectionHelper = new TranscriptCollectionHelper(callContext);

            transcriptCollectionHelper.removeTranscriptionAspects(definition.collectionName, definition.transcriptName);

            return new SLResponse();
        }

        public static class Definition extends AbstractSLStatement
        {

            private final String collectionName;
            private final String transcriptName;


            protected Definition(String transcriptName, String transcriptCollectionName)
            {
                super(NAME);

                this.transcriptName = transcriptName;
                this.collectionName = transcriptCollectionName;
            }
        }

    }


    /**
     * IMPORT MODEL. Copies a model file into the local model catalog under its own base file name.
     * It then checks that the copy is a readable model and that no other file already holds a
     * model of the same name.
     */
    public static class STTextImportModelOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "import model";

        public STTextImportModelOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("IMPORT MODEL").addModifier(new Modifier("FROM FILE").addParameter(new SLFilePathParameter("path or DropBox alias").setName("filename")).setSyntaxHintSpace());

            syntax.setDescription("Imports model from specified location to models catalog.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement.getParameter("filename").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement slStatement, MFSession session, long timeout, T callable) throws Exception
        {
            String filename = ((Definition) slStatement).filename;

            File remoteModelFile = new File(filename);

            // Only the base name of the given path is used, e.g. 'a/b/m1' becomes 'm1' in the
            // catalog of this service type and name.
            File localModelFile = buildMlmFilePath(callContext.getType(), callContext.getName(), remoteModelFile.getName());

            // An existing catalog file of that name is refused before anything is copied.
            if (localModelFile.exists()) {
                throw new Exception("Local model with filename '" + localModelFile.getName() + "' already exists. Remove it first.");
            }


            try (FileSystem fileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, filename)) {
                if (!fileSystem.exists(filename)) {
                    throw new Exception("File '" + filename + "' doesn't exist.");
                }

                try (InputStream is = fileSystem.open(filename);
                     OutputStream os = new FileOutputStream(localModelFile)) {
                    FileIOUtils.copy(is, os);
                }
            }


            STTextModelInfo newModelInfo = getModelInfoFromMlm(localModelFile);
            // A file whose model info can't be read is no model: the copy is deleted again.
            if (newModelInfo == null) {
                localModelFile.delete();
                throw new STTextException("File '" + filename + "' is not a model file.");
            }

            // Looks for another catalog entry with the same model name but a different file. The
            // freshly copied file has the same base name and is skipped. On a clash the copy is
            // deleted and an exception names the file holding the existing model.
            STTextModelInfo existingModel = getModelInfosFromMlm(callContext.getType(), callContext.getName()).stream().filter((i) -> i.getName().equals(newModelInfo.getName()) && !(new File(i.getFilename()).getName().equals(new File(newModelInfo.getFilename()).getName()))).findFirst().orElse(null);
            if (existingModel != null) {
                localModelFile.delete();
                throw new STTextException("Model with name '" + existingModel.getName() + "' already exist in file '" + existingModel.getFilename() + "'.");
            }

            // Success returns an empty response; the imported model is not loaded.
            return new SLResponse();
        }


        static class Definition extends AbstractSLStatement
        {
            private String filename;

            public Definition(String filename)
            {
                super(NAME);
                this.filename = filename;
            }
        }
    }


    /**
     * SET TRANSCRIPT MODEL. Unloads the current transcript model, stores the new name in the
     * service configuration, then loads by that name. If loading fails, the new name stays stored
     * and the previous model has already been unloaded.
     */
    public static class STTextSetTranscriptModelOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "set transcript model";

        public STTextSetTranscriptModelOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("SET TRANSCRIPT MODEL").addActionParameter(new StringParameter("model name").setCompletionAdviser(new STTextModelNameCompletionAdviser()));

            syntax.setDescription(
                    "Sets and loads transcript model.\n");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement.getParameter("model name").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement slStatement, MFSession session, long timeout, T callable) throws Exception
        {
            callable.unloadTranscriptModel();

            callable.saveTranscriptModelNameToSco(((Definition) slStatement).modelName);

            callable.loadTranscriptModel(true);

            return new SLResponse();
        }


        static class Definition extends AbstractSLStatement
        {
            private String modelName;

            public Definition(String modelName)
            {
                super(NAME);
                this.modelName = modelName;
            }
        }
    }


    /**
     * UNLOAD TRANSCRIPT MODEL. Unloads only; the configured name stays, so LIST MODELS then shows
     * it as UNLOADED.
     */
    public static class STTextUnloadTranscriptModelOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "unload transcript model";

        public STTextUnloadTranscriptModelOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("UNLOAD TRANSCRIPT MODEL");

            syntax.setDescription(
                    "Unloads transcript loaded model.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition();
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement slStatement, MFSession session, long timeout, T callable) throws Exception
        {
            callable.unloadTranscriptModel();

            return new SLResponse();
        }


        static class Definition extends AbstractSLStatement
        {
            public Definition()
            {
                super(NAME);
            }
        }
    }


    /**
     * SET PUNCTUATION MODEL. Follows the same unload, store name, load order as SET TRANSCRIPT
     * MODEL, but for the punctuator.
     */
    public static class STTextSetPunctuationModelOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "set punctuation model";

        public STTextSetPunctuationModelOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("SET PUNCTUATION MODEL").addActionParameter(new StringParameter("model name").setCompletionAdviser(new STTextModelNameCompletionAdviser()));

            syntax.setDescription(
                    "Sets and loads punctuation model.\n");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement.getParameter("model name").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement slStatement, MFSession session, long timeout, T callable) throws Exception
        {
            callable.unloadPunctuationModel();

            callable.savePunctuationModelNameToSco(((Definition) slStatement).modelName);

            callable.loadPunctuationModel(true);

            return new SLResponse();
        }


        static class Definition extends AbstractSLStatement
        {
            private String modelName;

            public Definition(String modelName)
            {
                super(NAME);
                this.modelName = modelName;
            }
        }
    }


    /**
     * UNLOAD PUNCTUATION MODEL. After this, BERT punctuation requests throw, while the BERT
     * fallback in createPunctuator switches to time punctuation.
     */
    public static class STTextUnloadPunctuationModelOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "unload punctuation model";

        public STTextUnloadPunctuationModelOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("UNLOAD PUNCTUATION MODEL");

            syntax.setDescription(
                    "Unloads punctuation loaded model.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition();
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement slStatement, MFSession session, long timeout, T callable) throws Exception
        {
            callable.unloadPunctuationModel();

            return new SLResponse();
        }


        static class Definition extends AbstractSLStatement
        {
            public Definition()
            {
                super(NAME);
            }
        }
    }


    /**
     * Offers the quoted names of all models in this service type's and name's catalog, matched
     * case-sensitively.
     */
    public static class STTextModelNameCompletionAdviser<T> implements CompletionAdviser<ServiceContext>
    {
        @Override
        public List<String> getCompletions(String script, String scriptUpper, ServiceContext service, MFSession session)
        {
            return getModelInfosFromMlm(service.getType(), service.getName()).stream().map((n) -> "'" + n.getName() + "'").collect(Collectors.toList());
        }

        public boolean isCaseSensitive()
        {
            return true;
        }
    }


    /**
     * LIST MODELS. Each row is one catalog model with its state, metadata and sizes.
     */
    public static class STTextListModelsOperation<T extends STText> extends AbstractSTTextOperation<T>
    {

        public static final String NAME = "list models";

        public STTextListModelsOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("LIST MODELS");

            syntax.setDescription("Returns list of registered models.");

            addTag("operating");
            addTag("model");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition();
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            RowSet rowSet = new RowSet(createResultDescriptor());

            List<STTextModelInfo> modelInfos = getModelInfosFromMlm(callContext.getType(), callContext.getName());

            for (STTextModelInfo modelInfo : modelInfos) {
                // State is LOADED when the name matches the loaded transcript or punctuator model,
                // UNLOADED when it is only the configured name of either, and UNUSED otherwise.
                // For example, a configured transcript model m1 that is not loaded shows as
                // UNLOADED.
                ModelState modelState = ModelState.UNUSED;
                if ((callable.isTranscriptModelLoaded() && callable.getLoadedTranscriptModelInfo().getName().equals(modelInfo.getName())) ||
                        (callable.isPunctuatorModelLoaded() && callable.getLoadedPunctuatorModelInfo().getName().equals(modelInfo.getName()))) {
                    modelState = ModelState.LOADED;
                } else if (modelInfo.getName().equals(callable.getTranscriptModelNameFromSco()) || modelInfo.getName().equals(callable.getPunctuationModelNameFromSco())) {
                    modelState = ModelState.UNLOADED;
                }

                // A null model type is shown as TRANSCRIPT, a null system flag as false, and a
                // size of 0 as 'n/a'.
                rowSet.addToRowSet(
                        modelInfo.getName(),
                        modelInfo.getModelType() != null ? modelInfo.getModelType().name() : STTextModelInfo.STTextModelType.TRANSCRIPT.name(),
                        modelState.name(),
                        modelInfo.getDescription(),
                        new File(modelInfo.getFilename()).getName(),
                        modelInfo.getVendor(),
                        modelInfo.getVersion(),
                        modelInfo.getLicense(),
                        (modelInfo.isSystem() != null && modelInfo.isSystem()) ? "true" : "false",
                        modelInfo.getZipFilesize() != 0 ? SizeUnit.convertToBestFractional(modelInfo.getZipFilesize(), BYTES).toStringWithPrecision(2) : "n/a",
                        modelInfo.getUnpackedSize() != 0 ? SizeUnit.convertToBestFractional(modelInfo.getUnpackedSize(), BYTES).toStringWithPrecision(2) : "n/a"
                );
            }

            return new SLResponse(rowSet);
        }

        /**
         * The column order must match the order of values in the addToRowSet call of doInvoke.
         */
        static RowMetaData createResultDescriptor()
        {
            return new RowMetaData().
                    addColumn("Name", String.class).
                    addColumn("Type", String.class).
                    addColumn("State", String.class).
                    addColumn("Description", String.class).
                    addColumn("File Name", String.class).
                    addColumn("Vendor", String.class).
                    addColumn("Version", String.class).
                    addColumn("License", String.class).
                    addColumn("System", String.class).
                    addColumn("Packed Size", String.class).
                    addColumn("Unpacked Size", String.class);
        }

        static class Definition extends AbstractSLStatement
        {
            public Definition()
            {
                super(NAME);
            }
        }
    }


    /**
     * States shown by the list and describe commands and checked by ALTER MODEL: LOADED is in
     * memory, UNLOADED is configured but not loaded, UNUSED is neither.
     */
    enum ModelState {LOADED, UNLOADED, UNUSED}


    /**
     * DESCRIBE MODEL. Shows a catalog model as name/value rows, or only its readme or
     * configuration text.
     */
    public static class STTextDescribeModelOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "describe model";

        public STTextDescribeModelOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("DESCRIBE MODEL");

            syntax.addModifier(new Modifier("BY NAME").addParameter(new StringParameter("model name").setCompletionAdviser(new STTextModelNameCompletionAdviser())).setRequired(false));

            syntax.addModifier(new ChoiceModifier("README_CONF_CHOICE").
                    addModifier(new Modifier("README")).
                    addModifier(new Modifier("CONF")).setRequired(false)
            );


            syntax.setDescription("Describes model by name of loaded model.\n");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement.getParameter("model name").getValue(), dslStatement.getModifier("README").isPresent(), dslStatement.getModifier("CONF").isPresent());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            // Without BY NAME, the loaded transcript model is described, or else the configured
            // one. With BY NAME, the state only considers the transcript model, so a loaded
            // punctuation model shows as UNUSED here.
            STTextModelInfo modelInfo = null;
            String modelName = null;

            RowSet rowSet = new RowSet(new RowMetaData().addColumn("Name", String.class).addColumn("Value", String.class));

            Definition definition = (Definition) statement;

            ModelState modelState = UNUSED;

            if (definition.modelName != null) {
                modelName = definition.modelName;

                if (callable.isTranscriptModelLoaded() && callable.getLoadedTranscriptModelInfo().getName().equals(modelName)) {
                    modelState = LOADED;
                } else if (modelName.equals(callable.getTranscriptModelNameFromSco())) {
                    modelState = ModelState.UNLOADED;
                }
            } else {
                if (callable.isTranscriptModelLoaded()) {
                    modelInfo = callable.getLoadedTranscriptModelInfo();
                    modelState = LOADED;
                } else {
                    modelName = callable.getTranscriptModelNameFromSco();
                    modelState = ModelState.UNLOADED;
                    // With no loaded model and no configured name there is nothing to describe, so
                    // the call fails.
                    if (modelName == null) {
                        throw new STTextException("Model name is not set in service configuration.");
                    }
                }
            }

            // A catalog lookup is needed unless the loaded model's info was taken directly; an
            // unknown name fails.
            if (modelInfo == null) {
                modelInfo = getModelInfoFromMlmByModelName(callContext.getType(), callContext.getName(), modelName);
                if (modelInfo == null) {
                    throw new STTextException("Model with name '" + modelName + "' not found.");
                }
            }

            // README and CONF answer with raw text instead of the table. CONF shows each entry as
            // the key, a blank line, then the value, with entries separated by a blank line; for
            // example {a=x} gives 'a', blank, 'x'. The order is the map's iteration order, and a
            // null map gives an empty response.
            if (definition.readme) {
                return new SLResponse(modelInfo.getReadme());
            } else if (definition.conf) {
                Map<String, String> conf = modelInfo.getConf();
                if (conf != null) {
                    return new SLResponse(conf.entrySet().stream().map((e) -> e.getKey() + "\n\n" + e.getValue()).collect(Collectors.joining("\n\n")));
                } else {
                    return new SLResponse();
                }
            }

            rowSet.addToRowSet("Name", modelInfo.getName());
            rowSet.addToRowSet("State", modelState.name());
            rowSet.addToRowSet("Description", modelInfo.getDescription());
            rowSet.addToRowSet("File Name", new File(modelInfo.getFilename()).getName());
            rowSet.addToRowSet("Vendor", modelInfo.getVendor());
            rowSet.addToRowSet("Version", modelInfo.getVersion());
            rowSet.addToRowSet("License", modelInfo.getLicense());
            rowSet.addToRowSet("System", (modelInfo.isSystem() != null && modelInfo.isSystem()) ? "true" : "false");
            rowSet.addToRowSet("Packed Size", modelInfo.getZipFilesize() != 0 ? SizeUnit.convertToBestFractional(modelInfo.getZipFilesize(), BYTES).toStringWithPrecision(2) : "n/a");
            rowSet.addToRowSet("Unpacked Size", modelInfo.getUnpackedSize() != 0 ? SizeUnit.convertToBestFractional(modelInfo.getUnpackedSize(), BYTES).toStringWithPrecision(2) : "n/a");
            rowSet.addToRowSet("Created At", modelInfo.getCreatedAt() != 0 ? formatDate(modelInfo.getCreatedAt()) : "n/a");
            rowSet.addToRowSet("Last Modified At", modelInfo.getLastModified() != 0 ? formatDate(modelInfo.getLastModified()) : "n/a");
            // A null service type is shown as STText's class name, the same value that ALTER and
            // REGISTER store.
            rowSet.addToRowSet("Service Type", modelInfo.getServiceType() != null ? modelInfo.getServiceType() : STText.class.getName());

            return new SLResponse(rowSet);
        }

        static class Definition extends AbstractSLStatement
        {
            private final String modelName;
            private final boolean readme;
            private final boolean conf;

            public Definition(String modelName, boolean readme, boolean conf)
            {
                super(NAME);
                this.modelName = modelName;
                this.readme = readme;
                this.conf = conf;
            }
        }
    }


    /**
     * Reports the state for transcript models only: LOADED when the name is the loaded transcript
     * model, UNLOADED when it is the configured transcript model name, UNUSED otherwise.
     * Punctuation models always come out UNUSED. modelName must be non-null.
     */
    static ModelState getModelState(STText callable, String modelName) throws IOException
    {
        ModelState modelState = UNUSED;
        if (callable.isTranscriptModelLoaded() && callable.getLoadedTranscriptModelInfo().getName().equals(modelName)) {
            modelState = LOADED;
        } else if (modelName.equals(callable.getTranscriptModelNameFromSco())) {
            modelState = ModelState.UNLOADED;
        }
        return modelState;
    }


    /**
     * ALTER MODEL. Edits the metadata of a catalog model and writes it back into the catalog.
     */
    public static class STTextAlterModelOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "alter model";

        public STTextAlterModelOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("ALTER MODEL").addActionParameter(new StringParameter("name").setCompletionAdviser(new STTextModelNameCompletionAdviser()));

            syntax.addModifier(new Modifier("SET NAME").addParameter(new StringParameter("name").setName("new name")).setRequired(false));
            syntax.addModifier(new Modifier("SET DESCRIPTION").addParameter(new StringParameter("description")).setRequired(false));
            syntax.addModifier(new Modifier("SET VERSION").addParameter(new StringParameter("version")).setRequired(false));
            syntax.addModifier(new Modifier("SET VENDOR").addParameter(new StringParameter("vendor")).setRequired(false));
            syntax.addModifier(new Modifier("SET LICENSE").addParameter(new StringParameter("license")).setRequired(false));
            syntax.addModifier(new Modifier("SET SYSTEM").addParameter(new BooleanParameter("true|false").setName("isSystem")).setRequired(false));

            syntax.setDescription("Alters model info.");

            addTag("model");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement);
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement slStatement, MFSession session, long timeout, T callable) throws Exception
        {
            // The Definition keeps the whole DSLStatement, and each SET option is read from it by
            // parameter name.
            DSLStatement dslStatement = ((Definition) slStatement).statement;

            STTextModelInfo modelInfo = getModelInfoFromMlmByModelName(callContext.getType(), callContext.getName(), dslStatement.getParameter("name").getValue());

            if (modelInfo == null) {
                throw new Exception("Model with specified name doesn't exist.");
            }

            ModelState modelState = getModelState(callable, modelInfo.getName());

            // Renaming needs state UNUSED per getModelState and a name not used by another model.
            // The other SET options are allowed in any state.
            if (dslStatement.existsParameter("new name")) {
                String newName = dslStatement.getParameter("new name").getValue();

                if (modelState != UNUSED) {
                    throw new Exception("Model state should be UNUSED to alter.");
                }

                if (getModelInfoFromMlmByModelName(callContext.getType(), callContext.getName(), newName) != null) {
                    throw new Exception("Model with name '" + newName + "' already exists.");
                }

                modelInfo.setName(newName);
            }

            if (dslStatement.existsParameter("description")) {
                modelInfo.setDescription(dslStatement.getParameter("description").getValue());
            }
            if (dslStatement.existsParameter("version")) {
                modelInfo.setVersion(dslStatement.getParameter("version").getValue());
            }
            if (dslStatement.existsParameter("vendor")) {
                modelInfo.setVendor(dslStatement.getParameter("vendor").getValue());
            }
            if (dslStatement.existsParameter("license")) {
                modelInfo.setLicense(dslStatement.getParameter("license").getValue());
            }
            if (dslStatement.existsParameter("isSystem")) {
                // Boolean.parseBoolean turns 'true' in any letter case into true and every other
                // text into false.
                modelInfo.setSystem(Boolean.parseBoolean(dslStatement.getParameter("isSystem").getValue()));
            }

            // Every alter stamps the service type and the current time as last-modified, even when
            // no SET option was given.
            modelInfo.setServiceType(STText.class.getName());
            modelInfo.setLastModified(System.currentTimeMillis());

            alterModelInfoForModel(getModelMlmLocation(callContext.getType(), callContext.getName()), modelInfo);

            return new SLResponse();
        }

        static class Definition extends AbstractSLStatement
        {
            private final DSLStatement statement;

            public Definition(DSLStatement statement)
            {
                super(NAME);
                this.statement = statement;
            }
        }
    }


    /**
     * DROP MODEL. Deletes a catalog model's file, but refuses when that model is the loaded
     * transcript model.
     */
    public static class STTextDropModelOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "drop model";

        public STTextDropModelOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("DROP MODEL");

            syntax.addParameter(new StringParameter("model name").setCompletionAdviser(new STTextModelNameCompletionAdviser())).setRequired(true);

            syntax.setDescription("Drops momdel with specified name");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(dslStatement.getParameter("model name").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            STTextModelInfo modelInfo = getModelInfoFromMlmByModelName(callContext.getType(), callContext.getName(), definition.modelName);
            if (modelInfo == null) {
                throw new STTextException("Model with name '" + definition.modelName + "' not found.");
            }

            if (callable.isTranscriptModelLoaded() && callable.getLoadedTranscriptModelInfo().getName().equals(definition.modelName)) {
                throw new STTextException("Model '" + definition.modelName + "' is loaded and cannot be dropped.");
            }

            // The file is found by its base file name in this service's catalog; the boolean
            // result of delete is not checked.
            File modelFile = buildMlmFilePath(callContext.getType(), callContext.getName(), new File(modelInfo.getFilename()).getName());
            modelFile.delete();

            return new SLResponse();
        }

        static class Definition extends AbstractSLStatement
        {
            private final String modelName;

            public Definition(String modelName)
            {
                super(NAME);
                this.modelName = modelName;
            }
        }
    }


    /**
     * REGISTER MODEL. Builds a catalog model file from a zip, plus a vocabulary file for
     * punctuation models, and the given metadata. The response is the new file's name.
     */
    public static class STTextRegisterModelOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "register model";

        public STTextRegisterModelOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("REGISTER MODEL");

            syntax.addModifier(new Modifier("TYPE").addParameter(new EnumParameter("type", STTextModelInfo.STTextModelType.class).setName("modelType")));
            syntax.addModifier(new Modifier("DESCRIPTION").addParameter(new StringParameter("description")));
            syntax.addModifier(new Modifier("VERSION").addParameter(new StringParameter("version")));
            syntax.addModifier(new Modifier("VENDOR").addParameter(new StringParameter("vendor")));
            syntax.addModifier(new Modifier("LICENSE").addParameter(new StringParameter("license")));
            syntax.addModifier(new Modifier("SYSTEM").setRequired(false));
            // SOURCE and VOCABULARY each take a path after an at-modifier. Only VOCABULARY is
            // optional in the syntax, though registerPunctuationModel requires it.
            syntax.addModifier(new CompoundModifier("SOURCE_AT_COMP").addModifier(new Modifier("SOURCE")).addModifier(new AtModifier("SOURCE_AT")).addParameter(new SLFilePathParameter("zip file path or DropBox alias").setName("zipFilePath")));
            syntax.addModifier(new CompoundModifier("VOCABULARY_AT_COMP").addModifier(new Modifier("VOCABULARY")).addModifier(new AtModifier("VOCABULARY_AT")).addParameter(new SLFilePathParameter("zip file path or DropBox alias").setName("vocabularyFilePath")).setRequired(false));
            syntax.addModifier(new Modifier("WITH NAME").addParameter(new StringParameter("model name")).setRequired(false));

            // WITH MLM sets the catalog file name, which otherwise comes from the zip file name.
            syntax.addModifier(new Modifier("WITH MLM").addParameter(new StringParameter("mlm file name")).setRequired(false));

            syntax.setDescription("Registers new model.\n" +
                    "\n" +
                    "Model can be of two types: TRANSCRIPTION and PUNCTUATION. For punctuation model vocabulary file should be also specified.");
        }


        /**
         * The type text is upper-cased before valueOf, so 'transcript' becomes TRANSCRIPT; an
         * unknown name throws IllegalArgumentException.
         */
        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition(
                    dslStatement.getParameter("model name").getValue(),
                    STTextModelInfo.STTextModelType.valueOf(dslStatement.getParameter("modelType").getValue().toUpperCase()),
                    dslStatement.getParameter("description").getValue(),
                    dslStatement.getParameter("version").getValue(null),
                    dslStatement.getParameter("vendor").getValue(null),
                    dslStatement.getParameter("license").getValue(null),
                    dslStatement.existsModifier("SYSTEM"),
                    dslStatement.getParameter("zipFilePath").getValue(null),
                    dslStatement.getParameter("vocabularyFilePath").getValue(null),
                    dslStatement.getParameter("mlm file name").getValue(null)
            );
        }


        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            Definition definition = (Definition) statement;

            // Only TRANSCRIPT is registered as a transcript model; every other type takes the
            // punctuation path.
            if (definition.modelType == STTextModelInfo.STTextModelType.TRANSCRIPT) {
                return registerTranscriptModel(callContext, session, definition);
            } else {
                return registerPunctuationModel(callContext, session, definition);
            }
        }

        /**
         * Copies the zip into a fresh temp directory, unpacks it there and builds the model file
         * from the unpacked content. The temp tree is deleted in finally on every outcome.
         */
        private static SLResponse registerTranscriptModel(ServiceContext callContext, MFSession session, Definition definition) throws Exception
        {
            File unpackedModelTmpDirectoryRoot = Files.createTempDirectory("sttext_model").toFile();
            unpackedModelTmpDirectoryRoot.mkdirs();

            try {
                File unpackedModelTmpDirectory = unpackedModelTmpDirectoryRoot;
                // The local zip keeps the base name of the source path and sits inside the temp
                // root next to the unpacked files.
                File modelLocalZipFile = new File(unpackedModelTmpDirectoryRoot, new File(definition.zipFilePath).getName());

                try (FileSystem fileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, definition.zipFilePath)) {
                    if (!fileSystem.exists(definition.zipFilePath)) {
                        throw new Exception("Model zip file doesn't exist.");
                    }

                    try (InputStream is = fileSystem.open(definition.zipFilePath);
                         FileOutputStream os = new FileOutputStream(modelLocalZipFile)) {
                        FileIOUtils.copy(is, os);
                    }

                }

                try (InputStream is = new FileInputStream(modelLocalZipFile)) {
                    // When unpackModel reports a directory name, model info is read from that
                    // subdirectory instead of the temp root.
                    String directoryName = unpackModel(is, unpackedModelTmpDirectoryRoot);
                    if (directoryName != null) {
                        unpackedModelTmpDirectory = new File(unpackedModelTmpDirectory, directoryName);
                    }
                }

                String modelFilename = buildModelFile(callContext, definition, unpackedModelTmpDirectory, modelLocalZipFile, null);

                return new SLResponse(modelFilename);
            } finally {
                FileIOUtils.deleteFileDir(unpackedModelTmpDirectoryRoot);
            }
        }

        /**
         * Requires a vocabulary path. Copies the zip and the vocabulary, stored under
         * STTEXT_PUNCTUATION_VOCABULARY_FILENAME, into a temp directory without unpacking, and
         * builds the model from that directory. The temp tree is deleted in finally.
         */
        private static SLResponse registerPunctuationModel(ServiceContext callContext, MFSession session, Definition definition) throws Exception
        {
            if (definition.vocabularyFilePath == null) {
                throw new Exception("Vocabulary file path is not specified.");
            }

            File unpackedModelTmpDirectoryRoot = Files.createTempDirectory("sttext_punctiation_model").toFile();
            unpackedModelTmpDirectoryRoot.mkdirs();

            try {
                File modelLocalZipFile = new File(unpackedModelTmpDirectoryRoot, new File(definition.zipFilePath).getName());

                File vocabularyLocalFile = new File(unpackedModelTmpDirectoryRoot, STTextModelUtils.STTEXT_PUNCTUATION_VOCABULARY_FILENAME);

                try (FileSystem fileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, definition.zipFilePath)) {
                    if (!fileSystem.exists(definition.zipFilePath)) {
                        throw new Exception("Model file doesn't exist.");
                    }

                    try (InputStream is = fileSystem.open(definition.zipFilePath);
                         FileOutputStream os = new FileOutputStream(modelLocalZipFile)) {
                        FileIOUtils.copy(is, os);
                    }

                }

                try (FileSystem vocabularyFileSystem = new FileSystemProvider(RuntimeContext.getInstance()).createFileSystem(session, definition.vocabularyFilePath)) {
                    if (!vocabularyFileSystem.exists(definition.vocabularyFilePath)) {
                        throw new Exception("Vocabulary file doesn't exist.");
                    }

                    try (InputStream is = vocabularyFileSystem.open(definition.vocabularyFilePath);
                         FileOutputStream os = new FileOutputStream(vocabularyLocalFile)) {
                        FileIOUtils.copy(is, os);
                    }

                }

                String modelFilename = buildModelFile(callContext, definition, unpackedModelTmpDirectoryRoot, modelLocalZipFile, vocabularyLocalFile);

                return new SLResponse(modelFilename);
            } finally {
                FileIOUtils.deleteFileDir(unpackedModelTmpDirectoryRoot);
            }
        }

        /**
         * Reads model info from the directory, then sets names. The catalog file name comes from
         * WITH MLM when given, otherwise from the zip's base name, through buildMlmFilename. The
         * model name defaults to that file name and is replaced by WITH NAME. An existing file is
         * refused; otherwise info, zip and the optional vocabulary are packed into the catalog
         * file, and its base name is returned.
         */
        private static String buildModelFile(ServiceContext callContext, Definition definition, File unpackedModelTmpDirectory, File modelLocalZipFile, File vocabularyLocalFile) throws Exception
        {
            STTextModelInfo stTextModelInfo = buildModelInfoFromZipDirectory(unpackedModelTmpDirectory);
            stTextModelInfo.setZipFilename(new File(definition.zipFilePath).getName());
            stTextModelInfo.setZipFilesize(modelLocalZipFile.length());

            String mlmfilename = buildMlmFilename(stTextModelInfo.getZipFilename());
            if (definition.modelFilename != null) {
                mlmfilename = buildMlmFilename(definition.modelFilename);
            }

            // Name and filename both start as the catalog file name. For example, with no WITH
            // NAME or WITH MLM, the model is named after buildMlmFilename of the zip's base name.
            stTextModelInfo.setName(mlmfilename);
            stTextModelInfo.setFilename(mlmfilename);

            if (definition.modelName != null) {
                stTextModelInfo.setName(definition.modelName);
            }

            stTextModelInfo.setModelType(definition.modelType);

            stTextModelInfo.setDescription(definition.description);
            stTextModelInfo.setVendor(definition.vendor);
            stTextModelInfo.setVersion(definition.version);
            stTextModelInfo.setLicense(definition.license);
            stTextModelInfo.setSystem(definition.isSystem);
            stTextModelInfo.setCreatedAt(System.currentTimeMillis());
            stTextModelInfo.setServiceType(STText.class.getName());

            File modelFile = buildMlmFilePath(callContext.getType(), callContext.getName(), mlmfilename);
            // A clash is detected by catalog file name. The existing model's name is added to the
            // message only when its info can be read; read errors are ignored.
            if (modelFile.exists()) {
                STTextModelInfo existingInfo = null;
                try {
                    existingInfo = getModelInfoFromMlm(modelFile);
                } catch (Exception e) {
                    // Ignore.
                }

                throw new Exception("Model with file name '" + modelFile.getName() + "'" + (existingInfo != null ? " and name '" + existingInfo.getName() + "'" : "") + " already registered.");
            }

            packModel(modelFile, stTextModelInfo, modelLocalZipFile, vocabularyLocalFile);

            return modelFile.getName();
        }

        static class Definition extends AbstractSLStatement
        {
            private String modelName;
            private STTextModelInfo.STTextModelType modelType;
            private final String description;
            private final String version;
            private final String vendor;
            private final String license;
            private final boolean isSystem;
            private final String zipFilePath;
            private String vocabularyFilePath;
            private String modelFilename;

            public Definition(String modelName, STTextModelInfo.STTextModelType modelType, String description, String version, String vendor, String license, boolean isSystem, String zipFilePath, String vocabularyFilePath, String modelFilename)
            {
                super(NAME);
                this.modelName = modelName;
                this.modelType = modelType;
                this.description = description;
                this.version = version;
                this.vendor = vendor;
                this.license = license;
                this.isSystem = isSystem;
                this.zipFilePath = zipFilePath;
                this.vocabularyFilePath = vocabularyFilePath;
                this.modelFilename = modelFilename;
            }
        }
    }


    /**
     * LIST FLOW STEPS. Two fixed rows, Transcript and Punctuation, each with its configured model
     * name (empty when unset) and whether that model is loaded.
     */
    public static class STTextListFlowStepsOperation<T extends STText> extends AbstractSTTextOperation<T>
    {
        public static final String NAME = "list flow steps";

        public STTextListFlowStepsOperation()
        {
            super();

            createDSLSyntax(NAME);

            syntax.setAction("LIST FLOW STEPS");

            syntax.setDescription("Returns a list of flow steps.");
        }


        public SLStatement convertDslToSl(DSLStatement dslStatement) throws ParsingException
        {
            return new Definition();
        }

        @Override
        protected SLResponse doInvoke(ServiceContext callContext, SLStatement statement, MFSession session, long timeout, T callable) throws Exception
        {
            RowSet rowSet = new RowSet(
                    new RowMetaData().addColumn("Step Name", String.class).
                            addColumn("Model Name", String.class).
                            addColumn("Is Loaded", String.class));

            rowSet.addToRowSet("Transcript", callable.getTranscriptModelNameFromSco() != null && callable.getTranscriptModelNameFromSco().length() > 0 ? callable.getTranscriptModelNameFromSco() : "", callable.isTranscriptModelLoaded() ? "Yes" : "No");
            rowSet.addToRowSet("Punctuation", callable.getPunctuationModelNameFromSco() != null && callable.getPunctuationModelNameFromSco().length() > 0 ? callable.getPunctuationModelNameFromSco() : "", callable.isPunctuatorModelLoaded() ? "Yes" : "No");

            return new SLResponse(rowSet);
        }

        static class Definition extends AbstractSLStatement
        {
            public Definition()
            {
                super(NAME);
            }
        }
    }

}
