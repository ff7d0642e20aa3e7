/*
 * Shows the splash layout and finishes only when an "ACTION_CLOSE" broadcast reaches its receiver,
 * while Back opens Exit and leaves this activity running. The receiver registered in onCreate must
 * be unregistered in onDestroy, or the activity leaks it.
 */
package destiny.sketchphotopro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class Splash extends Activity {

	BroadcastReceiver closereceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		registerReceiver(closereceiver, new IntentFilter("ACTION_CLOSE"));
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent(getApplicationContext(), Exit.class);
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(closereceiver);
		super.onDestroy();
	}
}
