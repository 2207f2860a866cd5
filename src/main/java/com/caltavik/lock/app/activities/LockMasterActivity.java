/*
 * Toolbar-only screen whose layout setup, up arrow and finish-on-home behaviour all come from
 * BaseActivity.
 */
package com.caltavik.lock.app.activities;

import com.caltavik.lock.R;
import com.caltavik.lock.base.BaseActivity;

public class LockMasterActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_lock_toolbar;
    }
}
