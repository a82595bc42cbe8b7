/*
 * Animator listener that runs on every frame. It sets the audio area's height to the animated
 * value and the text container's bottom margin to maxHeight minus that value, so the two move in
 * step.
 */
package com.tencent.cloud.huiyansdkface.wbwillexpressionsdk.fragment;

import android.animation.ValueAnimator;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tencent.cloud.huiyansdkface.normal.tools.WLogger;

public class DropAnimationUpdater implements ValueAnimator.AnimatorUpdateListener {

    public final int maxHeight;

    public final WillExpressionFragment owner;

    public DropAnimationUpdater(WillExpressionFragment owner, int maxHeight) {
        this.owner = owner;
        this.maxHeight = maxHeight;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must produce Integer values; this cast throws for float animators.
        int value = (int) animation.getAnimatedValue();
        RelativeLayout.LayoutParams textAniRl =
                (RelativeLayout.LayoutParams) owner.textAniContainer.getLayoutParams();
        // Example: with maxHeight 300 and an animated value of 120, the margin is 180. At value
        // 300 the margin reaches 0.
        textAniRl.bottomMargin = maxHeight - value;
        owner.textAniContainer.setLayoutParams(textAniRl);
        ViewGroup.LayoutParams audioLP = owner.audioRl.getLayoutParams();
        audioLP.height = value;
        owner.audioRl.setLayoutParams(audioLP);
        WLogger.d(WillExpressionFragment.TAG, "createDropAni audioRl.height=" + owner.audioRl.getLayoutParams().height);
    }
}
