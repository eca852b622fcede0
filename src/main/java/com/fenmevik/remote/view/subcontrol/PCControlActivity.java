/*
 * Shows a two-section list from which the user can power off, put to sleep or reboot the paired
 * PC, or set a delayed power timer. onCreate sets up the title bar, then a sectioned adapter whose
 * section order (control first, timer second) must match the SECTION_ values that onItemClick uses
 * to route taps. A control tap opens a confirmation dialog, and OK sends one power command to the
 * player app through the shared PairingController. A timer tap opens a PowerTimerDialog whose
 * result starts or stops the PowerController timer, updates the timer row's message and sends a
 * TIMER command.
 */
package com.fenmevik.remote.view.subcontrol;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.PowerController;
import com.fenmevik.remote.pairing.PowerController.PowerTask;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.view.setting.GTSettingItem;
import com.fenmevik.remote.view.setting.GTSettingSubItemAdapter;
import com.fenmevik.share.view.GTTitleSectionAdapter;
import com.fenmevik.share.view.dialog.MessageDialog;
import com.fenmevik.share.view.dialog.PowerTimerDialog;

import java.util.ArrayList;

public class PCControlActivity extends Activity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Kept in a field so the OK handler, which runs later, can read the chosen task and delay back
	 * from the dialog that was shown.
	 */
	PowerTimerDialog _powerTimerDialog = null;
	/**
	 * Set just before the confirmation dialog opens and read by its OK handler, so a confirmed
	 * dialog sends whatever command the latest tap chose.
	 */
	RemoteCommand.Command _powerCommand = null;
	/**
	 * Section numbers follow the order in which initView adds sections; calling initTimerSection
	 * before initControlSection would swap what these mean.
	 */
	final int SECTION_CONTROL = 0;
	final int SECTION_TIMER = 1;

	/**
	 * Row numbers follow the order in which initControlSection adds the three rows.
	 */
	final int PCCONTROL_ITEM_PC_OFF = 0;
	final int PCCONTROL_ITEM_PC_SLEEP = 1;
	final int PCCONTROL_ITEM_PC_REBOOT = 2;

	protected GTTitleSectionAdapter _sectionAdapter = null;

	private ArrayList<GTSettingItem> _controlItems = null;
	private ArrayList<GTSettingItem> _timerItems = null;

	private GTSettingSubItemAdapter _controlItemAdapter = null;
	private GTSettingSubItemAdapter _timerItemAdapter = null;

	/**
	 * Kept so refreshTaskType can update the single timer row's message without searching the
	 * list.
	 */
	private GTSettingItem _timerItem = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pc_control);
		initNavigationBar();
		initView();
	}

	private void initNavigationBar() {
		((TextView) findViewById(R.id.txt_titlebar_title))
				.setText(R.string.main_bt_settings);
		// Only the right title-bar button is used; it acts as a close button and routes to
		// onClick.
		findViewById(R.id.bt_titlebar_left).setVisibility(View.INVISIBLE);
		Button backBT = (Button) findViewById(R.id.bt_titlebar_right);
		backBT.setVisibility(View.VISIBLE);
		backBT.setOnClickListener(this);
		backBT.setText(R.string.BUTTON_TEXT_CLOSE);
	}

	public void initView() {
		_sectionAdapter = new GTTitleSectionAdapter(this,
				R.layout.settings_list_header);

		// The control section must be added first so that list positions map to SECTION_CONTROL 0
		// and SECTION_TIMER 1.
		initControlSection();
		initTimerSection();

		ListView controlListView = (ListView) findViewById(R.id.listViewPCControl);
		controlListView.setAdapter(_sectionAdapter);
		controlListView.setOnItemClickListener(this);
		controlListView.setCacheColorHint(0);
	}

	void initControlSection() {
		_controlItems = new ArrayList<GTSettingItem>();

		// pc off
		GTSettingItem item = new GTSettingItem(
				GTSettingItem.eSubViewType.MESSAGE);
		item.setTitle(getString(R.string.PCCONTROL_ITEM_PC_OFF));

		item.setClickListener(this);

		_controlItems.add(item);

		// pc sleep
		item = new GTSettingItem(GTSettingItem.eSubViewType.MESSAGE);
		item.setTitle(getString(R.string.PCCONTROL_ITEM_PC_SLEEP));
		item.setClickListener(this);

		_controlItems.add(item);

		item = new GTSettingItem(GTSettingItem.eSubViewType.MESSAGE);
		item.setTitle(getString(R.string.PCCONTROL_ITEM_PC_REBOOT));
		item.setClickListener(this);
		_controlItems.add(item);

		String sectionTitle = getString(R.string.PCCONTROL_SECTION_CONTROL);
		_controlItemAdapter = new GTSettingSubItemAdapter(this,
				R.layout.settings_list_item, _controlItems);

		_sectionAdapter.addSection(sectionTitle, _controlItemAdapter);
	}

	void initTimerSection() {
		_timerItems = new ArrayList<GTSettingItem>();

		// power timer
		GTSettingItem item = new GTSettingItem(
				GTSettingItem.eSubViewType.MESSAGE);
		item.setTitle(getString(R.string.PCCONTROL_ITEM_TIMER));

		_timerItems.add(item);
		_timerItem = item;
		String sectionTitle = getString(R.string.PCCONTROL_SECTION_TIMER);
		_timerItemAdapter = new GTSettingSubItemAdapter(this,
				R.layout.settings_list_item, _timerItems);

		_sectionAdapter.addSection(sectionTitle, _timerItemAdapter);

		// The timer row's message comes from the PowerController's current task, not from anything
		// stored in this activity.
		refreshTaskType();
	}

	/**
	 * OFF and SLEEP get their own labels, and every other task keeps the "not set" default. The
	 * null check skips the update if the row does not exist yet. notifyDataSetChanged makes the
	 * list redraw with the new message.
	 */
	private void refreshTaskType() {

		PowerTask taskType = PowerController.getInstance().getTaskType();
		String taskString = getString(R.string.PCCONTROL_TIMER_NOT_SET);

		switch (taskType) {
		case OFF:
			taskString = getString(R.string.PCCONTROL_TIMER_PC_OFF);
			break;
		case SLEEP:
			taskString = getString(R.string.PCCONTROL_TIMER_PC_SLEEP);
			break;
		}

		if (_timerItem != null) {
			_timerItem.setMessage(taskString);
			_sectionAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (_controlItemAdapter != null) {
			_controlItemAdapter.recycle();
		}

		if (_controlItems != null) {
			_controlItems.clear();
		}

		_controlItems = null;

		if (_timerItemAdapter != null) {
			_timerItemAdapter.recycle();
		}

		if (_timerItems != null) {
			_timerItems.clear();
		}

		_timerItems = null;

		_sectionAdapter = null;
	}

	@Override
	public void onBackPressed() {
		endActivity();
	}

	void endActivity() {
		finish();

		overridePendingTransition(0, R.anim.pop_top_bottom);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Turns the flat list position, which counts section header rows too, into a section and
		// row pair; a null result means no item sits there, and the tap is ignored.
		GTTitleSectionAdapter.Index index = _sectionAdapter
				.positionToIndex(position);

		if (index == null) {
			return;
		}

		switch (index.section) {
		case SECTION_CONTROL:
			onControlSectionClick(index.row);
			break;
		case SECTION_TIMER:
			onTimerSectionClick(index.row);
			break;
		}
	}

	/**
	 * Starts from NONE so a row outside the three known ones shows no dialog and sends nothing;
	 * for example, row 2 picks REBOOT and the reboot alert text.
	 */
	private void onControlSectionClick(int row) {
		_powerCommand = RemoteCommand.Command.NONE;
		String alertMessage = "";

		switch (row) {
		case PCCONTROL_ITEM_PC_OFF:
			_powerCommand = RemoteCommand.Command.POWER_OFF;
			alertMessage = this.getResources().getString(
					R.string.ALERT_MESSAGE_PC_OFF);
			break;

		case PCCONTROL_ITEM_PC_SLEEP:
			_powerCommand = RemoteCommand.Command.SLEEP;
			alertMessage = this.getResources().getString(
					R.string.ALERT_MESSAGE_PC_SLEEP);
			break;

		case PCCONTROL_ITEM_PC_REBOOT:
			_powerCommand = RemoteCommand.Command.REBOOT;
			alertMessage = this.getResources().getString(
					R.string.ALERT_MESSAGE_PC_REBOOT);
			break;
		}

		if (RemoteCommand.Command.NONE != _powerCommand) {
			new MessageDialog.Builder(this)
					.setMessage(alertMessage)
					.setTitle(R.string.ALERT_TITLE_NOTICE)
					.setPositiveButton(R.string.BUTTON_TEXT_OK,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									dialog.dismiss();

									PairingController pairingController = PairingController
											.getInstance();
									// The power command always targets the player app, whichever
									// app is active elsewhere.
									pairingController
											.sendCommandWithTargetApp(
													_powerCommand,
													RemoteCommand.GomApp.GOMPLAYER);
								}

							})
					.setNegativeButton(R.string.BUTTON_TEXT_CANCEL, null)
					.show();
		}
	}

	/**
	 * The timer section has one row, so the row number is ignored and any tap there opens the
	 * timer dialog.
	 */
	private void onTimerSectionClick(int row) {
		onPowerTimerClick();
	}

	private void onPowerTimerClick() {
		_powerTimerDialog = (PowerTimerDialog) new PowerTimerDialog.Builder(
				this)
				.setTitle(R.string.ALERT_TITLE_NOTICE)
				.setPositiveButton(R.string.BUTTON_TEXT_OK,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								PowerTask task = _powerTimerDialog
										.getTaskType();
								int taskDelay = _powerTimerDialog
										.getTaskDelayTime();

								// Choosing NONE in the dialog cancels a running timer instead of
								// starting one.
								if (PowerTask.NONE == task) {
									PowerController.getInstance().stopTimer();
								} else {
									PowerController.getInstance().startTimer(
											task, taskDelay);
								}

								// The row is refreshed only after the PowerController state
								// changes, so it shows the new task; the remote side is then told
								// with the same task and delay.
								refreshTaskType();
								sendTimerAction(task, taskDelay);
								dialog.dismiss();
							}

						})
				.setNegativeButton(R.string.BUTTON_TEXT_CANCEL,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}

						}).show();

	}

	/**
	 * Maps the task to an action word. OFF becomes "shutdown" and SLEEP becomes "sleep"; any other
	 * task keeps "notset" and forces the delay to 0. For example, SLEEP with a delay of 30 sends
	 * 30 and "sleep", while NONE with 30 sends 0 and "notset".
	 */
	private void sendTimerAction(PowerTask task, int taskDelay) {
		String timerActionString = "notset";
		switch (task) {
		case OFF:
			timerActionString = "shutdown";
			break;
		case SLEEP:
			timerActionString = "sleep";
			break;
		default:
			taskDelay = 0;
		}

		PairingController pairingController = PairingController.getInstance();
		RemoteCommand command = new RemoteCommand();

		// 명령을 등록한다.
		command.runCommand = RemoteCommand.Command.TIMER;
		command.targetApp = RemoteCommand.GomApp.GOMPLAYER;
		// The delay goes in first and the action word second.
		command.addIntegerParam(taskDelay);
		command.addParam(timerActionString); // 종료할 서비스명, notset이면 취소

		// 명령을 보낸다.
		pairingController.sendRemoteCommand(command);
	}

	@Override
	public void onClick(View v) {
		// Clicks that reach this listener, such as the title-bar close button, end the activity.
		endActivity();
	}
}
