/*
 * Implements the audio dispatch commands of the STText command language: create, list, drop,
 * describe, enable, disable, and attaching or detaching a transcript. Each operation class
 * declares its grammar in its constructor. Its convertDslToSl turns a parsed DSLStatement into a
 * small Definition. Its doInvoke casts that Definition back and calls the STText service passed in
 * as callable. Create reads the rule lines built by createRulesBlock through createRule, so the
 * two must agree on parameter names. List and describe return RowSets and the other operations
 * return an empty SLResponse, while a private completion adviser offers quoted dispatch names
 * wherever a name parameter appears.
 */
package com.alvitra.text.service.sttext;

import com.alvitra.sdo.operation.AbstractSLStatement;
import com.alvitra.sdo.operation.ParsingException;
import com.alvitra.sdo.operation.SLResponse;
import com.alvitra.sdo.operation.SLStatement;
import com.alvitra.sdo.rowset.RowMetaData;
import com.alvitra.sdo.rowset.RowSet;
import com.alvitra.sef.dispatcher.AbstractServiceCompletionAdviser;
import com.alvitra.sef.service.ServiceContext;
import com.alvitra.slex.MFSession;
import com.alvitra.slex.lang.DSLStatement;
import com.alvitra.slex.lang.modifier.BlockModifier;
import com.alvitra.slex.lang.modifier.CompoundModifier;
import com.alvitra.slex.lang.modifier.Modifier;
import com.alvitra.slex.lang.modifier.RepeatableModifier;
import com.alvitra.slex.lang.parameter.IntegerParameter;
import com.alvitra.slex.lang.parameter.StringParameter;
import com.alvitra.slex.lang.value.IntegerValue;
import com.alvitra.slex.lang.value.StatementBlockValue;
import com.alvitra.slex.lang.value.StatementValueList;
import com.alvitra.slex.lang.value.StringValue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Groups the operation classes as static nested types; the outer class has no state of its own, so
 * each operation is independent and shares nothing at run time beyond the service it is handed.
 */
public class STTextAudioDispatchOperations {

    /**
     * Parses CREATE AUDIO DISPATCH '<name>' with optional TYPE, DESCRIPTION and RULES clauses,
     * builds an STTextAudioDispatchConfiguration from them and registers it with the service.
     */
    public static class STTextCreateAudioDispatchOperation extends STTextDSLProvider.AbstractSTTextOperation<STText> {

        /**
         * Passed to createDSLSyntax and to the Definition's super constructor, so the grammar and
         * the produced statement carry the same key.
         */
        public static final String NAME = "create audio dispatch";

        public STTextCreateAudioDispatchOperation() {
            createDSLSyntax(NAME);
            syntax.setAction("CREATE AUDIO DISPATCH").addActionParameter(new StringParameter("name"));
            // TYPE and DESCRIPTION are both optional, so a bare CREATE AUDIO DISPATCH 'x' parses
            // and doInvoke still asks for their parameters.
            syntax.addModifier(new Modifier("TYPE").addParameter(new StringParameter("type")).setRequired(false));
            syntax.addModifier(new Modifier("DESCRIPTION").addParameter(new StringParameter("description")).setRequired(false));
            // The postfix "create" given here becomes both the block's name and the suffix of its
            // parameter names; doInvoke looks the block up with getBlock("create") and createRule
            // reads parameters with the same suffix, so all three strings must stay equal.
            syntax.addModifier(createRulesBlock("RULES", "create", false));
            // User-facing help text; the Parameters section documents the rule-line grammar that
            // createRulesBlock builds below.
            syntax.setDescription(
                    "Creates new audio dispatch with specified parameters.\n\n" +
                    "Audio dispatch matches output of attached transcript with phrases configured in rules and\n" +
                    "raises [event.audio.Dispatch] event.\n\n" +
                    "If TYPE parameters is specified then all transcripts of the same type will be\n" +
                    "automatically attached to this Audio Dispatch.\n\n" +
                    "Parameters:\n\n" +
                    "  type '<type>'                  - audio dispatch type\n" +
                    "  '<phrase>'                     - rule phrase to match with input transcript\n" +
                    "  with transcript of size <size> - size of previous transcript words to send in [event.audio.Dispatch] event\n" +
                    "                                   -1 means transcript from the beginning\n"
            );
        }

        // Builds a block of repeatable rule lines: '<phrase>' RAISE EVENT [WITH TRANSCRIPT OF SIZE <size>]
        public static BlockModifier createRulesBlock(String modifier, String postfixName, boolean alter) {
            // Every name in a rule line carries postfixName as a suffix, so blocks built with
            // different postfixes get distinct parameter names; with postfix "create" the names
            // become "phrasecreate" and "transcriptSizeToSendcreate".
            CompoundModifier rulesLine= new CompoundModifier("rulesline"+postfixName);
            rulesLine.addModifier(new CompoundModifier("PHRASE_"+postfixName).
                    addParameter(new StringParameter("phrase").
                            setName("phrase"+postfixName)));
            // A fixed keyword with no parameter; createRule reads nothing from it, so it only
            // shapes what a valid line looks like.
            rulesLine.addModifier(new Modifier("RAISE EVENT"));
            // Optional trailing clause; when present its integer is stored under
            // "transcriptSizeToSend"+postfixName, which createRule reads back.
            rulesLine.addModifier(new Modifier("WITH TRANSCRIPT OF SIZE").
                    addParameter(new IntegerParameter("size of conversation text to send").setName("transcriptSizeToSend"+postfixName)).
                    setRequired(false));
            // Wraps the single line pattern in a RepeatableModifier inside a block named
            // postfixName, so one RULES block can hold any number of rule lines.
            return (BlockModifier) (new BlockModifier(modifier).setName(postfixName)).
                    addModifier(new RepeatableModifier("rulesLineRepeatable"+postfixName).
                            addModifier(rulesLine));
        }

        /**
         * Keeps the whole DSLStatement rather than extracting values, so every parameter of create
         * is read later in doInvoke.
         */
        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new STTextCreateAudioDispatchOperation.Definition(statement);
        }

        @Override
        protected SLResponse doInvoke(ServiceContext serviceContext, SLStatement definition, MFSession session,
                long timeout, STText callable) throws Exception {
            // Relies on receiving the Definition that convertDslToSl of this same class produced;
            // any other SLStatement type fails this cast.
            DSLStatement statement = ((STTextCreateAudioDispatchOperation.Definition)definition).statement;

            STTextAudioDispatchConfiguration audioDispatchConfiguration = new STTextAudioDispatchConfiguration();
            audioDispatchConfiguration.setName(statement.<StringValue>getParameter("name").getValue());
            audioDispatchConfiguration.setDescription(statement.<StringValue>getParameter("description").getValue());
            audioDispatchConfiguration.setType(statement.<StringValue>getParameter("type").getValue());
            // Starts from an empty rule list so that a dispatch created without RULES still has a
            // list whose size can be reported as 0 by list and describe.
            audioDispatchConfiguration.setRules(new ArrayList<>());
            // A null block means the RULES clause was left out; the dispatch is then registered
            // with no rules.
            StatementBlockValue block = statement.getBlock("create");
            if (block != null) {
                // Each block line becomes one rule, added in the order the lines were written.
                for (StatementValueList line : block.getLines()) {
                    audioDispatchConfiguration.addRule(createRule(line, "create"));
                }
            }

            // Registration is entirely up to the service; this operation does no duplicate-name
            // check of its own.
            callable.addAudioDispatch(audioDispatchConfiguration);
            return new SLResponse();
        }

        /**
         * Turns one parsed rule line into a rule; postfix must be the same string that was given
         * to createRulesBlock or the parameter lookups will not find their values.
         */
        public static STTextAudioDispatchConfiguration.STTextAudioDispatchRule createRule(StatementValueList line, String postfix) {
            // Surrounding whitespace is stripped, so a phrase written as '  hello world ' is
            // stored as "hello world".
            final String phrase = line.<StringValue>getParameter("phrase"+postfix).getValue().trim();
            // The size clause is optional in the line grammar, so this read goes through
            // getValue(0) rather than a bare getValue.
            final int transcriptSizeToSend = line.<IntegerValue>getParameter("transcriptSizeToSend"+postfix).getValue(0);
            return new STTextAudioDispatchConfiguration.STTextAudioDispatchRule(phrase, transcriptSizeToSend);
        }

        /**
         * Carries the parsed statement from convertDslToSl to doInvoke.
         */
        public static class Definition extends AbstractSLStatement {
            private final DSLStatement statement;

            public Definition(DSLStatement statement) {
                super(NAME);
                this.statement = statement;
            }

            public DSLStatement getStatement() {
                return statement;
            }
        }
    }

    /**
     * Parses LIST AUDIO DISPATCHES, which takes no parameters, and returns one row per dispatch
     * known to the service.
     */
    public static class STTextListAudioDispatchesOperation extends STTextDSLProvider.AbstractSTTextOperation<STText> {

        public static final String NAME = "list audio dispatches";

        public STTextListAudioDispatchesOperation() {
            createDSLSyntax(NAME);
            syntax.setAction("LIST AUDIO DISPATCHES");
            syntax.setDescription("Lists audio dispatches.");
        }

        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            // Nothing needs to be carried forward because the command has no parameters.
            return new STTextListAudioDispatchesOperation.Definition();
        }

        @Override
        protected SLResponse doInvoke(ServiceContext serviceContext, SLStatement definition, MFSession session,
                long timeout, STText callable) throws Exception {
            ArrayList<STTextAudioDispatch> audioDispatches = callable.listAudioDispatches();

            // Nine columns; the row built below must list its values in exactly this order.
            RowSet rowSet = new RowSet(
                    new RowMetaData().
                            addColumn("Name", String.class).
                            addColumn("Type", String.class).
                            addColumn("Description", String.class).
                            addColumn("Rule Count", String.class).
                            addColumn("Active Transcript Count", String.class).
                            addColumn("Status", String.class).
                            addColumn("Error", String.class).
                            addColumn("Total Matches", String.class).
                            addColumn("Rule Matches", String.class)
            );

            for (STTextAudioDispatch audioDispatch : audioDispatches) {
                // Per-dispatch statistics, whose rule-match map feeds the two match columns.
                final STTextAudioDispatch.STTextAudioDispatchStat stat = audioDispatch.getAudioDispatchStat();
                // A null type or last error is shown as an empty string. The two match columns
                // derive from one map: for rule matches {a=3, b=5}, Total Matches sums the values
                // to 8 and Rule Matches counts the entries as 2. Active Transcript Count is the
                // number of tasks currently attached.
                rowSet.addToRowSet(new Object[]{
                        audioDispatch.getAudioDispatchConfiguration().getName(),
                        audioDispatch.getAudioDispatchConfiguration().getType() != null ?
                                audioDispatch.getAudioDispatchConfiguration().getType() : "",
                        audioDispatch.getAudioDispatchConfiguration().getDescription(),
                        audioDispatch.getAudioDispatchConfiguration().getRules().size(),
                        audioDispatch.getTasks().size(),
                        audioDispatch.getStatus(),
                        audioDispatch.getLastError() != null ? audioDispatch.getLastError() : "",
                        stat.getRuleMatches().values().stream().collect(Collectors.summingLong(Long::longValue)),
                        stat.getRuleMatches().size()
                });
            }
            // An empty service list yields a RowSet with the column header and no rows.
            return new SLResponse(rowSet);
        }

        public static class Definition extends AbstractSLStatement {

            public Definition() {
                super(NAME);
            }
        }
    }

    /**
     * Supplies completions for dispatch-name parameters; each operation below that takes such a
     * name creates its own instance.
     */
    private static class STTextAudioDispatchCompletionAdviser extends AbstractServiceCompletionAdviser<STText> {

        /**
         * Names are completed case-sensitively, matching the exact names the service holds.
         */
        public boolean isCaseSensitive() {
            return true;
        }

        @Override
        protected List<String> doGetCompletions(STText service, String script, String processedScript, MFSession session) {
            // Queries the service on every completion request and wraps each name in single
            // quotes, so a dispatch named Sales is offered as 'Sales', the form the string
            // parameters are typed in.
            return service.
                    listAudioDispatches().
                    stream().
                    map(a -> "'"+a.getAudioDispatchConfiguration().getName()+"'").
                    collect(Collectors.toList());
        }
    }
    /**
     * Parses DROP AUDIO DISPATCH '<name>' and asks the service to remove that dispatch.
     */
    public static class STTextDropAudioDispatchOperation extends STTextDSLProvider.AbstractSTTextOperation<STText> {

        public static final String NAME = "drop audio dispatch";

        public STTextDropAudioDispatchOperation() {
            createDSLSyntax(NAME);
            syntax.setAction("DROP AUDIO DISPATCH").
                    addActionParameter(new StringParameter("name").
                                    setCompletionAdviser(new STTextAudioDispatchCompletionAdviser()));
            syntax.setDescription("Drops specified audio dispatch.");
        }

        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            // Unlike create, the name is extracted at parse time and only the string travels to
            // doInvoke.
            return new STTextDropAudioDispatchOperation.Definition(statement.<StringValue>getParameter("name").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext serviceContext, SLStatement definition, MFSession session,
                long timeout, STText callable) throws Exception {
            // There is no lookup here, so what happens with an unknown name is decided by
            // removeAudioDispatch.
            callable.removeAudioDispatch(((STTextDropAudioDispatchOperation.Definition)definition).name);
            return new SLResponse();
        }

        public static class Definition extends AbstractSLStatement {
            private String name;

            public Definition(String name) {
                super(NAME);
                this.name = name;
            }
        }
    }

    /**
     * Parses DESCRIBE AUDIO DISPATCH '<name>' [RULES] and returns either the dispatch's rules or a
     * property/value table of its settings and statistics.
     */
    public static class STTextDescribeAudioDispatchOperation extends STTextDSLProvider.AbstractSTTextOperation<STText> {

        public static final String NAME = "describe audio dispatch";

        public STTextDescribeAudioDispatchOperation() {
            createDSLSyntax(NAME);
            syntax.setAction("DESCRIBE AUDIO DISPATCH").
                    addActionParameter(new StringParameter("name").
                                    setCompletionAdviser(new STTextAudioDispatchCompletionAdviser()));
            // A bare keyword with no parameter; its presence alone switches the output to the
            // rules table.
            syntax.addModifier(new Modifier("RULES").setRequired(false));
            syntax.setDescription("Describes specified audio dispatch.");
        }

        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            // existsModifier reduces the optional RULES keyword to a boolean flag stored in the
            // Definition.
            return new STTextDescribeAudioDispatchOperation.Definition(statement.
                    <StringValue>getParameter("name").getValue(),
                    statement.existsModifier("RULES"));
        }

        @Override
        protected SLResponse doInvoke(ServiceContext serviceContext, SLStatement definition, MFSession session,
                long timeout, STText callable) throws Exception {
            // An unknown name fails with an STTextException that quotes the requested name, before
            // any table is built.
            final STTextAudioDispatch audioDispatch = callable.getAudioDispatch(((STTextDescribeAudioDispatchOperation.Definition)definition).name);
            if (audioDispatch == null) {
                throw new STTextException("Audio Dispatch with name '"+((STTextDescribeAudioDispatchOperation.Definition)definition).name+"' not found.");
            }
            RowSet rowSet;
            // With RULES, one row per configured rule; without it, a two-column property listing.
            if (((STTextDescribeAudioDispatchOperation.Definition)definition).rules) {
                rowSet = new RowSet(new RowMetaData().
                        addColumn("Phrase", String.class).
                        addColumn("Event ID", String.class).
                        addColumn("Transcript Size To Send", String.class)
                );
                // Rules are listed in configuration order; the Event ID column is the same
                // constant for every row, because every rule raises the same event.
                for (STTextAudioDispatchConfiguration.STTextAudioDispatchRule rule : audioDispatch.getAudioDispatchConfiguration().getRules()) {
                    rowSet.addToRowSet(new Object[] {
                            rule.getPhrase(),
                            "event.audio.Dispatch",
                            rule.getTranscriptSizeToSend()
                    });
                }
            } else {
                // Each row below is one named property; the row order here is the order the user
                // sees.
                rowSet = new RowSet(new RowMetaData().
                        addColumn("Property", String.class).
                        addColumn("Value", String.class)
                );
                final STTextAudioDispatch.STTextAudioDispatchStat stat = audioDispatch.getAudioDispatchStat();
                rowSet.addToRowSet(new Object[] {"Name", audioDispatch.getAudioDispatchConfiguration().getName()});
                rowSet.addToRowSet(new Object[] {"Type", audioDispatch.getAudioDispatchConfiguration().getType() != null ?
                        audioDispatch.getAudioDispatchConfiguration().getType() : ""});
                rowSet.addToRowSet(new Object[] {"Description", audioDispatch.getAudioDispatchConfiguration().getDescription()});
                rowSet.addToRowSet(new Object[] {"Rule Count", audioDispatch.getAudioDispatchConfiguration().getRules().size()});
                rowSet.addToRowSet(new Object[] {"Active Transcript Count", audioDispatch.getTasks().size()});
                // All conversation ids of the attached tasks are collected into one list and shown
                // as a single value.
                rowSet.addToRowSet(new Object[] {"Active Transcript ConversationIds",
                        audioDispatch.getTasks().stream().map(t -> t.getConversationId().getId()).collect(Collectors.toList())});
                rowSet.addToRowSet(new Object[] {"Status", audioDispatch.getStatus()});
                rowSet.addToRowSet(new Object[] {"Last Error", audioDispatch.getLastError() != null ? audioDispatch.getLastError() : ""});
                // Same derivation as in list: the sum of the per-rule counts, with the number of
                // rules that have an entry as a separate row.
                rowSet.addToRowSet(new Object[] {"Total Match Count",
                        stat.getRuleMatches().values().stream().collect(Collectors.summingLong(Long::longValue))});
                rowSet.addToRowSet(new Object[] {"Rules Match Count",
                        stat.getRuleMatches().size()});
                // Counts the entries of the per-conversation match map, not the matches
                // themselves.
                rowSet.addToRowSet(new Object[] {"Conversation Match Count",
                        stat.getRuleByConversationMatches().size()});
                rowSet.addToRowSet(new Object[] {"Raise Event Count",
                        stat.getRaiseEventCount()});
                rowSet.addToRowSet(new Object[] {"Raise Error Count",
                        stat.getRaiseEventErrorCount()});
            }
            return new SLResponse(rowSet);
        }

        public static class Definition extends AbstractSLStatement {
            private String name;
            private boolean rules;

            public Definition(String name, boolean rules) {
                super(NAME);
                this.name = name;
                this.rules = rules;
            }
        }
    }

    /**
     * Parses ENABLE AUDIO DISPATCH '<name>' and delegates the state change and any missing-name
     * handling to the service.
     */
    public static class STTextEnableAudioDispatchOperation extends STTextDSLProvider.AbstractSTTextOperation<STText> {

        public static final String NAME = "enable audio dispatch";

        public STTextEnableAudioDispatchOperation() {
            createDSLSyntax(NAME);
            syntax.setAction("ENABLE AUDIO DISPATCH").
                    addActionParameter(new StringParameter("name").
                            setCompletionAdviser(new STTextAudioDispatchCompletionAdviser()));
            syntax.setDescription("Enables specified audio dispatch.");
        }

        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new STTextEnableAudioDispatchOperation.Definition(statement.<StringValue>getParameter("name").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext serviceContext, SLStatement definition, MFSession session,
                long timeout, STText callable) throws Exception {
            // No local lookup; an unknown name is handled by enableAudioDispatch.
            callable.enableAudioDispatch(((STTextEnableAudioDispatchOperation.Definition)definition).name);
            return new SLResponse();
        }

        public static class Definition extends AbstractSLStatement {
            private String name;

            public Definition(String name) {
                super(NAME);
                this.name = name;
            }
        }
    }

    /**
     * Parses DISABLE AUDIO DISPATCH '<name>' and delegates to the service exactly as enable does.
     */
    public static class STTextDisableAudioDispatchOperation extends STTextDSLProvider.AbstractSTTextOperation<STText> {

        public static final String NAME = "disable audio dispatch";

        public STTextDisableAudioDispatchOperation() {
            createDSLSyntax(NAME);
            syntax.setAction("DISABLE AUDIO DISPATCH").
                    addActionParameter(new StringParameter("name").
                            setCompletionAdviser(new STTextAudioDispatchCompletionAdviser()));
            syntax.setDescription("Disables specified audio dispatch.");
        }

        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new STTextDisableAudioDispatchOperation.Definition(statement.<StringValue>getParameter("name").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext serviceContext, SLStatement definition, MFSession session,
                long timeout, STText callable) throws Exception {
            // No local lookup; an unknown name is handled by disableAudioDispatch.
            callable.disableAudioDispatch(((STTextDisableAudioDispatchOperation.Definition)definition).name);
            return new SLResponse();
        }

        public static class Definition extends AbstractSLStatement {
            private String name;

            public Definition(String name) {
                super(NAME);
                this.name = name;
            }
        }
    }

    /**
     * Parses ATTACH AUDIO TRANSCRIPT '<conversationId>' TO AUDIO DISPATCH '<name>' and attaches
     * the service's background task for that conversation to the named dispatch.
     */
    public static class STTextAttachAudioTranscriptOperation extends STTextDSLProvider.AbstractSTTextOperation<STText> {

        public static final String NAME = "attach audio transcript";

        public STTextAttachAudioTranscriptOperation() {
            createDSLSyntax(NAME);
            // The conversation id completes from the transcript adviser in STTextDSLProvider,
            // while the dispatch name uses the local adviser.
            syntax.setAction("ATTACH AUDIO TRANSCRIPT").
                    addActionParameter(new StringParameter("conversationId").
                            setCompletionAdviser(new STTextDSLProvider.STTextAudioTranscriptCompletionAdviser()));
            syntax.addModifier(new Modifier("TO AUDIO DISPATCH").
                    addParameter(new StringParameter("name").
                            setCompletionAdviser(new STTextAudioDispatchCompletionAdviser())));
            syntax.setDescription("Attaches specified audio transcript to specified audio dispatch.");
        }

        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new STTextAttachAudioTranscriptOperation.Definition(
                    statement.<StringValue>getParameter("conversationId").getValue(),
                    statement.<StringValue>getParameter("name").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext serviceContext, SLStatement definition, MFSession session,
                long timeout, STText callable) throws Exception {
            final STTextAudioDispatch audioDispatch = callable.getAudioDispatch(((STTextAttachAudioTranscriptOperation.Definition)definition).audioDispatchName);
            // Both lookups run before either is checked, and the task is cast to
            // STTextTranscribeTask, so a background task of another class fails with
            // ClassCastException before the null checks are reached.
            final STTextTranscribeTask task = (STTextTranscribeTask) callable.getBackgroundTask(((STTextAttachAudioTranscriptOperation.Definition)definition).conversationId);
            // A missing dispatch is reported before a missing conversation, so when both are
            // absent only the dispatch error is seen.
            if (audioDispatch == null) {
                throw new Exception("Audio Dispatch with name '"+((STTextAttachAudioTranscriptOperation.Definition)definition).audioDispatchName+"' not found.");
            }
            if (task == null) {
                throw new Exception("Conversation with ID '"+((STTextAttachAudioTranscriptOperation.Definition)definition).conversationId+"' not found.");
            }
            // Whatever attaching means is done by the dispatch itself; this operation only
            // resolves the two objects by name.
            audioDispatch.attachTask(task);
            return new SLResponse();
        }

        /**
         * Holds both names resolved at parse time; they are looked up again on each invocation.
         */
        public static class Definition extends AbstractSLStatement {
            private final String conversationId;
            private final String audioDispatchName;

            public Definition(String conversationId, String audioDispatchName) {
                super(NAME);
                this.conversationId = conversationId;
                this.audioDispatchName = audioDispatchName;
            }
        }
    }

    /**
     * Mirror of attach: resolves the dispatch and transcript task the same way and asks the
     * dispatch to detach the task.
     */
    public static class STTextDetachAudioTranscriptOperation extends STTextDSLProvider.AbstractSTTextOperation<STText> {

        public static final String NAME = "detach audio transcript";

        public STTextDetachAudioTranscriptOperation() {
            createDSLSyntax(NAME);
            syntax.setAction("DETACH AUDIO TRANSCRIPT").
                    addActionParameter(new StringParameter("conversationId").
                            setCompletionAdviser(new STTextDSLProvider.STTextAudioTranscriptCompletionAdviser()));
            syntax.addModifier(new Modifier("FROM AUDIO DISPATCH").
                    addParameter(new StringParameter("name").
                            setCompletionAdviser(new STTextAudioDispatchCompletionAdviser())));
            syntax.setDescription("Detaches specified audio transcript to specified audio dispatch.");
        }

        public SLStatement convertDslToSl(DSLStatement statement) throws ParsingException {
            return new STTextDetachAudioTranscriptOperation.Definition(
                    statement.<StringValue>getParameter("conversationId").getValue(),
                    statement.<StringValue>getParameter("name").getValue());
        }

        @Override
        protected SLResponse doInvoke(ServiceContext serviceContext, SLStatement definition, MFSession session,
                long timeout, STText callable) throws Exception {
            final STTextAudioDispatch audioDispatch = callable.getAudioDispatch(((STTextDetachAudioTranscriptOperation.Definition)definition).audioDispatchName);
            // Same lookup order and cast as in attach, so the same failure cases apply in the same
            // order.
            final STTextTranscribeTask task = (STTextTranscribeTask) callable.getBackgroundTask(((STTextDetachAudioTranscriptOperation.Definition)definition).conversationId);
            if (audioDispatch == null) {
                throw new Exception("Audio Dispatch with name '"+((STTextDetachAudioTranscriptOperation.Definition)definition).audioDispatchName+"' not found.");
            }
            if (task == null) {
                throw new Exception("Conversation with ID '"+((STTextDetachAudioTranscriptOperation.Definition)definition).conversationId+"' not found.");
            }
            // Detaching is left to the dispatch; this operation neither checks nor reports whether
            // the task was attached.
            audioDispatch.detachTask(task);
            return new SLResponse();
        }

        /**
         * Holds the conversation id and dispatch name extracted in convertDslToSl.
         */
        public static class Definition extends AbstractSLStatement {
            private final String conversationId;
            private final String audioDispatchName;

            public Definition(String conversationId, String audioDispatchName) {
                super(NAME);
                this.conversationId = conversationId;
                this.audioDispatchName = audioDispatchName;
            }
        }
    }
}
