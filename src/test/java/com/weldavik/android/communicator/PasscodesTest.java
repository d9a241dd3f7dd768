/*
 * Checks the Passcodes page for a TRUSTED user. It covers the list built from the local passcodes
 * table, and submitting through the button or the keyboard's Done action. It also covers the
 * toasts for blank and refused submissions, and copying a tapped passcode before the game is
 * launched. Each test signs in through startTrusted and reads rows back by building the adapter's
 * views. Waits go through await, because list loads and submit replies finish off the main thread.
 */
package com.weldavik.android.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Passcodes page of a TRUSTED user, against the web service stand-in. */
public class PasscodesTest extends AppHarness {
    private Account mAccount;
    private MainActivity mActivity;
    private EditText mInput;
    private Button mSubmit;
    private ListView mList;

    /**
     * The device account and the stored sign-in are both in place before start(), so the activity
     * starts as a trusted member.
     */
    private void startTrusted() {
        mAccount = deviceAccount(MEMBER, MEMBER_TOKEN);
        signedIn(Permission.TRUSTED, "reg-1", 1);
        mActivity = start();
        mInput = (EditText) mActivity.findViewById(R.id.input);
        mSubmit = (Button) mActivity.findViewById(R.id.submit);
        mList = (ListView) mActivity.findViewById(android.R.id.list);
    }

    /**
     * Writes a row straight into the app's database through SQLiteOpener, bypassing the app. age
     * is in epoch milliseconds, the same unit as the System.currentTimeMillis values the tests
     * pass.
     */
    private void store(String passcode, long age) {
        SQLiteDatabase db = new SQLiteOpener(app).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("passcode", passcode);
        values.put("age", age);
        db.insert("passcodes", null, values);
        db.close();
    }

    /**
     * Builds the view for the given position afresh from the adapter and returns its passcode text
     * and its age text, in that order.
     */
    private List<String> row(int position) {
        View view = mList.getAdapter().getView(position, null, mList);
        return Arrays.asList(((TextView) view.findViewById(R.id.passcode)).getText().toString(),
                ((TextView) view.findViewById(R.id.age)).getText().toString());
    }

    private void submit(String passcode) throws Exception {
        mInput.setText(passcode);
        mSubmit.performClick();
        // A submission counts as finished once the button is enabled again, whether the server
        // accepted or refused it.
        await(mSubmit::isEnabled);
    }

    @Test
    public void listShowsPasscodesNewestFirstOrTheEmptyView() throws Exception {
        startTrusted();
        assertEquals(View.VISIBLE, mActivity.findViewById(android.R.id.empty).getVisibility());

        long now = System.currentTimeMillis();
        // A row three days old is expected to show its age as a date; a row from now shows a time
        // of day.
        long old = now - TimeUnit.DAYS.toMillis(3);
        store("OLDER", old);
        store("NEWER", now);
        // The rows were written behind the app's back, so singletons are dropped and the activity
        // is restarted to make it read the table afresh.
        newProcess();
        startTrusted();
        await(() -> mList.getAdapter().getCount() == 2);

        assertEquals(Arrays.asList("NEWER", DateFormat.getTimeInstance().format(new Date(now))), row(0));
        assertEquals(Arrays.asList("OLDER", DateFormat.getDateInstance().format(new Date(old))), row(1));
        assertEquals(View.GONE, mActivity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void submittedPasscodeIsSentStoredAndListed() throws Exception {
        startTrusted();

        submit("FIRST");
        assertEquals("Passcode submitted.", ShadowToast.getTextOfLatestToast());
        assertEquals("", mInput.getText().toString());
        assertTrue(server.passcodes.contains("FIRST"));
        // Success is expected to show the toast, clear the input, put the code on the server and
        // add it to the list.
        await(() -> mList.getAdapter().getCount() == 1);

        mInput.setText("SECOND");
        // The second submission uses the keyboard's Done action instead of the button.
        mInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> mList.getAdapter().getCount() == 2);
        assertEquals("SECOND", row(0).get(0));
        // Only the two "submitted" toasts: the app's own echo is not announced as new.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void blankPasscodeIsRefusedUnsent() {
        startTrusted();

        // Input made only of whitespace counts as blank. idle is enough here because nothing is
        // sent to the server.
        mInput.setText("   ");
        mSubmit.performClick();
        idle();

        assertEquals("The passcode must not be blank.", ShadowToast.getTextOfLatestToast());
        assertTrue(mSubmit.isEnabled());
        assertTrue(server.passcodes.isEmpty());
    }

    @Test
    public void refusalsShowTheirMessageAndReenableSubmit() throws Exception {
        startTrusted();

        // With the member removed, the server refuses. Its message should reach the toast, and the
        // input keeps the text for a retry.
        server.members.remove(MEMBER);
        submit("CODE");
        assertEquals(MEMBER + " is not a verified member", ShadowToast.getTextOfLatestToast());
        assertEquals("CODE", mInput.getText().toString());

        server.members.add(MEMBER);
        // The code already exists on the server this time, and the toast is expected to be the
        // generic failure text.
        server.passcodes.add("CODE");
        submit("CODE");
        assertEquals("Could not submit the passcode.", ShadowToast.getTextOfLatestToast());
        assertEquals("CODE", mInput.getText().toString());

        // The server no longer takes the stored token; the device has a fresh one.
        server.accounts.clear();
        server.accounts.put("fresh-token", MEMBER);
        accountManager.setAuthToken(mAccount, Constant.GOOGLE_ACCOUNT_TOKEN_TYPE, "fresh-token");
        // Success here shows the app picked up the device's new token after the stored one was
        // refused.
        submit("NEXT");
        assertEquals("Passcode submitted.", ShadowToast.getTextOfLatestToast());
        assertTrue(server.passcodes.contains("NEXT"));
    }

    @Test
    public void tapCopiesThePasscodeAndStartsTheGame() throws Exception {
        // Stored before start, so the list's first load already includes it.
        store("TAPPED", System.currentTimeMillis());
        startTrusted();
        await(() -> mList.getAdapter().getCount() == 1);

        // The row index is passed as both position and id. One tap is expected to copy the code,
        // show a toast and start the game's activity.
        mList.performItemClick(mList.getAdapter().getView(0, null, mList), 0, 0);

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("TAPPED", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Passcode copied to the clipboard.", ShadowToast.getTextOfLatestToast());
        assertEquals(new ComponentName(Constant.INGRESS_PACKAGE, Constant.INGRESS_ACTIVITY),
                shadowOf(mActivity).getNextStartedActivity().getComponent());
    }
}
