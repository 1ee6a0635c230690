/*
 * Shows a title-less dialog with a progress wheel layout and an information text. newInstance
 * stores the text in the fragment arguments and onCreateView reads it back from there, so the
 * fragment has to be created through newInstance.
 */
package com.fenlatec.sg.traffic.incidents;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class GenericProgressiveWheelDialogFragment extends DialogFragment {

    public static final String TAG = GenericProgressiveWheelDialogFragment.class.getSimpleName();
    private static final String INFOTEXTKEY = "infotextkey";

    public static GenericProgressiveWheelDialogFragment newInstance(String infoText) {
        GenericProgressiveWheelDialogFragment ndf = new GenericProgressiveWheelDialogFragment();

        // The framework keeps the arguments when it re-creates the fragment, so the text survives
        // re-creation.
        Bundle bundle = new Bundle();
        bundle.putString(INFOTEXTKEY, infoText);

        ndf.setArguments(bundle);
        return ndf;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        int style = DialogFragment.STYLE_NO_TITLE;
        // A theme of 0 lets setStyle pick the default theme for STYLE_NO_TITLE.
        int theme = 0;

        this.setStyle(style, theme);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View v = inflater.inflate(
                R.layout.generic_progress_wheel_dialog_layout, container, false);

        TextView networkInfoText = (TextView) v.findViewById(R.id.infoText);

        networkInfoText.setText(getArguments().getString(INFOTEXTKEY));

        return v;
    }
}
