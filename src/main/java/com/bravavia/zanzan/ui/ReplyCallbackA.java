package com.bravavia.zanzan.ui;

/** 把结果连同序号转交给 SceneState。 */
public final class ReplyCallbackA implements java.util.function.Consumer<Boolean> {
    public final SceneState owner; public final int index;
    public ReplyCallbackA(SceneState callbackOwner, int idx) {
        owner=callbackOwner; index=idx;
    }
    /**
     * Hands the result to SceneState.onSpokenFailed along with the index fixed at construction.
     */
    @Override public void accept(Boolean pass) {
        SceneState.onSpokenFailed(owner,index,pass);
    }
}
