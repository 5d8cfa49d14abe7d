/*
 * Dialog-style screen that slides up from the bottom and offers to dial the business number, save
 * it as a contact, or cancel. Every choice and the back key go through closeActivity, which
 * finishes the screen and slides it down.
 */
package net.welnetix.AutosAbad.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.view.ViewGroup;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.util.FontUtils;

public class PhoneOptionsDialog extends Activity implements View.OnClickListener {
	private View mCancelButton, mCallTextView, mSaveTextView;
	private ViewGroup mLayoutRootNode;
	
    /** Called when the activity is first created. */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_phone_options);
        // Only an enter animation is set here; the exit animation is set in closeActivity.
        overridePendingTransition(R.anim.slidein_bottom_to_up, 0);
        
        setupWidgets();
    }
	
	
	private void setupWidgets() {
        mLayoutRootNode = (ViewGroup) findViewById(R.id.rootNode);
        mCancelButton	= findViewById(R.id.btnCancel);
        mCallTextView	= findViewById(R.id.txtCall);
        mSaveTextView	= findViewById(R.id.txtSave);
        
        mCancelButton.setOnClickListener(this);
        mCallTextView.setOnClickListener(this);
        mSaveTextView.setOnClickListener(this);
        
        // Assign the ROBOTO font to all the registered components
        FontUtils.setRobotoTypeFace(this, mLayoutRootNode);
	}


	@Override public void onClick(View view) {
		if (view == mCancelButton) {
			closeActivity();
		} else if (view == mCallTextView) {
		    // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		    Intent intentRequestCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+34 600 000 000"));
		    startActivity(intentRequestCall);
		    closeActivity();
			
		} else if (view == mSaveTextView) {
			// Opens the contacts app for the number, storing it as a work phone under the app
			// name; the FORCE_CREATE extra asks for a new contact.
			Intent newContactIntent = new Intent(Contacts.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:+34 600 000 000"));
			newContactIntent.putExtra(Contacts.Intents.Insert.PHONE_TYPE, Contacts.PhonesColumns.TYPE_WORK);
			newContactIntent.putExtra(Contacts.Intents.Insert.NAME, getResources().getString(R.string.app_name));
			newContactIntent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
			newContactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(newContactIntent);
			closeActivity();
		}
	}
	
	@Override public void onBackPressed() {
		closeActivity();
	}
	
	private void closeActivity() {
		finish();
		// The slide-down must be set right after finish to replace the default close animation.
		overridePendingTransition(0, R.anim.slideout_up_to_bottom);
	}
}
