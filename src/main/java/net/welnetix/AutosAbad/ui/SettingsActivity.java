/*
 * Settings screen built from a preference XML inside a custom layout with its own title bar and a
 * help panel. The help panel is shown only on the first visit, tracked by its own flag, and the
 * logo, the close button and the back key drive the screen.
 */
package net.welnetix.AutosAbad.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.util.SharedPreferencesCompat;
import net.welnetix.AutosAbad.util.Utils;

public class SettingsActivity extends PreferenceActivity implements View.OnClickListener {	
	// Layout controls
	private View mHeadBarLogoView;
	private TextView mTitleTextView, mHelpTextView;	
	private View mHelpContainerView, mCloseHelpView;
	
	private SharedPreferences mPreferences;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		// Must run before any content is set, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Preferences are added before the custom layout is set; that layout has to contain the
		// list that getListView returns.
		addPreferencesFromResource(R.xml.preferences_options);  
	
		setContentView(R.layout.activity_settings);
		// A transparent cache hint lets the layout background show through the list while it
		// scrolls.
		getListView().setCacheColorHint(Color.TRANSPARENT);	
		
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Initialize controls
        setupWidgets();
	}
	
	/**
	 * Initialize the UI controls
	 */
	private void setupWidgets() {
        mHeadBarLogoView	= findViewById(R.id.logoEmpresa);
        mTitleTextView		= (TextView)findViewById(R.id.titleScreen);
        mHelpTextView		= (TextView)findViewById(R.id.txt_help);
        mHelpContainerView  = findViewById(R.id.help_container);
        mCloseHelpView		= findViewById(R.id.btn_close_help);

        // First Run?
        if (mPreferences.getBoolean("preferences_first_run", true)) {
        	// Same show-once pattern as the main menu, under a separate key, so each screen's help
        	// appears once on its own.
        	mHelpContainerView.setVisibility(View.VISIBLE);
        	
        	SharedPreferences.Editor editor = mPreferences.edit();
        	editor.putBoolean("preferences_first_run", false);
	    	SharedPreferencesCompat.apply(editor);
        }
        
        // Settings
	    mTitleTextView.setText(R.string.menu_settings);
	    mHelpTextView.setText(R.string.preferences_help);
	    
        // The header logo acts as a back button.
        mHeadBarLogoView.setOnClickListener(this);
        mCloseHelpView.setOnClickListener(this);
	}
	
	@Override public void onClick(View view) {
	
		if (view == mHeadBarLogoView) {
			closeActivity();	
					
		} else if (view == mCloseHelpView) {
			Utils.hideAndAnimateView(this, mHelpContainerView);
		}
	}
	
	@Override public void onBackPressed() {
		closeActivity();
	}
	
	private void closeActivity() {
		finish();
		// Uses the close animations, the reverse of the open transition the main menu uses to
		// start this screen.
		overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_open_exit);
	}	
}
