/*
 * Checks how STText.convertResultToWords turns recognizer JSON into explained words. A "result"
 * array gives timed words with confidence; a bare "text" is split into words with zero times. A
 * "partial" alone gives no words, and text that is not JSON throws STTextException.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.text.service.sttext.STText.TranscribeExplainedWord;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class STTextTest
{
    @Test
    void convertsRecognizerResultsToWords()
    {
        STText service = new STText();
        TranscribeExplainedWord word = service.convertResultToWords("{\"result\": [{\"conf\": 0.9, \"end\": 0.81, \"start\": 0.48, \"word\": \"hi\"}], \"text\": \"hi\"}").get(0);
        assertEquals("hi 0.48 0.81 0.9", word.getWord() + " " + word.getStart() + " " + word.getEnd() + " " + word.getConf());
        // Leading, trailing and doubled spaces produce no empty words, and these words keep an end
        // of 0.0.
        List<TranscribeExplainedWord> untimed = service.convertResultToWords("{\"text\": \" hello  world \"}");
        assertEquals(List.of("hello", "world"), untimed.stream().map(TranscribeExplainedWord::getWord).toList());
        assertEquals(0.0, untimed.get(1).getEnd());
        assertEquals(List.of(), service.convertResultToWords("{\"partial\": \"hello\"}"));
        assertEquals("Deserialization failed.", assertThrows(STTextException.class, () -> service.convertResultToWords("not json")).getMessage());
    }
}
