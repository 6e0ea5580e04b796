package com.alvitra.text.service.sttext;

import java.util.List;

public interface STTextOnNewWordsListener {

    /**
     * Called with each batch of words, the audio bytes processed so far and the finished flag.
     */
    void onNewWords(List<STText.TranscribeExplainedWord> newWords, long totalProcessedBytes, boolean finished);
}
