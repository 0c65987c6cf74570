package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/** Forwards each observation frame, with its widget and token, to ExperimentWidget.onObservationProgress. */
public final class ObservationProgressCallback implements Consumer<Float> {
    public final ExperimentWidget widget;
    public final int token;

    public ObservationProgressCallback(ExperimentWidget widget, int token) {
        this.widget = widget;
        this.token = token;
    }

    @Override
    public void accept(Float progress) {
        ExperimentWidget.onObservationProgress(widget, token, progress);
    }
}
