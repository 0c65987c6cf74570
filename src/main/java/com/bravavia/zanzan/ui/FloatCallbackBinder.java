/*
 * Binds a fixed owner and index so that each accepted value becomes one static call to
 * EnglishGameView.applyProgressUpdate with those two arguments.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

// Forwards progress values to the owning EnglishGameView.
public final class FloatCallbackBinder implements Consumer<Float> {
    public final EnglishGameView owner;
    public final int index;

    public FloatCallbackBinder(EnglishGameView owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    @Override
    public void accept(Float progress) {
        EnglishGameView.applyProgressUpdate(owner, index, progress);
    }
}
