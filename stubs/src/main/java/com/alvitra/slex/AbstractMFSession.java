/*
 * Stand-in for the platform's AbstractMFSession: a user session that prints the messages sent to
 * it and holds the listener called when the user interrupts the running statement (Ctrl-C at the
 * stand-in host).
 */
package com.alvitra.slex;

import com.alvitra.slex.file.SLFileSessionContext;

import java.io.PrintStream;

public class AbstractMFSession implements MFSession
{
    private final String ownerName;
    private final String componentName;
    private final String slSessionName;
    private final SLSessionData slSessionData = new SLSessionData(SLFileSessionContext.SERVER);
    private final PrintStream out;
    private volatile Runnable interruptListener;

    public AbstractMFSession(String ownerName, String componentName, String slSessionName, PrintStream out)
    {
        this.ownerName = ownerName;
        this.componentName = componentName;
        this.slSessionName = slSessionName;
        this.out = out;
    }

    @Override
    public String getOwnerName()
    {
        return ownerName;
    }

    @Override
    public String getComponentName()
    {
        return componentName;
    }

    @Override
    public String getSLSessionName()
    {
        return slSessionName;
    }

    @Override
    public SLSessionData getSLSessionData()
    {
        return slSessionData;
    }

    public void printMessage(String message)
    {
        synchronized (out) {
            out.print(message);
            out.flush();
        }
    }

    public void setInterruptListener(Runnable interruptListener)
    {
        this.interruptListener = interruptListener;
    }

    /** Calls the interrupt listener, if one is set; true if there was one. */
    public boolean interrupt()
    {
        Runnable listener = interruptListener;
        if (listener != null) {
            listener.run();
        }
        return listener != null;
    }
}
