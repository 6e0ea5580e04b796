/*
 * Runs a speech-to-text service. On init it loads a transcript model and a punctuation model from
 * archives in the service's model location, unpacking each into a directory beside its archive. It
 * also builds named audio dispatches from a JSON property of the service configuration.
 * Transcription reads audio through the Java Sound API, feeds it in chunks to a Vosk recognizer
 * built from the loaded model, and turns each JSON result into word records. Dispatches and
 * background tasks live in concurrent maps, and each add, remove, update, enable or disable of a
 * dispatch that gets past its lookup writes the dispatch list back to the configuration. Streaming
 * transcription calls are delegated to a new STTextTranscriptionHandler each time.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.Trace;
import com.alvitra.lib.utils.FileIOUtils;
import com.alvitra.lib.utils.UtilitiesException;
import com.alvitra.lib.utils.Utils;
import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.alvitra.omf.json.jackson.JsonNotationLevel;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.recasepunc.RecasepuncPredictor;
import com.alvitra.repository.types.SemanticType;
import com.alvitra.runtime.RuntimeContext;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationFactory;
import com.alvitra.runtime.mf.admin.sco.ServiceConfigurationObject;
import com.alvitra.sdo.excp.ServiceFrameworkException;
import com.alvitra.sef.dispatcher.DirectServiceAccessor;
import com.alvitra.sef.dispatcher.ParentAccessorHolder;
import com.alvitra.sef.dispatcher.ServiceScoUpdater;
import com.alvitra.sef.network.http.server.utils.HTTPUtils;
import com.alvitra.sef.service.AbstractService;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.sef.service.SuspectState;
import com.alvitra.sef.service.dsl.UserDefinedServiceDSLProviderAnnotation;
import com.alvitra.sef.trace.TraceConfigurator;
import com.alvitra.service.osf.config.ServiceConfigurationException;
import com.alvitra.service.osf.config.ServiceConfigurationProperty;
import com.alvitra.service.osf.config.ServicePropertyType;
import com.alvitra.service.osf.enums.InvokeMode;
import com.alvitra.service.osf.evh.EventHandler;
import com.alvitra.text.service.sttext.core.STTextModelInfo;
import com.alvitra.text.service.sttext.core.STTextModelUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * Holds at most one transcript model and one punctuation predictor at a time, together with their
 * unpack directories; the load and unload methods set and clear each model and its directories
 * together.
 */
@UserDefinedServiceDSLProviderAnnotation(clazz = STTextDSLProvider.class)
public class STText extends AbstractService {

    /**
     * Default phrase list for the createRecognizer overloads that take none; null or empty means
     * recognition is not restricted to a grammar.
     */
    private List<String> phraseList = null;

    /**
     * Default passed to Recognizer.setWords; with words on, results carry a per-word "result"
     * array, which convertResultToWords turns into timed words.
     */
    private boolean showWords = true;

    /**
     * Default passed to setMaxAlternatives; 0 keeps results in the form with top-level "result" or
     * "text" keys, which are the keys convertResultToWords reads.
     */
    private int maxAlternatives = 0;

    /**
     * Model used by every recognizer created without an explicit model; it is null before loading,
     * after unloading and after a failed load.
     */
    private Model transcriptModel;
    private RecasepuncPredictor recasepuncPredictor;

    /**
     * Built on first use by getJSONSerializer and reused for every later result.
     */
    private JSONSerializer serializer = null;

    /**
     * Unpack directory of the transcript archive; unloadTranscriptModel deletes the whole tree
     * under it.
     */
    private File loadedTranscriptModelDirectory;
    /**
     * Directory handed to the Model constructor; it lies inside the transcript directory, one or
     * two levels down depending on how the inner archive unpacked.
     */
    private File loadedTranscriptModelBinDirectory;
    /**
     * Unpack directory of the punctuation archive, holding the model file and the vocabulary file;
     * unloadPunctuationModel deletes it.
     */
    private File loadedPunctuatorModelDirectory;

    /**
     * Background tasks keyed by task ID; each entry is removed by the finish callback registered
     * in addServiceBackgroundTask.
     */
    private Map<String, ServiceBackgroundTask> serviceBackgroundTasks = new ConcurrentHashMap<>();

    /**
     * Audio dispatches keyed by configuration name; the configurations of these values are what
     * saveAudioDispatchesConfigurationToSco writes out.
     */
    private Map<String, STTextAudioDispatch> audioDispatches = new ConcurrentHashMap<>();

    static {
        // Registers each request, response and result type with the runtime's semantic type
        // factory once per class load, before any instance serves requests; registerSemanticType
        // skips classes the factory already knows.
        registerSemanticType(TranscribeExplained.class);
        registerSemanticType(TranscribeExplainedWord.class);
        registerSemanticType(AudioFormat.class);
        registerSemanticType(STTextAudioDispatchConfiguration.class);
        registerSemanticType(STTextAudioDispatchConfiguration.STTextAudioDispatchRule.class);
        registerSemanticType(STTextTranscriptionHandler.StartTranscriptionRequest.class);
        registerSemanticType(STTextTranscriptionHandler.StartTranscriptionResponse.class);
        registerSemanticType(STTextTranscriptionHandler.SubmitWavBytesRequest.class);
        registerSemanticType(STTextTranscriptionHandler.SubmitWavBytesResponse.class);
        registerSemanticType(STTextTranscriptionHandler.EndTranscriptionRequest.class);
        registerSemanticType(STTextTranscriptionHandler.EndTranscriptionResponse.class);
        registerSemanticType(PunctuationParams.class);
        registerSemanticType(STTextPunctuator.PunctuatedText.class);
    }

    /**
     * Key under which a dispatch's suspect state is set and reset. Equality by name lets a new
     * instance built from the same name clear a state set through another instance, which
     * removeAudioDispatch and enableAudioDispatch rely on.
     */
    public static class AudioDispatchOriginator extends SuspectState.SuspectStateOriginator {

        protected String name;

        public AudioDispatchOriginator(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "audio dispatch '" + name + "'";
        }

        @Override
        public int hashCode() {
            // A null name hashes to a fixed 31, which stays consistent with equals, where two null
            // names are equal.
            if(name == null) {
                return 31;
            }
            return name.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if(o == this) return true;
            if(!(o instanceof AudioDispatchOriginator)) return false;
            AudioDispatchOriginator other = (AudioDispatchOriginator)o;
            // Equal when both names are the same reference, which covers both being null, or are
            // equal strings; if only one side is null the result is false.
            return
                    other.name == name ||
                    other.name != null && other.name.equals(name);
        }
    }

    /**
     * One recognized word with start time, end time and confidence as read from the recognizer's
     * per-word JSON; the single-string constructor is used for plain text results and leaves all
     * three numbers at 0.0.
     */
    public static class TranscribeExplainedWord {
        private double end;
        private double conf;
        private double start;
        private String word;

        public TranscribeExplainedWord() {
        }

        public TranscribeExplainedWord(String w) {
            this.word = w;
        }


        public double getConf() {
            return conf;
        }

        public double getEnd() {
            return end;
        }

        public double getStart() {
            return start;
        }

        public String getWord() {
            return word;
        }

    }

    /**
     * Serializable copy of a javax.sound.sampled.AudioFormat, whose simple name this nested class
     * shadows inside this file, so the library type must be written fully qualified here.
     */
    public static class AudioFormat {

        protected String encoding;
        protected float sampleRate;
        protected int sampleSizeInBits;
        protected int channels;
        protected int frameSize;
        protected float frameRate;
        protected boolean bigEndian;

        private Map<String, Object> properties;

        public AudioFormat() {
        }

        public AudioFormat(javax.sound.sampled.AudioFormat audioFormat) {
            // The encoding is kept as its string form, so the copy holds no reference to the
            // library's encoding object.
            this.encoding = audioFormat.getEncoding().toString();
            this.sampleRate = audioFormat.getSampleRate();
            this.sampleSizeInBits = audioFormat.getSampleSizeInBits();
            this.channels = audioFormat.getChannels();
            this.frameSize = audioFormat.getFrameSize();
            this.frameRate = audioFormat.getFrameRate();
            this.bigEndian = audioFormat.isBigEndian();
            // The format's properties map is stored exactly as properties() returns it.
            this.properties = audioFormat.properties();
        }

        public String getEncoding() {
            return encoding;
        }

        public float getSampleRate() {
            return sampleRate;
        }

        public int getSampleSizeInBits() {
            return sampleSizeInBits;
        }

        public int getChannels() {
            return channels;
        }

        public int getFrameSize() {
            return frameSize;
        }

        public float getFrameRate() {
            return frameRate;
        }

        public boolean isBigEndian() {
            return bigEndian;
        }

        public Map<String, Object> getProperties() {
            return properties;
        }

        @Override
        public String toString() {
            return "AudioFormat{" +
                    "encoding='" + encoding + '\'' +
                    ", sampleRate=" + sampleRate +
                    ", sampleSizeInBits=" + sampleSizeInBits +
                    ", channels=" + channels +
                    ", frameSize=" + frameSize +
                    ", frameRate=" + frameRate +
                    ", bigEndian=" + bigEndian +
                    ", properties=" + properties +
                    '}';
        }
    }

    /**
     * Transcription result: the words in recognition order together with the format of the audio
     * they came from.
     */
    public static class TranscribeExplained {
        private List<TranscribeExplainedWord> words;
        private AudioFormat audioFormat;
        private boolean explainSupported;

        public TranscribeExplained() {
        }

        public TranscribeExplained(List<TranscribeExplainedWord> words, AudioFormat audioFormat) {
            this.words = words;
            this.audioFormat = audioFormat;
            // Explain counts as supported when there are no words or at least one word has an end
            // time above 0. For example, text split into untimed words leaves every end at 0.0 and
            // gives false, while a per-word result with an end of 1.2 gives true.
            this.explainSupported =
                    words.size() == 0 ||
                    words.stream().filter(w -> w.getEnd() > 0).findAny().isPresent();
        }

        public List<TranscribeExplainedWord> getWords() {
            return words;
        }

        public TranscribeExplained setWords(List<TranscribeExplainedWord> words) {
            this.words = words;
            return this;
        }

        public AudioFormat getAudioFormat() {
            return audioFormat;
        }

        public TranscribeExplained setAudioFormat(AudioFormat audioFormat) {
            this.audioFormat = audioFormat;
            return this;
        }

        public boolean isExplainSupported() {
            return explainSupported;
        }

        public TranscribeExplained setExplainSupported(boolean explainSupported) {
            this.explainSupported = explainSupported;
            return this;
        }
    }


    /**
     * Order of steps: set the native log level, make sure the punctuation property exists, prepare
     * transcript types and the model location, load both models, then start dispatches. A model
     * load failure is only logged and leaves that model unloaded; any other failure aborts init
     * with ServiceFrameworkException.
     */
    @Override
    protected void doInit() throws ServiceFrameworkException {
        try {
            // The context class loader is switched to the system loader chain only around the
            // LibVosk call and is restored in finally, so later code runs with the caller's loader
            // even if that call throws.
            ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(context.getSystemClassLoaderChain());
            try {
                LibVosk.setLogLevel(LogLevel.DEBUG);
            } finally {
                Thread.currentThread().setContextClassLoader(oldLoader);
            }

            // Runs before loadPunctuationModel, which reads the property this adds to
            // configurations created without it.
            addPunctuationModelParameter();

            new TranscriptCollectionHelper(ctx).initTranscriptTypes();

            STTextModelUtils.initModelMlmLocation(ctx.getType(), ctx.getName());

            // Each model loads inside its own try, so a missing or broken transcript model does
            // not stop the punctuation model or the dispatches from starting.
            try {
                loadTranscriptModel(false);
            } catch (Exception e) {
                ctx.logError("Failed to load transcript model.");
                Trace.logException(this, e, false);
            }

            try {
                loadPunctuationModel(false);
            } catch (Exception e) {
                ctx.logError("Failed to load punctuation model.");
                Trace.logException(this, e, false);
            }

            // Dispatches start last, after both model loads have been attempted, from the
            // configuration stored in the service's property.
            initAudioDispatch();

        } catch (Exception e) {
            ctx.logError("Unable to initialize service. " + Utils.formatExceptionWithUnrepeatedCauses(e));
            throw new ServiceFrameworkException(6065, e);
        }
    }

    @Override
    public void destroy() throws ServiceFrameworkException {
        // Dispatches are torn down before the models are unloaded and their directories deleted;
        // the framework's own teardown runs last.
        audioDispatches.values().forEach(STTextAudioDispatch::destroy);
        unloadPunctuationModel();
        unloadTranscriptModel();
        super.destroy();
    }

    /**
     * Adds an empty STRING property for the punctuation model name when the configuration lacks
     * it; any failure is only logged, so init goes on.
     */
    private void addPunctuationModelParameter() {
        try {
            if (!sco.getPropertyNames().contains("sttext.punctuation.model.name")) {
                ServiceScoUpdater.update(ctx, sco -> {
                    try {
                        sco.addProperty(sco.createProperty("sttext.punctuation.model.name", ServicePropertyType.STRING, null));
                    } catch (ServiceConfigurationException e) {
                        // The updater callback cannot throw the checked exception, so it is
                        // wrapped as RuntimeException and lands in the outer catch, where it is
                        // logged.
                        throw new RuntimeException(e);
                    }
                });
            }
        } catch (Exception exception) {
            Trace.logException(this, exception, true);
        }
    }

    /**
     * Resolves the configured name to a model archive and reuses an existing unpacked copy or
     * unpacks it in two stages: the outer archive, then the inner zip named by the model info. It
     * then builds the Vosk Model from the innermost directory. Any failure marks the service
     * suspect, unloads whatever was set and rethrows; success clears that suspect state. With
     * withUnload true, the current model and its directory are released first.
     */
    public void loadTranscriptModel(boolean withUnload) throws ServiceConfigurationException, IOException {
        if (withUnload) {
            unloadTranscriptModel();
        }
        try {
            String modelName = getTranscriptModelNameFromSco();
            ctx.logInfo("Loading transcript model: " + modelName);
            if(modelName == null) {
                throw new STTextException("Transcript model name is not set.");
            }
            STTextModelInfo modelInfo = STTextModelUtils.getModelInfoFromMlmByModelName(ctx.getType(), ctx.getName(), modelName);
            if (modelInfo == null) {
                throw new STTextException("Model " + modelName + " doesn't exist.");
            }
            // A model info with no type is accepted as a transcript model; only a different
            // non-null type is refused.
            if (modelInfo.getModelType() != STTextModelInfo.STTextModelType.TRANSCRIPT && modelInfo.getModelType() != null) {
                throw new STTextException("Model " + modelName + " is not transcript model.");
            }
            File modelFilePath = STTextModelUtils.buildMlmFilePath(ctx.getType(), ctx.getName(), modelInfo.getFilename());
            // The unpack directory sits beside the archive and is named after the archive file
            // with removeExtensionMlmZip applied; the bin directory below is a child named after
            // the inner zip, treated the same way.
            loadedTranscriptModelDirectory = new File(
                    modelFilePath.getParentFile(),
                    STTextModelUtils.removeExtensionMlmZip(new File(modelInfo.getFilename()).getName()));
            loadedTranscriptModelBinDirectory = new File(
                    loadedTranscriptModelDirectory,
                    STTextModelUtils.removeExtensionMlmZip(modelInfo.getZipFilename()));
            // When both directories already exist, the model path goes one more level down, into a
            // directory named after the inner zip again; the fresh unpack below instead uses
            // whatever subdirectory name unpackModel reports.
            if(        loadedTranscriptModelDirectory.exists()
                    && loadedTranscriptModelBinDirectory.exists()) {
                loadedTranscriptModelBinDirectory = new File(
                        loadedTranscriptModelBinDirectory,
                        STTextModelUtils.removeExtensionMlmZip(modelInfo.getZipFilename()));
            } else {
                ctx.logDebug("Unpacking transcript model to: " + loadedTranscriptModelDirectory);
                // Any earlier or partial tree is deleted before unpacking, so files from a
                // previous attempt are not mixed in.
                FileIOUtils.deleteFileDir(loadedTranscriptModelDirectory);
                loadedTranscriptModelDirectory.mkdirs();
                try (FileInputStream fileInputStream = new FileInputStream(modelFilePath)) {
                    STTextModelUtils.unpackModel(fileInputStream, loadedTranscriptModelDirectory);
                } catch (UtilitiesException e) {
                    throw new STTextException("Failed to unpack transcript model " + modelName, e);
                }

                ctx.logDebug("Unpacking transcript model bin to: " + loadedTranscriptModelBinDirectory);
                loadedTranscriptModelBinDirectory.mkdirs();
                File modelZipFile = new File(loadedTranscriptModelDirectory, modelInfo.getZipFilename());
                try (FileInputStream fileInputStream = new FileInputStream(modelZipFile)) {
                    // A non-null return from unpackModel names the subdirectory the model is
                    // loaded from; null leaves the bin directory itself as the model path.
                    String modelDirectory = STTextModelUtils.unpackModel(fileInputStream, loadedTranscriptModelBinDirectory);
                    if(modelDirectory != null) {
                        loadedTranscriptModelBinDirectory = new File(loadedTranscriptModelBinDirectory, modelDirectory);
                    }
                } catch (UtilitiesException e) {
                    throw new STTextException("Failed to transcript unpack model " + modelName, e);
                }
                // The inner zip is removed once extracted; the reuse check above looks only at the
                // two directories, not at this file.
                modelZipFile.delete();
            }
            transcriptModel = new Model(loadedTranscriptModelBinDirectory.toString());
            // The suspect state cleared here is the same service-wide one the punctuation loader
            // sets and clears, so whichever load ran last decides it.
            ctx.resetSuspectState(SuspectState.ServiceContextOriginator.service());
        } catch (Exception e) {
            ctx.setSuspectState(SuspectState.ServiceContextOriginator.service(), "Failed to load transcript model.");
            Trace.logException(this, e, false);
            // Unloading also deletes the unpack directory, so the next attempt unpacks from
            // scratch before the exception is rethrown.
            unloadTranscriptModel();
            throw e;
        }
    }

    public void unloadTranscriptModel() {
        // Recognizers made from the model hold their own reference to it, so running ones go on.
        if (transcriptModel != null) {
            transcriptModel.close();
        }
        // The field is cleared even when close was not needed, so isTranscriptModelLoaded reports
        // false afterwards.
        transcriptModel = null;
        // Each step checks for null, so calling this with nothing loaded only clears the fields.
        if (loadedTranscriptModelDirectory != null) {
            if (loadedTranscriptModelDirectory.exists()) {
                FileIOUtils.deleteFileDir(loadedTranscriptModelDirectory);
            }
        }
        loadedTranscriptModelDirectory = null;
        loadedTranscriptModelBinDirectory = null;
    }

    public boolean isTranscriptModelLoaded() {
        return transcriptModel != null;
    }

    public File getLoadedTranscriptModelDirectory() {
        return loadedTranscriptModelDirectory;
    }

    /**
     * Reads the info from the unpacked directory rather than from the archive, so it reflects the
     * copy currently in use.
     */
    public STTextModelInfo getLoadedTranscriptModelInfo() throws IOException {
        return STTextModelUtils.getModelInfoFromUnpackedMlm(getLoadedTranscriptModelDirectory());
    }

    /**
     * Works like loadTranscriptModel, but in one stage: the archive is unpacked beside itself, and
     * the result must contain the model file named by the info's zip filename and the vocabulary
     * file. A RecasepuncPredictor is then built and initialized from their absolute paths.
     * Failures mark the service suspect, unload and rethrow.
     */
    public void loadPunctuationModel(boolean withUnload) throws ServiceConfigurationException, IOException {
        if (withUnload) {
            unloadPunctuationModel();
        }
        try {
            String modelName = getPunctuationModelNameFromSco();
            ctx.logInfo("Loading punctuation model: " + modelName);
            if(modelName == null) {
                throw new STTextException("Punctuation model name is not set.");
            }
            STTextModelInfo modelInfo = STTextModelUtils.getModelInfoFromMlmByModelName(ctx.getType(), ctx.getName(), modelName);
            if (modelInfo == null) {
                throw new STTextException("Model " + modelName + " doesn't exist.");
            }
            // Unlike the transcript check, a missing model type is refused here as well.
            if (modelInfo.getModelType() != STTextModelInfo.STTextModelType.PUNCTUATION) {
                throw new STTextException("Model " + modelName + " is not punctuation model.");
            }
            File modelFilePath = STTextModelUtils.buildMlmFilePath(ctx.getType(), ctx.getName(), modelInfo.getFilename());
            loadedPunctuatorModelDirectory = new File(
                    modelFilePath.getParentFile(),
                    STTextModelUtils.removeExtensionMlmZip(new File(modelInfo.getFilename()).getName()));
            File punctuatorModelFile = new File(loadedPunctuatorModelDirectory, modelInfo.getZipFilename());
            File punctuatorVocabFile = new File(loadedPunctuatorModelDirectory, STTextModelUtils.STTEXT_PUNCTUATION_VOCABULARY_FILENAME);
            // Unpacking is skipped only when the directory and both files already exist; if any of
            // them is missing, the tree is deleted and fully unpacked again.
            if(        !loadedPunctuatorModelDirectory.exists()
                    || !punctuatorModelFile.exists()
                    || !punctuatorVocabFile.exists()) {
                ctx.logDebug("Unpacking punctuation model to: " + loadedPunctuatorModelDirectory);
                FileIOUtils.deleteFileDir(loadedPunctuatorModelDirectory);
                loadedPunctuatorModelDirectory.mkdirs();
                try (FileInputStream fileInputStream = new FileInputStream(modelFilePath)) {
                    STTextModelUtils.unpackModel(fileInputStream, loadedPunctuatorModelDirectory);
                } catch (UtilitiesException e) {
                    throw new STTextException("Failed to unpack punctuation model " + modelName, e);
                }
                // Checked after unpacking so that an archive without either file fails with a
                // message naming it, after which the catch below deletes the directory.
                if(!punctuatorModelFile.exists()) {
                    throw new STTextException("Failed to unpack punctuation model " + modelName +
                            ", model file " + punctuatorModelFile.getName() + " not exist.");
                }
                if(!punctuatorVocabFile.exists()) {
                    throw new STTextException("Failed to unpack punctuation model " + modelName +
                            ", vocabulary file " + punctuatorVocabFile.getName() + " not exist.");
                }
            }
            recasepuncPredictor = new RecasepuncPredictor(
                    punctuatorModelFile.getAbsolutePath(),
                    punctuatorVocabFile.getAbsolutePath());
            // initialize runs before the suspect state is cleared, so a failure inside it still
            // counts as a failed load and triggers unloading.
            recasepuncPredictor.initialize();
            ctx.resetSuspectState(SuspectState.ServiceContextOriginator.service());
        } catch (Exception e) {
            ctx.setSuspectState(SuspectState.ServiceContextOriginator.service(), "Failed to load punctuation model.");
            Trace.logException(this, e, false);
            unloadPunctuationModel();
            throw e;
        }
    }

    public void unloadPunctuationModel() {
        // The predictor is closed before its files are deleted, and each step is guarded by a null
        // check, so a second call does nothing.
        if(recasepuncPredictor != null) {
            recasepuncPredictor.close();
            recasepuncPredictor = null;
        }
        if (loadedPunctuatorModelDirectory != null) {
            if (loadedPunctuatorModelDirectory.exists()) {
                FileIOUtils.deleteFileDir(loadedPunctuatorModelDirectory);
            }
        }
        loadedPunctuatorModelDirectory = null;
    }

    public boolean isPunctuatorModelLoaded() {
        return recasepuncPredictor != null;
    }

    public File getLoadedPunctuatorModelDirectory() {
        return loadedPunctuatorModelDirectory;
    }

    public STTextModelInfo getLoadedPunctuatorModelInfo() throws IOException {
        return STTextModelUtils.getModelInfoFromUnpackedMlm(getLoadedPunctuatorModelDirectory());
    }

    /**
     * Returns null while no punctuation model is loaded, for example after a failed load at init.
     */
    public RecasepuncPredictor getPunctuator() {
        return recasepuncPredictor;
    }

    /**
     * Builds a dispatch for each stored configuration, then enables those marked enabled. If two
     * configurations share a name, the later one replaces the earlier in the map. A failed enable
     * marks only that dispatch suspect under its own originator and does not stop the rest.
     */
    private void initAudioDispatch() {
        List<STTextAudioDispatchConfiguration> audioDispatchConfigurations = getAudioDispatchConfigurationFromSco();
        for(STTextAudioDispatchConfiguration audioDispatchConfiguration : audioDispatchConfigurations) {
            audioDispatches.put(audioDispatchConfiguration.getName(), new STTextAudioDispatch(audioDispatchConfiguration, ctx));
        }
        for(STTextAudioDispatch audioDispatch : audioDispatches.values()) {
            try {
                if(audioDispatch.getAudioDispatchConfiguration().isEnabled()) {
                    audioDispatch.enable();
                }
            } catch(Exception exception) {
                ctx.setSuspectState(new AudioDispatchOriginator(audioDispatch.getAudioDispatchConfiguration().getName()),
                        "Initialization failed.");
            }
        }
    }

    public void addAudioDispatch(STTextAudioDispatchConfiguration audioDispatchConfiguration) {
        // putIfAbsent checks the name and inserts in one atomic step; on a duplicate name nothing
        // is stored or saved. A newly added dispatch is not enabled here, whatever its
        // configuration says.
        if(audioDispatches.putIfAbsent(audioDispatchConfiguration.getName(), new STTextAudioDispatch(audioDispatchConfiguration, ctx)) != null) {
            throw new STTextException("Audio Dispatch with name '" + audioDispatchConfiguration.getName() + "' already exist.");
        }
        saveAudioDispatchesConfigurationToSco();
    }

    public void removeAudioDispatch(String name) {
        // Removing an unknown name still clears any suspect state under that name and rewrites the
        // stored configuration.
        STTextAudioDispatch audioDispatch = audioDispatches.remove(name);
        if(audioDispatch != null) {
            audioDispatch.destroy();
        }
        ctx.resetSuspectState(new AudioDispatchOriginator(name));
        saveAudioDispatchesConfigurationToSco();
    }

    public void updateAudioDispatch(STTextAudioDispatchConfiguration audioDispatchConfiguration) {
        // The dispatch is looked up by the name inside the new configuration, and only a disabled
        // one may be changed; both failures throw before anything is saved.
        STTextAudioDispatch audioDispatch = audioDispatches.get(audioDispatchConfiguration.getName());
        if(audioDispatch == null) {
            throw new STTextException("Audio Dispatch '" + audioDispatchConfiguration.getName() + "' does not exist.");
        }
        if(audioDispatch.isEnabled()) {
            throw new STTextException("Audio Dispatch '" + audioDispatch.getAudioDispatchConfiguration().getName() + "' is enabled and cannot be changed.");
        }
        audioDispatch.updateConfiguration(audioDispatchConfiguration);
        saveAudioDispatchesConfigurationToSco();
    }

    /**
     * An enable failure is not rethrown but recorded as a suspect state for that dispatch, while
     * success clears it. The configuration is saved in finally in both cases.
     */
    public void enableAudioDispatch(String name) {
        STTextAudioDispatch audioDispatch = audioDispatches.get(name);
        if(audioDispatch == null) {
            throw new STTextException("Audio Dispatch '" + name + "' does not exist.");
        }
        try {
            audioDispatch.enable();
            ctx.resetSuspectState(new AudioDispatchOriginator(audioDispatch.getAudioDispatchConfiguration().getName()));
        } catch(Exception exception) {
            ctx.setSuspectState(new AudioDispatchOriginator(audioDispatch.getAudioDispatchConfiguration().getName()),
                    "Initialization failed.");
        } finally {
            saveAudioDispatchesConfigurationToSco();
        }
    }

    /**
     * Unlike enable, a failure in disable reaches the caller; the configuration is still saved in
     * finally, but the dispatch's suspect state is left unchanged.
     */
    public void disableAudioDispatch(String name) {
        STTextAudioDispatch audioDispatch = audioDispatches.get(name);
        if(audioDispatch == null) {
            throw new STTextException("Audio Dispatch '" + name + "' does not exist.");
        }
        try {
            audioDispatch.disable();
            ctx.resetSuspectState(new AudioDispatchOriginator(audioDispatch.getAudioDispatchConfiguration().getName()));
        } finally {
            saveAudioDispatchesConfigurationToSco();
        }
    }

    /**
     * Returns a copy, so later additions or removals do not show in the list the caller holds.
     */
    public ArrayList<STTextAudioDispatch> listAudioDispatches() {
        return new ArrayList<>(audioDispatches.values());
    }

    public STTextAudioDispatch getAudioDispatch(String name) {
        return audioDispatches.get(name);
    }

    /**
     * Loads a separate model from the given path for a single recognizer, independent of the
     * service's loaded transcript model.
     */
    public Recognizer createRecognizer(
            String modelFilename,
            float sampleRate) throws IOException {
        // The recognizer keeps its own reference to the model.
        try (Model model = new Model(modelFilename)) {
            return createRecognizer(model, sampleRate);
        }
    }

    /**
     * The overloads fill in missing arguments from the service defaults (showWords,
     * maxAlternatives, phraseList) and from the loaded transcript model, and all end in the
     * five-argument form below.
     */
    public Recognizer createRecognizer(
            float sampleRate) throws IOException {
        return createRecognizer(sampleRate, this.showWords);
    }

    public Recognizer createRecognizer(
            Model model,
            float sampleRate) throws IOException {
        return createRecognizer(model, sampleRate, this.showWords);
    }

    public Recognizer createRecognizer(
            float sampleRate,
            boolean showWords) throws IOException {
        return createRecognizer(sampleRate, showWords, this.maxAlternatives);
    }

    public Recognizer createRecognizer(
            Model model,
            float sampleRate,
            boolean showWords) throws IOException {
        return createRecognizer(model, sampleRate, showWords, this.maxAlternatives);
    }

    public Recognizer createRecognizer(
            float sampleRate,
            boolean showWords,
            int maxAlternatives) throws IOException {
        return createRecognizer(sampleRate, showWords, maxAlternatives, this.phraseList);
    }

    public Recognizer createRecognizer(
            Model model,
            float sampleRate,
            boolean showWords,
            int maxAlternatives) throws IOException {
        return createRecognizer(model, sampleRate, showWords, maxAlternatives, this.phraseList);
    }

    public Recognizer createRecognizer(
            float sampleRate,
            boolean showWords,
            int maxAlternative,
            List<String> phraseList) throws IOException {
        return createRecognizer(transcriptModel, sampleRate, showWords, maxAlternative, phraseList);
    }

    /**
     * The caller owns the returned recognizer and closes it, as transcribeWithExplain does with
     * try-with-resources.
     */
    public Recognizer createRecognizer(
            Model model,
            float sampleRate,
            boolean showWords,
            int maxAlternative,
            List<String> phraseList) throws IOException {
        Recognizer recognizer = null;
        // Example: the phrases yes and no become the grammar string ["yes","no"], each phrase
        // wrapped in double quotes as it stands.
        if(phraseList != null && phraseList.size() > 0) {
            // restrict recognition to the given phrases, passed as a JSON array
            recognizer = new Recognizer(model, sampleRate,
                    "[" + phraseList.stream()
                            .map(p -> "\"" + p + "\"")
                            .collect(Collectors.joining(",")) + "]");
        } else {
            recognizer = new Recognizer(model, sampleRate);
        }
        // Both settings are applied after construction, so they hold for grammar-restricted and
        // unrestricted recognizers alike.
        recognizer.setWords(showWords);
        recognizer.setMaxAlternatives(maxAlternative);
        return recognizer;
    }

    /**
     * Joins the recognized words with single spaces; timings and confidences are dropped.
     */
    public String transcribe(String filepath) {
        return transcribeWithExplain(filepath).words.stream()
                .map(w -> w.word)
                .collect(Collectors.joining(" "));
    }

    public TranscribeExplained transcribeWithExplain(String filepath) {
        ctx.logInfo("Processing file: " + filepath);
        // A missing file and a read error each become an STTextException, and the stream is closed
        // when transcription ends.
        try (InputStream is = new FileInputStream(filepath)){
            return transcribeWithExplain(is, null);
        } catch (FileNotFoundException e) {
            throw new STTextException("Audio file " + filepath + " not found.");
        } catch (IOException e) {
            throw new STTextException("Audio file " + filepath + " reading error.");
        }
    }

    public String transcribe(InputStream inputStream, BiConsumer<Long, Long> progressConsumer) {
        return transcribeWithExplain(inputStream, progressConsumer).words.stream()
                .map(w -> w.word)
                .collect(Collectors.joining(" "));
    }

    /**
     * Reads the stream in 16384-byte chunks (4096*4) and passes each chunk to the recognizer.
     * Whenever acceptWaveForm reports a finished utterance, its result is parsed and appended; the
     * final result after the end of the stream picks up the remaining audio. The progress consumer
     * receives bytes read and words so far after every chunk and once more at the end.
     */
    public TranscribeExplained transcribeWithExplain(InputStream inputStream, BiConsumer<Long, Long> progressConsumer) {
        ctx.logInfo("Processing input stream");
        // The recognizer's sample rate comes from the stream header, so the input must be a format
        // AudioSystem can parse, such as WAV; both the audio stream and the recognizer are closed
        // on exit.
        try (
            AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(inputStream));
            Recognizer recognizer = createRecognizer(ais.getFormat().getSampleRate())) {

            AudioFormat audioFormat = new AudioFormat(ais.getFormat());
            ctx.logInfo("Audio Format: " + ais.getFormat().toString());
            ctx.logInfo("Audio Frame Length: " + ais.getFrameLength());

            List<TranscribeExplainedWord> words = new ArrayList<>();

            int nbytes;
            byte[] b = new byte[4096*4];
            long totalProcessed = 0;
            long totalWords = 0;
            // read returns -1 at the end of the stream. Example: if each read fills the buffer, a
            // 40000-byte stream reports progress of 16384, 32768 and 40000 bytes, then 40000 again
            // after the final result.
            while ((nbytes = ais.read(b)) >= 0) {
                if (recognizer.acceptWaveForm(b, nbytes)) {
                    words.addAll(convertResultToWords(recognizer.getResult()));
                    // The word count changes only when an utterance completes, so several chunks
                    // in a row may report the same count.
                    totalWords = words.size();
                }
                totalProcessed += nbytes;
                if(progressConsumer != null) {
                    progressConsumer.accept(totalProcessed, totalWords);
                }
            }

            words.addAll(convertResultToWords(recognizer.getFinalResult()));
            totalWords = words.size();
            if(progressConsumer != null) {
                progressConsumer.accept(totalProcessed, totalWords);
            }
            return new TranscribeExplained(words, audioFormat);
        } catch (IOException e) {
            throw new STTextException("Audio file reading error.");
        } catch (UnsupportedAudioFileException e) {
            throw new STTextException("Audio file format is not supported.");
        }
    }

    /**
     * Parses one recognizer JSON result. With a "result" array, each entry maps to a timed word;
     * otherwise the "text" value is split on single spaces into untimed words; with neither key
     * the list is empty. For example, text "hello  world" gives two words, because the empty piece
     * from the double space is filtered out.
     */
    public List<TranscribeExplainedWord> convertResultToWords(String result) {
        try {
            JSONSerializer serializer = getJSONSerializer();
            Map map = serializer.deserialize(Map.class, result);
            if (map.containsKey("result")) {
                // The array is serialized again and parsed as TranscribeExplainedWord[] to turn
                // the generic map entries into typed objects; Arrays.asList returns a fixed-size
                // list, which callers here only read or copy with addAll.
                TranscribeExplainedWord[] words = serializer.deserialize(TranscribeExplainedWord[].class, serializer.serialize(map.get("result")));
                return Arrays.asList(words);
            } else {
                if (map.containsKey("text")) {
                    List<TranscribeExplainedWord> words = Arrays.asList(
                            String.valueOf(map.get("text")).split(" ")).stream()
                            .map(w -> w.trim())
                            .filter(w -> w.length() > 0)
                            .map(w -> new TranscribeExplainedWord(w))
                            .collect(Collectors.toList());
                    return new ArrayList<>(words);
                } else {
                    return new ArrayList<>();
                }
            }
        } catch (SerializerException e) {
            throw new STTextException("Deserialization failed.", e);
        }
    }

    private JSONSerializer getJSONSerializer() {
        // Created on first use with the notation settings below and kept for every later call.
        if(serializer == null) {
            serializer = HTTPUtils.getJsonSerializerForRestBuilder("STText")
                    .apply(b -> {
                        b.setJsonNotation(JsonNotation.TYPE);
                        b.setJsonNotationLevel(JsonNotationLevel.NONE);
                    })
                    .build();
        }
        return serializer;
    }

    /**
     * Each of the three streaming calls builds a new handler around this service, so any state
     * that must outlive one call cannot be kept in the handler instance. The start call also needs
     * the session of the current accessor, which must be a DirectServiceAccessor for the cast to
     * succeed.
     */
    public STTextTranscriptionHandler.StartTranscriptionResponse startTranscription(STTextTranscriptionHandler.StartTranscriptionRequest request) {
        return new STTextTranscriptionHandler(this).startTranscription(((DirectServiceAccessor)ParentAccessorHolder.getServiceAccessor().get()).getMFSession(), request);
    }

    public STTextTranscriptionHandler.SubmitWavBytesResponse submitWavBytes(STTextTranscriptionHandler.SubmitWavBytesRequest request) {
        return new STTextTranscriptionHandler(this).submitWavBytes(request);
    }

    public STTextTranscriptionHandler.EndTranscriptionResponse endTranscription(STTextTranscriptionHandler.EndTranscriptionRequest request) {
        return new STTextTranscriptionHandler(this).endTranscription(request);
    }

    /**
     * Registers a task under its ID, arranges for it to leave the map when it finishes, and
     * attaches it to every dispatch whose configured type matches the conversation type, ignoring
     * case. The task must be an STTextTranscribeTask, because it is cast to one to read that type.
     */
    public void addServiceBackgroundTask(ServiceBackgroundTask serviceBackgroundTask) {
        ctx.logInfo(serviceBackgroundTask.getId() + ": Adding background task");
        if(serviceBackgroundTasks.putIfAbsent(serviceBackgroundTask.getId(), serviceBackgroundTask) != null) {
            throw new STTextException("Background task with ID " + serviceBackgroundTask.getId() + " already exists.");
        }
        // Removal happens from the task's finish callback, keyed by the ID the callback receives.
        serviceBackgroundTask.addOnTaskFinishConsumer(id -> {
            ctx.logInfo(serviceBackgroundTask.getId() + ": Background task finished and removed.");
            serviceBackgroundTasks.remove(id);
        });
        String type = ((STTextTranscribeTask)serviceBackgroundTask).getConversationId().getType();
        // A conversation type of null attaches the task to no dispatch; it stays registered all
        // the same.
        if(type != null) {
            audioDispatches.values().stream().filter(
                    audioDispatch -> type.equalsIgnoreCase(audioDispatch.getAudioDispatchConfiguration().getType()))
                    .forEach(audioDispatch -> {
                        // An attach failure is logged for that dispatch only; it neither stops
                        // attaching to the others nor undoes the registration.
                        try {
                            audioDispatch.attachTask((STTextTranscribeTask) serviceBackgroundTask);
                        } catch(Exception exception) {
                            Trace.logException(this, exception, true);
                        }
                    });
        }
    }

    /**
     * Removes the entry from the map only; nothing here stops the task.
     */
    public ServiceBackgroundTask removeServiceBackgroundTask(String id) {
        ctx.logInfo(id + ": Removing background task");
        return serviceBackgroundTasks.remove(id);
    }

    /**
     * Both listing methods return copies, so the caller's collection does not change as tasks
     * finish and remove themselves.
     */
    public Set<String> listBackgroundTasksIds() {
        return new HashSet<>(serviceBackgroundTasks.keySet());
    }

    public List<ServiceBackgroundTask> listBackgroundTasks() {
        return new ArrayList<>(serviceBackgroundTasks.values());
    }

    public ServiceBackgroundTask getBackgroundTask(String id) {
        return serviceBackgroundTasks.get(id);
    }

    public String getServiceType() {
        return ctx.getType();
    }

    public ServiceContext getServiceContext() {
        return ctx;
    }

    public int getMajorVersion() {
        return Version.getServiceMajorVersion();
    }

    public int getMinorVersion() {
        return Version.getServiceMinorVersion();
    }

    public int getMajorBuild() {
        return Version.getRuntimeMajorBuild();
    }

    public int getMinorBuild() {
        return Version.getRuntimeMinorBuild();
    }

    public String getVersion() {
        return Version.getServiceVersionWithBuild();
    }

    /**
     * Builds the prototype configuration: the model name and audio dispatch properties, both
     * starting as empty strings, five direct-invoke event handlers and two actionable events. The
     * punctuation model property is not included; addPunctuationModelParameter adds it at init.
     */
    public static ServiceConfigurationObject generateSco() throws Exception {
        RuntimeContext.getInstance();
        ServiceConfigurationObject sco = ServiceConfigurationFactory.createServiceConfiguration(RuntimeContext.getInstance(), "prototype", "STText", false);
        sco.setServiceClassName(STText.class.getName());
        sco.setServiceDescription("STText service.");
        sco.setServiceDisplayName("STText");
        sco.setInvokeMode(InvokeMode.DIRECT);

        ServiceConfigurationProperty prop = sco.createProperty("sttext.model.name", ServicePropertyType.STRING, null);
        prop.setLabel("Model name");
        prop.setDescription("Model name.");
        prop.setValue("");
        sco.addProperty(prop);

        ServiceConfigurationProperty dispatchProp = sco.createProperty("sttext.audio.dispatch", ServicePropertyType.STRING, null);
        dispatchProp.setLabel("Audio dispatch configuration");
        dispatchProp.setDescription("Audio dispatch configuration.");
        dispatchProp.setValue("");
        sco.addProperty(dispatchProp);

        EventHandler transcribeHandler = new EventHandler(sco, "transcribe", "transcribe");
        // The first two handlers exchange plain strings, while the three streaming handlers bind
        // their request and response types by simple class name, matching the types registered in
        // the static block.
        transcribeHandler.bindRequestObject("event.request.sttext.transcribe", "string");
        transcribeHandler.bindResponseObject("event.response.sttext.transcribe", "string");
        transcribeHandler.setInvokeMode(InvokeMode.DIRECT);
        sco.addEventHandler(transcribeHandler);

        EventHandler transcribeWithExplainHandler = new EventHandler(sco, "transcribeWithExplain", "transcribeWithExplain");
        transcribeWithExplainHandler.bindRequestObject("event.request.sttext.transcribeWithExplain", "string");
        transcribeWithExplainHandler.bindResponseObject("event.response.sttext.transcribeWithExplain", "string");
        transcribeWithExplainHandler.setInvokeMode(InvokeMode.DIRECT);
        sco.addEventHandler(transcribeWithExplainHandler);

        EventHandler startTranscriptionHandler = new EventHandler(sco, "startTranscription", "startTranscription");
        startTranscriptionHandler.bindRequestObject("event.request.sttext.startTranscription", STTextTranscriptionHandler.StartTranscriptionRequest.class.getSimpleName());
        startTranscriptionHandler.bindResponseObject("event.response.sttext.startTranscription", STTextTranscriptionHandler.StartTranscriptionResponse.class.getSimpleName());
        startTranscriptionHandler.setInvokeMode(InvokeMode.DIRECT);
        sco.addEventHandler(startTranscriptionHandler);

        EventHandler submitWavBytesHandler = new EventHandler(sco, "submitWavBytes", "submitWavBytes");
        submitWavBytesHandler.bindRequestObject("event.request.sttext.submitWavBytes", STTextTranscriptionHandler.SubmitWavBytesRequest.class.getSimpleName());
        submitWavBytesHandler.bindResponseObject("event.response.sttext.submitWavBytes", STTextTranscriptionHandler.SubmitWavBytesResponse.class.getSimpleName());
        submitWavBytesHandler.setInvokeMode(InvokeMode.DIRECT);
        sco.addEventHandler(submitWavBytesHandler);

        EventHandler endTranscriptionHandler = new EventHandler(sco, "endTranscription", "endTranscription");
        endTranscriptionHandler.bindRequestObject("event.request.sttext.endTranscription", STTextTranscriptionHandler.EndTranscriptionRequest.class.getSimpleName());
        endTranscriptionHandler.bindResponseObject("event.response.sttext.endTranscription", STTextTranscriptionHandler.EndTranscriptionResponse.class.getSimpleName());
        endTranscriptionHandler.setInvokeMode(InvokeMode.DIRECT);
        sco.addEventHandler(endTranscriptionHandler);

        sco.addActionableEvent("event.audio.Dispatch");
        sco.addActionableEvent("event.audio.Transcript");

        return sco;
    }

    /**
     * Creates and adds a semantic type only when the factory does not know the class yet; errors
     * are logged rather than thrown, so one failing type does not stop the class from loading.
     */
    protected static void registerSemanticType(Class<?> clazz) {
        if(RuntimeContext.getInstance().getSemanticTypeFactory().existsSemanticClass(clazz) == false) {
            try {
                SemanticType semanticType = RuntimeContext.getInstance().getSemanticTypeFactory().createSemanticType(clazz);
                RuntimeContext.getInstance().getSemanticTypeFactory().addSemanticType(semanticType);
            } catch (Exception exception) {
                Trace.logException(STText.class, exception, true);
            }
        }
    }

    /**
     * Serializes the configurations of all current dispatches as one compact JSON array into the
     * dispatch property, replacing its previous value; the array order follows the map's iteration
     * order. Failures inside and outside the update are both wrapped in STTextException.
     */
    public void saveAudioDispatchesConfigurationToSco() {
        try {
            ArrayList<STTextAudioDispatchConfiguration> audioDispatchConfigurations = new ArrayList<>(
                audioDispatches.values().stream()
                    .map(a -> a.getAudioDispatchConfiguration()).collect(Collectors.toList()));
            ServiceScoUpdater.update(ctx, sco -> {
                try {
                    ServiceConfigurationProperty property = sco.getProperty("sttext.audio.dispatch");
                    property.setValue(STTextModelUtils.getJsonSerializer().withPrettyPrint(false).serialize(audioDispatchConfigurations));
                } catch (Exception e) {
                    throw new STTextException(e);
                }
            });
        } catch (Exception e) {
            throw new STTextException(e);
        }
    }

    /**
     * Only stores the name; the model in use changes when loadTranscriptModel runs again.
     */
    public void saveTranscriptModelNameToSco(String modelName) {
        try {
            ServiceScoUpdater.update(ctx, sco -> {
                try {
                    ServiceConfigurationProperty property = sco.getProperty("sttext.model.name");
                    property.setValue(modelName);
                } catch (Exception e) {
                    throw new STTextException(e);
                }
            });
        } catch (Exception e) {
            throw new STTextException(e);
        }
    }

    /**
     * Returns an empty list when the property is absent or empty; otherwise the JSON is
     * deserialized as a raw List, whose elements initAudioDispatch uses as
     * STTextAudioDispatchConfiguration.
     */
    public List<STTextAudioDispatchConfiguration> getAudioDispatchConfigurationFromSco() {
        if(!sco.getPropertyNames().contains("sttext.audio.dispatch")) {
            return new ArrayList<>();
        }
        try {
            ServiceConfigurationProperty property = sco.getProperty("sttext.audio.dispatch");
            String json = (String) property.getRawValue();
            if(json == null || json.length() == 0) {
                return new ArrayList<>();
            }
            return STTextModelUtils.getJsonSerializer().deserialize(
                    List.class,
                    json);
        } catch (Exception e) {
            throw new STTextException(e);
        }
    }

    /**
     * A configuration exception becomes null, which loadTranscriptModel reports as a model name
     * that is not set.
     */
    public String getTranscriptModelNameFromSco() {
        try {
            return ctx.lookupStringProperty("sttext.model.name");
        } catch (ServiceConfigurationException e) {
            return null;
        }
    }

    /**
     * Only stores the name; the predictor in use changes when loadPunctuationModel runs again.
     */
    public void savePunctuationModelNameToSco(String modelName) {
        try {
            ServiceScoUpdater.update(ctx, sco -> {
                try {
                    ServiceConfigurationProperty property = sco.getProperty("sttext.punctuation.model.name");
                    property.setValue(modelName);
                } catch (Exception e) {
                    throw new STTextException(e);
                }
            });
        } catch (Exception e) {
            throw new STTextException(e);
        }
    }

    /**
     * A configuration exception becomes null, which loadPunctuationModel reports as a model name
     * that is not set.
     */
    public String getPunctuationModelNameFromSco() {
        try {
            return ctx.lookupStringProperty("sttext.punctuation.model.name");
        } catch (ServiceConfigurationException e) {
            return null;
        }
    }

    /**
     * Sets up tracing to ./tnode.log, then prints the prototype configuration as serialized by the
     * runtime's serializer; any failure is printed as a stack trace.
     */
    public static void main(String[] args) {
        try {
            TraceConfigurator.getInstance().enableLog("./tnode.log");
            TraceConfigurator.getInstance().init(false, "tnode.traces");
            System.out.println(RuntimeContext.getInstance().getXSerializer().serialize(generateSco()));
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
