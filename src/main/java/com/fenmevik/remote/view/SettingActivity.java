/*
 * Shows a settings screen with three list sections (default app, custom function, misc), built
 * from setting items and kept in step with the shared RemoteSettings singleton. onCreate builds
 * every section through initView. Clicks arrive either through the list's item-click listener,
 * which maps a flat position to a section and row, or through click listeners attached to the
 * items themselves. Each handler writes the new choice into RemoteSettings, saves it at once,
 * updates the item's selected flag and then redraws through the section adapter. onDestroy
 * releases the adapters and item lists, which is why refresh checks for a null adapter.
 */
package com.fenmevik.remote.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.ProjectSettings;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.remote.view.setting.GTSettingItem;
import com.fenmevik.remote.view.setting.GTSettingSubItemAdapter;
import com.fenmevik.share.view.GTTitleSectionAdapter;
import com.fenmevik.share.view.dialog.ChangePortDialog;
import com.fenmevik.util.GCUtil;

import java.util.ArrayList;

/**
 * Also listens for the title-bar close button through onClick at the end.
 */
public class SettingActivity extends Activity
	implements View.OnClickListener
{
	private ListView list_content = null;
	/**
	 * Combines the three section adapters into the single adapter given to the list; the positions
	 * it reports are mapped back to a section and row through positionToIndex.
	 */
	protected GTTitleSectionAdapter _sectionAdapter = null;
	
	private ArrayList<GTSettingItem> _debugItems = null;
	private GTSettingSubItemAdapter debugItemsAdapter = null;	
	
	private ArrayList<GTSettingItem> _defaultAppItems = null;
	private ArrayList<GTSettingItem> _customFunctionItems = null;
	private ArrayList<GTSettingItem> _miscItems = null;
	/**
	 * Kept so the port dialog can update the shown port text without searching _miscItems.
	 */
	private GTSettingItem _portItem = null;
	
	private GTSettingSubItemAdapter _defaultAppItemAdapter = null;
	private GTSettingSubItemAdapter _customFunctionItemAdapter = null;
	private GTSettingSubItemAdapter _miscItemAdapter = null;

	/**
	 * Finds the chosen default app by comparing the tapped item's title with each localized
	 * resource string, so the three titles must differ. A title that matches none leaves
	 * defaultApp unchanged, yet still deselects every row and saves.
	 */
	View.OnClickListener _defaultAppClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	GTSettingItem item = (GTSettingItem)v.getTag();
			String title = item.getTitle();
			for( int i = 0; i < DEFAULT_APP_ITEM_COUNT; i++ )
			{
				// Index i ties together defaultAppItemStrings, defaultAppItemTypes and
				// _defaultAppItems, so those three must keep the same order and the length
				// DEFAULT_APP_ITEM_COUNT.
				boolean flag = title.equals(getString(defaultAppItemStrings[i]));
				_defaultAppItems.get(i).setSelect(flag);
				if(flag)
				{
					RemoteSettings.getInstance().defaultApp = defaultAppItemTypes[i];
				}
				
			}
			RemoteSettings.getInstance().save(SettingActivity.this);
			refresh();
        }
	};
	
	/**
	 * Uses the same title-matching selection as the default-app listener, applied to the custom
	 * function items and RemoteSettings.customFunction.
	 */
	View.OnClickListener _customFunctionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	GTSettingItem item = (GTSettingItem)v.getTag();
			String title = item.getTitle();
			for( int i = 0; i < CUSTOM_FUNCTION_ITEM_COUNT; i++ )
			{
				boolean flag = title.equals(getString(customFunctionItemStrings[i]));
				_customFunctionItems.get(i).setSelect(flag);
				if(flag)
				{
					RemoteSettings.getInstance().customFunction = customFunctionItemTypes[i];
				}
			}
			RemoteSettings.getInstance().save(SettingActivity.this);
			refresh();
        }
	};
	
	/**
	 * Expects the clicked view to be a CheckBox whose tag is the use-flip setting item. The box's
	 * new checked state is copied into both the saved setting and the item, so a redraw keeps it.
	 */
	View.OnClickListener _useFlipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	RemoteSettings settings = RemoteSettings.getInstance();
        	boolean checkedValue = ((CheckBox)v).isChecked();
        	settings.useFlip = checkedValue;
			settings.save(SettingActivity.this);
			GTSettingItem item = (GTSettingItem)v.getTag();
			item.setSelect(checkedValue);
			_sectionAdapter.notifyDataSetChanged();
        }
	};
	
	 
	/**
	 * 서브 아이템을 클릭했을 경우 동작을 정의합니다.
	 */
    private AdapterView.OnItemClickListener itemclickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // A null index is ignored. Section numbers follow the order in which initView adds the
            // sections.
            GTTitleSectionAdapter.Index index = _sectionAdapter.positionToIndex( position );
            if( index != null )
            {
            	switch( index.section )
            	{
            	case SECTION_DEFAULT_APP:
            		onDefaultAppSectionClick(index.row);
            		break;
            	case SECTION_CUSTOM_FUNCTION:
            		onCustomFunctionSectionClick(index.row);
            		break;
            	case SECTION_MISC:
            		onMiscSectionClick(index.row);
            		break;
            	}
            }
        }
    };
    
    
    ChangePortDialog _changePortDialog = null;
    
    /**
     * Lets the port dialog's OK handler ask for a redraw as a posted message, so refresh runs
     * after the click callback returns rather than inside it.
     */
    Handler _refreshHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg) {
			refresh();
		}
    	
    };
    
	/**
	 * These must match the order in which initView adds sections: default app, custom function,
	 * misc.
	 */
	final int SECTION_DEFAULT_APP = 0;
	final int SECTION_CUSTOM_FUNCTION = 1;
	final int SECTION_MISC = 2;
	
	/**
	 * These must match the order in which initMiscSection adds its three items.
	 */
	final int MISC_ROW_USE_FLIP = 0;
	final int MISC_ROW_PORT = 1;
	final int MISC_ROW_VERSION = 2;
	
	/**
	 * Each count must equal the length of the matching string and type arrays below, or the init
	 * loops and click handlers index past their ends.
	 */
	final int DEFAULT_APP_ITEM_COUNT = 3;
	final int CUSTOM_FUNCTION_ITEM_COUNT = 3;
	int[] defaultAppItemStrings = new int[]{R.string.GOMPLAYER,R.string.GOMAUDIO,R.string.POWERPOINT}; 
	int[] customFunctionItemStrings = new int[]{R.string.GOMPLAYER_SNAPSHOT, R.string.GOMPLAYER_WIDI, R.string.GOMPLAYER_MONITOR};
	RemoteCommand.GomApp[] defaultAppItemTypes = new RemoteCommand.GomApp[]{RemoteCommand.GomApp.GOMPLAYER, RemoteCommand.GomApp.GOMAUDIO, RemoteCommand.GomApp.POWERPOINT}; 
	RemoteSettings.CustomFunction[] customFunctionItemTypes = new RemoteSettings.CustomFunction[]{RemoteSettings.CustomFunction.SNAPSHOT,RemoteSettings.CustomFunction.WIDI,RemoteSettings.CustomFunction.MONITOR};
    
	
	
	/**
	 * 화면을 생성한다.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_activity);

		// initView needs the layout to be set first, because it looks up the title bar and list
		// views by id.
		initView();
	}

	@Override
	public void onBackPressed() {
		endActivity();
	}
	
	void endActivity()
	{
		// Setting the exit animation right after finish makes the screen close with
		// pop_top_bottom; both the back key and the close button end up here.
		finish();
		overridePendingTransition(0, R.anim.pop_top_bottom);	
	}

	
	@Override
	protected void onDestroy() {
		
		// Each adapter is recycled before its list is cleared and dropped. Setting _sectionAdapter
		// to null makes any later refresh call do nothing.
		if (_defaultAppItemAdapter != null) {
			_defaultAppItemAdapter.recycle();
		}
		if( _defaultAppItems != null )
		{
			_defaultAppItems.clear();
		}
		_defaultAppItems = null;
		if (_customFunctionItemAdapter != null) {
			_customFunctionItemAdapter.recycle();
		}
		if( _customFunctionItems != null )
		{
			_customFunctionItems.clear();
		}
		_customFunctionItems = null;
		if (_miscItemAdapter != null) {
			_miscItemAdapter.recycle();
		}
		if( _miscItems != null )
		{
			_miscItems.clear();
		}
		_miscItems = null;
		
		_sectionAdapter = null;
		

		// Walks the whole view tree from the decor view through GCUtil before the final
		// garbage-collection request.
		GCUtil.recursiveRecycle(getWindow().getDecorView());
		System.gc();
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Redraws each time the screen returns, so the rows show the current RemoteSettings
		// values.
		refresh();
		super.onResume();
	}
	
	private void onBack() {
		this.onBackPressed();
	}

	/**
	 * 뷰를 생성한다.
	 */
	private void initView() {
		initNavigationBar();
		
		// The section adapter must exist before the init*Section calls, since each of them adds
		// its section to it.
		_sectionAdapter = new GTTitleSectionAdapter(this, R.layout.settings_list_header);
		
		initDefaultAppSection();
		initCustomFunctionSection();
		initMiscSection();

		list_content = (ListView) findViewById(R.id.list_content);
		list_content.setAdapter(_sectionAdapter);
		list_content.setOnItemClickListener(itemclickListener);
		
		list_content.setCacheColorHint(0);
	}
	
	private void initNavigationBar() {

		//제목 설정
		((TextView)findViewById(R.id.txt_titlebar_title)).setText(R.string.main_bt_settings);
		
		findViewById(R.id.bt_titlebar_left).setVisibility(View.INVISIBLE);
		Button backBT = (Button) findViewById(R.id.bt_titlebar_right);
		backBT.setVisibility(View.VISIBLE);
		backBT.setOnClickListener(this);
		backBT.setText(R.string.BUTTON_TEXT_CLOSE);

	}
	
	
	void initDefaultAppSection()
	{
		_defaultAppItems = new ArrayList<GTSettingItem>();
		RemoteSettings settings = RemoteSettings.getInstance();
		for (int i= 0 ;i <DEFAULT_APP_ITEM_COUNT; i++ )
		{
			// Only the row whose type equals settings.defaultApp starts selected; if none matches,
			// no row is selected.
			GTSettingItem item = new GTSettingItem(GTSettingItem.eSubViewType.RADIO);
			item.setTitle(getString(defaultAppItemStrings[i]));
			item.setClickListener(_defaultAppClickListener);
			item.setSelect(settings.defaultApp == defaultAppItemTypes[i]);
			_defaultAppItems.add(item);
		}
		String sectionTitle = getString(R.string.SETTING_TITLE_DEFAULT_APP);
		_defaultAppItemAdapter = new GTSettingSubItemAdapter(this, R.layout.settings_list_item, _defaultAppItems);
		_sectionAdapter.addSection(sectionTitle, _defaultAppItemAdapter);
	}
	
	void initCustomFunctionSection()
	{
		_customFunctionItems = new ArrayList<GTSettingItem>();
		RemoteSettings settings = RemoteSettings.getInstance();
		for( int i = 0; i < CUSTOM_FUNCTION_ITEM_COUNT; i++ )
		{
			GTSettingItem item = new GTSettingItem(GTSettingItem.eSubViewType.RADIO);
			item.setTitle(getString(customFunctionItemStrings[i]));
			item.setClickListener(_customFunctionClickListener);
			item.setSelect(settings.customFunction == customFunctionItemTypes[i]);
			_customFunctionItems.add(item);
		}
		
		String sectionTitle = getString(R.string.SETTING_TITLE_CUSTOM_FUNCTION);
		_customFunctionItemAdapter = new GTSettingSubItemAdapter(this, R.layout.settings_list_item, _customFunctionItems);
		_sectionAdapter.addSection(sectionTitle, _customFunctionItemAdapter);
	}
	
	void initMiscSection()
	{
		_miscItems = new ArrayList<GTSettingItem>();
		RemoteSettings settings = RemoteSettings.getInstance();
		{
			// The misc rows are added in the order use-flip, port, version, matching the
			// MISC_ROW_* indexes.
			GTSettingItem item = new GTSettingItem(GTSettingItem.eSubViewType.CHECK);
			item.setTitle(getString(R.string.SETTING_ITEM_USE_FLIP));
			item.setSelect(settings.useFlip);
			item.setClickListener(_useFlipClickListener);
			_miscItems.add(item);
		}
		{
			GTSettingItem item = new GTSettingItem(GTSettingItem.eSubViewType.MESSAGE);
			item.setTitle(getString(R.string.SETTING_ITEM_PORT_NUMBER));
			// Shows the saved port as decimal text, so 8080 becomes "8080".
			item.setMessage(Integer.toString(settings.defaultPort));
			_miscItems.add(item);
			_portItem = item;
		}
		{
			GTSettingItem item = new GTSettingItem(GTSettingItem.eSubViewType.MESSAGE);
			item.setTitle(getString(R.string.SETTING_ITEM_VERSION));
			// Stays empty when the package lookup fails, so the row then shows only the build
			// suffix.
			String versionString = "";
			try {
				PackageManager manager = this.getPackageManager();
				PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
				versionString = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Appends a dot, the build number and the letter G; for example, versionName "1.2"
			// with build number 45 gives "1.2.45G".
			String buildNumberString = String.format(".%d%s%s", ProjectSettings.BUILD_NUMBER, "G", "");
			versionString += buildNumberString;
			item.setMessage(versionString);
			_miscItems.add(item);
		}
		String sectionTitle = getString(R.string.SETTING_TITLE_MISC);
		_miscItemAdapter = new GTSettingSubItemAdapter(this, R.layout.settings_list_item, _miscItems);
		_sectionAdapter.addSection(sectionTitle, _miscItemAdapter);
	}
	
	private void initDebugItem() {
		
		// Builds a one-row section holding the package info's toString text, which stays null if
		// the lookup fails. It must run after _sectionAdapter exists.
		_debugItems = new ArrayList<GTSettingItem>();
		
		GTSettingItem debugItem = new GTSettingItem( GTSettingItem.eSubViewType.MESSAGE );
		PackageManager manager = this.getPackageManager();
        String strTime = null;
		try {
			PackageInfo pinfo = manager.getPackageInfo(this.getPackageName(), 0);
			strTime = pinfo.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		debugItem.setTitle("마지막 빌드 시간");
		debugItem.setMessage( strTime );
		_debugItems.add(debugItem);
		
		debugItemsAdapter = new GTSettingSubItemAdapter( this, R.layout.settings_list_item, _debugItems );
		_sectionAdapter.addSection("디버그 정보", debugItemsAdapter );
	}

	void onMiscSectionClick(int row) {
		if( MISC_ROW_PORT == row )
		{
			// Builds a new dialog on each tap and keeps it in _changePortDialog so the OK handler
			// can read the entered port from it.
			_changePortDialog = (ChangePortDialog) new ChangePortDialog.Builder(this)
			.setTitle(R.string.ALERT_TITLE_PORT_NUMBER)
			.setPositiveButton(R.string.BUTTON_TEXT_OK,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							int port = _changePortDialog.getDefaultPort();
							// Zero or negative entries fall back to RemoteSettings.DEFAULT_PORT,
							// so entering 0 or -5 saves the default port instead.
							if( port <= 0 )
								port = RemoteSettings.DEFAULT_PORT;
							RemoteSettings.getInstance().defaultPort = port;
							RemoteSettings.getInstance().save(SettingActivity.this);
							
							dialog.dismiss();
							// Updates the row text directly, then posts to _refreshHandler so the
							// list redraws with the new value.
							_portItem.setMessage(Integer.toString(port));
							_refreshHandler.sendEmptyMessage(0);
						}
					})
			.setNegativeButton(R.string.BUTTON_TEXT_CANCEL,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			// Seeds the dialog with the currently saved port before showing it.
			int port = RemoteSettings.getInstance().defaultPort;
			_changePortDialog.setDefaultPort(port);
			_changePortDialog.show();
		}
		else if( MISC_ROW_USE_FLIP == row )
		{
			RemoteSettings settings = RemoteSettings.getInstance();
			// Toggles the stored value rather than reading a view, so each tap on the row flips
			// true to false and back; the row item is updated to match before the redraw.
			settings.useFlip = !settings.useFlip;
			settings.save(SettingActivity.this);
			GTSettingItem item = _miscItems.get(MISC_ROW_USE_FLIP);
			item.setSelect(settings.useFlip);
			_sectionAdapter.notifyDataSetChanged();
		}
	}
	void onDefaultAppSectionClick(int row)
	{
		// Selects by row index rather than by title, so row i maps to defaultAppItemTypes[i]; for
		// example, row 1 stores the second type and deselects rows 0 and 2.
		for( int i = 0; i < DEFAULT_APP_ITEM_COUNT; i++ )
		{
			boolean flag = (row == i);
			_defaultAppItems.get(i).setSelect(flag);
			if(flag)
			{
				RemoteSettings.getInstance().defaultApp = defaultAppItemTypes[i];
			}
		}
		RemoteSettings.getInstance().save(this);
		refresh();
	}
	void onCustomFunctionSectionClick(int row)
	{
		// Uses the same index-based single selection for the custom functions.
		for( int i = 0; i < CUSTOM_FUNCTION_ITEM_COUNT; i++ )
		{
			boolean flag = (row == i);
			_customFunctionItems.get(i).setSelect(flag);
			if(flag)
			{
				RemoteSettings.getInstance().customFunction = customFunctionItemTypes[i];
			}
		}
		RemoteSettings.getInstance().save(this);
		refresh();
	}

	/**
	 * 화면을 갱신한다.
	 */
	private void refresh() {
		// This check is needed because onDestroy sets _sectionAdapter to null.
		if (_sectionAdapter != null)
			_sectionAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		// Only the title-bar right button, labelled close, is handled; it leads through onBack to
		// endActivity.
		case R.id.bt_titlebar_right:
			onBack();
			break;
		}
		
	}
}
