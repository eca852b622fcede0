/*
 * Turns a file-list response into a root folder, an error code and an ordered list of
 * RemoteFileEntry objects, one per drive, folder or file element. The SAX callbacks share the
 * current tag and a text buffer. startElement picks the tag and opens the buffer, characters fills
 * it, and endElement trims the text and either stores a scalar or appends an entry of the matching
 * FileType. The lookup and the result list are both created on the first startDocument, so
 * getParsedItems returns null before parsing, and a second document on the same instance appends
 * to the same list.
 */
package com.fenmevik.remote.module.parser;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/***********************************************************************************************************************
 * <pre>
 * com.fenmevik.remote.module.parser.FileListParserHandler
 * FileList API 수신 결과 Parsing 지원.
 * </pre>
 */
public class FileListParserHandler
	extends DefaultHandler
{
	/*******************************************************************************************************************
	 * <pre>
	 * TagName
	 * FileList API 에서 사용 되는 Tag Name 정보.
	 * </pre>
	 */
	public static enum TagName {
		NONE( "" ),
		FILELISTREQUEST( "filelistrequest" ),
		FILELISTRESULT( "filelistresult" ),
		ROOTFOLDER( "rootfolder" ),
		FILELIST( "filelist" ),
		FOLDER( "folder" ),
		FILE( "file" ),
		VIDEOFILE( "videofile" ),
		AUDIOFILE( "audiofile" ),
		PPTFILE( "pptfile" ),
		DRIVE( "drive" ),
		ERRORCODE( "errorcode" );

		private String	_name	= null;

		private TagName(String name) {
			_name = name;
		}

		public String getName() {
			return _name;
		}

	}

	protected String _errorCode = null;
	protected String _rootFolder = null;
	protected ArrayList<RemoteFileEntry> _parsedItems = null;

	private TagName _elementType = TagName.NONE;
	private StringBuffer _strBuffer = null;
	private HashMap<String,TagName> _elementList = null;

	public String getErrorCode()
	{
		return _errorCode;
	}

	public String getRootFolder()
	{
		return _rootFolder;
	}

	public ArrayList<RemoteFileEntry> getParsedItems()
	{
		return _parsedItems;
	}

	/*******************************************************************************************************************
	 * <pre>
	 * finalize
	 * 저장된 정보 Clear 및 instance reNew
	 * </pre>
	 * 
	 * @throws Throwable
	 */
	@Override
	protected void finalize()
		throws Throwable
	{
		if( _elementList != null ) _elementList.clear();
		_elementList = null;

		_strBuffer = null;

		super.finalize();
	}

	/*******************************************************************************************************************
	 * <pre>
	 * initElementList
	 * elementList instance create & Data Setting.
	 * </pre>
	 */
	private void initElementList() {
		_elementList = new HashMap<String,TagName>();

		TagName[] items = TagName.values();

		for( int i = 0; i < items.length; i++ ) {
			// NONE is mapped as well, so an element whose localName is empty resolves to NONE
			// through the "" key.
			_elementList.put( items[i].getName(), items[i] );
		}

		_parsedItems = new ArrayList<RemoteFileEntry>();
	}

	@Override
	public void startDocument()
		throws SAXException
	{
		if( _elementList == null ) initElementList();

		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException
	{
		_elementType = _elementList.get( localName );

		_strBuffer = new StringBuffer();

		if( _elementType == null ) {
			_elementType = TagName.NONE;
		}
		else {
			// Forwarded to DefaultHandler only for known tags; the base implementation does
			// nothing.
			super.startElement( uri, localName, qName, attributes );
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		boolean isNullOrBlank = ( _strBuffer == null || _strBuffer.equals( "" ) || _elementType == TagName.NONE );

		if( !isNullOrBlank ) {
			// The text is trimmed, so "  Music " inside <folder> becomes a Folder entry named
			// "Music".
			String dataString = _strBuffer.toString().trim();

			switch( _elementType ) {

				case ERRORCODE :
					_errorCode = dataString;

					break;

				case ROOTFOLDER :
					_rootFolder = dataString;
					break;

				case DRIVE :
					// Entries are appended in document order, so the list mirrors the order of the
					// drive, folder and file elements in the response.
					_parsedItems.add( new RemoteFileEntry( RemoteFileEntry.FileType.Drive, dataString ) );
					break;

				case FOLDER :
					_parsedItems.add( new RemoteFileEntry( RemoteFileEntry.FileType.Folder, dataString ) );
					break;

				case FILE :
					_parsedItems.add( new RemoteFileEntry( RemoteFileEntry.FileType.File, dataString ) );
					break;

				case VIDEOFILE :
					_parsedItems.add( new RemoteFileEntry( RemoteFileEntry.FileType.VideoFile, dataString ) );
					break;

				case AUDIOFILE :
					_parsedItems.add( new RemoteFileEntry( RemoteFileEntry.FileType.AudioFile, dataString ) );
					break;

				case PPTFILE :
					_parsedItems.add( new RemoteFileEntry( RemoteFileEntry.FileType.PPTFile, dataString ) );
					break;

				default :

					break;
			}
		}

		// Clearing the buffer drops any text that arrives after this end tag, such as whitespace
		// before the next start tag.
		_strBuffer = null;
		_elementType = TagName.NONE;
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if( _strBuffer != null ) _strBuffer.append( ch, start, length );
	}
}
