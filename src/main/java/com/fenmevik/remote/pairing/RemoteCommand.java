/*
 * Defines the text format of remote-control messages and a mutable message object that builds and
 * parses it. A message body is a command word, the target app word and any parameters, joined by
 * ","; the sender appends "|" to end each message. getProtocolStringWithTargetApp escapes
 * parameters and joins the parts, and setCommandString splits a received body back into runCommand
 * and paramList. encodeParam and decodeParam escape "&", "|" and "," so a parameter value cannot
 * be read as a separator. The nested enums map wire words to constants and fall back to NONE when
 * a word is unknown.
 */
package com.fenmevik.remote.pairing;

import java.util.ArrayList;
import java.util.HashMap;

public class RemoteCommand {
	public static final int GOMREMOTE_VERSION = 10000;

	public static final String PARAMETER_SEPARATOR = ",";
	public static final String PROTOCOL_SEPARATOR = "|";
	
	/**
	 * All three escapes start with "&", which is why "&" itself is escaped too: encodeParam
	 * rewrites it first and decodeParam restores it first.
	 */
	public static final String ENCODED_AMPERSAND = "&&";
	public static final String ENCODED_PARAMETER_SEPARATOR = "&comma";
	public static final String ENCODED_PROTOCOL_SEPARATOR = "&vert";
	public static final String AMPERSAND = "&";
	
	public static final String REMOTE_HEADER_PROTOCOL = "COMM";
	public static final String REMOTE_HEADER_FILE = "FILE";
	public static final String REMOTE_HEADER_FILE_BROWSING = "BROW";
	
	public static final String ON = "on";
	public static final String OFF = "off";
	public static final String ALL = "all";
	public static final String SONG = "song";
	
	public static enum Command {
		NONE("")
		,LOGIN("login")
		,CHANGE_MODE("changemode")
				
		,GOMTV("gomtv")

		,GOM("gom")
		
		,RUN("run")
		,INSTALL("install")
		,LAUNCH("launch")
		,TERMINATE("terminate")
		
		,OPEN("open")
		,PLAY("play")
		,STOP("stop")
		,PAUSE("pause")
		
		,UP("up")
		,DOWN("down")
		,LEFT("left")
		,RIGHT("right")
		,ENTER("enter")
		,ESC("esc")
		,MUTE("mute")
		,STATE("state")
		,SETPOS("setpos")
		,FULLSCREEN("fullscreen")
		,ASPECT_RATIO("aspect_ratio")
		,HIDE("hide")
		
		,CAPTION_SYNC_FORWARD("caption_sync_forward")
		,CAPTION_SYNC_BACKWARD("caption_sync_backward")
		
		,CAPTION("caption")
		
		,SPEED_DOWN("speed_down")
		,SPEED_NORMAL("speed_normal")
		,SPEED_UP("speed_up")
		,PREV("prev")
		,NEXT("next")
		,CAPTURE("capture")
		,IMAGE("image")		
		
		,TWITTER("twitter")

		,VOLUMEUP("volume_up")
		,VOLUMEDOWN("volume_down")
		,FF("fast_forward")
		,REW("rewind")
		,ALBUMART("albumart")
		,PLAYLIST("playlist")
		
		,LYRICSYNC("lyric_sync")
		
		,PLAYASONGINLIST("play_a_song_in_list")
		,FOCUS("focus")
		,SETSHUFFLE("set_shuffle")
		,SETREPEAT("set_repeat")
		,SHUFFLE_REPEAT("shuffle_repeat")
		,SLIDESHOW("slideshow")
		,SLIDESHOW_NOW("slideshow_now")
		,MOUSE_MOVE("mouse_move")
		,MOUSE_WHEEL("mouse_wheel")
		,MOUSE_CLICK("mouse_click")
		,POWER_OFF("power_off")
		,SLEEP("sleep")
		,REBOOT("reboot")
		// timer
		,TIMER("timer")
		
		,WIDI("widi")
		,MONITOR("monitor")
		;
		
		private String _commandString;
		Command(String commandString)
		{
			_commandString = commandString;
		}
		
		public String getCommandString()
		{
			return _commandString;
		}
		
		/**
		 * Linear search over all constants; the first one whose word equals the argument wins,
		 * otherwise NONE, so "" also yields NONE. A null argument throws NullPointerException
		 * because equals is called on it.
		 */
		public static Command getCommandByString(String string)
		{
			Command returnCommand = NONE;
			Command[] values = Command.values();
			for (int i = 0; i < values.length; i++) {
				if (string.equals(values[i].getCommandString())) {
					returnCommand = values[i];
					break;
				}
			}
			return returnCommand;
		}
	}
	
	public static enum PlayState {
		NONE(0, "")
		,PLAY(1, "play")
		,PAUSE(2, "pause")
		,STOP(3, "stop")
		;
		private int _playState;
		private String _playStateString;
		
		PlayState(int playState, String playStateString) {
			_playState = playState;
			_playStateString = playStateString;
		}
		
		public int getState()
		{
			return _playState;
		}
		
		public String getStateString()
		{
			return _playStateString;
		}
		
		public static PlayState playStateOf(String string)
		{
			PlayState returnState = PlayState.NONE;
			PlayState[] states = values();
			for (int i = 0; i < states.length; i++) {
				if (string.equals(states[i].getStateString())) {
					returnState = states[i];
					break;
				}
			}
			return returnState;
		}
	}
	
	public static enum GomApp {
		NONE(0, "")
		,GOMPLAYER(1, "gomplayer")
		,GOMAUDIO(2, "gomaudio")
		,GOMREMOTE(3, "gomremote")
		,POWERPOINT(4, "powerpoint")
		;
		
		private int _appIndex;
		private String _appString;
		HashMap<String, Command>  _hashMap;
		GomApp(int appIndex, String appString)
		{
			_appIndex = appIndex;
			_appString = appString;
		}
		
		public int getIndex()
		{
			return _appIndex;
		}
		
		public String getString()
		{
			return _appString;
		}
		
		public static GomApp getAppByString(String string)
		{
			GomApp returnApp = NONE;
			GomApp[] values = GomApp.values();
			for (int i = 0; i < values.length; i++) {
				if (string.equals(values[i].getString())) {
					returnApp = values[i];
					break;
				}
			}
			return returnApp;
		}
	}
	
	public Command runCommand;

	/**
	 * Read by RemoteCommunicator.sendCommand as the app to address; setCommandString does not fill
	 * it from the received app token.
	 */
	public GomApp targetApp;
	public ArrayList<String> paramList = new ArrayList<String>();
	
	/**
	 * Builds the message body without the trailing "|", for the given app. runCommand must be set
	 * and the app given, or this throws. Example: PLAY, GOMPLAYER and params "1", "a|b" give
	 * "play,gomplayer,1,a&vertb".
	 */
	public String getProtocolStringWithTargetApp(GomApp targetApp)
	{
		String protocolString = new String();
		
		protocolString += String.format("%s", this.runCommand.getCommandString());
		protocolString += String.format("%s%s", PARAMETER_SEPARATOR, targetApp.getString());
		for( int i = 0; i < paramList.size(); i++ )
		{
			protocolString += String.format("%s%s", PARAMETER_SEPARATOR, encodeParam( paramList.get(i) ));
		}
		
		return protocolString;
	}
	
	public void setCommandString(String string)
	{
		// split drops trailing empty strings, so "play,gomplayer,1," yields three tokens and the
		// empty last parameter is lost; tokens.length is 0 only for a string made of nothing but
		// commas, such as ",,".
		String[] tokens = string.split(PARAMETER_SEPARATOR);
		if (tokens.length == 0) {
			runCommand = Command.NONE;
		}
		else {
			// Goes through the overridable instance method, so a subclass's command words are
			// recognised here. Example: "play,gomplayer,1,a&vertb" sets PLAY with params "1" and
			// "a|b".
			runCommand = this.getCommandByString(tokens[0]);
			// Parameters are read only for a recognised command. addParam appends, so parameters
			// left from an earlier call on the same object stay in front.
			if (runCommand != Command.NONE) {
				for (int i = 1; i < tokens.length; i++) {
					if (1 != i) { // token 1 holds the app name and is skipped
						addParam( decodeParam( tokens[i] ) );
					}
				}
			}
		}
	}
	
	/**
	 * Order matters: "&" is doubled before "|" and "," become "&vert" and "&comma", so the "&"
	 * those escapes add is not doubled again. Example: "a&b|c" becomes "a&&b|c", then
	 * "a&&b&vertc".
	 */
	protected String encodeParam(String param)
	{
		if( param.contains(AMPERSAND) ){
			param = param.replace(AMPERSAND, ENCODED_AMPERSAND);
		}
		
		if( param.contains(PROTOCOL_SEPARATOR) ){
			param = param.replace(PROTOCOL_SEPARATOR, ENCODED_PROTOCOL_SEPARATOR);
		}
		
		if( param.contains(PARAMETER_SEPARATOR) ){
			param = param.replace(PARAMETER_SEPARATOR, ENCODED_PARAMETER_SEPARATOR);
		}

		return param;
	}
	
	/**
	 * Reverses encodeParam, restoring "&&" first: "a&&b&vertc" becomes "a&b&vertc", then "a&b|c".
	 */
	protected String decodeParam(String param)
	{
		if( param.contains(ENCODED_AMPERSAND) ){
			param = param.replace(ENCODED_AMPERSAND, AMPERSAND);
		}
		
		if( param.contains(ENCODED_PROTOCOL_SEPARATOR) ){
			param = param.replace(ENCODED_PROTOCOL_SEPARATOR, PROTOCOL_SEPARATOR);
		}

		if( param.contains(ENCODED_PARAMETER_SEPARATOR) ){
			param = param.replace(ENCODED_PARAMETER_SEPARATOR, PARAMETER_SEPARATOR);
		}
		
		return param;
	}
	
	public void addParam(String param) 
	{
		paramList.add(param);
	}
	
	public void addIntegerParam(int param)
	{
		paramList.add( String.format("%d", param) );
	}
	
	/**
	 * Returns null for an index past the end; a negative index still reaches ArrayList.get and
	 * throws IndexOutOfBoundsException.
	 */
	public String getParam(int index)
	{
		if( index >= paramList.size() )
			return null;
		return paramList.get(index);
	}
	
	
	/**
	 * 오버라이딩할 메소드
	 */
	protected Command getCommandByString(String command) {
		return Command.getCommandByString(command);
	}

	protected GomApp getAppByString(String app) {
		return GomApp.getAppByString(app);
	}
}
