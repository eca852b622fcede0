/*
 * Shows a panel of extra playback buttons and sends one remote command per tap to the app chosen
 * at creation. create stores the target app's string in the fragment arguments, and onCreate turns
 * it back into a GomApp. onCreateView inflates the layout and wires eleven buttons to one click
 * listener. That listener maps the tapped view's id to a Command and passes it, with the target
 * app, to the PairingController singleton.
 */
package com.fenmevik.remote.view.subcontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand.Command;
import com.fenmevik.remote.pairing.RemoteCommand.GomApp;
import com.fenmevik.share.view.IconButton;

public class AdvancedControl extends Fragment {
	
	private GomApp targetApp = null;

	/**
	 * Passing the target through the arguments keeps it when the framework recreates the fragment,
	 * because arguments are restored along with it.
	 */
	public static AdvancedControl create(GomApp target) {
		AdvancedControl f = new AdvancedControl();

		Bundle args = new Bundle();
		args.putString("target", target.getString());
		f.setArguments(args);

		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
        if (arguments != null) {
        	String target = arguments.getString("target");
        	// Without arguments, targetApp stays null, and that null is what sendCommand passes
        	// on.
        	targetApp = GomApp.getAppByString(target);
        }
        
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.advanced_control_view, container, false);
		initControl(v);
		
		return v;
	}

	private void initControl(View base) {
		// the trailing 0 ends the list
		int[] buttonIDs = { R.id.icbt_advance_hide_screen, R.id.icbt_advance_full_screen,
				R.id.icbt_advance_aspect_ratio, R.id.icbt_advance_subtitle_on,
				R.id.icbt_advance_subtitle_minus, R.id.icbt_advance_subtitle_plus,
				R.id.icbt_advance_speed_down, R.id.icbt_advance_speed_normal,
				R.id.icbt_advance_speed_up, 0 };
		
		// The loop stops at the first id that is not above zero, so the 0 sentinel ends it after
		// the nine ids; each id must name an IconButton in the layout for the cast to hold.
		for (int i = 0; buttonIDs[i] > 0; i++) {
			IconButton button = (IconButton) base.findViewById(buttonIDs[i]);
			button.setOnClickListener(controllerClick);
			
			button.setTextSize(12.0F);
			button.setTextColor(getResources().getColor(R.color.advanced_button_text));
		}

		// 이전, 다음
		base.findViewById(R.id.icbt_advance_prev).setOnClickListener(controllerClick);
		// Both arrow buttons get the same listener as the others but none of the loop's text
		// styling, and their labels are hidden below.
		base.findViewById(R.id.icbt_advance_next).setOnClickListener(controllerClick);

		((IconButton) base.findViewById(R.id.icbt_advance_prev)).getTextView().setVisibility(View.GONE);
		((IconButton) base.findViewById(R.id.icbt_advance_next)).getTextView().setVisibility(View.GONE);
	}
	
	private OnClickListener controllerClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Ids not listed here send nothing.
			switch (v.getId()) {
			case R.id.icbt_advance_hide_screen:
				sendCommand(Command.HIDE);
				break;
			case R.id.icbt_advance_full_screen:
				sendCommand(Command.FULLSCREEN);
				break;
			case R.id.icbt_advance_aspect_ratio:
				sendCommand(Command.ASPECT_RATIO);
				break;
			case R.id.icbt_advance_subtitle_on:
				sendCommand(Command.CAPTION);
				break;
			case R.id.icbt_advance_subtitle_minus:
				sendCommand(Command.CAPTION_SYNC_BACKWARD);
				break;
			case R.id.icbt_advance_subtitle_plus:
				sendCommand(Command.CAPTION_SYNC_FORWARD);
				break;
			case R.id.icbt_advance_speed_down:
				sendCommand(Command.SPEED_DOWN);
				break;
			case R.id.icbt_advance_speed_normal:
				sendCommand(Command.SPEED_NORMAL);
				break;
			case R.id.icbt_advance_speed_up:
				sendCommand(Command.SPEED_UP);
				break;
			case R.id.icbt_advance_prev:
				sendCommand(Command.PREV);
				break;
			case R.id.icbt_advance_next:
				sendCommand(Command.NEXT);
				break;
			}
		}
	};
	
	/**
	 * Every command carries the same targetApp, fixed once in onCreate.
	 */
	private void sendCommand(Command command) {
		PairingController.getInstance().sendCommandWithTargetApp(command,
				targetApp);
	}
}
