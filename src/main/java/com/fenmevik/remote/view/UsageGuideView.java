/*
 * Activity that shows the usage guide layout and, when it finishes, closes with its own exit
 * animation in place of the default one.
 */
package com.fenmevik.remote.view;

import android.app.Activity;
import android.os.Bundle;

import com.fenmevik.gomremote.R;

/**
 * Shows the steps for connecting to a PC.
 */
public class UsageGuideView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usage_guide_view);
	}

	@Override
	public void finish() {
		super.finish();
		// Must come after super.finish(); the 0 gives the screen underneath no entry animation.
		overridePendingTransition(0, R.anim.pop_top_bottom);
	}
}
