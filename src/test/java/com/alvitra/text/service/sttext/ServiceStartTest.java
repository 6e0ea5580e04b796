/*
 * Starts a fresh service with no models and checks its first answers. Both flow steps show an
 * empty model column and No, LIST MODELS reports 0 rows, and a REGISTER missing its required
 * modifiers is refused.
 */
package com.alvitra.text.service.sttext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceStartTest
{
    @Test
    void startsWithoutModelsAndAnswersStatements() throws Exception
    {
        HostFixture fixture = HostFixture.fresh();

        String steps = fixture.run("LIST FLOW STEPS");
        assertTrue(steps.matches("(?s).*Transcript +\\| +\\| No.*Punctuation +\\| +\\| No.*"), steps);
        assertTrue(fixture.run("LIST MODELS").contains("0 row(s)"));
        assertTrue(fixture.run("REGISTER MODEL TYPE transcript").startsWith("ERROR: Missing required modifier"));
        fixture.destroy();
    }
}
