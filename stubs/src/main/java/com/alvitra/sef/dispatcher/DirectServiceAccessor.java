/*
 * Stand-in for the platform's DirectServiceAccessor: how a handler called in DIRECT mode reaches
 * the session of its caller.
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.slex.MFSession;

public class DirectServiceAccessor
{
    private final MFSession session;

    public DirectServiceAccessor(MFSession session)
    {
        this.session = session;
    }

    public MFSession getMFSession()
    {
        return session;
    }
}
