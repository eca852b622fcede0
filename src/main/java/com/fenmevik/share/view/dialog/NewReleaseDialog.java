/*
 * Untitled dialog with two buttons, and either one dismisses it. One opens the store listing for
 * this app's own package. The other records in RemoteSettings that the notice is hidden.
 */
package com.fenmevik.share.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.RemoteSettings;

/**
 * Tells of a new release. Hide keeps the notice away for a day; download opens the app's store
 * page.
 */
public class NewReleaseDialog extends Dialog implements View.OnClickListener {

	public NewReleaseDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_notice_new);
		findViewById(R.id.btn_notice_download).setOnClickListener(this);
		findViewById(R.id.btn_notice_hide).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Context context = getContext();
		switch (v.getId()) {
		case R.id.btn_notice_download:
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + context.getPackageName()));
			// Starting an activity from a context that is not an activity needs a new task, and
			// this flag lets the call work from any context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			break;
		case R.id.btn_notice_hide:
			RemoteSettings.getInstance().setHideNoticeNewRelease(context);
			break;
		}
		dismiss();
	}
}
