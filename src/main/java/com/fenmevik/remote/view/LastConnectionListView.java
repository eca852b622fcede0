/*
 * Shows the PC entries saved in RemoteSettings under a header row, and starts pairing with the one
 * tapped. It overrides the base setup steps: a fixed title with the right button hidden, a list
 * with its own adapter and header, and data loaded from storage. Tapped entries of type PC_KEY go
 * through the asynchronous auth-key path, and other entries pair directly, with a network error
 * dialog if pairing does not start.
 */
package com.fenmevik.remote.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.module.PCInfoItem;
import com.fenmevik.remote.pairing.RemoteSettings;
import com.fenmevik.remote.view.controller.PCInfoListAdapter;

import java.util.ArrayList;

public class LastConnectionListView extends ConnectionListView
{

	private LinearLayout _connectionHeaderView = null;

    @Override
    protected void initTitleBar()
    {
        // The title must be set before super.initTitleBar, which copies _strViewTitle into the
        // title view.
        _strViewTitle = getString(R.string.main_bt_lastconnection);
        
        View rightButton = this.findViewById(R.id.ibt_titlebar_right);
        rightButton.setVisibility(View.GONE);
        
        super.initTitleBar();
    }
    
	@Override
    public void onClick(View v) {
        super.onClick(v);
        
        switch (v.getId()) {
            case R.id.bt_titlebar_left:
            	onClose();
                break;
        }
	}
	
    private void onClose() {
        onBackPressed();
    }
	
    /**
     * 저장된 PC정보 목록을 불러옵니다.
     */
    @Override
    protected void loadListData() {
        
    	ArrayList<PCInfoItem> pcinfoList = RemoteSettings.loadServerList(this);
    	// Clearing and refilling the same list keeps the adapter bound to it; the adapter exists
    	// because initListView runs before loadListData.
    	_aryPCinfoItems.clear();
    	PCInfoItem item = null;
    	for(int i = 0; i < pcinfoList.size(); i++) {
    		item = pcinfoList.get(i);
    		_aryPCinfoItems.add(item);
    	}
    	
    	pcinfoListAdapter.notifyDataSetChanged();
    }
	
	@Override
	protected void initListView() {
		initHeaderView();
		// The adapter is created here because the base class never builds one.
		pcinfoListAdapter = new PCInfoListAdapter(this, R.layout.pc_infomation_item, _aryPCinfoItems, PCInfoListAdapter.AdapterType.LastPCInfo);
		list_pcinfo = (ListView)findViewById(R.id.list_content);
		// The header is added before setAdapter, which older Android versions require.
		list_pcinfo.addHeaderView(_connectionHeaderView);
    	list_pcinfo.setAdapter(pcinfoListAdapter);
		list_pcinfo.setOnItemClickListener(this);
		
		list_pcinfo.setDivider(null);
	}

	protected void initHeaderView()
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		_connectionHeaderView = (LinearLayout) inflater.inflate(R.layout.connection_header_view, null, false);
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int pos, long id) {
	    // 0번 위치는 헤더 뷰입니다.
	    if (null != _aryPCinfoItems && pos > 0)
        {
            // The header sits at position 0, so list position 2 maps to _aryPCinfoItems index 1.
            PCInfoItem pcInfo = _aryPCinfoItems.get(pos - 1);
            PCInfoItem.ConnectionType connectionType = pcInfo.getConnectionType();
            if (PCInfoItem.ConnectionType.PC_KEY == connectionType) {
                
                // 저장되어 있는 인증키에 대한 검사를 수행
                startPairingWithAuthKey(pcInfo.getKey());
                
            } else if (!startPairing(pcInfo)) {
				showConnectionErrorDialog();
            }
            
        }
	}
}
