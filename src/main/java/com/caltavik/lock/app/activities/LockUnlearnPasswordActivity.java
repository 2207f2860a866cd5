/*
 * Recovery screen for a forgotten pattern. The typed answer is compared with the stored security
 * answer. A match opens the set-pattern screen and closes this one; a mismatch puts an error on
 * the text field and starts nothing.
 */
package com.caltavik.lock.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.caltavik.lock.R;
import com.caltavik.lock.base.BaseActivity;
import com.caltavik.lock.utils.AppPreferences;

public class LockUnlearnPasswordActivity extends BaseActivity {

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, LockUnlearnPasswordActivity.class));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_lock_unlearn_password;
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.security_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText answerView = findViewById(R.id.security_answer);
                // The comparison is exact and case-sensitive. With no stored answer the lookup
                // gives null, which equals never matches, so every attempt fails. It relies on
                // AppPreferences.init, which LockApplication runs at startup.
                if (answerView.getText().toString().equals(AppPreferences.getInstance().getString("key_security_question_answer", null))) {
                    startActivity(new Intent(LockUnlearnPasswordActivity.this, LockReplacePasswordActivity.class));
                    // Finishing removes this screen from the back stack once the user goes on to
                    // set a new pattern.
                    finish();
                } else {
                    answerView.setError(getString(R.string.al_security_answer_wrong));
                }
            }
        });
    }
}
