/*
 * Lists stored passcodes and lets the user submit a new one through the hosting activity, which
 * must implement PasscodeManager. onAttach sets up the adapter, a readable database and a loader.
 * Each loader also registers a local receiver for "lar.passcode.update", which reloads the list
 * and, while the fragment is resumed, shows a toast. Tapping an entry passes its passcode to
 * IngressManager. The submit button stays disabled while a submission is pending, until the
 * manager reports success or error. onDestroy unregisters the receivers, destroys the loader and
 * closes the database.
 */
package com.weldavik.android.communicator;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RecentPasscodesFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<Passcode>>,
                   AdapterView.OnItemClickListener,
                   PasscodeManager.OnPasscodeError,
                   PasscodeManager.OnPasscodeSubmit,
                   TextView.OnEditorActionListener,
                   View.OnClickListener {
    private static final int LOADER_ID = 0;
    /**
     * Static and shared by all instances; filled on the first attach and reused afterwards.
     */
    private static LocalBroadcastManager sLocalBroadcastManager;
    private static NotificationManager sNotificationManager;

    private Adapter mAdapter;
    private List<BroadcastReceiver> mBroadcastReceivers = new ArrayList<BroadcastReceiver>();
    private SQLiteDatabase mDb;
    private IngressManager mIngress;
    private EditText mInput;
    private ListView mList;
    private PasscodeManager mManager;
    private Button mSubmit;
    /**
     * Toggled by onPause and onResume; it only gates the notification cancel and toast, while
     * reloading still happens when paused.
     */
    private boolean mPaused = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement PasscodeManager fails here with a message naming the
            // required interface.
            mManager = (PasscodeManager) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + PasscodeManager.class);
        }

        if (sNotificationManager == null) {
            sNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (sLocalBroadcastManager == null) {
            sLocalBroadcastManager = LocalBroadcastManager.getInstance(activity);
        }
        // Clears the passcode notification whenever the fragment attaches.
        sNotificationManager.cancel(Constant.NOTIFICATION_PASSCODE);

        mAdapter = new Adapter(activity);
        // This database is handed to the loader and closed in onDestroy.
        mDb = new SQLiteOpener(activity.getApplicationContext()).getReadableDatabase();
        mIngress = new IngressManager(activity);
        // The loader manager calls onCreateLoader, which also registers the update receiver.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onClick(View view) {
        submitPasscode();
    }

    @Override
    public Loader<List<Passcode>> onCreateLoader(int id, Bundle args) {
        final Loader<List<Passcode>> loader = new Passcode.Loader(getActivity(), mDb);
        // Each broadcast marks the loader's content changed, which triggers a reload from the
        // database.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loader.onContentChanged();
                if (!mPaused) {
                    sNotificationManager.cancel(Constant.NOTIFICATION_PASSCODE);
                    // A missing extra counts as true, so the toast is shown unless the sender sets
                    // the extra to false.
                    if (intent.getBooleanExtra("com.weldavik.android.intent.extra.passcode_echo", true)) {
                        String passcode = intent.getStringExtra(Intent.EXTRA_TEXT);
                        // The received passcode is inserted into this format string.
                        String msg = getString(R.string.new_passcode_received);
                        Toast.makeText(getActivity(), String.format(msg, passcode),
                                       Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        sLocalBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("lar.passcode.update"));

        // Kept so onDestroy can unregister it; each onCreateLoader call adds one more receiver.
        mBroadcastReceivers.add(broadcastReceiver);

        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.passcodes, container, false);

        mList = (ListView) view.findViewById(android.R.id.list);
        mList.setAdapter(mAdapter);
        mList.setEmptyView(view.findViewById(android.R.id.empty));
        mList.setOnItemClickListener(this);

        mSubmit = (Button) view.findViewById(R.id.submit);
        mInput = (EditText) view.findViewById(R.id.input);
        // Adds the Done action so onEditorAction receives IME_ACTION_DONE, and keeps the keyboard
        // out of fullscreen mode.
        mInput.setImeOptions(mInput.getImeOptions() | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);

        mSubmit.setOnClickListener(this);
        mInput.setOnEditorActionListener(this);

        return view;
    }

    @Override
    public void onDestroy() {
        for (BroadcastReceiver broadcastReceiver : mBroadcastReceivers) {
            sLocalBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
        mBroadcastReceivers.clear();
        getLoaderManager().destroyLoader(LOADER_ID);
        mDb.close();
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView view, int action, KeyEvent event) {
        if (action == EditorInfo.IME_ACTION_DONE) {
            submitPasscode();
        }
        // Returns false, leaving the event unconsumed so default editor handling still runs.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mIngress.copyPasscodeAndLaunch(mAdapter.getItem(position).passcode);
    }

    @Override
    public void onLoadFinished(Loader<List<Passcode>> loader, List<Passcode> data) {
        mAdapter.clear();
        // Replaces the whole list with the freshly loaded rows.
        mAdapter.addAll(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Passcode>> loader) {
        mAdapter.clear();
    }

    @Override
    public void onPasscodeError(String passcode) {
        // Re-enables submitting but keeps the text so the user can edit it.
        mSubmit.setEnabled(true);
    }

    @Override
    public void onPasscodeSubmit(String passcode) {
        mSubmit.setEnabled(true);
        mInput.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
    }

    private void submitPasscode() {
        Editable input = mInput.getText();
        String passcode = (input == null) ? null : input.toString();

        // Rejects null, empty and whitespace-only input; for example "   " has a trimmed length of
        // 0.
        if (TextUtils.isEmpty(passcode) || TextUtils.getTrimmedLength(passcode) == 0) {
            Toast.makeText(getActivity(), R.string.passcode_must_not_be_blank, Toast.LENGTH_SHORT).show();
        } else {
            // Stays disabled until onPasscodeSubmit or onPasscodeError runs; the text is sent
            // untrimmed.
            mSubmit.setEnabled(false);
            mManager.submitPasscode(mInput.getText().toString(), this, this);
        }
    }

    /**
     * Rows use the passcode's database id as their item id, which hasStableIds declares to be
     * stable.
     */
    private static final class Adapter extends ArrayAdapter<Passcode> {
        private final LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Holder holder;
            // Inflates a row and its holder only when no recycled view is offered, avoiding
            // repeated view lookups.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.passcode_list_item, null);
                holder = new Holder((TextView) view.findViewById(R.id.passcode),
                                    (TextView) view.findViewById(R.id.age));
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (Holder) view.getTag();
            }

            Passcode passcode = getItem(position);
            // The age field is treated as epoch milliseconds.
            Calendar received = Calendar.getInstance();
            received.setTimeInMillis(passcode.age);
            Date date = new Date(passcode.age);
            Calendar now = Calendar.getInstance();

            String age;
            // Same calendar day shows time only. Otherwise, under four hours ago shows date and
            // time, for example received 23:30 and viewed at 01:00 the next day. Anything older
            // shows the date only.
            if (received.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                received.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                age = DateFormat.getTimeInstance().format(date);
            } else if (now.getTimeInMillis() - received.getTimeInMillis() < TimeUnit.HOURS.toMillis(4)) {
                age = DateFormat.getDateTimeInstance().format(date);
            } else {
                age = DateFormat.getDateInstance().format(date);
            }

            holder.passcode.setText(passcode.passcode);
            holder.age.setText(age);

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

    /**
     * Caches a row's two text views in the row's tag.
     */
    private static final class Holder {
        public final TextView passcode;
        public final TextView age;

        public Holder(TextView passcode, TextView age) {
            this.passcode = passcode;
            this.age = age;
        }
    }
}
