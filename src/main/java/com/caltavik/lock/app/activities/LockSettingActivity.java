/*
 * Plain toolbar screen; its layout, up arrow and finish-on-home behaviour all come from
 * BaseActivity.
 */
package com.caltavik.lock.app.activities;

import com.caltavik.lock.R;
import com.caltavik.lock.base.BaseActivity;

public class LockSettingActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_lock_toolbar;
    }
}
