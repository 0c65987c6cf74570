/*
 * Adapts an IntConsumer callback for TranslationValidator: each accepted option index goes to the
 * static selectOption together with the stored owner.
 */
package com.bravavia.zanzan.ui;

import java.util.function.IntConsumer;

public final class MaterialPageConsumer implements IntConsumer {
    /**
     * Validator that every accepted index is applied to; it is set once in the constructor.
     */
    public final TranslationValidator owner;

    public MaterialPageConsumer(TranslationValidator owner) {
        this.owner = owner;
    }

    /**
     * Forwards the chosen option index to TranslationValidator.selectOption for owner.
     */
    @Override
    public final void accept(int optionIndex) {
        TranslationValidator.selectOption(owner, optionIndex);
    }
}
