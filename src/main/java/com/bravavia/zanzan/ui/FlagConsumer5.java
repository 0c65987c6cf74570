/*
 * Adapts a Boolean callback into HideSeekWorkshopView.onVoiceFail, passing along the stored owner
 * and flag with the received value.
 */
package com.bravavia.zanzan.ui;

import java.util.function.Consumer;

public final class FlagConsumer5 implements Consumer<Boolean> {
        public final HideSeekWorkshopView owner;
        public final int flag;
        public FlagConsumer5(HideSeekWorkshopView owner, int flag) {
            this.owner = owner;
            this.flag = flag;
        }
        @Override
        public void accept(Boolean input1) {
            HideSeekWorkshopView.onVoiceFail(owner, flag, input1);
        }
    }
