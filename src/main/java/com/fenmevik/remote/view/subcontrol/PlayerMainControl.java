/*
 * A fragment that shows the main remote pad: direction keys, OK, run, open, mute and one custom
 * button. Each key sends a RemoteCommand through the shared PairingController to the app named in
 * the fragment's arguments. create stores that app as a string argument, and onCreate turns it
 * back into targetApp. onCreateView then inflates the pad, labels the buttons for that app and
 * attaches one shared click listener. The custom button depends on the app and on RemoteSettings:
 * in some cases it is handed to a listener set by the host, otherwise it sends a matching command.
 */
package com.fenmevik.remote.view.subcontrol;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.share.view.IconButton;

public class PlayerMainControl extends Fragment {
	/**
	 * Null until onCreate reads the arguments; it stays null if none were set, and initControl
	 * treats that like the player case.
	 */
	private RemoteCommand.GomApp targetApp = null;
	/**
	 * Set by the host through setOnCustomButtonClickListener; while it is null, the custom-button
	 * cases that delegate to it do nothing.
	 */
	private View.OnClickListener customButtonClickListener = null;
	/**
	 * Kept from onCreateView so refreshCustomButton can relabel the custom button later;
	 * refreshCustomButton therefore needs onCreateView to have run.
	 */
	private View _baseView = null;

	private View.OnClickListener controllerClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.buttonUp:
				sendCommand(RemoteCommand.Command.UP);
				break;
			case R.id.icbt_control_on:
				sendCommand(RemoteCommand.Command.RUN);
				break;
			case R.id.icbt_control_custom:
				// The audio app always delegates to the host. The player app delegates only for
				// SNAPSHOT and otherwise sends a command. Any other target makes this button do
				// nothing.
				if (targetApp == RemoteCommand.GomApp.GOMAUDIO) {
					if (customButtonClickListener != null) {
						customButtonClickListener.onClick(v);
					}
				} else if (targetApp == RemoteCommand.GomApp.GOMPLAYER) {
					RemoteSettings.CustomFunction customType = getCustomButtonType();

					if (customType == RemoteSettings.CustomFunction.SNAPSHOT) {
						if (customButtonClickListener != null) {
							customButtonClickListener.onClick(v);
						}
					} else {
						onCustomButton(customType);
					}
				}
				break;
			case R.id.icbt_control_open:
				// When file browsing is enabled, a dialog lets the user pick a file; otherwise a
				// plain OPEN command is sent.
				if (PairingController.getInstance().isFileBrowsingEnabled()) {
					fileBrowsing();
				} else {
					sendCommand(RemoteCommand.Command.OPEN);
				}
				break;

			case R.id.icbt_control_mute:
				sendCommand(RemoteCommand.Command.MUTE);
				break;

			case R.id.buttonOK:
				sendCommand(RemoteCommand.Command.ENTER);
				break;

			case R.id.buttonDown:
				sendCommand(RemoteCommand.Command.DOWN);
				break;

			case R.id.buttonLeft:
				sendCommand(RemoteCommand.Command.LEFT);
				break;

			case R.id.buttonRight:
				sendCommand(RemoteCommand.Command.RIGHT);
				break;
			}
		}
	};

	/**
	 * Sends the chosen file name as the only parameter of a RUN command to the same target app,
	 * then closes the dialog.
	 */
	FileBrowsingDialog.FileSelectListener fileSelectListener = new FileBrowsingDialog.FileSelectListener() {
		@Override
		public void onSelectFile(FileBrowsingDialog dialog, String selectedFileName) {
			RemoteCommand remoteCommand = new RemoteCommand();

			remoteCommand.runCommand = RemoteCommand.Command.RUN;
			remoteCommand.targetApp = targetApp;
			remoteCommand.addParam(selectedFileName);

			PairingController.getInstance().sendRemoteCommand(remoteCommand);

			dialog.dismiss();
		}
	};

	/**
	 * The target travels in the argument Bundle as a string because the framework recreates
	 * fragments through the empty constructor and restores only their arguments.
	 */
	public static PlayerMainControl create(RemoteCommand.GomApp target) {

		PlayerMainControl fragment = new PlayerMainControl();

		Bundle args = new Bundle();
		args.putString("target", target.getString());
		fragment.setArguments(args);

		return fragment;
	}

	public PlayerMainControl() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();

		if (arguments != null) {
			String target = arguments.getString("target");
			targetApp = RemoteCommand.GomApp.getAppByString(target);
		}
	}

	public void setOnCustomButtonClickListener(
			View.OnClickListener clickListener) {
		customButtonClickListener = clickListener;
	}

	protected void fileBrowsing() {
		FileBrowsingDialog fileBrowsingDialog = new FileBrowsingDialog(getActivity(), targetApp);
		fileBrowsingDialog.setFileSelectListener(fileSelectListener);
		fileBrowsingDialog.show();
	}

	/**
	 * Run, open and mute get the same labels for every app; only the custom button differs per
	 * target.
	 */
	private void initControl(View base) {
		((IconButton) base.findViewById(R.id.icbt_control_on))
				.setText(R.string.GOMPLAYER_RUN);
		((IconButton) base.findViewById(R.id.icbt_control_open))
				.setText(R.string.GOMPLAYER_OPEN);
		((IconButton) base.findViewById(R.id.icbt_control_mute))
				.setText(R.string.GOMPLAYER_MUTE);

		if (targetApp == RemoteCommand.GomApp.GOMPLAYER) {
			initPlayer(base);
			initCustomButton(base);
		} else if (targetApp == RemoteCommand.GomApp.GOMAUDIO) {
			initAudio(base);
		} else {
			// Any other target, including null, gets the player setup but leaves the custom button
			// as the layout defines it.
			initPlayer(base);
		}
	}

	private void initPlayer(View base) {

	}

	private void initCustomButton(View base) {
		IconButton customIconButton = (IconButton) base
				.findViewById(R.id.icbt_control_custom);

		// Defaults to snapshot, so a CustomFunction value with no case below keeps the snapshot
		// icon and text.
		int buttonImageResourceID = R.drawable.bt_cont_snapshot_icon;
		int buttonTextResourceID = R.string.GOMPLAYER_SNAPSHOT;

		// The setting is read on each call, so refreshCustomButton picks up a changed custom
		// function.
		RemoteSettings.CustomFunction customType = getCustomButtonType();
		switch (customType) {
		case SNAPSHOT:
			buttonImageResourceID = R.drawable.bt_cont_snapshot_icon;
			buttonTextResourceID = R.string.GOMPLAYER_SNAPSHOT;
			break;
		case MONITOR:
			buttonImageResourceID = R.drawable.bt_cont_monitor_icon;
			buttonTextResourceID = R.string.GOMPLAYER_MONITOR;
			break;
		case GOMTV:
			buttonImageResourceID = R.drawable.bt_cont_gomtv_icon;
			buttonTextResourceID = R.string.GOMPLAYER_GOMTV;
			break;
		case WIDI:
			buttonImageResourceID = R.drawable.bt_cont_widi_icon;
			buttonTextResourceID = R.string.GOMPLAYER_WIDI;
			break;
		}
		customIconButton.setImageResource(buttonImageResourceID);
		customIconButton.setText(buttonTextResourceID);
	}

	public void refreshCustomButton() {
		initCustomButton(_baseView);
	}

	private void initAudio(View base) {
		IconButton customIconButton = (IconButton) base
				.findViewById(R.id.icbt_control_custom);
		customIconButton.setText(R.string.GOMAUDIO_PLAYLIST);
		customIconButton.setImageResource(R.drawable.bt_cont_list_icon);
	}

	private RemoteSettings.CustomFunction getCustomButtonType() {
		return RemoteSettings.getInstance().customFunction;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_controller_view, container,
				false);

		initControl(v);
		v.findViewById(R.id.buttonUp).setOnClickListener(controllerClick);
		v.findViewById(R.id.buttonDown).setOnClickListener(controllerClick);
		v.findViewById(R.id.buttonOK).setOnClickListener(controllerClick);
		v.findViewById(R.id.buttonRight).setOnClickListener(controllerClick);
		v.findViewById(R.id.buttonLeft).setOnClickListener(controllerClick);

		v.findViewById(R.id.icbt_control_on).setOnClickListener(
				controllerClick);
		v.findViewById(R.id.icbt_control_custom).setOnClickListener(
				controllerClick);
		v.findViewById(R.id.icbt_control_open).setOnClickListener(
				controllerClick);
		v.findViewById(R.id.icbt_control_mute).setOnClickListener(
				controllerClick);

		_baseView = v;

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Every pad command goes to the target app chosen at creation.
	 */
	private void sendCommand(RemoteCommand.Command command) {
		PairingController pairingController = PairingController.getInstance();
		pairingController.sendCommandWithTargetApp(command, targetApp);
	}

	/**
	 * SNAPSHOT has no case because controllerClick hands it to the host listener; any unlisted
	 * value sends nothing.
	 */
	private void onCustomButton(RemoteSettings.CustomFunction type) {
		switch (type) {
		case MONITOR:
			sendCommand(RemoteCommand.Command.MONITOR);
			break;
		case GOMTV:
			sendCommand(RemoteCommand.Command.GOMTV);
			break;
		case WIDI:
			sendCommand(RemoteCommand.Command.WIDI);
			break;
		}
	}
}
