/*
 * Stand-in for the platform's session data: which side of the session files and audio are on.
 */
package com.alvitra.slex;

import com.alvitra.slex.file.SLFileSessionContext;

public class SLSessionData
{
    private final SLFileSessionContext slFileSessionContext;

    public SLSessionData(SLFileSessionContext slFileSessionContext)
    {
        this.slFileSessionContext = slFileSessionContext;
    }

    public SLFileSessionContext getSLFileSessionContext()
    {
        return slFileSessionContext;
    }
}
