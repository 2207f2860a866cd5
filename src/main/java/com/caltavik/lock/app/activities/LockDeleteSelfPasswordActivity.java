/*
 * Guards a step in the app behind the app's own lock pattern, then sends the user on according to
 * the "lock_from" extra. initData reads the extras and creates the record DAO, then calls
 * setupPatternView. That wires a PatternListenerBinder to the pattern view, so each finished
 * pattern is checked by LockPasswordManager. Failed tries are counted, and after three the toolbar
 * overflow opens to offer the forget-password item. That item opens showForgetPasswordDialog,
 * whose recovery path depends on a stored security answer, the GET_ACCOUNTS permission and any
 * Google accounts. onRequestPermissionsResult picks up the same path after the permission prompt,
 * and both methods share the securityDialog field.
 */
package com.caltavik.lock.app.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.caltavik.lock.R;
import com.caltavik.lock.app.widget.LockPatternView;
import com.caltavik.lock.app.widget.PatternListenerBinder;
import com.caltavik.lock.base.BaseActivity;
import com.caltavik.lock.databases.LockRecordDao;
import com.caltavik.lock.utils.AppPreferences;
import com.caltavik.lock.utils.LockPasswordManager;
import com.caltavik.utils.analytics.EventTracker;

import java.io.IOException;
import java.util.List;

public class LockDeleteSelfPasswordActivity extends BaseActivity {

    /**
     * Looked up in initViews, which must run before initData, because setupPatternView binds its
     * listener to this view.
     */
    private LockPatternView lockPatternView;
    private LockPasswordManager lockPasswordManager;
    private LockRecordDao lockRecordDao;
    private PatternListenerBinder patternListener;
    /**
     * Target package from the "lock_package_name" extra; it is used only when from is
     * "lock_from_finish", to update that app's lock record.
     */
    private String packageName;
    /**
     * Counts wrong patterns of four or more cells for the whole life of the activity; it is never
     * reset, so from the third such failure on, every wrong pattern reopens the overflow menu.
     */
    private int wrongAttempts = 0;
    /**
     * Caller tag from the "lock_from" extra; it picks where a correct pattern leads.
     */
    private String from;
    /**
     * Posted 200 ms after a wrong pattern so the Wrong display mode stays visible briefly before
     * the view is cleared.
     */
    private Runnable resetPatternRunnable = new Runnable() {
        @Override
        public void run() {
            lockPatternView.clearPattern();
        }
    };
    /**
     * Built anew on each showForgetPasswordDialog call and reused by onRequestPermissionsResult,
     * which depends on the dialog made just before the permission request.
     */
    private AlertDialog securityDialog;

    /**
     * 密码验证相关代码区域（开始）--------------------------------------
     */
    private void setupPatternView() {
        // Created here rather than in a field initializer because it needs the activity as a
        // context.
        lockPasswordManager = new LockPasswordManager(this);
        patternListener = new PatternListenerBinder(lockPatternView);
        patternListener.setOnPatternCompleteListener(new PatternListenerBinder.OnPatternCompleteListener() {

            @Override
            public void onPatternComplete(List<LockPatternView.Cell> cells) {
                // The drawn cells are compared with the saved lock pattern; only a match moves on
                // to the routing below.
                if (lockPasswordManager.checkPattern(cells)) {
                    EventTracker.logSuccess("unlock_self");
                    lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);

                    // 根据来源，显示相应的界面
                    if (from.equals("lock_from_lock_main_activity")) {
                        // Opened from the main lock screen: a correct pattern continues to
                        // LockMasterActivity and removes this screen from the back stack.
                        Intent intent = new Intent(LockDeleteSelfPasswordActivity.this, LockMasterActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (from.equals("lock_from_finish")) {
                        // Marks the record for packageName through the DAO before closing;
                        // initData creates lockRecordDao before this listener is wired, so it is
                        // never null here.
                        lockRecordDao.updateRecord(packageName);
                        finish();
                    } else if (from.equals("lock_from_setting")) {
                        // From settings, the caller only needs the check passed, so closing
                        // returns to it.
                        finish();
                    } else if (from.equals("lock_from_unlock")) {
                        // From the unlock flow, a correct pattern leads on to LockSettingActivity.
                        Intent intent = new Intent(LockDeleteSelfPasswordActivity.this, LockSettingActivity.class);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                    // Short patterns are shown as wrong but not counted. For example, a three-cell
                    // stroke leaves wrongAttempts unchanged, while a four-cell one adds one.
                    if (cells.size() >= 4) {
                        wrongAttempts++;
                    }
                    // At three counted failures the overflow is shown, exposing the
                    // forget-password item that leads to showForgetPasswordDialog.
                    if (wrongAttempts >= 3) {
                        Toolbar toolbar = findViewById(R.id.toolbar);
                        toolbar.showOverflowMenu();
                    }
                    lockPatternView.postDelayed(resetPatternRunnable, 200L);
                }
            }
        });
        // The binder is attached only after its completion callback is set, so no pattern can
        // finish without the check.
        lockPatternView.setOnPatternListener(patternListener);
        lockPatternView.setTactileFeedbackEnabled(true);
    }

    /**
     * Picks a recovery route. With no stored security answer, it asks for GET_ACCOUNTS if it is
     * missing, confirms a Google account if one exists, or shows a "not set" message. With a
     * stored answer, it shows the dialog whose Continue launches LockUnlearnPasswordActivity.
     */
    private void showForgetPasswordDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.lock_dialog_pwd_sercurity, null);
        // The empty negative listener still lets Cancel close the dialog, which AlertDialog does
        // by default after any builder button listener.
        securityDialog = new AlertDialog.Builder(LockDeleteSelfPasswordActivity.this).setNegativeButton(
                getString(R.string.al_pwd_recovery_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).setPositiveButton(getString(R.string.al_pwd_recovery_continue),
                new DialogInterface.OnClickListener() {
                    // This builder listener runs only in the branch where a security answer is
                    // stored; the other branches replace the positive button's click listener
                    // after show(), which also stops the automatic dismiss.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        LockUnlearnPasswordActivity.launch(LockDeleteSelfPasswordActivity.this);
                    }
                }
        ).setView(view).create();
        EventTracker.logAction("unlock_self");
        // The fallback default doubles as the "not set" marker, so an absent key and a key holding
        // that exact text are treated alike.
        String question = AppPreferences.getInstance().getString("key_security_question_answer",
                "key_security_question_answer_not_set");
        if (TextUtils.equals(question, "key_security_question_answer_not_set")) {
            // 如果没有设置安全找回
            EventTracker.logAction("unlock_self_pwd_not_set");
            // Without the permission, the request ends here with no dialog shown;
            // onRequestPermissionsResult with request code 0 carries on once the user answers.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.GET_ACCOUNTS},
                        0);
            } else {
                // 获取google账户
                final AccountManager accountManager = AccountManager.get(LockDeleteSelfPasswordActivity.this);
                // Only accounts of type "com.google" qualify, and only the first one found is ever
                // asked to confirm.
                final Account[] accounts = accountManager.getAccountsByType("com.google");
                if (accounts.length != 0) {
                    if (!isFinishing() && securityDialog != null) {
                        securityDialog.show();
                    }
                    // Button and view lookups come after show() because an AlertDialog's buttons
                    // exist only once it has been shown.
                    TextView securitymsg = securityDialog.findViewById(R.id.security_msg);
                    securitymsg.setText(getResources().getString(R.string.al_security_google_account_msg));
                    // Replacing the button's listener means a click no longer closes the dialog
                    // automatically, so this handler closes it itself.
                    securityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // confirmCredentials asks the user to re-enter that account's
                            // credentials; the new Handler makes the callback run on this (main)
                            // thread.
                            accountManager.confirmCredentials(accounts[0], new Bundle(), LockDeleteSelfPasswordActivity.this, new AccountManagerCallback<Bundle>() {
                                public void run(AccountManagerFuture<Bundle> future) {
                                    try {
                                        // A confirmed account opens LockReplacePasswordActivity;
                                        // cancellation, I/O and authenticator errors are only
                                        // printed, which leaves the user on this screen.
                                        boolean confirmed = future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                                        if (confirmed) {
                                            startActivity(new Intent(LockDeleteSelfPasswordActivity.this, LockReplacePasswordActivity.class));
                                            securityDialog.dismiss();
                                        }
                                    } catch (OperationCanceledException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (AuthenticatorException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Handler());
                            // The dialog is dismissed right after the confirmation starts, before
                            // any result arrives.
                            securityDialog.dismiss();
                        }
                    });
                    securityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                    securityDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.font_light_gray));
                } else {
                    if (!isFinishing() && securityDialog != null) {
                        securityDialog.show();
                    }
                    // With no Google account there is no recovery route, so Continue only closes
                    // the message.
                    TextView securitymsg = securityDialog.findViewById(R.id.security_msg);
                    securitymsg.setText(getString(R.string.al_security_not_set));
                    securityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            securityDialog.dismiss();
                        }
                    });
                    securityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                    securityDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.font_light_gray));
                }
            }
        } else {
            // With a security answer stored, the builder's own positive listener is kept, so
            // Continue goes to LockUnlearnPasswordActivity.
            if (!isFinishing() && securityDialog != null) {
                securityDialog.show();
            }
            securityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
            securityDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.font_light_gray));
        }
    }

    /**
     * 密码验证相关代码区域（结束）--------------------------------------
     */
    @Override
    public int getLayoutId() {
        // Layout holding the toolbar and the pattern view with id unlock_lock_view.
        return R.layout.activity_lock_delete_self_gesture;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Sets the drawables for the normal, wrong, selected and selected-wrong cell states used
        // by the display modes set in setupPatternView.
        lockPatternView = findViewById(R.id.unlock_lock_view);
        lockPatternView.setGesturePatternItemInside(R.drawable.al_gesture_pattern_self_normal);
        lockPatternView.setGesturePatternItemInsideWrong(R.drawable.al_gesture_pattern_inside_wrong);
        lockPatternView.setGesturePatternSelected(R.drawable.al_gesture_pattern_self_selected);
        lockPatternView.setGesturePatternSelectedWrong(R.drawable.al_gesture_pattern_selected_wrong);
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void initData() {
        // The DAO is created before setupPatternView so that the success path for
        // "lock_from_finish" can use it.
        lockRecordDao = new LockRecordDao(this);

        // 获得传值信息
        Intent intent = getIntent();
        packageName = intent.getStringExtra("lock_package_name");
        // Both extras are read before the listener exists, so no pattern can be checked before the
        // routing tag is known.
        from = intent.getStringExtra("lock_from");
        setupPatternView();
        EventTracker.logShow("unlock_self");
    }

    @Override
    protected void setupActionBar() {
        super.setupActionBar();
        if (getSupportActionBar() != null) {
            // The title is set only when BaseActivity's setup has installed a support action bar.
            getSupportActionBar().setTitle(R.string.main_label);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_forget_pwd, menu);
        // Each title is wrapped in a black ForegroundColorSpan so the overflow items show in
        // black.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
            spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spanString.length(), 0);
            menuItem.setTitle(spanString);
        }
        // Hides the second item, so menu_forget_pwd must define at least two items.
        menu.getItem(1).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        // Both actions are skipped while the activity is finishing; any other item goes to the
        // superclass.
        if (id == android.R.id.home && !isFinishing()) {
            finish();
        } else if (id == R.id.forget_pwd && !isFinishing()) {
            showForgetPasswordDialog();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 matches the request made in showForgetPasswordDialog.
        if (requestCode == 0) {
            // The permission is checked again instead of reading grantResults. When it is still
            // denied, the dialog created before the request shows the "not set" message; otherwise
            // the Google-account route runs as in showForgetPasswordDialog.
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                if (!isFinishing() && securityDialog != null) {
                    securityDialog.show();
                }
                TextView securitymsg = securityDialog.findViewById(R.id.security_msg);
                securitymsg.setText(getString(R.string.al_security_not_set));
                securityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                securityDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.font_light_gray));
                securityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        securityDialog.dismiss();
                    }
                });
            } else {
                // 获取google账户
                final AccountManager accountManager = AccountManager.get(LockDeleteSelfPasswordActivity.this);
                final Account[] accounts = accountManager.getAccountsByType("com.google");
                if (accounts.length != 0) {
                    if (!isFinishing() && securityDialog != null) {
                        securityDialog.show();
                    }
                    TextView securitymsg = securityDialog.findViewById(R.id.security_msg);
                    securitymsg.setText(getResources().getString(R.string.al_security_google_account_msg));
                    securityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            accountManager.confirmCredentials(accounts[0], new Bundle(), LockDeleteSelfPasswordActivity.this, new AccountManagerCallback<Bundle>() {
                                public void run(AccountManagerFuture<Bundle> future) {
                                    try {
                                        boolean confirmed = future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                                        if (confirmed) {
                                            startActivity(new Intent(LockDeleteSelfPasswordActivity.this, LockReplacePasswordActivity.class));
                                            securityDialog.dismiss();
                                        }
                                    } catch (OperationCanceledException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } catch (AuthenticatorException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Handler());
                            securityDialog.dismiss();
                        }
                    });
                    securityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                    securityDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.font_light_gray));
                } else {
                    if (!isFinishing() && securityDialog != null) {
                        securityDialog.show();
                    }
                    TextView securitymsg = securityDialog.findViewById(R.id.security_msg);
                    securitymsg.setText(getString(R.string.al_security_not_set));
                    securityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            securityDialog.dismiss();
                        }
                    });
                    securityDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                    securityDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.font_light_gray));
                }
            }
        }
    }
}
