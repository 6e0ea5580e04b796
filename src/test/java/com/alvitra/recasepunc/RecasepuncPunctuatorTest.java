/*
 * Loads the toy punctuation model once with RecasepuncPredictor and tests RecasepuncPunctuator. It
 * covers punctuating plain text and collecting timed word batches into paragraphs under
 * DEFAULT_BERT. It also covers immediate output under NO_PUNCTUATION and splitting long input into
 * full batches. Another test checks that a prediction leaves no extra arrays on the model's
 * NDManager.
 */
package com.alvitra.recasepunc;

import ai.djl.Model;
import ai.djl.ndarray.NDManager;

import com.alvitra.text.service.sttext.HostFixture;
import com.alvitra.text.service.sttext.PunctuationParams;
import com.alvitra.text.service.sttext.STText.TranscribeExplainedWord;
import com.alvitra.text.service.sttext.STTextPunctuator.PunctuatedText;
import com.alvitra.text.service.sttext.core.STTextModelUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The toy model: hello capitalize, world ".", back ",", order "?", please "!", i upper; other words lower, none. */
class RecasepuncPunctuatorTest
{
    private static final String SMART = "Hello world. Call me back, cancel order? Please! ";
    /**
     * One predictor is shared by all tests; it is opened in load and closed in close.
     */
    private static RecasepuncPredictor predictor;

    @BeforeAll
    static void load()
    {
        predictor = new RecasepuncPredictor(new File(HostFixture.MODELS, "punctuation/model.pt").getPath(), new File(HostFixture.MODELS, "punctuation/vocab.json").getPath());
        predictor.initialize();
    }

    @AfterAll
    static void close()
    {
        predictor.close();
    }

    @Test
    void punctuatesTextAndClosesItWithAPeriod()
    {
        assertEquals(SMART, new RecasepuncPunctuator(predictor, PunctuationParams.DEFAULT_BERT).punctuate("hello world call me back cancel order please").getText());
        PunctuatedText text = new RecasepuncPunctuator(predictor, PunctuationParams.DEFAULT_BERT).punctuate("i don't know");
        assertEquals("I don't know .", text.getText());
        // The count is of tokens, not spoken words: the apostrophe splits "don't" into three.
        assertEquals(5, text.getWordsCount()); // i, don, ', t, know
    }

    @Test
    void collectsWordsForTheCollectionTimeAndBreaksParagraphs() throws Exception
    {
        RecasepuncPunctuator punctuator = new RecasepuncPunctuator(predictor, PunctuationParams.DEFAULT_BERT);
        // The first batch, ending at 1.3 s, is held back and yields empty text.
        assertEquals("", punctuator.punctuate(words("hello 0.5 0.8, world 1.0 1.3"), false).getText());
        // 8.4 s collected; "please" ends a sentence after a 2 s pause, "call" none after 1.8 s
        PunctuatedText text = punctuator.punctuate(words("call 3.1 3.4, me 3.8 4.1, back 4.5 4.8, cancel 5.8 6.1, order 6.3 6.6, please 8.6 8.9"), false);
        // Both held batches come out together as one text ending in a paragraph break.
        assertEquals(SMART + "\n\n", text.getText());
        // These are the start of the first held word (0.5 s) and the end of the last (8.9 s) in
        // milliseconds; the eight words span both batches.
        assertEquals(500, text.getStartMs());
        assertEquals(8900, text.getEndMs());
        assertEquals(8, text.getWordsCount());
        assertEquals("", punctuator.punctuate(Collections.emptyList(), true).getText());

        // no collection time: every batch is punctuated at once; finish closes the last one
        RecasepuncPunctuator instant = new RecasepuncPunctuator(predictor, PunctuationParams.NO_PUNCTUATION);
        // Each batch comes back at once, with its first word capitalised and no closing mark.
        assertEquals("Call me ", instant.punctuate(words("call 0.5 0.8, me 3.0 3.3"), false).getText());
        // Finishing with no new words emits only the closing period.
        assertEquals(".", instant.punctuate(Collections.emptyList(), true).getText());
    }

    @Test
    void punctuatesFullBatchesOf256TokensAtOnce()
    {
        RecasepuncPunctuator punctuator = new RecasepuncPunctuator(predictor, PunctuationParams.DEFAULT_BERT);
        List<TranscribeExplainedWord> words = new ArrayList<>(Collections.nCopies(300, new TranscribeExplainedWord("ok")));
        PunctuatedText first = punctuator.punctuate(words, false);
        // 300 words exceed one batch: 255 are punctuated now and the remaining 45 wait for finish.
        assertEquals(255, first.getWordsCount());
        assertTrue(first.getText().startsWith("Ok ok "), first.getText());
        PunctuatedText rest = punctuator.punctuate(Collections.emptyList(), true);
        assertEquals(45, rest.getWordsCount());
        // The held rest starts in lower case and gets the closing period.
        assertEquals("ok ".repeat(45) + ".", rest.getText());
        // finishing at once: only the end is closed, not the full batch before it
        assertEquals("Ok " + "ok ".repeat(299) + ".", new RecasepuncPunctuator(predictor, PunctuationParams.DEFAULT_BERT).punctuate(words, true).getText());
    }

    @Test
    void predictionsLeaveNoArraysWithTheModel() throws Exception
    {
        // Reads the private model field by reflection to reach its NDManager.
        Field model = RecasepuncPredictor.class.getDeclaredField("model");
        model.setAccessible(true);
        NDManager manager = ((Model) model.get(predictor)).getNDManager();
        int arrays = manager.getManagedArrays().size();
        predictor.predict(new int[] {101, 104, 105});
        // Equal counts mean predict leaves no net arrays on the model's manager.
        assertEquals(arrays, manager.getManagedArrays().size());
    }

    static List<TranscribeExplainedWord> words(String spec) throws Exception
    {
        // Each comma-separated "word start end" triple becomes a JSON object, e.g. "hello 0.5 0.8"
        // gives {"word": "hello", "start": 0.5, "end": 0.8}.
        return Arrays.asList(STTextModelUtils.getJsonSerializer().deserialize(TranscribeExplainedWord[].class,
                "[" + spec.replaceAll("([^ ,]+) ([^ ,]+) ([^ ,]+)", "{\"word\": \"$1\", \"start\": $2, \"end\": $3}") + "]"));
    }
}
