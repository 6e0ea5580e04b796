package com.alvitra.text.service.sttext;

/**
 * Immutable punctuation settings. The three presets cover time-based punctuation, BERT-based
 * punctuation and no punctuation.
 */
public class PunctuationParams {
    enum PunctuationAlgorithm {NONE, TIME, BERT}
    public final static PunctuationParams DEFAULT_TIME = new PunctuationParams(
            PunctuationAlgorithm.TIME,
            300,        // 0.3 sec
            500,        // 0.5 sec
            1500,       // 1.5 sec
            0L
    );
    /**
     * Uses the same word-gap delays as DEFAULT_TIME, and collects text for 5000 ms before BERT
     * runs on it.
     */
    public final static PunctuationParams DEFAULT_BERT = new PunctuationParams(
            PunctuationAlgorithm.BERT,
            300,        // 0.3 sec
            500,        // 0.5 sec
            1500,       // 1.5 sec
            5000L       // 5 sec
    );
    public final static PunctuationParams NO_PUNCTUATION = new PunctuationParams(
            PunctuationAlgorithm.NONE,
            0,
            0,
            0,
            0L
    );
    private final PunctuationAlgorithm punctuationAlgorithm;
    private final long commaDelayMs;
    private final long dotDelayMs;
    private final long newLineDelayMs;
    private final long collectionTimeMs;

    /**
     * Punctuation algorithm params.
     *
     * @param punctuationAlgorithm - one of NONE, TIME, BERT
     * @param commaDelayMs         - minimum delay between words to insert comma into text stream
     * @param dotDelayMs           - minimum delay between words to insert dot into text stream
     * @param newLineDelayMs       - minimum delay between words to insert new line (paragraph) into text stream
     * @param collectionTimeMs     - time during which text is collected before the punctuation algorithm
     *                             is executed on the collected data
     */
    public PunctuationParams(
            PunctuationAlgorithm punctuationAlgorithm,
            long commaDelayMs,
            long dotDelayMs,
            long newLineDelayMs,
            long collectionTimeMs
    ) {
        this.punctuationAlgorithm = punctuationAlgorithm;
        this.commaDelayMs = commaDelayMs;
        this.dotDelayMs = dotDelayMs;
        this.newLineDelayMs = newLineDelayMs;
        this.collectionTimeMs = collectionTimeMs;
    }

    public long getCommaDelayMs() {
        return commaDelayMs;
    }

    public long getDotDelayMs() {
        return dotDelayMs;
    }

    public long getNewLineDelayMs() {
        return newLineDelayMs;
    }

    /**
     * Punctuation is on only when an algorithm is chosen and at least one delay is positive.
     * NO_PUNCTUATION fails both checks.
     */
    public boolean isEnabled() {
        return punctuationAlgorithm != PunctuationAlgorithm.NONE
                && (commaDelayMs > 0 || dotDelayMs > 0 || newLineDelayMs > 0);
    }

    public long getCollectionTimeMs() {
        return collectionTimeMs;
    }

    public PunctuationAlgorithm getPunctuationAlgorithm() {
        return punctuationAlgorithm;
    }

    @Override
    public String toString() {
        // For BERT the comma and dot delays are left out of the text. The newline delay and
        // collection time are always shown.
        return "punctuation algorithm " + punctuationAlgorithm.name() +
                (punctuationAlgorithm != PunctuationAlgorithm.BERT ? (", commaDelayMs " + commaDelayMs + "ms, dotDelayMs " + dotDelayMs + "ms") : "") +
                ", newLineDelayMs " + newLineDelayMs + "ms, collectionTimeMs " + collectionTimeMs + "ms";
    }
}
