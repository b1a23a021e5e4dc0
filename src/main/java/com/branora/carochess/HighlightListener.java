package com.branora.carochess;

import android.animation.ValueAnimator;

/**
 * Fades the highlight over the last move as GameView.highlightAnimator runs.
 */
class HighlightListener implements ValueAnimator.AnimatorUpdateListener {
    private final GameView view;

    HighlightListener(GameView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.highlightAlpha = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
