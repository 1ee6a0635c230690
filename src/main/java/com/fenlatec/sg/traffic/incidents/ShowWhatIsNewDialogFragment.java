/*
 * Builds a "what is new" alert dialog whose body text is read from a bundled asset file. OK saves
 * the "do not show again" checkbox into the application's preferences, and a rate button opens the
 * store page for this package. A remove-ads button is added only while the ads preference returns
 * true; it calls back the host activity through OnClickPurchaseInterface. The title gains the
 * installed version name when the package lookup succeeds.
 */
package com.fenlatec.sg.traffic.incidents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ShowWhatIsNewDialogFragment extends DialogFragment{
	public static final String TAG = ShowWhatIsNewDialogFragment.class.getSimpleName();	
	private TextView whatIsNewTextView;
	private CheckBox doNotShowDialogCheckBox;
	/**
	 * Interface to send data back to parent activity
	 */
	public static interface OnClickPurchaseInterface{
		/**
		 * An interface to start buying ads-removal
		 */
		public void onClickPurchaseInterface();
	}
	/**
	 * Takes no arguments, so there is no bundle to restore.
	 */
	public static ShowWhatIsNewDialogFragment newInstance() {
		ShowWhatIsNewDialogFragment pdf = new ShowWhatIsNewDialogFragment();
		return pdf;
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// The cast only checks that the host implements the interface. A failure is logged and not
		// rethrown, and the result is not kept, so the purchase click casts getActivity() again
		// when it happens.
		try{
			OnClickPurchaseInterface ocpi = (OnClickPurchaseInterface) activity;
		}
		catch(ClassCastException e){
			e.printStackTrace();
			Log.d(TAG,"Attached Activity does not implement OnClickPurchaseInterface");
		}
	}
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		int style = DialogFragment.STYLE_NORMAL, theme = 0;
		setStyle(style, theme);
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// inflate a custom layout
		LayoutInflater adbInflater = getActivity().getLayoutInflater();
		// The root is null because AlertDialog hosts this view through setView, so it gets no
		// parent layout parameters here.
		View view = adbInflater.inflate(R.layout.layout_what_is_new_dialog, null);

		//add scrolling text box support for long description
		whatIsNewTextView = (TextView) view.findViewById(R.id.what_new_text);
		doNotShowDialogCheckBox = (CheckBox) view.findViewById(R.id.chk_do_show_new_dialog_again);
		// ScrollingMovementMethod lets the TextView scroll when the asset text is longer than the
		// visible area.
		whatIsNewTextView.setMovementMethod(new ScrollingMovementMethod());
		whatIsNewTextView.setText(whatIsNewText());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
        // OK sits in the negative button slot. It saves the checkbox state, whether checked or
        // not, before dismissing. saveCheckBoxSetting inverts it, so a ticked box stores false for
        // "show dialog".
        builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveCheckBoxSetting(doNotShowDialogCheckBox.isChecked());
				dismiss();
			}
		});
        builder.setNeutralButton(R.string.dialog_btn_title_rate_app, new DialogInterface.OnClickListener() {

        	 @Override
             public void onClick(DialogInterface dialog, int which) {
        		 // The market: URI points at this application's package name. If no app handles
        		 // it, ActivityNotFoundException is caught and logged.
        		 final Uri uri = Uri.parse("market://details?id="+
        				 getActivity().getApplicationContext().getPackageName());
                 final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                 try {
                     startActivity(intent);
                 } catch (ActivityNotFoundException e) {
                	 e.printStackTrace();
                	 Log.e(TAG, "Couldn't launch Market");
                 }
             }
         });
        // show purchase option if there are still ads
        if(TrafficIncidentsApplication.getAdsKeySharedPreferences(getActivity().getApplicationContext())){
	        // Only present while getAdsKeySharedPreferences is true; clicking it hands the
	        // purchase flow to the host activity.
	        builder.setPositiveButton(R.string.dialog_btn_remove_ads_app, new DialogInterface.OnClickListener() {
	
	        	 @Override
	             public void onClick(DialogInterface dialog, int which) {
	        		 OnClickPurchaseInterface ocpi = (OnClickPurchaseInterface) getActivity();
	        		 ocpi.onClickPurchaseInterface();
	             }
	         });
        }
        
        // The lookup uses this class's Java package as the application package name. If no
        // installed package has that name, NameNotFoundException leaves the plain title in place.
        String packageName = ShowWhatIsNewDialogFragment.class.getPackage().getName();
        String title = getString(R.string.dialog_title_what_is_new);
		try {
			PackageInfo pkginfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);		
			// For example, a versionName of "2.1" gives the version title string followed by "
			// 2.1".
			title = getString(R.string.dialog_title_what_is_new_version)+" "+pkginfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// shouldn't happen
			e.printStackTrace();
		}
        builder.setTitle(title);
        return builder.create();
	}
	/**
	 * Disables showing dialog if checkbox checked
	 * @param checkBoxState true if checked, false otherwise
	 */
	private void saveCheckBoxSetting(boolean checkBoxState){
		// if checked, we don't want to show. so flip setting
		
		((TrafficIncidentsApplication) getActivity().getApplication()).setAppShowDialogSharedPreferences(!checkBoxState);
	}

	/**
	 * Read text file from assets
	 * @return string with what is new text
	 */
	private String whatIsNewText(){
		// The result stays null if the asset has no lines. Otherwise every line gets a "\n"
		// appended, so the lines "a" and "b" give "a\nb\n".
		String result = null;
		AssetManager assets = getActivity().getAssets();
		try {
			// ACCESS_STREAMING is default - suitable
			InputStream is = assets.open("what_is_new.txt", AssetManager.ACCESS_STREAMING);
			// The asset is decoded explicitly as UTF-8 rather than with the platform default
			// charset.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String currentLine;
			while ((currentLine = reader.readLine()) != null) {
				if (result == null){
					result = currentLine+"\n";
				}
				else{
					result += currentLine +"\n";
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			// On any read error the dialog shows this fixed message instead of the asset text.
			return "Error reading asset!";
		}
		return result;
	}	
}
