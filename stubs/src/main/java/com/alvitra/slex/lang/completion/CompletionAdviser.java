/*
 * Stand-in for the platform's CompletionAdviser: offers the values a parameter may take next.
 */
package com.alvitra.slex.lang.completion;

import com.alvitra.slex.MFSession;

import java.util.List;

public interface CompletionAdviser<T>
{
    List<String> getCompletions(String script, String scriptUpper, T service, MFSession session);

    boolean isCaseSensitive();
}
