/*
 * Copies a passcode to the system clipboard as plain text, shows a short confirmation toast, then
 * starts the activity named by INGRESS_PACKAGE and INGRESS_ACTIVITY through an explicit component.
 */
package com.weldavik.android.communicator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Helper class to launch Ingress.
 */
public class IngressManager
{
    private final Context mHost;

    public IngressManager( final Context host )
    {
        mHost = host;
    }

    public void copyPasscodeAndLaunch( final String passcode )
    {
        // Null is rejected before the clipboard is touched, with a NullPointerException that
        // ClipboardAndLaunchActivity catches; an empty string is still copied.
        if ( passcode == null )
        {
            throw new NullPointerException(
                    "Passcode is required!" );
        }

        final ClipboardManager clipboardManager =
                (ClipboardManager)mHost.getSystemService(
                        Context.CLIPBOARD_SERVICE );

        final ClipData clipdata = ClipData.newPlainText(
                "ingress passcode", passcode );

        clipboardManager.setPrimaryClip( clipdata );

        Toast.makeText(
                mHost,
                R.string.passcode_copied_to_clipboard,
                Toast.LENGTH_SHORT )
                .show();

        // The component is named explicitly, and if no such activity is installed, startActivity
        // throws ActivityNotFoundException.
        final ComponentName ingress = new ComponentName(
                Constant.INGRESS_PACKAGE, Constant.INGRESS_ACTIVITY );

        final Intent intent = new Intent();

        intent.setComponent( ingress );
        mHost.startActivity( intent );
    }
}
