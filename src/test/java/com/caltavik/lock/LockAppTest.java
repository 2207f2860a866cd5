/*
 * Robolectric tests that drive the screens end to end. They draw patterns by dispatching touch
 * events to the grid, read back rendered pixel colours, and inspect started activities, dialogs
 * and the database. Native graphics mode is needed so the cell drawables really render into the
 * bitmap that colorAt samples. Each test starts with fresh preferences, so tests that need a
 * stored pattern first save one through setPattern, which drives the real set-pattern screen.
 */
package com.caltavik.lock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.caltavik.lock.app.activities.LockDeleteSelfPasswordActivity;
import com.caltavik.lock.app.activities.LockLauncherActivity;
import com.caltavik.lock.app.activities.LockMasterActivity;
import com.caltavik.lock.app.activities.LockReplacePasswordActivity;
import com.caltavik.lock.app.activities.LockSettingActivity;
import com.caltavik.lock.app.activities.LockUnlearnPasswordActivity;
import com.caltavik.lock.databases.LockRecordDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockAppTest {

    /**
     * Expected pixel colours at a cell centre for the four drawable states. They must match the
     * drawables the screens set on the grid.
     */
    private static final int NORMAL = 0xFF9E9E9E, SELECTED = 0xFF1E88E5, WRONG = 0xFFEF9A9A, SELECTED_WRONG = 0xFFE53935;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends DOWN on the first cell, MOVE on each following cell, then UP. For cells 0,1,2,5 that
     * gives DOWN, MOVE, MOVE, MOVE, UP. Coordinates are exact cell centres, using the view's
     * (2c+1)/6 formula, so every touch passes the hit-radius check.
     */
    private static void draw(Activity activity, int... cells) {
        View view = activity.findViewById(R.id.unlock_lock_view);
        for (int i = 0; i <= cells.length; i++) {
            // The extra last pass of the loop reuses the final cell, so the UP event lands where
            // the stroke ended.
            int cell = cells[Math.min(i, cells.length - 1)];
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    view.getWidth() * (cell % 3 * 2 + 1) / 6f, view.getHeight() * (cell / 3 * 2 + 1) / 6f, 0));
        }
    }

    /**
     * Renders the whole view into a new bitmap and samples the centre of one cell. Drawables are
     * painted over the lines, so the result is that cell's drawable colour.
     */
    private static int colorAt(Activity activity, int cell) {
        View view = activity.findViewById(R.id.unlock_lock_view);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() * (cell % 3 * 2 + 1) / 6, view.getHeight() * (cell / 3 * 2 + 1) / 6);
    }

    /**
     * Advances the paused main looper, running delayed posts such as the 200 ms clear after a
     * rejected stroke.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Removes the next recorded activity start and checks its class. Passing null asserts that
     * nothing further was started.
     */
    private static Intent assertStarted(Activity activity, Class<?> next) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(next == null ? null : next.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    private static void setPattern(int... cells) {
        draw(Robolectric.setupActivity(LockReplacePasswordActivity.class), cells);
    }

    /**
     * buildActivity is used so the lock_from and package extras are in the intent before onCreate
     * reads them.
     */
    private LockDeleteSelfPasswordActivity open(String from) {
        Intent intent = new Intent(app, LockDeleteSelfPasswordActivity.class)
                .putExtra("lock_from", from).putExtra("lock_package_name", "com.example.mail");
        return Robolectric.buildActivity(LockDeleteSelfPasswordActivity.class, intent).setup().get();
    }

    /**
     * Triggers the forgot-password menu item. If a GET_ACCOUNTS request was made, it discards the
     * start recorded for that request and answers it as denied. It then checks the dialog message
     * and presses the positive button.
     */
    private void forgetPasswordContinueOpens(int message, Class<?> next) {
        LockDeleteSelfPasswordActivity activity = open("lock_from_setting");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.forget_pwd, 0);
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            shadowOf(activity).getNextStartedActivity();
            activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{-1});
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(R.id.security_msg)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs posted work so any activity started from the button click has been recorded before
        // the check.
        idle(0);
        assertStarted(activity, next);
    }

    @Test
    public void launcherOpensSelfUnlockAndSetPatternScreenUntilAPatternIsSaved() {
        Activity launcher = Robolectric.setupActivity(LockLauncherActivity.class);
        assertStarted(launcher, LockReplacePasswordActivity.class);
        assertEquals("lock_from_lock_main_activity",
                assertStarted(launcher, LockDeleteSelfPasswordActivity.class).getStringExtra("lock_from"));
        // Saving 0,1,2,5 makes savedPatternExists true, so the second launch starts only the
        // unlock screen and nothing after it.
        setPattern(0, 1, 2, 5);
        launcher = Robolectric.setupActivity(LockLauncherActivity.class);
        assertStarted(launcher, LockDeleteSelfPasswordActivity.class);
        assertStarted(launcher, null);
    }

    @Test
    public void selfUnlockScreenShowsTitleUpArrowGridAndForgotPasswordMenu() {
        LockDeleteSelfPasswordActivity activity = open("lock_from_setting");
        assertEquals(app.getString(R.string.main_label), activity.getSupportActionBar().getTitle());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Before any touch, the centre cell shows the normal drawable.
        assertEquals(NORMAL, colorAt(activity, 4));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(R.id.forget_pwd, menu.getItem(0).getItemId());
        // The second menu item exists but is hidden on this screen.
        assertFalse(menu.getItem(1).isVisible());
        Spanned title = (Spanned) menu.getItem(0).getTitle();
        // The forgot-password title carries a black colour span as its first span.
        assertEquals(0xFF000000, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void correctPatternActsByWhereTheScreenWasOpenedFrom() {
        setPattern(0, 1, 2, 5);
        // Each lock_from value is paired with the screen a correct pattern should open next, null
        // meaning none. The unlock screen finishes in every case.
        String[] froms = {"lock_from_lock_main_activity", "lock_from_finish", "lock_from_setting", "lock_from_unlock"};
        Class<?>[] next = {LockMasterActivity.class, null, null, LockSettingActivity.class};
        for (int i = 0; i < froms.length; i++) {
            LockDeleteSelfPasswordActivity activity = open(froms[i]);
            draw(activity, 0, 1, 2, 5);
            assertEquals(SELECTED, colorAt(activity, 0));
            assertTrue(activity.isFinishing());
            assertStarted(activity, next[i]);
        }
        // A correct unlock stores a positive time for the package name that open passes in.
        assertTrue(DatabaseUtils.longForQuery(new LockRecordDao(app).getReadableDatabase(),
                "SELECT unlock_time FROM lock_record WHERE package_name = ?", new String[]{"com.example.mail"}) > 0);
    }

    @Test
    public void wrongPatternsAreShownClearedAndCountedUntilTheMenuOpens() {
        LockDeleteSelfPasswordActivity activity = open("lock_from_setting");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        draw(activity, 0, 3, 6, 7);
        // A wrong stroke paints selected cells in the selected-wrong colour and untouched cells,
        // such as 4, in the wrong colour.
        assertEquals(SELECTED_WRONG, colorAt(activity, 0));
        assertEquals(WRONG, colorAt(activity, 4));
        idle(200);
        // After 200 ms the grid is cleared back to the normal drawable.
        assertEquals(NORMAL, colorAt(activity, 0));
        draw(activity, 0, 3, 6);
        draw(activity, 0, 3, 6, 7);
        idle(200);
        // The overflow menu is still closed after these three wrong strokes, and the next wrong
        // stroke opens it.
        assertFalse(toolbar.isOverflowMenuShowing());
        draw(activity, 8, 7, 6, 3);
        idle(200);
        assertTrue(toolbar.isOverflowMenuShowing());
    }

    @Test
    public void newPatternOfFourCellsReplacesTheOldOne() {
        setPattern(0, 1, 2, 5);
        LockReplacePasswordActivity replace = Robolectric.setupActivity(LockReplacePasswordActivity.class);
        // Three cells are rejected and cleared after 200 ms; 6,7,8,4 is then accepted and closes
        // the screen.
        draw(replace, 6, 7, 8);
        assertEquals(SELECTED_WRONG, colorAt(replace, 6));
        idle(200);
        assertEquals(NORMAL, colorAt(replace, 6));
        draw(replace, 6, 7, 8, 4);
        assertTrue(replace.isFinishing());
        LockDeleteSelfPasswordActivity activity = open("lock_from_setting");
        draw(activity, 0, 1, 2, 5);
        // The old pattern no longer unlocks, while the new one does.
        assertFalse(activity.isFinishing());
        draw(activity, 6, 7, 8, 4);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedSecurityAnswerLeadsToTheAnswerScreen() {
        // The stored answer makes the forgot-password dialog show the security-question message
        // and lead to the answer screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_security_question_answer", "blue").commit();
        forgetPasswordContinueOpens(R.string.al_security_question_msg, LockUnlearnPasswordActivity.class);
        LockUnlearnPasswordActivity unlearn = Robolectric.setupActivity(LockUnlearnPasswordActivity.class);
        EditText answer = unlearn.findViewById(R.id.security_answer);
        answer.setText("red");
        unlearn.findViewById(R.id.security_confirm).performClick();
        // A wrong answer only sets an error; the right one opens the set-pattern screen.
        assertNotNull(answer.getError());
        assertStarted(unlearn, null);
        answer.setText("blue");
        unlearn.findViewById(R.id.security_confirm).performClick();
        assertStarted(unlearn, LockReplacePasswordActivity.class);
    }

    @Test
    public void withNoSavedAnswerOnlyAConfirmedGoogleAccountLeadsToANewPattern() {
        // With no stored answer, Continue starts nothing while the account permission is missing,
        // or while it is granted but no Google account exists. Only once a com.google account is
        // present does it open the set-pattern screen.
        forgetPasswordContinueOpens(R.string.al_security_not_set, null);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        forgetPasswordContinueOpens(R.string.al_security_not_set, null);
        shadowOf(AccountManager.get(app)).addAuthenticator("com.google");
        shadowOf(AccountManager.get(app)).addAccount(new Account("owner@gmail.com", "com.google"));
        forgetPasswordContinueOpens(R.string.al_security_google_account_msg, LockReplacePasswordActivity.class);
    }
}
