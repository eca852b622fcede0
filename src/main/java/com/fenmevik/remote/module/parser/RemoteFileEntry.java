/*
 * Holds one item from a parsed file list: its kind as a FileType with a fixed numeric code, and
 * its name.
 */
package com.fenmevik.remote.module.parser;

/***********************************************************************************************************************
 * <pre>
 * com.fenmevik.remote.module.parser.RemoteFileEntry
 * FileList에서 파싱된 파일 정보
 * </pre>
 */
public class RemoteFileEntry {
	public enum FileType {
		/**
		 * getFileType returns these codes; None (0) is never produced by FileListParserHandler.
		 */
		None( 0 ), File( 1 ), Folder( 2 ), Drive( 3 ), VideoFile( 4 ), AudioFile( 5 ), PPTFile( 6 );
		private int	_fileType	= 0;

		private FileType(int fileType) {
			_fileType = fileType;
		}

		public int getFileType() {
			return _fileType;
		}
	}


	public FileType		fileType;
	public String	fileName;


	public RemoteFileEntry() {

	}


	public RemoteFileEntry(FileType fileType, String fileName) {
		this.fileType = fileType;
		this.fileName = fileName;
	}
}
