/*
 * Adds punctuation to recognized words based on the silence between them: a long gap ends a
 * sentence, a longer one also starts a paragraph, and a shorter one adds a comma. The last word
 * seen is kept across calls, so gaps and capitals carry over between batches. Batches must
 * therefore arrive in order, with one instance per stream. When punctuation is disabled, words are
 * only joined with spaces.
 */
package com.alvitra.text.service.sttext;

import java.util.List;
import java.util.stream.Collectors;

public class STTextTimePunctuator implements STTextPunctuator {

    private PunctuationParams punctuationParams;
    private final double dotDelaySeconds;
    private final double newLineDelaySeconds;
    private final double commaDelaySeconds;

    private STText.TranscribeExplainedWord previousWord = null;

    /**
     * Word times are in seconds, so the millisecond delays are converted once here. A delay of 0
     * turns that mark off.
     */
    public STTextTimePunctuator(PunctuationParams punctuationParams) {
        this.punctuationParams = punctuationParams;
        dotDelaySeconds = (punctuationParams.getDotDelayMs() / 1000.0);
        newLineDelaySeconds = (punctuationParams.getNewLineDelayMs() / 1000.0);
        commaDelaySeconds = (punctuationParams.getCommaDelayMs() / 1000.0);
    }

    public PunctuationParams getPunctuationParams() {
        return punctuationParams;
    }

    public PunctuatedText punctuate(List<STText.TranscribeExplainedWord> newWords, boolean recognitionFinished) {
        PunctuatedTextBuilder punctuatedTextBuilder = new PunctuatedTextBuilder();
        if (punctuationParams.isEnabled()) {
            for (STText.TranscribeExplainedWord word: newWords) {
                boolean previousDot = false;
                boolean newLineAdded = false;
                // Example with a dot delay of 700 ms, a comma delay of 300 ms and a new-line delay
                // of 2000 ms: a gap of 0.5 s gives a comma, 1.0 s gives a period, and 2.5 s gives
                // a period and a blank line. The new-line check runs only after a period has been
                // added.
                if (previousWord != null) {
                    if (punctuationParams.getDotDelayMs() != 0
                            && word.getStart() - previousWord.getEnd() > dotDelaySeconds) {
                        punctuatedTextBuilder.appendText(".");
                        if (punctuationParams.getNewLineDelayMs() != 0
                                && word.getStart() - previousWord.getEnd() > newLineDelaySeconds) {
                            punctuatedTextBuilder.appendText("\n\n");
                            newLineAdded = true;
                        }
                        previousDot = true;

                    }
                    else if (punctuationParams.getCommaDelayMs() != 0
                            && word.getStart() - previousWord.getEnd() > commaDelaySeconds) {
                        punctuatedTextBuilder.appendText(",");
                    }
                }
                // No space goes before the very first word of the stream or after a blank line. A
                // later batch does start with a space, so merged batches stay separated.
                if ((punctuatedTextBuilder.getTextLength() > 0 || previousWord != null) && !newLineAdded) {
                    punctuatedTextBuilder.appendText(" ");
                }

                String w = word.getWord();

                if (previousWord == null || previousDot || needToCapitalize(w)) {
                    w = uppercaseWordFirstLetter(w);
                }

                punctuatedTextBuilder.appendText(w);
                punctuatedTextBuilder.incrementWordsCount(1);

                // A time of 0.0 counts as missing, so the span runs from the first nonzero start
                // to the last nonzero end.
                if (word.getStart() != 0.0 && punctuatedTextBuilder.getStartMs() == 0L) {
                    punctuatedTextBuilder.setStartMs((long) (word.getStart() * 1000.0));
                }
                if (word.getEnd() != 0.0) {
                    punctuatedTextBuilder.setEndMs((long) (word.getEnd() * 1000.0));
                }
                previousWord = word;
            }
            // The final batch closes its sentence unless it produced no text.
            if (punctuatedTextBuilder.getTextLength() > 0 && recognitionFinished) {
                punctuatedTextBuilder.appendText(".");
            }
            return punctuatedTextBuilder.toPunctuatedText();
        }
        else {
            // Plain join that leaves previousWord unchanged; an empty list gives empty text.
            if (newWords.isEmpty()) {
                return punctuatedTextBuilder.toPunctuatedText();
            }
            return punctuatedTextBuilder
                    .appendText(newWords.stream().map(explainedWord -> explainedWord.getWord()).collect(Collectors.joining(" ")))
                    .incrementWordsCount(newWords.size())
                    .setStartMs((long) (newWords.get(0).getStart() * 1000.0))
                    .setEndMs((long) (newWords.get(newWords.size() - 1).getEnd() * 1000.0))
                    .toPunctuatedText();
        }
    }

    private boolean needToCapitalize(String word) {
        word = word.toLowerCase().trim();
        return word.equals("i") || word.startsWith("i'");
    }

    /**
     * An empty word comes back unchanged; otherwise only the first character is uppercased.
     */
    public static String uppercaseWordFirstLetter(String word) {
        if (word.length() > 0) {
            return word.substring(0, 1).toUpperCase() + word.substring(1);
        }
        else {
            return word;
        }
    }

}
