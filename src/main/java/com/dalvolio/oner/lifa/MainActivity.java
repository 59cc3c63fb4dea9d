package com.dalvolio.oner.lifa;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dalvolio.oner.lifa.fragment_home.StartupFragment;
import com.dalvolio.oner.lifa.fragment_print.Print;
import com.dalvolio.oner.lifa.fragment_settings.LifaSettings;
import com.dalvolio.oner.lifa.helper.DisplayOverlayDialog;
import com.dalvolio.oner.lifa.helper.TryUpdate;
import com.dalvolio.oner.lifa.plugin.ThemedActivity;
import com.dalvolio.oner.lifa.services.HandleChatIncoming;

import tourdata.DeliveryState;
import ui.ChatFragment;

/**
 * The main screen: hosts the home, settings and print fragments and plugin fragments, the SOS
 * button, the bar for chats from the gate, the overlay dialogs and the update offer.
 */
public class MainActivity extends ThemedActivity {

	private static final String TAG = "MainActivity";

	private DisplayOverlayDialog overlayDialog = null;
	/** class name of the fragment shown, and the extras it was opened with */
	private String currentFragment = StartupFragment.class.getName();
	private Bundle currentExtras = null;

	/** TryUpdate found newer plugins: download them */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent down = new Intent(MainActivity.this, Downloader.class);
			down.putExtra("plugins", intent.getStringExtra("plugins"));
			down.putExtra("ftp", intent.getStringExtra("ftp"));
			startActivity(down);
		}
	};

	/** a chat from the gate: shown in the red bar at the top until it is tapped */
	private final BroadcastReceiver chatReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			TextView bar = findViewById(R.id.header);
			bar.setText(intent.getStringExtra("chat_msg"));
			bar.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.imageButtonSOS).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBroadcast(new Intent("com.dalvolio.oner.lifa.SOS"));
			}
		});
		findViewById(R.id.header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		overlayDialog = new DisplayOverlayDialog(this);
		ContextCompat.registerReceiver(this, updateReceiver, new IntentFilter("com.dalvolio.oner.lifa.AVAILUPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
		ContextCompat.registerReceiver(this, chatReceiver, new IntentFilter(HandleChatIncoming.MAINACTIVITY_CHAT_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	/**
	 * goto: "document_arrived" opens Print, "incoming_chat" the chats, "fragment:<class>" that
	 * fragment, anything else home
	 */
	private void handleIntent(Intent intent) {
		String goTo = intent.getStringExtra("goto");
		Log.d(TAG, TAG + " goto=" + goTo + " started_by=" + intent.getStringExtra("started_by")
				+ " GateUnlock=" + intent.getBooleanExtra("GateUnlock", false));
		if ("document_arrived".equals(goTo))
			switchFragment(Print.class.getName());
		else if ("incoming_chat".equals(goTo))
			switchFragment(ChatFragment.class.getName());
		else if (goTo != null && goTo.startsWith("fragment:"))
			switchFragment(goTo.substring("fragment:".length()));
		else
			switchFragment(StartupFragment.class.getName());
	}

	@Override
	public void switchFragment(String name) {
		switchFragment(name, null);
	}

	/** shows the fragment of that class (a class that is no fragment is neither initialised nor constructed); null shows the current one anew */
	@Override
	public void switchFragment(String name, Bundle extras) {
		if (name == null) {
			name = currentFragment;
			extras = currentExtras;
		}
		try {
			Fragment fragment = Class.forName(name, false, getClassLoader()).asSubclass(Fragment.class).newInstance();
			if (extras != null)
				fragment.setArguments(extras);
			getFragmentManager().beginTransaction().replace(R.id.fragmentscontainer, fragment).commitAllowingStateLoss();
			currentFragment = name;
			currentExtras = extras;
		} catch (Exception e) {
			Log.e(TAG, TAG + " switchFragment: cannot show " + name + ": " + e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.li_fa, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.men_settings)
			switchFragment(LifaSettings.class.getName());
		else if (id == R.id.men_update)
			new TryUpdate().execute(getApplicationContext());
		else if (id == R.id.men_finish)
			finish();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	/** the delivery's navigation services broadcast their reports while the screen is shown */
	@Override
	protected void onResume() {
		super.onResume();
		DeliveryState.uiVisible = DeliveryState.naviBroadcastEnabled = true;
	}

	@Override
	protected void onPause() {
		DeliveryState.uiVisible = DeliveryState.naviBroadcastEnabled = false;
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		switchFragment(StartupFragment.class.getName());
	}

	@Override
	public void onDestroy() {
		overlayDialog.onDestroy();
		unregisterReceiver(updateReceiver);
		unregisterReceiver(chatReceiver);
		super.onDestroy();
	}
}
