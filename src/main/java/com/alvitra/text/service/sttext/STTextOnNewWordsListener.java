package com.alvitra.text.service.sttext;

import java.util.List;

public interface STTextOnNewWordsListener {

    /**
     * Called with each batch of words, their offset in milliseconds and the finished flag.
     */
    void onNewWords(List<STText.TranscribeExplainedWord> newWords, long offsetMs, boolean finished);
}
