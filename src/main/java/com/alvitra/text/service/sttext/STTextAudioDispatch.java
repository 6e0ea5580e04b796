/*
 * Watches transcribed words from attached transcription tasks for configured phrases and raises an
 * "event.audio.Dispatch" event for each match, carrying recent transcript words. attachTask puts a
 * listener on each task that forwards word batches to onNewWords under this object's lock.
 * onNewWords hands them to the inner core, which keeps per-conversation word buffers and match
 * offsets, and then counts and raises each matched rule. Batches are ignored until enable has
 * prepared the rules, and disable drops the rules again. detachTask runs directly, from destroy,
 * or through the finish consumer that attachTask registers, and it removes the listener and the
 * conversation's buffers.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.Trace;
import com.alvitra.ds.lib.DataspaceDateTime;
import com.alvitra.lib.utils.Pair;
import com.alvitra.sdo.event.EventDatagramFactory;
import com.alvitra.sdo.event.TextEvent;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.text.service.sttext.STTextAudioDispatchConfiguration.STTextAudioDispatchRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class STTextAudioDispatch {
    public enum STTextAudioDispatchStatus {
        ENABLED,
        DISABLED,
        ERROR
    }

    private ServiceContext ctx;
    private STTextAudioDispatchConfiguration audioDispatchConfiguration;
    /**
     * A copy-on-write list, so destroy can iterate it while detachTask removes entries without a
     * ConcurrentModificationException.
     */
    private List<STTextTranscribeTask> tasks = new CopyOnWriteArrayList<>();
    /**
     * Holds the exact listener instance given to each task, since detachTask must pass the same
     * object to removeOnNewWordsListener.
     */
    private Map<STTextTranscribeTask, STTextOnNewWordsListener> taskListenerMap = new ConcurrentHashMap<>();
    /**
     * Volatile because getStatus reads it outside the synchronized methods that write it.
     */
    private volatile STTextAudioDispatchStatus status;
    /**
     * Text of the most recent exception from raising an event; each failure overwrites it and
     * nothing in this class clears it.
     */
    private String lastError;
    private final STTextAudioDispatchCore audioDispatchCore = new STTextAudioDispatchCore();
    private final STTextAudioDispatchStat audioDispatchStat = new STTextAudioDispatchStat();

    /**
     * Phrase-matching state, with every map keyed by conversation id; all its calls come from
     * synchronized methods of the outer class, which keeps these plain HashMaps from concurrent
     * access.
     */
    private class STTextAudioDispatchCore {
        /**
         * Largest gap allowed between the end of the last buffered word and the start of the next
         * batch, in the same unit as word start and end times.
         */
        private static final double MAX_INTERVAL_BETWEEN_WORDS = 1.5;
        /**
         * Each rule paired with its phrase split into lower-case words; null after reset.
         */
        private volatile List<Pair<STTextAudioDispatchRule, List<String>>> preprocessedRules;
        /**
         * Sliding window of recent words per conversation, trimmed to maxPhraseLength after each
         * batch so a phrase spread over several batches can still match.
         */
        private volatile Map<String, List<STText.TranscribeExplainedWord>> lastWordsForPhraseMatchMap = new HashMap<>();
        /**
         * Recent words per conversation that supply the text of raised events.
         */
        private volatile Map<String, List<STText.TranscribeExplainedWord>> lastTranscriptWordsMap = new HashMap<>();
        /**
         * Window index just past the last match; searches start here so words before it are not
         * searched again.
         */
        private volatile Map<String, Integer> lastMatchedRuleOffset = new HashMap<>();
        /**
         * Word count of the longest rule phrase, the size the window is trimmed to.
         */
        private int maxPhraseLength = 0;
        /**
         * Stays -1 until init sees a rule; init makes it -1 when any rule sends every word. A
         * negative value keeps every transcript word, and 0 keeps none.
         */
        private int maxTranscriptSizeToSend = -1;

        /**
         * Prepares the rule word lists on each enable. Both maxima are taken over the rules, the
         * transcript size from 0 again (reset left 0), a rule sending every word making it -1.
         * Example: rules "call me back" (size 10) and "cancel" (size -1) give maxPhraseLength 3
         * and maxTranscriptSizeToSend -1.
         */
        public void init(List<STTextAudioDispatchRule> rules) {
            // Must start at 0 rather than keep -1, because the expression below keeps -1 once
            // seen, so a leftover -1 would stick through every rule set.
            maxTranscriptSizeToSend = 0;
            lastWordsForPhraseMatchMap = new HashMap<>();
            lastMatchedRuleOffset = new HashMap<>();
            lastTranscriptWordsMap = new HashMap<>();
            // Splitting on single spaces leaves empty pieces for repeated spaces, which the filter
            // drops; a phrase left with no words can never match, as findMatch rejects it.
            preprocessedRules =
                    rules.stream().map(rule -> {
                        // split the rule phrase into lower-case words to match against transcribed words
                        List<String> phrase = Arrays.stream(rule.getPhrase().toLowerCase().split(" ")).map(w -> w.trim()).filter(w -> w.length() > 0).collect(Collectors.toList());
                        maxPhraseLength = Math.max(maxPhraseLength, phrase.size());
                        // Example: sizes 5 then 20 give 20, while 5, -1, 20 give -1 because the
                        // first branch holds -1 for the rest of the stream.
                        maxTranscriptSizeToSend = maxTranscriptSizeToSend < 0 || rule.getTranscriptSizeToSend() < 0 ? -1 : Math.max(maxTranscriptSizeToSend, rule.getTranscriptSizeToSend());
                        return new Pair<>(rule, phrase);
                    }).collect(Collectors.toList());
        }

        /**
         * lastMatchedRuleOffset is left as is here; init replaces it on the next enable.
         */
        public void reset() {
            maxPhraseLength = maxTranscriptSizeToSend = 0;
            // disable marks the dispatch DISABLED before calling this, and onNewWords checks that
            // under the same lock, so matching does not reach the null list.
            preprocessedRules = null;
            lastWordsForPhraseMatchMap = new HashMap<>();
            lastTranscriptWordsMap = new HashMap<>();
        }

        /**
         * Called from detachTask so a later conversation with the same id starts with empty
         * buffers and offset 0.
         */
        public void removeConversationById(String conversationId) {
            lastWordsForPhraseMatchMap.remove(conversationId);
            lastMatchedRuleOffset.remove(conversationId);
            lastTranscriptWordsMap.remove(conversationId);
        }

        /**
         * Returns the rules whose phrase appears in the conversation's window at or after its
         * offset; several rules can match one batch, each at most once.
         */
        public List<STTextAudioDispatchRule> addWordsAndGetMatches(
                List<STText.TranscribeExplainedWord> explainedWords,
                String conversationId
        ) {
            // Blank words are dropped so they take no window slot and cannot split a phrase.
            explainedWords = explainedWords.stream().filter(w -> w.getWord().trim().length() > 0).collect(Collectors.toList());
            if (explainedWords.size() == 0)
                return new ArrayList<>();
            // The transcript history takes every non-blank word, whether it matches or not.
            addLastTranscriptWords(conversationId, explainedWords);
            List<STText.TranscribeExplainedWord> lastExplainedWords = lastWordsForPhraseMatchMap.get(conversationId);
            if (lastExplainedWords == null) {
                lastExplainedWords = new ArrayList<>();
                lastWordsForPhraseMatchMap.put(conversationId, lastExplainedWords);
            }
            // a long pause between words breaks any phrase in progress
            if (lastExplainedWords.size() > 0 && explainedWords.get(0).getStart() - lastExplainedWords.get(lastExplainedWords.size() - 1).getEnd() > MAX_INTERVAL_BETWEEN_WORDS) {
                lastExplainedWords.clear();
                lastMatchedRuleOffset.put(conversationId, 0);
            }
            lastExplainedWords.addAll(explainedWords);
            int offset = lastMatchedRuleOffset.getOrDefault(conversationId, 0);
            if (offset < 0)
                offset = 0;
            List<STTextAudioDispatchRule> matches = new ArrayList<>();
            List<String> lastWords = lastExplainedWords.stream().map(w -> w.getWord().trim()).collect(Collectors.toList());
            for (Pair<STTextAudioDispatchRule, List<String>> pair : preprocessedRules) {
                int foundPos = findMatch(lastWords, offset, pair.second);
                if (foundPos >= 0) {
                    matches.add(pair.first);
                    // Example: window "please call me back now" and phrase "call me back" found at
                    // 1 give offset 1 + 3 = 4; a later rule in list order that also matches
                    // overwrites it.
                    lastMatchedRuleOffset.put(conversationId, foundPos + pair.second.size());
                }
            }
            // keep last words in buffer to find possible next matches of next rules
            while (lastExplainedWords.size() > maxPhraseLength) {
                lastExplainedWords.remove(0);
                int currentOffset = lastMatchedRuleOffset.getOrDefault(conversationId, 0);
                lastMatchedRuleOffset.put(conversationId, currentOffset > 0 ? currentOffset - 1 : 0);
            }
            return matches;
        }

        /**
         * Records words for event text; the limit is the largest any rule asks for, and
         * raiseAudioDispatchEvent cuts each rule's own slice from it.
         */
        private void addLastTranscriptWords(String conversationId, List<STText.TranscribeExplainedWord> explainedWords) {
            if (maxTranscriptSizeToSend == 0)
                return;
            List<STText.TranscribeExplainedWord> lastTranscriptWords = lastTranscriptWordsMap.get(conversationId);
            if (lastTranscriptWords == null) {
                lastTranscriptWords = new ArrayList<>();
                lastTranscriptWordsMap.put(conversationId, lastTranscriptWords);
            }
            lastTranscriptWords.addAll(explainedWords);
            if (maxTranscriptSizeToSend > 0) {
                // Example: with limit 10 and 12 words held, the two oldest are removed.
                while (lastTranscriptWords.size() > maxTranscriptSizeToSend) {
                    lastTranscriptWords.remove(0);
                }
            }
        }

        /**
         * Returns the first index at or after offset where the phrase's words occur in a row,
         * compared without case, or -1.
         */
        private int findMatch(List<String> words, int offset, List<String> phrase) {
            // Also -1 when fewer words remain after offset than the phrase has, e.g. three words,
            // offset 2 and a two-word phrase.
            if (phrase.size() == 0 || phrase.size() > words.size() - offset)
                return -1;
            // The bound is the last start index that leaves room for the whole phrase.
            for (int i = offset; i <= words.size() - phrase.size(); i++) {
                if (words.get(i).equalsIgnoreCase(phrase.get(0))) {
                    boolean fullMatch = true;
                    for (int j = 1; j < phrase.size(); j++) {
                        if (!words.get(i + j).equalsIgnoreCase(phrase.get(j))) {
                            fullMatch = false;
                            break;
                        }
                    }
                    if (fullMatch)
                        return i;
                }
            }
            return -1;
        }
    }

    /**
     * Starts DISABLED with no prepared rules, so words are ignored until enable.
     */
    public STTextAudioDispatch(STTextAudioDispatchConfiguration audioDispatchConfiguration, ServiceContext ctx) {
        this.audioDispatchConfiguration = audioDispatchConfiguration;
        this.ctx = ctx;
        this.status = STTextAudioDispatchStatus.DISABLED;
        Trace.logInfo(this, getLogPrefix() + "created");
    }

    /**
     * The configuration flag is set on every call, but rules are prepared and stats cleared only
     * on the change to ENABLED, so repeated calls keep buffers and counts.
     */
    public synchronized void enable() {
        this.audioDispatchConfiguration.setEnabled(true);
        if (this.status != STTextAudioDispatchStatus.ENABLED) {
            Trace.logInfo(this, getLogPrefix() + "enabling");
            enableInternal();
            this.status = STTextAudioDispatchStatus.ENABLED;
        }
    }

    /**
     * Unlike enable, this resets the core on every call, even when already disabled.
     */
    public synchronized void disable() {
        Trace.logInfo(this, getLogPrefix() + "disabling");
        this.audioDispatchConfiguration.setEnabled(false);
        this.status = STTextAudioDispatchStatus.DISABLED;
        disableInternal();
    }

    /**
     * Stats are cleared before the rules are prepared, so counts start from zero for the new rule
     * set.
     */
    private void enableInternal() {
        audioDispatchStat.reset();
        audioDispatchCore.init(this.audioDispatchConfiguration.getRules());
    }

    private void disableInternal() {
        audioDispatchCore.reset();
    }

    public boolean isEnabled() {
        return this.status == STTextAudioDispatchStatus.ENABLED;
    }

    public STTextAudioDispatchStatus getStatus() {
        return status;
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Swaps the configuration without locking or preparing rules: name and type apply at once to
     * logs, events and attachTask checks, while new rules wait for the next enable from a
     * non-enabled state.
     */
    public void updateConfiguration(STTextAudioDispatchConfiguration audioDispatchConfiguration) {
        this.audioDispatchConfiguration = audioDispatchConfiguration;
    }

    public STTextAudioDispatchConfiguration getAudioDispatchConfiguration() {
        return audioDispatchConfiguration;
    }

    /**
     * detachTask is re-entered on the same thread, which already holds the lock; the status is
     * left unchanged.
     */
    public synchronized void destroy() {
        Trace.logInfo(this, getLogPrefix() + "destroying");
        tasks.forEach(task -> detachTask(task));
        tasks.clear();
        taskListenerMap.clear();
    }

    public synchronized void attachTask(STTextTranscribeTask task) {
        // Objects.equals lets two null types match; any other difference throws.
        if (!Objects.equals(task.getConversationId().getType(), getAudioDispatchConfiguration().getType()))
            throw new STTextException("Audio stream of type " + (task.getConversationId().getType() != null ? task.getConversationId().getType() : "n/a") + " cannot be attache to AD of type " + (getAudioDispatchConfiguration().getType() != null ? getAudioDispatchConfiguration().getType() : "n/a"));
        // Attaching the same task twice throws rather than registering a second listener.
        if (tasks.contains(task))
            throw new STTextException("Conversation with ID '" + task.getConversationId().getId() + "' already attached to Audio Dispatch '" + getAudioDispatchConfiguration().getName() + "'");
        Trace.logInfo(this, getLogPrefix() + "attaching to conversation " + task.getConversationId().getId());
        tasks.add(task);
        // The listener drops the byte count and passes the task's conversation id with each batch.
        taskListenerMap.put(task, (words, totalProcessedBytes, finish) -> onNewWords(words, task.getConversationId().getId(), finish));
        task.addOnNewWordsListener(taskListenerMap.get(task));
        // The task detaches itself when it runs its finish consumers.
        task.addOnTaskFinishConsumer((id) -> detachTask(task));
        task.addAttachedAudioDispatch(this);
    }

    /**
     * Undoes attachTask: list entry, back reference, listener, then the conversation's matching
     * state.
     */
    public synchronized void detachTask(STTextTranscribeTask task) {
        Trace.logInfo(this, getLogPrefix() + "detaching from conversation " + task.getConversationId().getId());
        tasks.remove(task);
        task.removeAttachedAudioDispatch(this);
        task.removeOnNewWordsListener(taskListenerMap.get(task));
        taskListenerMap.remove(task);
        audioDispatchCore.removeConversationById(task.getConversationId().getId());
    }

    /**
     * Synchronized so batches from different tasks never interleave in the core's maps.
     */
    public synchronized void onNewWords(List<STText.TranscribeExplainedWord> words, String conversationId, boolean finish) {
        if (!isEnabled())
            return;
        if (words.size() == 0)
            return;
        List<STTextAudioDispatchRule> matchedRules = audioDispatchCore.addWordsAndGetMatches(words, conversationId);
        for (STTextAudioDispatchRule matchedRule : matchedRules) {
            audioDispatchStat.incrementMatchedCount(matchedRule.getPhrase(), conversationId);
            Trace.logInfo(this, getLogPrefix() + "matched rule phrase: '" + matchedRule.getPhrase() + "'");
            // Each rule's event is raised on its own: a failure is counted and kept in lastError,
            // later matched rules are still raised, and raiseEventCount rises only on success.
            try {
                raiseAudioDispatchEvent(matchedRule, conversationId);
                audioDispatchStat.incrementRaiseEventCount();
            } catch (Exception exception) {
                audioDispatchStat.incrementRaiseEventErrorCount();
                lastError = exception.toString();
            }
        }
    }

    private void raiseAudioDispatchEvent(STTextAudioDispatchRule matchedRule, String conversationId) throws Exception {
        // Matches the id without case; if no attached task has it, task is null and the reads
        // below throw, which onNewWords counts as an event error.
        STTextTranscribeTask task = tasks.stream().filter(t -> t.getConversationId().getId().equalsIgnoreCase(conversationId)).findAny().orElse(null);
        List<STText.TranscribeExplainedWord> lastTranscriptWords = new ArrayList<>();
        // A size of 0 sends no words, a negative size sends everything kept, and a positive size
        // sends the last N; e.g. 20 words kept and size 5 give the last 5.
        if (matchedRule.getTranscriptSizeToSend() != 0) {
            lastTranscriptWords = audioDispatchCore.lastTranscriptWordsMap.getOrDefault(conversationId, new ArrayList<>());
            if (matchedRule.getTranscriptSizeToSend() > 0 && lastTranscriptWords.size() > matchedRule.getTranscriptSizeToSend())
                lastTranscriptWords = lastTranscriptWords.subList(lastTranscriptWords.size() - matchedRule.getTranscriptSizeToSend(), lastTranscriptWords.size());
        }
        // The factory result is cast to TextEvent for setText below.
        TextEvent event = (TextEvent) EventDatagramFactory.getInstance().createEvent("event.audio.Dispatch");
        // The conversation groups the event, the dispatch name correlates it and the matched
        // phrase is its key.
        event.setEventGroupId(conversationId);
        event.setCorrelationId(audioDispatchConfiguration.getName());
        event.setEventKey(matchedRule.getPhrase());
        event.setEventStringProperty("audioDispatchName", audioDispatchConfiguration.getName());
        event.setEventStringProperty("audioDispatchType", audioDispatchConfiguration.getType());
        event.setEventStringProperty("conversationId", conversationId);
        event.setEventStringProperty("serviceName", ctx.getType() + "." + ctx.getName());
        event.setEventStringProperty("transcriptFile", task.getAudioInfo().getTranscriptFile() != null ? task.getAudioInfo().getTranscriptFile() : "");
        event.setEventLongProperty("transcriptSize", task.getAudioInfo().getWordsLength());
        event.setEventIntProperty("transcriptWords", (int) task.getAudioInfo().getWordsCount());
        event.setEventIntProperty("bitRate", task.getAudioInfo().getAudioFormat().getSampleSizeInBits());

        event.setEventStringProperty("userName", task.getConversationId().getUsername());
        event.setEventLongProperty("audioStartedAt", task.getAudioInfo().getStartedAt());
        event.setEventStringProperty("audioStartedAtUtc", DataspaceDateTime.getSqlTimestampString(task.getAudioInfo().getStartedAt(), 0));
        // Elapsed whole seconds since the audio start, e.g. 125400 ms gives 125.
        event.setEventIntProperty("audioDurationSeconds", (int) ((System.currentTimeMillis() - task.getAudioInfo().getStartedAt()) / 1000L));
        // Span from the first sent word's start to the last one's end, truncated, e.g. 12.0 to
        // 19.7 gives 7; 0 when no words are sent.
        event.setEventIntProperty("transcriptDurationSeconds", lastTranscriptWords.size() > 0 ? (int) (lastTranscriptWords.get(lastTranscriptWords.size() - 1).getEnd() - lastTranscriptWords.get(0).getStart()) : 0);

        // Words joined by single spaces form the event text.
        event.setText(lastTranscriptWords.stream().map(w -> w.getWord()).collect(Collectors.joining(" ")));
        ctx.raiseEvent(event, 0);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<STTextTranscribeTask> getTasks() {
        return tasks;
    }

    private String getLogPrefix() {
        return "Audio Dispatch " + getAudioDispatchConfiguration().getName() + ": ";
    }

    public STTextAudioDispatchStat getAudioDispatchStat() {
        // Returns a copy taken under the stat lock, with the maps and the per-conversation maps copied.
        return audioDispatchStat.clone();
    }

    /**
     * Counters for matches and raised events; writers and clone share the object's lock, while the
     * getters read fields and return its own maps without locking.
     */
    public static class STTextAudioDispatchStat {
        private Map<String, Long> ruleMatches = new HashMap<>();
        private Map<String, Map<String, Long>> ruleByConversationMatches = new HashMap<>();
        private long raiseEventCount = 0;
        private long raiseEventErrorCount = 0;

        public STTextAudioDispatchStat() {
        }

        public synchronized void reset() {
            ruleMatches.clear();
            ruleByConversationMatches.clear();
            raiseEventCount = 0;
            raiseEventErrorCount = 0;
        }

        /**
         * Counts are keyed by phrase text, so rules sharing a phrase share counts. The inner map
         * is fetched or made new, bumped, and stored only if the phrase had none; e.g. a first
         * match of "cancel" in c1 gives {cancel:{c1:1}}.
         */
        public synchronized void incrementMatchedCount(String phrase, String conversationId) {
            ruleMatches.put(phrase, ruleMatches.getOrDefault(phrase, 0L) + 1);
            Map<String, Long> conversationMap = ruleByConversationMatches.getOrDefault(phrase, new HashMap<>());
            conversationMap.put(conversationId, conversationMap.getOrDefault(conversationId, 0L) + 1);
            ruleByConversationMatches.putIfAbsent(phrase, conversationMap);
        }

        public synchronized void incrementRaiseEventCount() {
            raiseEventCount++;
        }

        public synchronized void incrementRaiseEventErrorCount() {
            raiseEventErrorCount++;
        }

        @Override
        public synchronized STTextAudioDispatchStat clone() {
            STTextAudioDispatchStat copy = new STTextAudioDispatchStat();
            copy.raiseEventCount = this.raiseEventCount;
            copy.raiseEventErrorCount = this.raiseEventErrorCount;
            copy.ruleMatches = new HashMap<>(this.ruleMatches);
            copy.ruleByConversationMatches = new HashMap<>();
            this.ruleByConversationMatches.forEach((phrase, conversations) -> copy.ruleByConversationMatches.put(phrase, new HashMap<>(conversations)));
            return copy;
        }

        public Map<String, Long> getRuleMatches() {
            return ruleMatches;
        }

        public Map<String, Map<String, Long>> getRuleByConversationMatches() {
            return ruleByConversationMatches;
        }

        public long getRaiseEventCount() {
            return raiseEventCount;
        }

        public long getRaiseEventErrorCount() {
            return raiseEventErrorCount;
        }
    }
}
