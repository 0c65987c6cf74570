/*
 * Adapts StageListener.resetMarks to a raw Consumer by casting each accepted object to JSONObject.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

import org.json.JSONObject;

public final class JsonConsumer3 implements Consumer {
    @Override
    public final void accept(Object object) {
        StageListener.resetMarks((JSONObject) object);
    }
}
