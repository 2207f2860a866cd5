/*
 * Entry activity with no screen of its own. It starts the self-unlock screen and, when no pattern
 * is saved yet, also the set-pattern screen, then finishes at once.
 */
package com.caltavik.lock.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.caltavik.lock.utils.LockPasswordManager;

public class LockLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LockDeleteSelfPasswordActivity.class);
        intent.putExtra("lock_from", "lock_from_lock_main_activity");
        // startActivities places the last intent on top, so with no saved pattern the user sets
        // one first and then lands on the unlock screen beneath it.
        startActivities(new LockPasswordManager(this).savedPatternExists() ? new Intent[]{intent}
                : new Intent[]{intent, new Intent(this, LockReplacePasswordActivity.class)});
        finish();
    }
}
