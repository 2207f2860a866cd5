/*
 * Lets the user draw a new unlock pattern. A stroke of four or more cells is saved through
 * LockPasswordManager, replacing any old pattern, and the screen closes. A shorter stroke is shown
 * in the wrong style and wiped after 200 ms so the user can try again. The grid reports finished
 * strokes through the PatternListenerBinder created in initData.
 */
package com.caltavik.lock.app.activities;

import com.caltavik.lock.R;
import com.caltavik.lock.app.widget.LockPatternView;
import com.caltavik.lock.app.widget.PatternListenerBinder;
import com.caltavik.lock.base.BaseActivity;
import com.caltavik.lock.utils.LockPasswordManager;

import java.util.List;

public class LockReplacePasswordActivity extends BaseActivity {

    private LockPatternView lockPatternView;

    @Override
    public int getLayoutId() {
        return R.layout.activity_lock_delete_self_gesture;
    }

    @Override
    protected void initData() {
        lockPatternView = findViewById(R.id.unlock_lock_view);
        // All four drawables must be set before the first draw, because onDraw in LockPatternView
        // uses whichever one matches each cell's state.
        lockPatternView.setGesturePatternItemInside(R.drawable.al_gesture_pattern_self_normal);
        lockPatternView.setGesturePatternItemInsideWrong(R.drawable.al_gesture_pattern_inside_wrong);
        lockPatternView.setGesturePatternSelected(R.drawable.al_gesture_pattern_self_selected);
        lockPatternView.setGesturePatternSelectedWrong(R.drawable.al_gesture_pattern_selected_wrong);
        final LockPasswordManager lockPasswordManager = new LockPasswordManager(this);
        new PatternListenerBinder(lockPatternView).setOnPatternCompleteListener(new PatternListenerBinder.OnPatternCompleteListener() {
            @Override
            public void onPatternComplete(List<LockPatternView.Cell> cells) {
                // Four cells is the minimum length: 6,7,8 is rejected, while 6,7,8,4 is saved and
                // closes the screen.
                if (cells.size() >= 4) {
                    lockPasswordManager.savePattern(cells);
                    finish();
                } else {
                    lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    // The delay keeps the red stroke visible briefly; clearPattern then empties
                    // the grid and also resets the display mode to Correct.
                    lockPatternView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            lockPatternView.clearPattern();
                        }
                    }, 200L);
                }
            }
        });
    }
}
