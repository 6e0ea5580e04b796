/*
 * Checks that RecasepuncTokenizer lowercases text and splits it into word and punctuation tokens
 * across spaces, tabs and newlines. Each token must map to its id in the toy vocabulary loaded
 * from vocab.json.
 */
package com.alvitra.recasepunc;

import com.alvitra.text.service.sttext.HostFixture;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RecasepuncTokenizerTest
{
    @Test
    void splitsLowercasedWordsAndPunctuationAndMapsThemToIds()
    {
        RecasepuncVocab vocab = new RecasepuncVocab(new File(HostFixture.MODELS, "punctuation/vocab.json").getPath());
        vocab.initialize();
        List<RecasepuncTokenizer.Token> tokens = new RecasepuncTokenizer(vocab).tokenizeToTokens("Don't go,\tOK?\n(Thanks!)");
        assertEquals("don ' t go , ok ? ( thanks ! )", tokens.stream().map(token -> token.token).collect(Collectors.joining(" ")));
        // These are the ids in the toy vocab.json; several different tokens share id 100 here.
        assertEquals(List.of(119, 122, 120, 100, 123, 117, 125, 100, 100, 126, 100), tokens.stream().map(token -> token.tokenId).collect(Collectors.toList()));
        assertEquals("[CLS]", vocab.getToken(RecasepuncVocab.CLS_TOKEN_ID));
        // An id outside the vocabulary gives null rather than an exception.
        assertNull(vocab.getToken(999));
    }
}
