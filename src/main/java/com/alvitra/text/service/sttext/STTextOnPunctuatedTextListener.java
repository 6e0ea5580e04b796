package com.alvitra.text.service.sttext;

public interface STTextOnPunctuatedTextListener {

    /**
     * Called with punctuated text, the audio bytes processed so far and the finished flag.
     */
    void onPunctuatedText(STTextPunctuator.PunctuatedText newPunctuatedText, long totalProcessedBytes, boolean finished);
}
