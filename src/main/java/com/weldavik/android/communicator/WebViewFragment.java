/*
 * Shows one web page. The factory stores the url in the fragment's arguments, and onCreateView
 * loads it into the WebView that the platform fragment has just created.
 */
package com.weldavik.android.communicator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment whose WebView loads the url it was made for.
 */
public class WebViewFragment extends android.webkit.WebViewFragment {
    private static final String ARG_URL = "url";

    /**
     * The url goes into arguments, not a field, because the system keeps arguments when it
     * recreates the fragment.
     */
    public static WebViewFragment of(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Arguments exist only when the fragment came from of, so every instance must be built
        // that way.
        getWebView().loadUrl(getArguments().getString(ARG_URL));
        return view;
    }
}
