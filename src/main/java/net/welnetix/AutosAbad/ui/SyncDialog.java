/*
 * Stays above its caller until the sync result broadcast arrives, then returns that broadcast
 * intent unchanged as its activity result and closes, so the caller reads the sync result in
 * onActivityResult. The receiver is registered only while the dialog is resumed, so a result sent
 * while it is paused is not received.
 */
package net.welnetix.AutosAbad.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.util.FontUtils;

/**
 * Progress dialog shown while a sync runs; it closes on the sync result and hands it back to the
 * activity that started it.
 */
public class SyncDialog extends Activity {
	private BroadcastReceiver mSyncResultReceiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			SyncDialog.this.setResult(RESULT_OK, intent);
			finish();
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sync);
		FontUtils.setRobotoTypeFace(this, (ViewGroup) findViewById(R.id.rootNode));
	}

	@Override protected void onResume() {
		super.onResume();
		registerReceiver(mSyncResultReceiver, new IntentFilter("com.welnetix.puublix.action.ACTION_SYNC_RESULT"));
	}

	@Override protected void onPause() {
		super.onPause();
		unregisterReceiver(mSyncResultReceiver);
	}
}
