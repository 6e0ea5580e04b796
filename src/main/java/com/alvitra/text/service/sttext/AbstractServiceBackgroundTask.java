/*
 * Base for background tasks that holds a fixed id and a list of String-taking callbacks for task
 * finish; nothing here runs those callbacks.
 */
package com.alvitra.text.service.sttext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public abstract class AbstractServiceBackgroundTask implements ServiceBackgroundTask {
    protected final String id;
    protected List<Consumer<String>> onTaskFinishConsumers = new ArrayList<>();

    AbstractServiceBackgroundTask(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void addOnTaskFinishConsumer(Consumer<String> onTaskFinishConsumer) {
        // Appends without a duplicate check, so a consumer added twice is stored twice.
        onTaskFinishConsumers.add(onTaskFinishConsumer);
    }

}
