package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

/**
 * Forwards each progress value to ModeUtil.onProgressChanged with this task's fixed index. Values
 * must be Float or the cast throws.
 */
public final class ObserveStartTask implements Consumer {
	public final ModeUtil owner;
	public final int index;

	public ObserveStartTask(ModeUtil owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	@Override
	public final void accept(Object value) {
		ModeUtil.onProgressChanged(owner, index, (Float) value);
	}
}
