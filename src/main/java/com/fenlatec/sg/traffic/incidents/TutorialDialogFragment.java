/*
 * Shows a page in a WebView inside a titleless alert dialog with one OK button. The URL travels in
 * the fragment arguments and falls back to a bundled quick-start asset page when none was given.
 */
package com.fenlatec.sg.traffic.incidents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * for Tutorial (HTML dialog)
 * also for the various informational messages for app (app page in WebView in DialogFragment)
 */
public class TutorialDialogFragment extends DialogFragment {
    public static final String TAG = TutorialDialogFragment.class.getSimpleName();
    private static final String URL_KEY = "url.key";

    public static TutorialDialogFragment newInstance(String url) {
        TutorialDialogFragment fragment = new TutorialDialogFragment();

        Bundle bundle = new Bundle();
        // A null url leaves the key out, so the default in onCreateDialog applies. Arguments are
        // always set, so getArguments is never null here.
        if (url != null) {
            bundle.putString(URL_KEY, url);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // set style and theme to get rid of the title
        final int style = DialogFragment.STYLE_NO_TITLE;
        // A theme of 0 keeps the default theme for the chosen style. setStyle takes effect because
        // it is called before the dialog is created.
        final int theme = 0;
        setStyle(style, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.webview_dialog_fragment, null);

        WebView web = (WebView)view.findViewById(R.id.webView);
        // Default page loaded from the app's assets when no URL was passed.
        String url = getArguments().getString(URL_KEY, "file:///android_asset/SG Traffic Incidents Quick Start.htm");
        web.loadUrl(url);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setView(view);
        b.setPositiveButton(R.string.dialog_btn_okay, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
        return b.create();
    }

    /**
     * Dismisses the dialog just as the OK button does.
     */
    public void onClick(View v) {
        dismiss();
    }
}
