/*
 * Stand-in for the platform's MFSession: the user session a statement runs in. The platform is not
 * part of this project; the stand-in host creates the one session (see ServiceHost).
 */
package com.alvitra.slex;

public interface MFSession
{
    String getOwnerName();

    String getComponentName();

    String getSLSessionName();

    SLSessionData getSLSessionData();
}
