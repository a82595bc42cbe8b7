/*
 * Listens to the text scroll animation, logs each stage and, when the animation ends, stores the
 * text view's scroll offset as scrollYBase.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import android.animation.Animator;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

public class ScrollAnimatorListener implements Animator.AnimatorListener {

    public final WillExpressionFragment owner;

    public ScrollAnimatorListener(WillExpressionFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        WLogger.i(WillExpressionFragment.TAG, "scroll animator start");
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Reads the offset from the view itself, so it reflects where the animation actually
        // stopped. Android also calls onAnimationEnd after a cancel, so a cancelled scroll records
        // its offset too.
        owner.scrollYBase = owner.expressTextView.getScrollY();
        WLogger.i(WillExpressionFragment.TAG, "scroll animator end：" + owner.scrollYBase);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        WLogger.i(WillExpressionFragment.TAG, "scroll animator cancel");
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        WLogger.i(WillExpressionFragment.TAG, "scroll animator repeat");
    }
}
