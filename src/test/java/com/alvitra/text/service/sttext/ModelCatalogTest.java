/*
 * Tests of the STText model catalog, driven by text statements run on a HostFixture and checked
 * against the answers and against the .mlm files in the catalog folder. The tests cover
 * registering transcript and punctuation models, importing model files, describing, altering and
 * dropping models, setting and unloading models, and restarting. Each test starts from
 * HostFixture.fresh() and ends with destroy(). LIST MODELS output is checked by regex against the
 * "|" separated columns of a row, since the table is padded with spaces.
 */
package com.alvitra.text.service.sttext;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModelCatalogTest
{
    /**
     * Relative folder where registered models are stored, one .mlm file per model. The tests check
     * it directly to see that register, import and drop created or removed the file.
     */
    private static final File CATALOG = new File(".mlcache/sys/models/STText");
    /**
     * Holds model.pt and vocab.json, the two sources a punctuation registration needs.
     */
    private static final File PUNCTUATION = new File(HostFixture.MODELS, "punctuation");

    /**
     * Builds a transcript REGISTER statement for the zip, with more appended as extra modifiers.
     * For example, more " WITH NAME 'toy'" gives "... SOURCE AT '<zip>' WITH NAME 'toy'".
     */
    private static String registerTranscript(File zip, String more)
    {
        return "REGISTER MODEL TYPE TRANSCRIPT DESCRIPTION 'toy' VERSION '1' VENDOR 'us' LICENSE 'none' SOURCE AT '" + zip + "'" + more;
    }

    private static void assertMatches(String regex, String text)
    {
        // String.matches must match the whole text, so the regex is wrapped in "(?s).*" and ".*"
        // to find it anywhere in multi-line output. The text is also passed as the failure
        // message.
        assertTrue(text.matches("(?s).*" + regex + ".*"), text);
    }

    @Test
    void registersTranscriptAndPunctuationModels() throws Exception
    {
        HostFixture fixture = HostFixture.fresh();
        File zip = HostFixture.transcriptModelZip();
        String punctuation = "REGISTER MODEL TYPE PUNCTUATION DESCRIPTION 'p' VERSION '1' VENDOR 'us' LICENSE 'none' SOURCE AT '" + new File(PUNCTUATION, "model.pt") + "'";

        // With WITH NAME and no MLM clause, the answer is the file name the model was stored
        // under.
        assertEquals("vosk-toy.mlm", fixture.run(registerTranscript(zip, " WITH NAME 'toy'")).strip());
        assertTrue(new File(CATALOG, "vosk-toy.mlm").isFile());
        // Registering the same zip again without a name clashes on both the file name and the
        // model name, and both appear in the error.
        assertEquals("ERROR: Model with file name 'vosk-toy.mlm' and name 'toy' already registered.", fixture.run(registerTranscript(zip, "")).strip());
        // WITH MLM 'spare' chooses the file name spare.mlm. SYSTEM sets the last LIST MODELS
        // column to true, as checked below.
        assertEquals("spare.mlm", fixture.run(registerTranscript(zip, " WITH MLM 'spare' SYSTEM")).strip());
        // A punctuation model without a VOCABULARY AT clause is refused before anything is stored.
        assertEquals("ERROR: Vocabulary file path is not specified.", fixture.run(punctuation).strip());
        // The file name comes from the source file: model.pt becomes model.pt.mlm.
        assertEquals("model.pt.mlm", fixture.run(punctuation + " VOCABULARY AT '" + new File(PUNCTUATION, "vocab.json") + "'").strip());

        String models = fixture.run("LIST MODELS");
        assertMatches("toy +\\| TRANSCRIPT +\\| UNUSED +\\| toy +\\| vosk-toy.mlm +\\| us +\\| 1 +\\| none +\\| false", models);
        // Without WITH NAME, the model's name column shows its file name spare.mlm.
        assertMatches("spare.mlm +\\| TRANSCRIPT +\\| UNUSED .*\\| true ", models);
        assertMatches("model.pt.mlm +\\| PUNCTUATION +\\| UNUSED", models);
        fixture.destroy();
    }

    @Test
    void importsModelFileOnlyUnderNewFileAndModelName() throws Exception
    {
        HostFixture fixture = HostFixture.fresh();
        fixture.run(registerTranscript(HostFixture.transcriptModelZip(), " WITH NAME 'toy'"));
        // The two copies live outside the catalog. One keeps the catalog file name; the other is
        // renamed to other.mlm but still holds the model named 'toy'.
        File elsewhere = Files.createTempDirectory("sttext").toFile();
        File sameFile = Files.copy(new File(CATALOG, "vosk-toy.mlm").toPath(), new File(elsewhere, "vosk-toy.mlm").toPath()).toFile();
        File sameName = Files.copy(sameFile.toPath(), new File(elsewhere, "other.mlm").toPath()).toFile();

        // The file-name clash is reported first, before the model-name check.
        assertEquals("ERROR: Local model with filename 'vosk-toy.mlm' already exists. Remove it first.", fixture.run("IMPORT MODEL FROM FILE '" + sameFile + "'").strip());
        assertEquals("ERROR: Model with name 'toy' already exist in file 'vosk-toy.mlm'.", fixture.run("IMPORT MODEL FROM FILE '" + sameName + "'").strip());
        // A refused import leaves no copy in the catalog.
        assertFalse(new File(CATALOG, "other.mlm").exists());
        File junk = Files.writeString(new File(elsewhere, "junk.mlm").toPath(), "not a model").toFile();
        assertEquals("ERROR: File '" + junk + "' is not a model file.", fixture.run("IMPORT MODEL FROM FILE '" + junk + "'").strip());
        assertFalse(new File(CATALOG, "junk.mlm").exists());
        // a catalog file whose model info can't be read is passed over
        Files.copy(junk.toPath(), new File(CATALOG, "junk.mlm").toPath());
        // The junk file sits in the catalog, yet an unknown name still gives the plain not-exist
        // error.
        assertEquals("ERROR: Model nope doesn't exist.", fixture.run("SET TRANSCRIPT MODEL 'nope'").strip());
        assertMatches("toy +\\| TRANSCRIPT", fixture.run("LIST MODELS"));

        fixture.run("DROP MODEL 'toy'");
        // Once 'toy' is dropped, the renamed copy imports and keeps its own file name other.mlm,
        // as the next row shows.
        assertEquals("OK", fixture.run("IMPORT MODEL FROM FILE '" + sameName + "'").strip());
        assertMatches("toy +\\| TRANSCRIPT +\\| UNUSED +\\| toy +\\| other.mlm", fixture.run("LIST MODELS"));
        fixture.destroy();
    }

    @Test
    void describesAltersAndDropsModelsByState() throws Exception
    {
        HostFixture fixture = HostFixture.fresh();
        File zip = HostFixture.transcriptModelZip();
        fixture.run(registerTranscript(zip, " WITH NAME 'toy'"));
        // The second model gets both its own file name and its own model name, so it clashes with
        // nothing.
        fixture.run(registerTranscript(zip, " WITH MLM 'spare' WITH NAME 'spare'"));
        // Setting 'toy' as the transcript model loads it, which blocks the alter and drop attempts
        // below.
        fixture.run("SET TRANSCRIPT MODEL 'toy'");

        String described = fixture.run("DESCRIBE MODEL");
        assertMatches("Name +\\| toy .*State +\\| LOADED .*File Name +\\| vosk-toy.mlm", described);
        assertTrue(fixture.run("DESCRIBE MODEL BY NAME 'toy' README").startsWith("Toy Kaldi model"));
        assertMatches("mfcc.conf\n\n--sample-frequency=8000", fixture.run("DESCRIBE MODEL BY NAME 'toy' CONF"));
        assertEquals("ERROR: Model with name 'nope' not found.", fixture.run("DESCRIBE MODEL BY NAME 'nope'").strip());

        // Only an UNUSED model may be altered; 'toy' is LOADED here.
        assertEquals("ERROR: Model state should be UNUSED to alter.", fixture.run("ALTER MODEL 'toy' SET NAME 'other'").strip());
        // A rename onto a name another model holds is refused even when the model being altered is
        // UNUSED.
        assertEquals("ERROR: Model with name 'toy' already exists.", fixture.run("ALTER MODEL 'spare' SET NAME 'toy'").strip());
        // Several SET clauses can go in one ALTER.
        assertEquals("OK", fixture.run("ALTER MODEL 'spare' SET NAME 'second' SET VERSION '2' SET VENDOR 'v' SET SYSTEM true").strip());
        // After the rename the fourth column still reads toy, while name, vendor, version and the
        // system flag take their new values.
        assertMatches("second +\\| TRANSCRIPT +\\| UNUSED +\\| toy +\\| spare.mlm +\\| v +\\| 2 +\\| none +\\| true", fixture.run("LIST MODELS"));

        // Dropping 'second' succeeds because it is UNUSED, and its spare.mlm file is deleted.
        assertEquals("ERROR: Model 'toy' is loaded and cannot be dropped.", fixture.run("DROP MODEL 'toy'").strip());
        assertEquals("OK", fixture.run("DROP MODEL 'second'").strip());
        assertFalse(new File(CATALOG, "spare.mlm").exists());
        fixture.destroy();
    }

    @Test
    void setsAndUnloadsTranscriptAndPunctuationModels() throws Exception
    {
        HostFixture fixture = HostFixture.fresh();
        // The two file names are the answers of the two registrations; the two OK lines answer the
        // two statements that follow them in setUpModels.
        assertEquals("vosk-toy.mlm\nmodel.pt.mlm\nOK\nOK\n", fixture.setUpModels());
        assertMatches("Transcript +\\| toy +\\| Yes.*Punctuation +\\| toypunct +\\| Yes", fixture.run("LIST FLOW STEPS"));

        assertEquals("OK", fixture.run("UNLOAD TRANSCRIPT MODEL").strip());
        String models = fixture.run("LIST MODELS");
        // Unloading the transcript model leaves the punctuation model LOADED. The transcript model
        // becomes UNLOADED, a state distinct from UNUSED.
        assertMatches("toypunct +\\| PUNCTUATION +\\| LOADED", models);
        assertMatches("toy +\\| TRANSCRIPT +\\| UNLOADED", models);
        assertEquals("OK", fixture.run("UNLOAD PUNCTUATION MODEL").strip());
        assertMatches("Transcript +\\| toy +\\| No.*Punctuation +\\| toypunct +\\| No", fixture.run("LIST FLOW STEPS"));

        assertEquals("ERROR: Model nope doesn't exist.", fixture.run("SET TRANSCRIPT MODEL 'nope'").strip());
        // The setter checks the model type, so a transcript model cannot be set as the punctuation
        // model.
        assertEquals("ERROR: Model toy is not punctuation model.", fixture.run("SET PUNCTUATION MODEL 'toy'").strip());
        fixture.destroy();
    }

    @Test
    void restartLoadsBothSavedModels() throws Exception
    {
        // This fixture is never destroyed.
        HostFixture.fresh().setUpModels();
        // The first service is left as a crash leaves it: its unpacked models stay and are reused.
        HostFixture reused = HostFixture.restarted();
        assertMatches("Transcript +\\| toy +\\| Yes.*Punctuation +\\| toypunct +\\| Yes", reused.run("LIST FLOW STEPS"));
        reused.destroy();

        // A second restart, after the reused service was destroyed, must again come up with both
        // saved models loaded.
        HostFixture unpacked = HostFixture.restarted();
        assertMatches("Transcript +\\| toy +\\| Yes.*Punctuation +\\| toypunct +\\| Yes", unpacked.run("LIST FLOW STEPS"));
        unpacked.destroy();
    }
}
