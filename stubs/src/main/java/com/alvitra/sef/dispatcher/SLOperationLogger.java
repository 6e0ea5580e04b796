/*
 * Stand-in for the platform's SLOperationLogger: sends messages to the session of the running
 * statement (threads the statement starts inherit it).
 */
package com.alvitra.sef.dispatcher;

import com.alvitra.slex.AbstractMFSession;
import com.alvitra.slex.MFSession;

public class SLOperationLogger
{
    private static final InheritableThreadLocal<MFSession> CURRENT_SESSION = new InheritableThreadLocal<>();

    public static void setCurrentSession(MFSession session)
    {
        CURRENT_SESSION.set(session);
    }

    public static void log(String message)
    {
        print(CURRENT_SESSION.get(), message);
    }

    static void print(MFSession session, String message)
    {
        if (session instanceof AbstractMFSession) {
            ((AbstractMFSession) session).printMessage(message);
        } else {
            System.out.print(message);
        }
    }
}
