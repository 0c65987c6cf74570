package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Forwards each progress value to ExperimentWidget.onObservationProgress with this task's fixed
 * index. Values must be Float or the cast throws.
 */
public final class ObserveStartTask implements Consumer {
	public final ExperimentWidget owner;
	public final int index;

	public ObserveStartTask(ExperimentWidget owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	@Override
	public final void accept(Object value) {
		ExperimentWidget.onObservationProgress(owner, index, (Float) value);
	}
}
