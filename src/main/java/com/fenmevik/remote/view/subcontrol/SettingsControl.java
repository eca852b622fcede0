/*
 * Shows the remote's settings as one sectioned list: a PC control timer status row, radio choices
 * for the default app and the custom function, and a misc section with the flip toggle, the port
 * number and the app version. Each choice is written into the RemoteSettings singleton and saved
 * at once. The inner SettingsSub builds the list once the activity exists, turns clicks into
 * settings changes and redraws on refresh(). While the fragment is resumed, a Timer posts to a
 * Handler every 30 seconds so the countdown text is rebuilt on the handler's thread.
 */
package com.fenmevik.remote.view.subcontrol;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.ProjectSettings;
import com.fenmevik.remote.pairing.PowerController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.remote.view.setting.GTSettingItem;
import com.fenmevik.remote.view.setting.GTSettingSubItemAdapter;
import com.fenmevik.share.view.GTTitleSectionAdapter;
import com.fenmevik.share.view.dialog.ChangePortDialog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Use create() to build it, so the chosen target app is stored in the argument bundle under
 * "target".
 */
public class SettingsControl extends Fragment {
	/**
	 * Created in onActivityCreated and used by onResume and onDestroy, so those callbacks depend
	 * on it having been set first.
	 */
	private SettingsSub _settingsSub = null;
	// 30초 마다 refresh 처리
	private Timer _refreshTimer = null;
	/**
	 * Made without an explicit looper, so it binds to the thread that builds the fragment. Timer
	 * ticks and the port dialog post empty messages here so refresh() runs on that thread and not
	 * on the Timer's own thread.
	 */
	Handler _refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Guards against a message that arrives before onActivityCreated has made the helper.
			if(_settingsSub != null)
				_settingsSub.refresh();
		}
	};
	/**
	 * The enum is stored as its string form, because a Bundle cannot hold the enum type directly.
	 */
	public static SettingsControl create(RemoteCommand.GomApp target) {
		SettingsControl f = new SettingsControl();

		Bundle args = new Bundle();
		args.putString("target", target.getString());
		f.setArguments(args);

		return f;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View contentView = inflater.inflate(R.layout.settings_view, container, false);
		return contentView;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // The helper looks up its views through the activity, so it must wait until the activity
	    // has inflated this fragment's layout.
	    _settingsSub = new SettingsSub(getActivity());
	    _settingsSub.initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes right away and then starts the timer, whose first tick also fires with zero
		// delay, so the countdown is current on return.
		_settingsSub.refresh();
		startRefreshTimer();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		stopRefreshTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the section adapters and lists; the Timer is already stopped because onPause
		// runs before onDestroy.
		_settingsSub.onDestroy();
	}
	
	private void startRefreshTimer() {
		// A cancelled java.util.Timer cannot take new tasks, so any old timer is dropped and a
		// fresh one is always created below.
		stopRefreshTimer();
		if(_refreshTimer == null)
			_refreshTimer = new Timer();
		// Delay 0 and period 30000 ms give one tick immediately and then one every 30 seconds
		// until stopRefreshTimer cancels it.
		_refreshTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				// Runs on the Timer thread, so it only posts to the handler and never touches
				// views directly.
				_refreshHandler.sendEmptyMessage(0);
			}
		}, 0, 30000);
	}
	
	private void stopRefreshTimer() {
		if(_refreshTimer != null)
			_refreshTimer.cancel();
		// Nulling the field lets startRefreshTimer tell that no usable timer is left.
		_refreshTimer = null;
	}
	
	/**
	 * Owns the list model: one GTTitleSectionAdapter holding one sub-adapter per section, plus
	 * item lists kept so that clicks and refreshes can change rows in place.
	 */
	private class SettingsSub {
		private Activity _parentActivity = null;
		/**
		 * Finds the clicked radio item by comparing its title with each resource string. The
		 * matching index is selected and written as defaultApp, and every other index is cleared.
		 * If no title matches, all rows are cleared and the setting keeps its old value but is
		 * still saved.
		 */
		View.OnClickListener _defaultAppClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GTSettingItem newSelectedItem = (GTSettingItem) v.getTag();
				String newSelectedItemText = newSelectedItem.getTitle();
				for (int i = 0; i < DEFAULT_APP_ITEM_COUNT; i++) {
					boolean newSelectValue = newSelectedItemText.equals(getString(defaultAppItemStrings[i]));
					_defaultAppItems.get(i).setSelect(newSelectValue);
					if(newSelectValue) {
						RemoteSettings.getInstance().defaultApp = defaultAppItemTypes[i];
					}
				}
				// Saved after the loop, so one click causes a single write whichever row was
				// matched.
				RemoteSettings.getInstance().save(getParentActivity());
				refresh();
			}
		};		
		View.OnClickListener _customFunctionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GTSettingItem newSelectedItem = (GTSettingItem) v.getTag();
				String newSelectedItemText = newSelectedItem.getTitle();
				for (int i = 0; i < CUSTOM_FUNCTION_ITEM_COUNT; i++) {
					boolean newSelectValue = newSelectedItemText.equals(getString(customFunctionItemStrings[i]));
					_customFunctionItems.get(i).setSelect(newSelectValue);
					if(newSelectValue) {
						RemoteSettings.getInstance().customFunction = customFunctionItemTypes[i];
					}
				}
				RemoteSettings.getInstance().save(getParentActivity());
				refresh();
			}
		};		
		/**
		 * Handles taps on the checkbox itself, not the row. It expects the view to be a CheckBox
		 * whose tag holds its GTSettingItem.
		 */
		View.OnClickListener _useFlipClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoteSettings settings = RemoteSettings.getInstance();
				CheckBox newSelectControl = (CheckBox) v;
				// The CheckBox has already toggled itself by the time onClick runs, so its checked
				// state is the new value.
				boolean newSelectValue = newSelectControl.isChecked();
				settings.useFlip = newSelectValue;
				settings.save(getParentActivity());
				GTSettingItem item = (GTSettingItem) v.getTag();
				item.setSelect(newSelectValue);
				_sectionAdapter.notifyDataSetChanged();
			}
		};		
		/**
		 * Turns a flat list position into a section and a row, then sends the click to the handler
		 * for that section. Positions with no index, such as headers, are ignored.
		 */
		private AdapterView.OnItemClickListener itemclickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				GTTitleSectionAdapter.Index index = _sectionAdapter.positionToIndex(position);
				if (index != null) {
					switch (index.section) {
					case SECTION_PC_CONTROL:
						onPCControlSectionClick(index.row);
						break;
					case SECTION_DEFAULT_APP:
						onDefaultAppSectionClick(index.row);
						break;
					case SECTION_CUSTOM_FUNCTION:
						onCustomFunctionSectionClick(index.row);
						break;
					case SECTION_MISC:
						onMiscSectionClick(index.row);
						break;
					default:
						break;
					}
				}
			}
		};
		/**
		 * Kept in a field so the OK listener, which is built within the same expression, can read
		 * the port the user typed.
		 */
		ChangePortDialog _changePortDialog = null;
		
		/**
		 * These values must follow the order in which initView adds the sections, because the
		 * click switch compares index.section against them.
		 */
		final int SECTION_PC_CONTROL = 0;
		final int SECTION_DEFAULT_APP = SECTION_PC_CONTROL+1;
		final int SECTION_CUSTOM_FUNCTION = SECTION_DEFAULT_APP+1;
		final int SECTION_MISC = SECTION_CUSTOM_FUNCTION+1;
		
		/**
		 * 설정 -> 기타 섹션 row indices.
		 */
		final int MISC_ROW_USE_FLIP = 0;
		/**
		 * Index 1 in _miscItems; the version row at index 2 has no click branch.
		 */
		final int MISC_ROW_PORT = 1;

		/**
		 * Must equal the length of the matching string and type arrays below, since the loops
		 * index all of them by position.
		 */
		final int DEFAULT_APP_ITEM_COUNT = 3;
		final int CUSTOM_FUNCTION_ITEM_COUNT = 3;
		
		/**
		 * Parallel to defaultAppItemTypes: the title at index i selects the app at index i, and
		 * the same holds for the custom function arrays.
		 */
		int[] defaultAppItemStrings = new int[] {R.string.GOMPLAYER, R.string.GOMAUDIO, R.string.POWERPOINT};
		int[] customFunctionItemStrings = new int[] {R.string.GOMPLAYER_SNAPSHOT, R.string.GOMPLAYER_WIDI, R.string.GOMPLAYER_MONITOR};
		
		RemoteCommand.GomApp[] defaultAppItemTypes = new RemoteCommand.GomApp[] {RemoteCommand.GomApp.GOMPLAYER, RemoteCommand.GomApp.GOMAUDIO, RemoteCommand.GomApp.POWERPOINT};
		RemoteSettings.CustomFunction[] customFunctionItemTypes = new RemoteSettings.CustomFunction[] {RemoteSettings.CustomFunction.SNAPSHOT, RemoteSettings.CustomFunction.WIDI, RemoteSettings.CustomFunction.MONITOR};
		
		private ListView list_content = null;
		protected GTTitleSectionAdapter _sectionAdapter = null;
		private ArrayList<GTSettingItem> _debugItems = null;
		private GTSettingSubItemAdapter debugItemsAdapter = null;
		private ArrayList<GTSettingItem> _defaultAppItems = null;
		private ArrayList<GTSettingItem> _customFunctionItems = null;
		private ArrayList<GTSettingItem> _miscItems = null;
		private GTSettingItem _portItem = null;
		private GTSettingSubItemAdapter _defaultAppItemAdapter = null;
		private GTSettingSubItemAdapter _customFunctionItemAdapter = null;
		private GTSettingSubItemAdapter _miscItemAdapter = null;
		private ArrayList<GTSettingItem> _pcControlItems = null;
		/**
		 * Kept so refreshPCControlSection can rewrite its message every tick without searching the
		 * list.
		 */
		private GTSettingItem _pcControlItem = null;
		private GTSettingSubItemAdapter _pcControlItemAdapter = null;
		
		public SettingsSub(Activity parentActivity) {
			_parentActivity = parentActivity;
		}

		public Activity getParentActivity() {
			return _parentActivity;
		}

		/**
		 * Needs the activity's views to exist, because it looks up ly_content and list_content by
		 * id.
		 */
		public void initView() {
			Activity activity = getParentActivity();
			_sectionAdapter = new GTTitleSectionAdapter(activity, R.layout.settings_list_header);
			initPCControlSection();
			initDefaultAppSection();
			initCustomFunctionSection();
			// The four calls run in SECTION_PC_CONTROL to SECTION_MISC order, so the section index
			// reported on click lines up with the constants.
			initMiscSection();
			int intBG = getResources().getColor(R.color.grey);
			activity.findViewById(R.id.ly_content).setBackgroundColor(intBG);
			list_content = (ListView) activity.findViewById(R.id.list_content);
			list_content.setAdapter(_sectionAdapter);
			list_content.setOnItemClickListener(itemclickListener);
			list_content.setCacheColorHint(Color.TRANSPARENT);
		}
		
		void initPCControlSection() {
			ArrayList<GTSettingItem> sectionItems = new ArrayList<GTSettingItem>();
			// PC 제어 설정 항목
			GTSettingItem item = new GTSettingItem(GTSettingItem.eSubViewType.MESSAGE);
			item.setTitle(getString(R.string.SETTING_ITEM_PC_CONTROL));
			sectionItems.add(item);
			_pcControlItem = item;
			
			String sectionTitle = getString(R.string.SETTING_TITLE_PC_CONTROL);
			GTSettingSubItemAdapter itemAdapter = new GTSettingSubItemAdapter(getParentActivity(),
					R.layout.settings_list_item, sectionItems);
			_sectionAdapter.addSection(sectionTitle, itemAdapter);
			_pcControlItems = sectionItems;
			_pcControlItemAdapter = itemAdapter;
		}
		
		private void refreshPCControlSection() {
			if(_pcControlItem != null){
				// Only the message text changes; notifying the section adapter then redraws the
				// row.
				_pcControlItem.setMessage(getRemainedTimeString());
				_sectionAdapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * Builds text such as "<time> <PC off>" from PowerController's task type and remaining
		 * seconds. It falls back to the not-set string for any task other than OFF or SLEEP.
		 */
		public String getRemainedTimeString() {
			PowerController.PowerTask taskType = PowerController.getInstance().getTaskType();
			int remainSeconds = PowerController.getInstance().getRemainedTime();
			// Seconds are truncated to whole minutes and split into hours and minutes. For
			// example, 3725 s gives 62 min, then 1 h 2 min and the hours format; 150 s gives 2 min
			// and the minutes format.
			int remainMinutes = remainSeconds / 60;
			int remainHours = 0;
			if(remainMinutes >= 60) {
				remainHours = remainMinutes / 60;
				remainMinutes = remainMinutes - (remainHours * 60);
			}
			// A negative remaining time, such as -90 s which gives -1 min, shows as 0 minutes and
			// not as a negative count.
			if(remainMinutes < 0) {
				remainMinutes = 0;
				remainHours = 0;
			}
			String remain;
			if(remainHours > 0) {
				remain = String.format(getString(R.string.STRING_HOURS_LATER), remainHours, remainMinutes);
			} else {
				remain = String.format(getString(R.string.STRING_MINUTES_LATER), remainMinutes);
			}
			
			String result = getString(R.string.PCCONTROL_TIMER_NOT_SET);
			switch (taskType) {
			case OFF:
				result = String.format("%s %s", remain, getString(R.string.PCCONTROL_TIMER_PC_OFF));
				break;
			case SLEEP:
				result = String.format("%s %s", remain, getString(R.string.PCCONTROL_TIMER_PC_SLEEP));
				break;
			}
			
			return result;
		}
		
		/**
		 * Marks the radio row whose type equals the saved defaultApp. If the saved value is none
		 * of the three, no row starts selected.
		 */
		void initDefaultAppSection() {
			ArrayList<GTSettingItem> defaultAppSectionItems = new ArrayList<GTSettingItem>();
			final RemoteSettings settings = RemoteSettings.getInstance();
			for (int i = 0; i < DEFAULT_APP_ITEM_COUNT; i++) {
				// default app 항목
				GTSettingItem item = new GTSettingItem(GTSettingItem.eSubViewType.RADIO);
				item.setTitle(getString(defaultAppItemStrings[i]));
				item.setClickListener(_defaultAppClickListener);
				item.setSelect(settings.defaultApp == defaultAppItemTypes[i]);
				defaultAppSectionItems.add(item);
			}
			
			String sectionTitle = getString(R.string.SETTING_TITLE_DEFAULT_APP);
			_defaultAppItemAdapter = new GTSettingSubItemAdapter(getParentActivity(),
					R.layout.settings_list_item, defaultAppSectionItems);
			_sectionAdapter.addSection(sectionTitle, _defaultAppItemAdapter);
			_defaultAppItems = defaultAppSectionItems;

		}
		
		void initCustomFunctionSection() {
			ArrayList<GTSettingItem> customFunctionSectionItems = new ArrayList<GTSettingItem>();
			final RemoteSettings settings = RemoteSettings.getInstance();
			for (int i = 0; i < CUSTOM_FUNCTION_ITEM_COUNT; i++) {
				// custom function 항목
				GTSettingItem item = new GTSettingItem(GTSettingItem.eSubViewType.RADIO);
				item.setTitle(getString(customFunctionItemStrings[i]));
				item.setClickListener(_customFunctionClickListener);
				item.setSelect(settings.customFunction == customFunctionItemTypes[i]);
				customFunctionSectionItems.add(item);
			}
			
			String sectionTitle = getString(R.string.SETTING_TITLE_CUSTOM_FUNCTION);
			_customFunctionItemAdapter = new GTSettingSubItemAdapter(getParentActivity(),
					R.layout.settings_list_item, customFunctionSectionItems);
			_sectionAdapter.addSection(sectionTitle, _customFunctionItemAdapter);
			_customFunctionItems = customFunctionSectionItems;

		}
		
		
		void initMiscSection() {
			ArrayList<GTSettingItem> miscSectionItems = new ArrayList<GTSettingItem>();
			final RemoteSettings settings = RemoteSettings.getInstance();
			/**
			 * 설정 -> 기타 항목 플립 사용 항목 추가
			 * @see #MISC_ROW_USE_FLIP
			 */
			GTSettingItem item = new GTSettingItem(GTSettingItem.eSubViewType.CHECK);
			item.setTitle(getString(R.string.SETTING_ITEM_USE_FLIP));
			// Starts from the saved flag, and both the checkbox listener and the row click keep
			// the two in step.
			item.setSelect(settings.useFlip);
			item.setClickListener(_useFlipClickListener);
			miscSectionItems.add(item);
			/**
			 * 설정 -> 기타 항목 포트 번호 항목 추가
			 * @see #MISC_ROW_PORT
			 */
			GTSettingItem portItem = new GTSettingItem(GTSettingItem.eSubViewType.MESSAGE);
			portItem.setTitle(getString(R.string.SETTING_ITEM_PORT_NUMBER));
			// Kept in _portItem so the dialog's OK handler can show the new port without
			// rebuilding the section.
			portItem.setMessage(Integer.toString(settings.defaultPort));
			miscSectionItems.add(portItem);
			_portItem = portItem;
			/**
			 * 설정 -> 시스템 정보 항목 추가
			 */
			GTSettingItem versionItem = new GTSettingItem(GTSettingItem.eSubViewType.MESSAGE);
			versionItem.setTitle(getString(R.string.SETTING_ITEM_VERSION));
			// Stays empty if the package lookup fails, leaving only the build suffix below.
			String versionString = "";
			try {
				PackageManager manager = getParentActivity().getPackageManager();
				PackageInfo info = manager.getPackageInfo(getParentActivity().getPackageName(), 0);
				versionString = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Appended after the package versionName, in parentheses with the build number.
			String buildNumberString = String.format(" (%d%s%s)", ProjectSettings.BUILD_NUMBER, "G" , "");
			versionString += buildNumberString;
			versionItem.setMessage(versionString);
			miscSectionItems.add(versionItem);
			
			String sectionTitle = getString(R.string.SETTING_TITLE_MISC);
			_miscItemAdapter = new GTSettingSubItemAdapter(getParentActivity(), R.layout.settings_list_item, miscSectionItems);
			_sectionAdapter.addSection(sectionTitle, _miscItemAdapter);
			
			_miscItems = miscSectionItems;
		}
		/**
		 * 설정 -> 디버그 정보 섹션을 추가한다.  
		 */
		private void initDebugItem() {
			_debugItems = new ArrayList<GTSettingItem>();
			GTSettingItem debugItem = new GTSettingItem(GTSettingItem.eSubViewType.MESSAGE);			
			PackageManager manager = getParentActivity().getPackageManager();
			String strTime = null;
			try {
				PackageInfo pinfo = manager.getPackageInfo(getParentActivity().getPackageName(), 0);
				strTime = pinfo.toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			debugItem.setTitle("마지막 빌드 시간");
			debugItem.setMessage(strTime);
			_debugItems.add(debugItem);
			debugItemsAdapter = new GTSettingSubItemAdapter(getParentActivity(), R.layout.settings_list_item, _debugItems);
			_sectionAdapter.addSection("디버그 정보", debugItemsAdapter);
		}
		
		
		/**
		 * Recycles each sub-adapter, then clears and drops its list; nulling _sectionAdapter makes
		 * later refresh() calls skip notifying.
		 */
		public void onDestroy() {
			if(_pcControlItemAdapter != null)
				_pcControlItemAdapter.recycle();
			if(_pcControlItems != null)
				_pcControlItems.clear();
			_pcControlItems = null;
			if(_defaultAppItemAdapter != null)
				_defaultAppItemAdapter.recycle();
			if(_defaultAppItems != null)
				_defaultAppItems.clear();
			_defaultAppItems=null;
			if(_customFunctionItemAdapter != null)
				_customFunctionItemAdapter.recycle();
			if(_customFunctionItems != null)
				_customFunctionItems.clear();
			_customFunctionItems=null;
			if(_miscItemAdapter != null)
				_miscItemAdapter.recycle();
			if(_miscItems != null)
				_miscItems.clear();
			_miscItems=null;
			// Called after the adapters have been recycled above, so nothing is notified while it
			// is being torn down.
			_sectionAdapter=null;
			// A refresh still queued then finds nothing to update.
			_pcControlItem = null;
		}
		
		/**
		 * 기타 설정 섹션에서 아이템을 클릭 했을 경우 
		 * @param row 
		 * @see SettingsSub#MISC_ROW_USE_FLIP
		 * @see SettingsSub#MISC_ROW_PORT
		 */
		void onMiscSectionClick(int row) {
			// Only the port and flip rows react; a click on the version row matches neither branch
			// and does nothing.
			if(MISC_ROW_PORT == row){
				_changePortDialog =
						(ChangePortDialog)
							new ChangePortDialog.Builder(getParentActivity())
								.setTitle(R.string.ALERT_TITLE_PORT_NUMBER)
								.setPositiveButton(R.string.BUTTON_TEXT_OK, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// A zero or negative entry falls back to
										// RemoteSettings.DEFAULT_PORT before being saved. For
										// example, entering 0 stores the default port and not 0.
										int port = _changePortDialog.getDefaultPort();
										if(port <= 0) port = RemoteSettings.DEFAULT_PORT;
										RemoteSettings.getInstance().defaultPort = port;
										RemoteSettings.getInstance().save(getParentActivity());
										dialog.dismiss();
										_portItem.setMessage(Integer.toString(port));
										// Sends the redraw through the handler so the port row
										// picks up its new message.
										_refreshHandler.sendEmptyMessage(0);
									}
								}).setNegativeButton(R.string.BUTTON_TEXT_CANCEL, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
				// Prefills the dialog with the saved port so OK without edits keeps the same
				// value.
				final int port = RemoteSettings.getInstance().defaultPort;
				_changePortDialog.setDefaultPort(port);
				_changePortDialog.show();
			} else if (MISC_ROW_USE_FLIP == row) {
				RemoteSettings settings = RemoteSettings.getInstance();
				// A row tap toggles from the saved value, not from the checkbox. Index 0 is
				// MISC_ROW_USE_FLIP.
				boolean newSelectValue = !settings.useFlip;
				settings.useFlip = newSelectValue;
				settings.save(getParentActivity());
				GTSettingItem item = _miscItems.get(0);
				item.setSelect(newSelectValue);
				_sectionAdapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * 기본 앱 설정 섹션에서 아이템을 클릭 했을 경우
		 * @param row Row index.
		 */
		void onDefaultAppSectionClick(int row) {
			// The row index maps straight to defaultAppItemTypes, so a row of 0 to 2 picks one app
			// and clears the others.
			for (int i = 0; i < DEFAULT_APP_ITEM_COUNT; i++) {
				boolean newSelectValue = row == i;
				_defaultAppItems.get(i).setSelect(newSelectValue);
				if(newSelectValue) {
					RemoteSettings.getInstance().defaultApp = defaultAppItemTypes[i];
				}
			}
			// Saves even when row is out of range, in which case every row has been cleared and
			// defaultApp is unchanged.
			RemoteSettings.getInstance().save(getParentActivity());
			refresh();
		}
		
		/**
		 * Same radio logic as the default app section, but it writes customFunction from
		 * customFunctionItemTypes.
		 */
		void onCustomFunctionSectionClick(int row) {
			for (int i = 0; i < CUSTOM_FUNCTION_ITEM_COUNT; i++) {
				boolean newSelectValue = row == i;
				_customFunctionItems.get(i).setSelect(newSelectValue);
				if(newSelectValue) {
					RemoteSettings.getInstance().customFunction = customFunctionItemTypes[i];
				}
			}
			RemoteSettings.getInstance().save(getParentActivity());
			refresh();
		}
		
		/**
		 * PC 제어 섹션에서 아이템을 클릭 했을 경우 
		 * @param row 
		 */
		void onPCControlSectionClick(int row) {
			// The section has one row, so row is not read; every click opens PCControlActivity.
			Intent startIntent = new Intent(getParentActivity(), PCControlActivity.class);
			SettingsControl.this.startActivity(startIntent);
		}
			
		/**
		 * Rebuilds the countdown text and redraws the whole list; it is called by the timer
		 * handler, after radio clicks and after a port change.
		 */
		public void refresh() {
			refreshPCControlSection();
			// Null after onDestroy, so a late refresh does nothing.
			if(_sectionAdapter!=null)
				_sectionAdapter.notifyDataSetChanged();
		}
		
	}
}
