/*
 * Pairs each custom feature with a number, and intToType maps a number back: 3 gives WiDi, while 0
 * or any unmatched number, such as 7, gives None.
 */
package com.fenmevik.remote.view.setting;

public enum GomPlayerCustomType {
	Snapshot(1), GomTV(2), WiDi(3), MultiScreen(4), None(0);
	
	private int _type = 0;
	
	GomPlayerCustomType(int typeNumber) {
		_type = typeNumber;
	}
	
	public int getType() {
		return _type;
	}
	
	public static GomPlayerCustomType intToType(int type) {
		return (type == Snapshot.getType() ? Snapshot :
					type == GomTV.getType() ? GomTV :
						type == WiDi.getType() ? WiDi :
							type == MultiScreen.getType() ? MultiScreen : None);
	}
}
