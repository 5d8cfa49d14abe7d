/*
 * Shows the tutorial pages by giving the layout's ViewPager a TutorialPageAdapter; it keeps no
 * state and returns nothing to the splash screen that opened it.
 */
package net.welnetix.AutosAbad.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import net.welnetix.AutosAbad.R;
import net.welnetix.AutosAbad.adapters.TutorialPageAdapter;

/**
 * Tutorial pages shown above the main menu on the first run.
 */
public class WalkthroughActivity extends Activity {

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_walkthrough);
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new TutorialPageAdapter(this));
	}
}
