package com.fenlatec.sg.traffic.incidents;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/**
 * A service that periodically checks the server for traffic incidents.
 * 
 * It checks every DURATION_MSEC (30min) before issuing a notification.
 * If server is down or no accidents, notification is hidden.
 * 
 * Clicking the notification navigates to the app.
 * 
 */
public class PeriodicCheckService extends Service {
	private static final String TAG = PeriodicCheckService.class.getSimpleName();
	/**
	 * Static, so it is shared by every instance; onCreate overwrites it and onDestroy cancels it.
	 */
	private static Timer timer = null;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, which fits in an int.
	 */
	private static final int DURATION_MSEC = 30*60*1000;
	private static final int TEST_DURATION_MSEC = DURATION_MSEC;
	private static final String PAYLOAD_URL = "https://traffic-feed.example/getaccidentlist";
	//identifier used to store notification - new notification with same identifier will replace old
	private int NOTIFICATION_ID = 1;
	/* Store the accidents in list. 
	 * Notification only shown if there are additional accidents in new list
	 */
	private Set<String> lastSet = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		timer = new Timer();		
		// The first check runs one full period after creation, not at once. At a fixed rate, late
		// runs are made up back to back.
		timer.scheduleAtFixedRate(new CheckIncidentsTask(), DURATION_MSEC, DURATION_MSEC);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
 	/**
 	 * numAccidents is unboxed only when show is true, so null is allowed only together with show
 	 * false.
 	 */
 	private void showNotification(boolean show, Integer numAccidents){
		if (show && numAccidents >0){
			// Singular or plural text is chosen by count; String.format below fills in %d.
			String notificationText = "There is %d new accident!";
			if (numAccidents > 1){
				notificationText = "There are %d new accidents!";
			}
			Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle("SG Traffic Incidents")
			.setContentText(String.format(notificationText+" Click to view.", numAccidents))
			.setSound(alarmSound);
			
			Intent resultIntent = new Intent(this, TrafficIncidents.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(TrafficIncidents.class);

			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes
			// its intent each time.
			PendingIntent resultPendingIntent =
					stackBuilder.getPendingIntent(
							0,
							PendingIntent.FLAG_UPDATE_CURRENT
							);
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager =
					(NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			// NOTIFICATION_ID allows you to update the notification later on.
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
		if (!show){
			// cancel notification.
			NotificationManager mNotificationManager =
					(NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}
	@Override
	public void onDestroy(){
		timer.cancel();
		timer.purge();
	}
	private class CheckIncidentsTask extends TimerTask{

		@Override
		public void run() {	
			//check for network access
			try{
				if(TrafficIncidentsApplication.isDataNetworkAvailable(getApplicationContext())){
					Uri.Builder builder = Uri.parse(PAYLOAD_URL).buildUpon();
					URL url = new URL(builder.build().toString());				
					HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
					InputStream in = urlConnection.getInputStream();
					workOnStream(in);
					in.close();
					urlConnection.disconnect();
				}
			}
			catch(IOException e){
			}
		}
		/**
		 * Each response line is one entry. Duplicate lines collapse in the set and order is lost.
		 */
		private void workOnStream(InputStream in) throws IOException{
			// read stream and store in list
			InputStreamReader is = new InputStreamReader(in);
			StringBuilder sb=new StringBuilder();
			BufferedReader br = new BufferedReader(is);
			String read = br.readLine();
			Set<String> latestSet = new HashSet<String>();
			while(read != null) {
			    sb.append(read);
			    latestSet.add(read);
			    read =br.readLine();
			 }
			
			Log.d(TAG, String.format("set extracted from server: %s", latestSet));
			
			// The sentinel lines NONE or SERVICE DOWN anywhere in the response clear the
			// notification; lastSet is kept as it was.
			if (latestSet.contains("NONE") || latestSet.contains("SERVICE DOWN")){
				// hide any notification if any
				showNotification(false, null);
				Log.d(TAG, "Service down or No incidents of interest!");
			}
			else {
				// keep the full list, hasNewIncidents leaves only the new entries in latestSet
				Set<String> currentSet = new HashSet<String>(latestSet);
				if (hasNewIncidents(latestSet)){
					Log.d(TAG, "New Incidents - Showing notification!");
					// lastSet becomes the full new list only when something new appears. A list
					// that only shrinks does not replace it.
					lastSet = currentSet;
					// hide any notification if any. this resets so can pop up again if new
					showNotification(false, null);
					// The count covers only entries absent from the previous full list. For
					// example, previous {A,B} and latest {B,C,D} give 2.
					showNotification(true, latestSet.size());
				}
			}
			
		}
		/**
		 * This mutates latestSet: when there is a previous list, only entries not in it remain. On
		 * the first check nothing is removed, so every entry counts as new. An empty response
		 * returns false.
		 */
		private boolean hasNewIncidents(Set<String> latestSet){
			boolean toReturn = false;
			if (lastSet == null){
				
				if (!latestSet.isEmpty()){
					toReturn = true;
				}
			}
			else{
				latestSet.removeAll(lastSet);
				if (!latestSet.isEmpty()){
					toReturn = true;
				}
			}
			return toReturn;
		}
	}
}
