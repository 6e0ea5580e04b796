/*
 * Drives the audio dispatch statements through HostFixture: creating, enabling, disabling,
 * listing, describing and dropping dispatches. It attaches a dispatch to a background transcript
 * so that spoken rule phrases raise event.audio.Dispatch events. It also reloads dispatches after
 * restarting in the same node directory and replaces a dispatch's rules through
 * STText.updateAudioDispatch.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.text.service.sttext.STTextAudioDispatchConfiguration.STTextAudioDispatchRule;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The audio dispatch statements through the stand-in host. */
class AudioDispatchTest
{
    private static void assertMatches(String regex, String text)
    {
        // (?s) lets the dot match newlines, so the pattern may sit anywhere in multi-line host
        // output.
        assertTrue(text.matches("(?s).*" + regex + ".*"), text);
    }

    @Test
    void createsListsDescribesEnablesDisablesAndDrops() throws Exception
    {
        HostFixture fixture = HostFixture.fresh();
        // This creates two rules: the first raises its event with a transcript of size 5, the
        // second with none, shown as size 0 by DESCRIBE.
        assertEquals("OK\n", fixture.run("CREATE AUDIO DISPATCH 'calls' TYPE 't' DESCRIPTION 'call backs' RULES ('call me back' RAISE EVENT WITH TRANSCRIPT OF SIZE 5, 'cancel' RAISE EVENT)"));
        assertEquals("ERROR: Audio Dispatch with name 'calls' already exist.\n", fixture.run("CREATE AUDIO DISPATCH 'calls'"));
        assertEquals("OK\n", fixture.run("CREATE AUDIO DISPATCH 'bare'"));
        assertEquals("OK\n", fixture.run("ENABLE AUDIO DISPATCH 'calls'"));
        // 'bare' is enabled first so that the DISABLE below acts on an enabled dispatch.
        fixture.run("ENABLE AUDIO DISPATCH 'bare'");
        assertEquals("OK\n", fixture.run("DISABLE AUDIO DISPATCH 'bare'"));
        String list = fixture.run("LIST AUDIO DISPATCHES");
        // The columns matched are name, type, description, the rule count 2, a count of 0, and
        // status; 'bare' has no type and prints a null description.
        assertMatches("calls +\\| t +\\| call backs +\\| 2 +\\| 0 +\\| ENABLED ", list);
        assertMatches("bare +\\| +\\| null +\\| 0 +\\| 0 +\\| DISABLED ", list);
        assertMatches("call me back +\\| event.audio.Dispatch +\\| 5 .*cancel +\\| event.audio.Dispatch +\\| 0 ", fixture.run("DESCRIBE AUDIO DISPATCH 'calls' RULES"));
        assertMatches("Status +\\| ENABLED", fixture.run("DESCRIBE AUDIO DISPATCH 'calls'"));
        assertEquals("ERROR: Audio Dispatch with name 'nope' not found.\n", fixture.run("DESCRIBE AUDIO DISPATCH 'nope'"));
        assertEquals("OK\n", fixture.run("DROP AUDIO DISPATCH 'bare'"));
        assertFalse(fixture.run("LIST AUDIO DISPATCHES").contains("bare"));
        fixture.destroy();
    }

    @Test
    void aRulePhraseSpokenInAnAttachedTranscriptRaisesAnEvent() throws Exception
    {
        HostFixture fixture = HostFixture.fresh();
        fixture.run("REGISTER MODEL TYPE TRANSCRIPT DESCRIPTION 'toy' VERSION '1' VENDOR 'us' LICENSE 'none' SOURCE AT '" + HostFixture.transcriptModelZip() + "' WITH NAME 'toy'");
        fixture.run("SET TRANSCRIPT MODEL 'toy'");
        // Six tone bursts, each followed by 200 ms, which the toy model hears as "hello world call
        // me back cancel".
        File wav = HostFixture.toneWav(Files.createTempFile("dispatch", ".wav").toFile(), Collections.nCopies(6, 200));
        // The previous value is kept so it can be restored at the end of the test.
        String microphone = System.setProperty("sttext.microphone.wav", wav.getPath());
        // Conversation ids are prefixed with the user name and a colon.
        String id = System.getProperty("user.name") + ":c1";
        fixture.run("CREATE AUDIO DISPATCH 'calls' TYPE 't' RULES ('call me back' RAISE EVENT WITH TRANSCRIPT OF SIZE 4, 'cancel' RAISE EVENT)");
        fixture.run("ENABLE AUDIO DISPATCH 'calls'");
        fixture.run("TRANSCRIBE FROM AUDIO TYPE 't' CONVERSATION ID 'c1' IN BACKGROUND");
        // attached by its type, then detached and attached again by hand
        assertMatches("Active Transcript ConversationIds +\\| \\[" + id + "\\]", fixture.run("DESCRIBE AUDIO DISPATCH 'calls'"));
        assertEquals("OK\n", fixture.run("DETACH AUDIO TRANSCRIPT '" + id + "' FROM AUDIO DISPATCH 'calls'"));
        assertMatches("Active Transcript Count +\\| 0 ", fixture.run("DESCRIBE AUDIO DISPATCH 'calls'"));
        assertEquals("OK\n", fixture.run("ATTACH AUDIO TRANSCRIPT '" + id + "' TO AUDIO DISPATCH 'calls'"));
        // Polls every 100 ms, at most 150 times (about 15 s), until the second rule's event has
        // been printed.
        for (int i = 0; i < 150 && !fixture.printed().contains("key=cancel"); i++) {
            Thread.sleep(100);
        }
        // The 'call me back' rule with size 4 carries four words, "call me back cancel"; the
        // 'cancel' rule with size 0 carries empty text.
        assertMatches("EVENT event.audio.Dispatch group=" + id + " correlation=calls key=call me back .* text=call me back cancel\n"
                + "EVENT event.audio.Dispatch group=" + id + " correlation=calls key=cancel .* text=\n", fixture.printed());
        assertMatches("Total Match Count +\\| 2 .*Raise Event Count +\\| 2 ", fixture.run("DESCRIBE AUDIO DISPATCH 'calls'"));
        // destroying the service detaches its dispatches from the transcripts still running
        STTextAudioDispatch calls = ((STText) fixture.host.getService()).getAudioDispatch("calls");
        fixture.destroy();
        // The reference is taken before destroy so its task list can be checked afterwards.
        assertEquals(List.of(), calls.getTasks());
        // The transcript is stopped by statement even after destroy, so it does not keep running
        // past the test.
        fixture.run("STOP AUDIO TRANSCRIPT '" + id + "'");
        // The property is removed, then put back only if it had a value before.
        System.getProperties().remove("sttext.microphone.wav");
        if (microphone != null) {
            System.setProperty("sttext.microphone.wav", microphone);
        }
    }

    @Test
    void dispatchesComeBackAsTheyWereAfterARestart() throws Exception
    {
        HostFixture fixture = HostFixture.fresh();
        // A size of -1 is stored and shown back unchanged after the restart.
        fixture.run("CREATE AUDIO DISPATCH 'on' TYPE 't' RULES ('call me back' RAISE EVENT WITH TRANSCRIPT OF SIZE -1)");
        fixture.run("CREATE AUDIO DISPATCH 'off'");
        fixture.run("ENABLE AUDIO DISPATCH 'on'");
        // 'off' is enabled and then disabled, so its DISABLED state after the restart must come
        // from the saved configuration.
        fixture.run("ENABLE AUDIO DISPATCH 'off'");
        fixture.run("DISABLE AUDIO DISPATCH 'off'");
        fixture.destroy();

        // Unlike fresh, restarted keeps the node directory's saved files.
        fixture = HostFixture.restarted();
        String list = fixture.run("LIST AUDIO DISPATCHES");
        assertMatches("on +\\| t +\\| null +\\| 1 +\\| 0 +\\| ENABLED ", list);
        assertMatches("off +\\| +\\| null +\\| 0 +\\| 0 +\\| DISABLED ", list);
        assertMatches("call me back +\\| event.audio.Dispatch +\\| -1 ", fixture.run("DESCRIBE AUDIO DISPATCH 'on' RULES"));
        fixture.destroy();
    }

    @Test
    void updateTakesTheNewConfiguration() throws Exception
    {
        HostFixture fixture = HostFixture.fresh();
        fixture.run("CREATE AUDIO DISPATCH 'calls' RULES ('cancel' RAISE EVENT)");
        ((STText) fixture.host.getService()).updateAudioDispatch(new STTextAudioDispatchConfiguration().setName("calls")
                .setRules(List.of(new STTextAudioDispatchRule("order please", 3))));
        // The update replaces the rule list as a whole, so the old 'cancel' rule is gone.
        String rules = fixture.run("DESCRIBE AUDIO DISPATCH 'calls' RULES");
        assertMatches("order please +\\| event.audio.Dispatch +\\| 3 ", rules);
        assertFalse(rules.contains("cancel"), rules);
        fixture.destroy();
    }
}
