package com.fenmevik.remote.view.subcontrol.snapshot;

/**
 * A snapshot saved in the app's files, and its thumb beside it.
 */
public class SnapshotItem {

	private final String _fileName;

	public SnapshotItem(String fileName) {
		_fileName = fileName;
	}

	public String getOriginPath() {
		return _fileName;
	}

	public String getThumbImagePath() {
		return _fileName + ".thumb";
	}
}
