/*
 * Drives a presentation from a touch pad and three icon buttons, laid out in one of two modes
 * chosen by the "type" argument. In SlideShow mode, horizontal swipes send NEXT or PREV and the
 * buttons forward to a listener the parent supplies. In File mode, the pad acts as a mouse and the
 * buttons send RUN, OPEN or ENTER, or open a file browser. Commands go to the target app as
 * RemoteCommand objects through the PairingController singleton. A datagram socket, opened in
 * onCreate and closed in onDestroy, carries a 16-byte mouse packet to the server address that
 * PairingController reports.
 */
package com.fenmevik.remote.view.subcontrol;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenmevik.gomremote.R;
import com.fenmevik.remote.pairing.PairingController;
import com.fenmevik.remote.pairing.RemoteCommand;
import com.fenmevik.share.view.IconButton;
import com.fenmevik.share.view.TouchPad;
import com.fenmevik.util.GTDebugHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PowerPointControl extends Fragment {
	public enum PowerPointControlType {
		SlideShow,
		File
	}
	
	private PowerPointControlType viewType = PowerPointControlType.SlideShow;
	private RemoteCommand.GomApp targetApp = null;
	
	private TouchPad touchPad = null;
	private View.OnClickListener parentPerformListener = null;
	
    /**
     * Both values are stored as strings, and the type uses the enum name so that onCreate can
     * restore it with valueOf.
     */
    public static PowerPointControl create(PowerPointControlType type, RemoteCommand.GomApp target) {
    	PowerPointControl f = new PowerPointControl();
        Bundle args = new Bundle();
        args.putString("target", target.getString());
        args.putString("type", type.name());
        f.setArguments(args);
        return f;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Bundle arguments = getArguments();
        if (arguments != null) {
            String target = arguments.getString("target");
            targetApp = RemoteCommand.GomApp.getAppByString(target);
            
            String type = arguments.getString("type");
            // Enum.valueOf throws on a name that is not a constant, so the "type" string must come
            // from create or be another PowerPointControlType name.
            viewType = PowerPointControlType.valueOf(type);
        }
        
        try {
			// The no-argument DatagramSocket binds to a system-chosen local port. If creating it
			// throws, the error is only printed and _mouseSocket stays null.
			_mouseSocket = new DatagramSocket();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private DatagramSocket _mouseSocket = null;
	@Override
	public void onDestroy() {
		super.onDestroy();
		_mouseSocket.close();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.powerpoint_control_view, container, false);
		initButton(v);
		return v;
	}

	/**
	 * Must be set before onCreateView runs, because initSlideShowView copies the listener onto the
	 * buttons at that time, so a later call does not reach them.
	 */
	public void setOnPerformClickListener(View.OnClickListener listener){
		parentPerformListener = listener;
	}
	
	private void initButton(View baseView){
		switch(viewType){
		case SlideShow:
			initSlideShowView(baseView);
			break;
		case File:
			initFileView(baseView);
			break;
		}
	}
	
	@SuppressLint("ResourceAsColor") private void initSlideShowView(View baseView){
		touchPad = (TouchPad)baseView.findViewById(R.id.touch_ppt_pad);
		touchPad.setBackgroundResource(R.drawable.show_touch_pad);
		touchPad.setOnMotionGestureListener(motionGestureListener);
		touchPad.setTouchMode(TouchPad.TouchMode.gesture);
	
		IconButton showStart = (IconButton)baseView.findViewById(R.id.icbt_ppt_first);
		showStart.setImageResource(R.drawable.bt_ppt_show_icon);
		showStart.setText(R.string.POWERPOINT_START_SHOW);

		IconButton showStartNow = (IconButton)baseView.findViewById(R.id.icbt_ppt_second);
		showStartNow.setText(R.string.POWERPOINT_START_SHOW_NOW);
		showStartNow.setImageResource(R.drawable.start_now_button_icon);

		IconButton showEnd = (IconButton)baseView.findViewById(R.id.icbt_ppt_third);
		showEnd.setText(R.string.POWERPOINT_END_SHOW);
		showEnd.setImageResource(R.drawable.bt_ppt_showfinish_icon);

		
		// The trailing 0 is a stop marker. The loop runs while the id is positive, and generated
		// resource ids are positive, so it visits the three buttons and stops at index 3 without
		// reading past the array.
		int[] buttonIDs = new int[]{R.id.icbt_ppt_first, R.id.icbt_ppt_second, R.id.icbt_ppt_third, 0};
		for(int buttonIndex = 0;buttonIDs[buttonIndex] > 0;buttonIndex++){
			IconButton button = (IconButton)baseView.findViewById(buttonIDs[buttonIndex]);
			button.setOnClickListener(parentPerformListener);
			button.setTextSize(12);
			button.setTextColor(getContext().getResources().getColor(R.color.advanced_button_text));
		}
	}
	
	@SuppressLint("ResourceAsColor") private void initFileView(View baseView){
		
		touchPad = (TouchPad)baseView.findViewById(R.id.touch_ppt_pad);
		touchPad.setBackgroundResource(R.drawable.file_mouse_pad);
		touchPad.setOnMotionGestureListener(motionGestureListener);
		touchPad.setTouchMode(TouchPad.TouchMode.point);
	
		IconButton run = (IconButton)baseView.findViewById(R.id.icbt_ppt_first);
		run.setText(R.string.POWERPOINT_RUN);
		run.setImageResource(R.drawable.bt_ppt_run_icon);
		
		IconButton open = (IconButton)baseView.findViewById(R.id.icbt_ppt_second);
		open.setText(R.string.POWERPOINT_OPEN_FILE);
		open.setImageResource(R.drawable.bt_ppt_fileopen_icon);
		
		IconButton select = (IconButton)baseView.findViewById(R.id.icbt_ppt_third);
		select.setText(R.string.POWERPOINT_SELECT);
		select.setImageResource(R.drawable.bt_ppt_select_icon);
		
		int[] buttonIDs = new int[]{R.id.icbt_ppt_first, R.id.icbt_ppt_second, R.id.icbt_ppt_third, 0};
		for(int buttonIndex = 0;buttonIDs[buttonIndex] > 0;buttonIndex++){
			IconButton button = (IconButton)baseView.findViewById(buttonIDs[buttonIndex]);
			button.setOnClickListener(onFileClickListener);
			button.setTextSize(12);
			button.setTextColor(getResources().getColor(R.color.advanced_button_text));

		}
		
	}
	
	private TouchPad.onMotionGestureListener motionGestureListener = new TouchPad.onMotionGestureListener(){
		@Override
		public void onMotion(TouchPad.MotionGesture gesture) {
			// Swipes act only in SlideShow mode: left advances with NEXT and rigth goes back with
			// PREV, and other gestures are ignored.
			switch(gesture){
			case left:
				if(viewType == PowerPointControlType.SlideShow)
					sendCommand(RemoteCommand.Command.NEXT);
				break;
			case rigth:
				if(viewType == PowerPointControlType.SlideShow)
					sendCommand(RemoteCommand.Command.PREV);
				break;
			}
		}
		@Override
		public void onMouseMotion(TouchPad.MotionGesture gesture, float distanceX, float distanceY, boolean isMulti) {
			// Mouse gestures act only in File mode. A single-touch click sends a left click (1, 0)
			// and a multi-touch click sends a right click (0, 1). A multi-touch move scrolls by
			// distanceY, and a single-touch move moves the pointer by both distances.
			switch(gesture){
				case click:
					if(viewType == PowerPointControlType.File){
						if(isMulti){
							sendMouseClick(false, true);
						}
						else{
							sendMouseClick(true, false);
						}
					}
					break;
				case move:
					if(viewType == PowerPointControlType.File){
						if(isMulti){
							sendMouseWheel(distanceY);
						}
						else{
							sendMouseMove(distanceX, distanceY);
						}
					}
					break;
			}
		}
	};
	
	private View.OnClickListener onFileClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			switch(v.getId()){
			case R.id.icbt_ppt_first:
				sendCommand(RemoteCommand.Command.RUN);
				break;
			case R.id.icbt_ppt_second:
				// When file browsing is off, the host gets a plain OPEN. Otherwise a
				// FileBrowsingDialog lets the user pick a file, and fileSelectListener sends its
				// name with RUN.
				if(!PairingController.getInstance().isFileBrowsingEnabled()){
					sendCommand(RemoteCommand.Command.OPEN);
				}
				else{
					fileBrowsing();
				}
				break;
			case R.id.icbt_ppt_third:
				sendCommand(RemoteCommand.Command.ENTER);
				break;
			}
		}
	};
	
	protected void sendCommand(RemoteCommand.Command command){
		PairingController.getInstance().sendCommandWithTargetApp(command, targetApp);
	}
	
	protected void fileBrowsing(){
	
		FileBrowsingDialog fileBrowsingDialog = new FileBrowsingDialog(getActivity(), targetApp);

		fileBrowsingDialog.setFileSelectListener(fileSelectListener);
		fileBrowsingDialog.show();
	}
	
	/**
	 * Builds a RUN command for the target app that carries the selected file name as its one
	 * parameter, then closes the dialog that reported the choice.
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
	 * Distances are cast to int, which truncates toward zero: 3.7 becomes 3 and -0.9 becomes 0, so
	 * very small finger moves send a zero step.
	 */
	protected void sendMouseMove(float distanceX, float distanceY){
		GTDebugHelper.ELog("X " + distanceX + " Y " + distanceY);
		RemoteCommand mouseMove = new RemoteCommand();
		mouseMove.runCommand = RemoteCommand.Command.MOUSE_MOVE;
		mouseMove.addIntegerParam((int)distanceX);
		mouseMove.addIntegerParam((int)distanceY);
		mouseMove.targetApp = targetApp;
		PairingController.getInstance().sendRemoteCommand(mouseMove);
	}
	
	protected void sendMouseWheel(float distanceY){
		RemoteCommand mouseWheel = new RemoteCommand();
		mouseWheel.runCommand = RemoteCommand.Command.MOUSE_WHEEL;
		mouseWheel.addIntegerParam((int)distanceY);
		mouseWheel.targetApp = targetApp;
		PairingController.getInstance().sendRemoteCommand(mouseWheel);
	}
	
	/**
	 * Sends two integer flags in left, right order, each 1 when set and 0 otherwise.
	 */
	protected void sendMouseClick(boolean leftClick, boolean rightClick){
		RemoteCommand mouseClick = new RemoteCommand();
		mouseClick.runCommand = RemoteCommand.Command.MOUSE_CLICK;
		mouseClick.addIntegerParam(leftClick ? 1:0);
		mouseClick.addIntegerParam(rightClick ? 1:0);
		mouseClick.targetApp = targetApp;
		PairingController.getInstance().sendRemoteCommand(mouseClick);
	}

	protected void sendMouseMoveUDP(float distanceX, float distanceY){
		sendMouseMoveWithWheel(distanceX, distanceY, 0);
	}
	
	protected void sendMouseWheelUDP(float distanceY){
		sendMouseMoveWithWheel(0, 0, distanceY);
	}
	
	class MouseMoveInfo{
		public char[] header;
		public int x;
		public int y;
		public int wheel;
	}
	/**
	 * Serialises an int as four little-endian bytes, least significant first. For example, 5 gives
	 * 05 00 00 00 and -1 gives FF FF FF FF.
	 */
	protected byte[] int2Byte(int value){
		ByteBuffer buff = ByteBuffer.allocate(4);
		buff.order(ByteOrder.LITTLE_ENDIAN);
		buff.putInt(value);
		return buff.array();
	}
	/**
	 * Packs a 16-byte packet: bytes 0 to 3 hold the ASCII header MOUS, then x at 4 to 7, y at 8 to
	 * 11 and wheel at 12 to 15, each as a truncated little-endian int. Moves pass wheel 0, and
	 * wheel-only packets pass x and y as 0.
	 */
	protected void sendMouseMoveWithWheel(float distanceX, float distanceY, float wheel){
		byte[] header = new byte[]{'M','O','U','S'};
		byte[] buffer = new byte[16];
		System.arraycopy(header, 0, buffer, 0, header.length);
		byte[] content = int2Byte((int)distanceX);
		System.arraycopy(content, 0, buffer, header.length, content.length);
		content = int2Byte((int)distanceY);
		System.arraycopy(content, 0, buffer, header.length + content.length, content.length);
		content = int2Byte((int)wheel);
		System.arraycopy(content, 0, buffer, header.length + content.length * 2, content.length);
		
		sendUDPData(buffer, buffer.length);
	}
	
	/**
	 * Builds the same MOUSE_CLICK command as sendMouseClick and sends it through
	 * PairingController, not over the datagram socket.
	 */
	protected void sendMouseClickUDP(boolean leftClick, boolean rightClick){
		RemoteCommand mouseClick = new RemoteCommand();
		mouseClick.runCommand = RemoteCommand.Command.MOUSE_CLICK;
		mouseClick.addIntegerParam(leftClick ? 1:0);
		mouseClick.addIntegerParam(rightClick ? 1:0);
		mouseClick.targetApp = targetApp;
		PairingController.getInstance().sendRemoteCommand(mouseClick);
	}
	
	/**
	 * Looks up the server address from PairingController on every send. Any failure, such as an
	 * address that cannot be resolved, is printed and the packet is dropped.
	 */
	protected void sendUDPData(byte[] buffer, int dataSize){
		try {
			String ip = PairingController.getInstance().getServerIP();
			int serverPort = PairingController.getInstance().getServerPort();

			InetAddress serverAddress = InetAddress.getByName(ip);
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, serverAddress, serverPort);
			_mouseSocket.send(packet);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
