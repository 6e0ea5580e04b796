/*
 * Lifecycle contract for id-keyed service tasks: finish, timed wait, running check, finish
 * callbacks.
 */
package com.alvitra.text.service.sttext;

import java.util.function.Consumer;

public interface ServiceBackgroundTask {
    String getId();
    void finishTask();
    void waitForCompletion(int timeout);
    boolean isRunning();
    void addOnTaskFinishConsumer(Consumer<String> consumer);
}
