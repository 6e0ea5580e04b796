/*
 * Holds one audio dispatch's settings, namely name, description, type, enable flag and phrase
 * rules, with setters returning this for chaining.
 */
package com.alvitra.text.service.sttext;

import java.util.ArrayList;
import java.util.List;

public class STTextAudioDispatchConfiguration {
    /**
     * A phrase to listen for and how many recent transcript words to send on a match: 0 sends
     * none, a negative number sends all, a positive number sends the last N.
     */
    public static class STTextAudioDispatchRule {
        private String phrase;
        private int transcriptSizeToSend;

        public STTextAudioDispatchRule(String phrase, int transcriptSizeToSend) {
            this.phrase = phrase;
            this.transcriptSizeToSend = transcriptSizeToSend;
        }

        public String getPhrase() {
            return phrase;
        }

        public int getTranscriptSizeToSend() {
            return transcriptSizeToSend;
        }
    }

    private String name;
    private String description;
    private List<STTextAudioDispatchRule> rules;
    private boolean enabled;
    private String type;

    public String getName() {
        return name;
    }

    public STTextAudioDispatchConfiguration setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public STTextAudioDispatchConfiguration setDescription(String description) {
        this.description = description;
        return this;
    }

    public STTextAudioDispatchConfiguration setType(String type) {
        this.type = type;
        return this;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the stored list itself, null until setRules or addRule gives one.
     */
    public List<STTextAudioDispatchRule> getRules() {
        return rules;
    }

    public STTextAudioDispatchConfiguration setRules(List<STTextAudioDispatchRule> rules) {
        this.rules = rules;
        return this;
    }

    /**
     * Adds to whatever list setRules stored, so that caller's list changes too.
     */
    public void addRule(STTextAudioDispatchRule rule) {
        if (rules == null)
            rules = new ArrayList<>();
        rules.add(rule);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * STTextAudioDispatch writes this flag in enable and disable, but its own status decides
     * whether words are handled.
     */
    public STTextAudioDispatchConfiguration setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
