/*
 * Listens to the drop animation and starts playing the question only when the animation ends
 * without being cancelled.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import android.animation.Animator;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

public class DropAnimatorListener implements Animator.AnimatorListener {

    /**
     * Set by onAnimationCancel. Android also calls onAnimationEnd after a cancel, so this flag
     * keeps a cancelled drop from starting the question.
     */
    public boolean cancelled;
    public final WillExpressionFragment owner;

    public DropAnimatorListener(WillExpressionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (cancelled) {
            return;
        }
        owner.startPlayQuestion();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        WLogger.d(WillExpressionFragment.TAG, "drop animator cancel!");
        cancelled = true;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
