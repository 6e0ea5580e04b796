/*
 * Defines how recognized words become punctuated text, and the value that carries the result. An
 * implementation turns each batch of words into a PunctuatedText, built through
 * PunctuatedTextBuilder, that holds the text, its time span in milliseconds and its word count.
 * The builder's merge step joins several results into one, so batches produced one after another
 * can be combined.
 */
package com.alvitra.text.service.sttext;

import java.util.Arrays;
import java.util.List;

public interface STTextPunctuator {

    PunctuatedText punctuate(List<STText.TranscribeExplainedWord> newWords, boolean recognitionFinished);

    PunctuationParams getPunctuationParams();

    class PunctuatedText {

        private String text;
        private long startMs;
        private long endMs;
        private int wordsCount;

        public PunctuatedText(String text, long startMs, long endMs, int wordsCount) {
            this.text = text;
            this.startMs = startMs;
            this.endMs = endMs;
            this.wordsCount = wordsCount;
        }

        public String getText() {
            return text;
        }

        public long getStartMs() {
            return startMs;
        }

        public long getEndMs() {
            return endMs;
        }

        public int getWordsCount() {
            return wordsCount;
        }

    }

    class PunctuatedTextBuilder {

        private StringBuilder builder = new StringBuilder();
        /**
         * Zero also means unset: the time punctuator sets the start only while it is still 0.
         */
        private long startMs = 0L;
        private long endMs = 0L;
        private int wordsCount = 0;

        public static PunctuatedText merge(PunctuatedText punctuatedText1, PunctuatedText punctuatedText2) {
            return merge(Arrays.asList(new PunctuatedText[] { punctuatedText1, punctuatedText2 }));
        }

        /**
         * Texts are joined with no separator, so any spacing comes from the parts themselves. Word
         * counts are summed, and the start is taken from the first item and the end from the last,
         * in list order rather than by time. Example: "Hello" at 0–500 ms with 1 word, plus "
         * world." at 800–1200 ms with 1 word, gives "Hello world." at 0–1200 ms with 2 words. An
         * empty list gives empty text, 0 ms and 0 words.
         */
        public static PunctuatedText merge(List<PunctuatedText> punctuatedTexts) {
            PunctuatedTextBuilder builder = new PunctuatedTextBuilder();
            for (PunctuatedText punctuatedText: punctuatedTexts) {
                builder.appendText(punctuatedText.getText());
                builder.incrementWordsCount(punctuatedText.getWordsCount());
            }
            if (punctuatedTexts.size() > 0) {
                builder.setStartMs(punctuatedTexts.get(0).startMs);
                builder.setEndMs(punctuatedTexts.get(punctuatedTexts.size() - 1).endMs);
            }
            return builder.toPunctuatedText();
        }

        public PunctuatedTextBuilder appendText(String text) {
            builder.append(text);
            return this;
        }

        public PunctuatedTextBuilder incrementWordsCount(int count) {
            this.wordsCount += count;
            return this;
        }

        public PunctuatedTextBuilder setStartMs(long startMs) {
            this.startMs = startMs;
            return this;
        }

        public PunctuatedTextBuilder setEndMs(long endMs) {
            this.endMs = endMs;
            return this;
        }

        public PunctuatedText toPunctuatedText() {
            return new PunctuatedText(builder.toString(), startMs, endMs, wordsCount);
        }

        public int getTextLength() {
            return builder.length();
        }

        public long getStartMs() {
            return startMs;
        }
    }

}
