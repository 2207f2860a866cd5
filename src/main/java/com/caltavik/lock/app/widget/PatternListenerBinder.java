/*
 * Adapter between LockPatternView and the screen using it. The constructor registers itself as the
 * view's listener, and each finished stroke is forwarded to the OnPatternCompleteListener, which
 * must be set before the first stroke ends.
 */
package com.caltavik.lock.app.widget;

import java.util.List;

public class PatternListenerBinder {

    public interface OnPatternCompleteListener {
        void onPatternComplete(List<LockPatternView.Cell> cells);
    }

    private OnPatternCompleteListener onPatternCompleteListener;

    public PatternListenerBinder(LockPatternView lockPatternView) {
        lockPatternView.setOnPatternListener(this);
    }

    public void setOnPatternCompleteListener(OnPatternCompleteListener onPatternCompleteListener) {
        this.onPatternCompleteListener = onPatternCompleteListener;
    }

    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        onPatternCompleteListener.onPatternComplete(pattern);
    }
}
