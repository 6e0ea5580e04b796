/*
 * Tests STTextTimePunctuator, which punctuates from the pause between one word's end and the next
 * word's start and capitalizes sentence starts. It keeps the last word between calls, and the
 * finish flag closes the text. Word lists are built by words() from a compact "word start end"
 * spec.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.text.service.sttext.STTextPunctuator.PunctuatedText;
import com.alvitra.text.service.sttext.core.STTextModelUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class STTextTimePunctuatorTest
{
    @Test
    void marksPausesCapitalizesAndClosesOnFinish() throws Exception
    {
        STTextTimePunctuator punctuator = new STTextTimePunctuator(PunctuationParams.DEFAULT_TIME);
        // pauses: 0.2 none, 0.4 comma, 0.7 dot, 1.7 dot and paragraph, 0.1 none
        PunctuatedText text = punctuator.punctuate(words("hello 0.5 0.8, world 1.0 1.3, i 1.7 1.8, call 2.5 2.8, back 4.5 4.8, i'm 4.9 5.0"), false);
        // Without finish the last word gets no closing mark. Times become milliseconds: the first
        // start 0.5 s gives 500 and the last end 5.0 s gives 5000.
        assertEquals("Hello world, I. Call.\n\nBack I'm", text.getText());
        assertEquals(500, text.getStartMs());
        assertEquals(5000, text.getEndMs());
        assertEquals(6, text.getWordsCount());
        // the next batch goes on from the last word; finish closes it
        assertEquals(" order.", punctuator.punctuate(words("order 5.2 5.5"), true).getText());
        // An empty batch with finish yields empty text.
        assertEquals("", punctuator.punctuate(List.of(), true).getText());
    }

    @Test
    void zeroDelaysDisableTheirMarksAndNoPunctuationJoinsTheWords() throws Exception
    {
        List<STText.TranscribeExplainedWord> words = words("hello 0.5 0.8, world 1.2 1.3, call 3.0 3.2");
        STTextTimePunctuator noComma = new STTextTimePunctuator(new PunctuationParams(PunctuationParams.PunctuationAlgorithm.TIME, 0, 1000, 0, 0));
        // Here the 0.4 s pause gets no mark while the 1.7 s pause still ends a sentence, and no
        // paragraph break appears.
        assertEquals("Hello world. Call.", noComma.punctuate(words, true).getText());
        // With these delays both pauses take only a comma; finish still ends the text with a dot.
        assertEquals("Hello, world, call.", new STTextTimePunctuator(new PunctuationParams(PunctuationParams.PunctuationAlgorithm.TIME, 300, 0, 1000, 0)).punctuate(words, true).getText());

        // NO_PUNCTUATION joins the lowercase words with single spaces but still reports start 500
        // and end 3200 ms.
        PunctuatedText plain = new STTextTimePunctuator(PunctuationParams.NO_PUNCTUATION).punctuate(words, true);
        assertEquals("hello world call", plain.getText());
        assertEquals(500, plain.getStartMs());
        assertEquals(3200, plain.getEndMs());
        assertEquals("", new STTextTimePunctuator(PunctuationParams.NO_PUNCTUATION).punctuate(List.of(), true).getText());
    }

    /** "word start end, ..." as explained words, read the way PUNCTUATE reads them. */
    static List<STText.TranscribeExplainedWord> words(String spec) throws Exception
    {
        // The regex turns each triple into a JSON object, and the commas between specs stay as
        // array separators. For example, "hello 0.5 0.8, world 1.0 1.3" becomes [{"word": "hello",
        // "start": 0.5, "end": 0.8}, {"word": "world", ...}].
        return Arrays.asList(STTextModelUtils.getJsonSerializer().deserialize(STText.TranscribeExplainedWord[].class,
                "[" + spec.replaceAll("([^ ,]+) ([^ ,]+) ([^ ,]+)", "{\"word\": \"$1\", \"start\": $2, \"end\": $3}") + "]"));
    }
}
