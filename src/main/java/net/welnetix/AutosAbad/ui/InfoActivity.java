/*
 * Shows the app name, its installed version, and a screen title read from the launching Intent,
 * falling back to the contact string. The back arrow and the back key both close the screen with
 * the same animation. Tapping the phone row opens PhoneOptionsDialog.
 */
package net.welnetix.AutosAbad.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.util.Debug;
import net.welnetix.AutosAbad.util.FontUtils;

/**
 * Company screen: app name and version, and the phone row that opens the phone options.
 */
public class InfoActivity extends Activity implements View.OnClickListener {
	private View mBackArrowView, mTelephoneView;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		mBackArrowView = findViewById(R.id.back_arrow);
		mTelephoneView = findViewById(R.id.contact_telephone);
		mBackArrowView.setOnClickListener(this);
		mTelephoneView.setOnClickListener(this);

		((TextView) findViewById(R.id.titleScreen)).setText(
				getIntent().getIntExtra("com.welnetix.puublix.extra.title_screen_res_id", R.string.contact));
		((TextView) findViewById(R.id.txtAppName)).setText(R.string.app_name);
		((TextView) findViewById(R.id.txtAppVersion)).setText(getString(R.string.msg_app_version, getVersionName()));

		FontUtils.setRobotoTypeFace(this, (ViewGroup) findViewById(R.id.rootNode));
	}

	/**
	 * Reads versionName from the package manager; if this package is not found, the error is
	 * logged and the version shows as empty.
	 */
	private String getVersionName() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Debug.LogError(e);
			return "";
		}
	}

	@Override public void onClick(View view) {
		if (view == mBackArrowView) {
			closeActivity();
		} else if (view == mTelephoneView) {
			startActivity(new Intent(this, PhoneOptionsDialog.class));
		}
	}

	/**
	 * Routed through closeActivity so the back key plays the same transition as the back arrow.
	 */
	@Override public void onBackPressed() {
		closeActivity();
	}

	private void closeActivity() {
		finish();
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}
}
