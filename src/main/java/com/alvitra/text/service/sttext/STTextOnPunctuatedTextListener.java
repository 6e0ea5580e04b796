package com.alvitra.text.service.sttext;

public interface STTextOnPunctuatedTextListener {

    /**
     * Called with punctuated text, its offset in milliseconds and the finished flag.
     */
    void onPunctuatedText(STTextPunctuator.PunctuatedText newPunctuatedText, long offsetMs, boolean finished);
}
