/*
 * Splash screen that checks in-app billing for an ad-removal purchase before opening
 * TrafficIncidents. checkPurchases starts the billing helper. If setup fails or the ads preference
 * already exists, it launches the main screen at once; otherwise it queries past purchases. A
 * remove_ads purchase has its JSON and signature sent to VerifySigVolley, whose
 * verificationWithResult callback updates the ads preference on success and launches the main
 * screen after a 2 s delay. Every other outcome launches it straight away.
 */
package com.fenlatec.sg.traffic.incidents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.fenlatec.sg.traffic.incidents.util.IabHelper;
import com.fenlatec.sg.traffic.incidents.util.IabResult;
import com.fenlatec.sg.traffic.incidents.util.Inventory;
import com.fenlatec.sg.traffic.incidents.util.Purchase;

public class LoadScreenActivity extends Activity
                                implements VerifySigVolley.OnResponseFromVerification {

    private static final String TAG = LoadScreenActivity.class.getSimpleName();
    /**
     * Billing helper created in checkPurchases and disposed in onDestroy.
     */
    private IabHelper mIabHelper;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_load_screen);

        // In App Billing
        checkPurchases();

	}

    private void checkPurchases() {

        mIabHelper = new IabHelper(this, null);
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {

                // A billing setup failure still opens the main screen and leaves the ads
                // preference untouched.
                if( !result.isSuccess()){
                    // Oh no there was a problem
                    Log.d( TAG, "Problem setting up In App Billing: "+ result);
                    finishAndLaunchMainActivity();
                    return;
                }

                // first check Preferences to see if key exists
                boolean prefExists =
                    TrafficIncidentsApplication.adsKeySharedPreferencesExists(getApplicationContext());
                Log.d(TAG, String.format("adsPref exists? %b" , prefExists ) );

                if( prefExists )
                    finishAndLaunchMainActivity();

                if (!prefExists){
                    Log.d(TAG, "Querying for Past Purchases" );
                    mIabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished
                                            (IabResult result,
                                             Inventory inventory) {
                            // A failed query opens the main screen without changing preferences.
                            if( result.isFailure() ){
                                Log.d(TAG, result.getMessage() );
                                finishAndLaunchMainActivity();
                                Log.d(TAG,"Inventory Query Failure");
                                return;
                            }
                            String SKU = "remove_ads";
                            // Only this one SKU is checked; its purchase JSON and signature are
                            // what the verify endpoint receives.
                            if( inventory.hasPurchase(SKU) ){
                                // attempt a sig verification via Volley
                                Log.d(TAG, "Trying to verify signature of SKU: "+ SKU );
                                Purchase ownedPurchase = inventory.getPurchase(SKU);
                                String signedData = ownedPurchase.getOriginalJson();
                                String signature = ownedPurchase.getSignature();

                                VerifySigVolley verifySigVolley = new VerifySigVolley(getApplicationContext(),
                                                                                           LoadScreenActivity.this);
                                verifySigVolley.verifySigWithVolley("https://traffic-incidents.example/verify",
                                                                    signedData, signature);

                            }else{
                                Log.d(TAG, String.format("No such purchased item in inventory: %s", SKU ) );
                                finishAndLaunchMainActivity();
                            }
                        }
                    });


                }

            }
        });

    }

    @Override
    public void verificationWithResult(boolean bIsVerified, String originalJSON, String signature) {
        // here we will do something to Shared Prefs
        if( bIsVerified ) {
            Log.d(TAG, "Sig Verification Success");
            TrafficIncidentsApplication.setAdsKeySharedPreferences(false,
                                                             getApplicationContext());
        }else{
            // A failed verification leaves the preference as it was.
            Log.d(TAG, "Sig Verification Failed");
        }

        // Both outcomes end by opening the main screen, after the delay.
        finishAndLaunchMainActivityWithWait();
    }

    private void finishAndLaunchMainActivityWithWait() {
        // The handler delays the launch by 2 s, and the same runnable finishes this activity so
        // the splash is not left on the back stack.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LoadScreenActivity.this, TrafficIncidents.class );

                LoadScreenActivity.this.startActivity(intent);

                // finish this activity
                LoadScreenActivity.this.finish();
            }
        }, 2000);

    }

    /**
     * Immediate variant used on every path that does not go through signature verification.
     */
    private void finishAndLaunchMainActivity() {
        Intent intent = new Intent(this, TrafficIncidents.class );

        startActivity(intent);

        // finish this activity
        finish();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Disposes the helper when the activity is destroyed; the field is then nulled.
        if( mIabHelper != null )
            mIabHelper.dispose();
        mIabHelper = null;
    }

}
