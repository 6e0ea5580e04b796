/*
 * Tests phrase matching in STTextAudioDispatch by feeding timed words per conversation and reading
 * the TextEvents the dispatch sends to the context's event sink. dispatch() builds a configuration
 * from phrase and size pairs, attaches conversations c1 and c2, and enables it. say() turns a
 * sentence into words spaced 0.5 s apart and clears the collected events before each feed, so
 * every call returns only the events of that feed. The events list and context belong to the test
 * instance and are shared by every dispatch a test builds.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.text.service.sttext.STTextAudioDispatchConfiguration.STTextAudioDispatchRule;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** The matching rules of STTextAudioDispatch (its inner STTextAudioDispatchCore) and its stats. */
class STTextAudioDispatchTest
{
    /**
     * Used only to build explained words from JSON text.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Filled by the event sink and cleared at the start of each say().
     */
    private final List<TextEvent> events = new ArrayList<>();
    private final ServiceContext context = new ServiceContext("STText", "sttext1", null);

    /** An enabled dispatch with the rules given as phrase, size, ..., attached to conversations c1 and c2. */
    private STTextAudioDispatch dispatch(Object... rules)
    {
        // Raised events go straight into the events list.
        context.setEventSink(events::add);
        // The rules list starts empty, so only the pairs given here become rules.
        STTextAudioDispatchConfiguration configuration = new STTextAudioDispatchConfiguration().setName("ad").setRules(new ArrayList<>());
        // The arguments come in pairs: rules[i] is the phrase and rules[i + 1] is the size. For
        // example, ("world", 0, "back", 2) makes two rules.
        for (int i = 0; i < rules.length; i += 2) {
            configuration.addRule(new STTextAudioDispatchRule((String) rules[i], (Integer) rules[i + 1]));
        }
        STTextAudioDispatch dispatch = new STTextAudioDispatch(configuration, context);
        for (String id : List.of("c1", "c2")) {
            // Each conversation gets 8 kHz, 16-bit, mono, signed, little-endian audio; the other
            // task parts are null.
            dispatch.attachTask(new STTextTranscribeTask(new STTextTranscribeTask.ConversationId(id, null, "ann", "session1", null), null, null,
                    new STText.AudioFormat(new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false)), null, null));
        }
        dispatch.enable();
        return dispatch;
    }

    /** Feeds the words (0.25 s long, one every 0.5 s from start) and answers the events as "phrase:text". */
    private List<String> say(STTextAudioDispatch dispatch, String conversation, double start, String text) throws IOException
    {
        List<STText.TranscribeExplainedWord> words = new ArrayList<>();
        for (String word : text.split(" ")) {
            // Each word lasts 0.25 s. For example, "Call ME" from 0 gives Call 0 to 0.25 and ME
            // 0.5 to 0.75.
            words.add(JSON.readValue("{\"word\":\"" + word + "\",\"start\":" + start + ",\"end\":" + (start + 0.25) + "}", STText.TranscribeExplainedWord.class));
            start += 0.5;
        }
        events.clear();
        dispatch.onNewWords(words, conversation, false);
        // The regex keeps what lies between " key=" and " audioDispatchName=" in the event's
        // toString as the phrase, then appends the event text. For example, this gives "back:back
        // cancel".
        return events.stream().map(e -> e.toString().replaceAll(".* key=(.*) audioDispatchName=.*", "$1") + ":" + e.getText()).collect(Collectors.toList());
    }

    @Test
    void aPhraseSpansResultsUnlessAPauseOverOneAndAHalfSecondsComes() throws IOException
    {
        // Case is ignored when matching: "Call ME" followed by "back" matches the phrase "call me
        // back".
        STTextAudioDispatch dispatch = dispatch("call me back", 0);
        say(dispatch, "c1", 0, "Call ME");
        assertEquals(List.of("call me back:"), say(dispatch, "c1", 2.25, "back")); // 1.5 s after 'ME' ended
        say(dispatch, "c2", 0, "call me");
        assertEquals(List.of(), say(dispatch, "c2", 2.5, "back")); // 1.75 s
    }

    @Test
    void matchedWordsAreNotMatchedAgain() throws IOException
    {
        STTextAudioDispatch dispatch = dispatch("call me back", 0);
        assertEquals(1, say(dispatch, "c1", 0, "call me back").size());
        // The words already matched at 0 are consumed, so "please" alone raises nothing. A new
        // "call me back" at 2 s matches again.
        assertEquals(0, say(dispatch, "c1", 1.5, "please").size());
        assertEquals(1, say(dispatch, "c1", 2, "call me back").size());
    }

    @Test
    void everyRuleIsSearchedInTheSameWords() throws IOException
    {
        STTextAudioDispatch dispatch = dispatch("call me back", 0, "me", 0, "cancel", 0, "order", 0);
        // "me" still matches inside the "call me back" just matched, because each rule searches
        // the same words. "order" never occurs, so it raises no event.
        assertEquals(List.of("call me back:", "me:", "cancel:"), say(dispatch, "c1", 0, "call me back cancel"));
    }

    @Test
    void theRuleSizeSendsNoneTheLastNOrAllWords() throws IOException
    {
        STTextAudioDispatch dispatch = dispatch("world", 0, "back", 2);
        // Size 0 sends empty text. Size 2 sends the last two words heard, "back cancel", not just
        // the matched word.
        assertEquals(List.of("world:", "back:back cancel"), say(dispatch, "c1", 0, "hello world call me back cancel"));
        STTextAudioDispatch all = dispatch("back", 2, "cancel", -1);
        say(all, "c1", 0, "hello world");
        // Size -1 sends every word of the conversation, including the earlier "hello world" feed
        // that ended 9 s before.
        assertEquals(List.of("back:back cancel", "cancel:hello world call me back cancel"), say(all, "c1", 10, "call me back cancel"));
    }

    @Test
    void enablingAgainStartsAfresh() throws IOException
    {
        STTextAudioDispatch dispatch = dispatch("call me back", -1);
        say(dispatch, "c1", 0, "hello world call me back");
        dispatch.disable();
        // A disabled dispatch raises no event even for a full match.
        assertEquals(List.of(), say(dispatch, "c1", 3, "call me back"));
        dispatch.enable();
        // After enable the earlier words are gone: the text holds only this feed. The raise count
        // is 1 although one event was also raised before disable, so enable resets the stats.
        assertEquals(List.of("call me back:hello world call me back"), say(dispatch, "c1", 6, "hello world call me back"));
        assertEquals(1, dispatch.getAudioDispatchStat().getRaiseEventCount());
    }

    @Test
    void statsCountMatchesByRuleAndConversationAndFailedEvents() throws IOException
    {
        STTextAudioDispatch dispatch = dispatch("cancel", 0, "order", 0);
        say(dispatch, "c1", 0, "cancel order");
        say(dispatch, "c1", 5, "cancel");
        say(dispatch, "c2", 0, "cancel");
        say(dispatch, "c9", 0, "order"); // not attached: matched, but its event fails
        STTextAudioDispatch.STTextAudioDispatchStat stat = dispatch.getAudioDispatchStat();
        // cancel matched in two c1 feeds and one c2 feed, giving 3; order matched once in c1 and
        // once in c9, giving 2.
        assertEquals(Map.of("cancel", 3L, "order", 2L), stat.getRuleMatches());
        assertEquals(Map.of("cancel", Map.of("c1", 2L, "c2", 1L), "order", Map.of("c1", 1L, "c9", 1L)), stat.getRuleByConversationMatches());
        // Five matches gave four raised events: the raise count omits the c9 event, which is
        // counted as an error instead.
        assertEquals(4, stat.getRaiseEventCount());
        assertEquals(1, stat.getRaiseEventErrorCount());
        assertNotNull(dispatch.getLastError());
    }
}
