/*
 * Reads timed lyric lines into a list of SyncLyricManager.SyncEntry objects, one per sync element.
 * startElement reads the start attribute of a sync tag into _currSyncTime, and characters collects
 * the tag's text. endElement then pairs the trimmed text with that time and appends the entry.
 * startDocument must run first, because the tag lookup is built there.
 */
package com.fenmevik.remote.module.parser;

import com.fenmevik.remote.module.SyncLyricManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/***********************************************************************************************************************
 * <pre>
 * com.fenmevik.remote.module.parser.SyncLyricParserHandler
 * 	SyncLyric API 수신 결과 Parsing 지원.
 * </pre>
 */
public class SyncLyricParserHandler
	extends DefaultHandler
{
	/********************************************************************
	 * <pre>
	 * TagName
	 *	SyncLyric API 에서 사용 되는 Tag Name 정보.
	 * </pre>
	 */
	public static enum SyncLyricItemName
	{
		NONE( "" )
		, SYNC( "sync" )
		, START( "start" )
		;

		private String	_name	= null;


		private SyncLyricItemName(String name) {
			_name = name;
		}


		public String getName() {
			return _name;
		}
	}

	private SyncLyricItemName		_elementType	= SyncLyricItemName.NONE;
	private StringBuffer							_strBuffer		= null;
	private HashMap<String, SyncLyricItemName>	_elementList	= null;
	private HashMap<SyncLyricItemName, String>	_resultMap		= null;

	/**
	 * Start time of the open sync element, set in startElement and read in endElement for the same
	 * element.
	 */
	private int									_currSyncTime	= 0;


	public ArrayList<SyncLyricManager.SyncEntry> getSyncEntries()
	{
		return _syncEntries;
	}

	/**
	 * Null until the first sync element with text ends; entries keep document order.
	 */
	protected ArrayList<SyncLyricManager.SyncEntry> _syncEntries = null;


	/********************************************************************
	 * <pre>
	 * finalize
	 *	저장된 정보 Clear 및 instance reNew
	 * </pre>
	 * @throws Throwable
	 */
	@Override
	protected void finalize()
		throws Throwable
	{
		if( _resultMap != null ) _resultMap.clear();
		_resultMap = null;

		if( _elementList != null ) _elementList.clear();
		_elementList = null;

		_strBuffer = null;

		super.finalize();
	}


	/********************************************************************
	 * <pre>
	 * initElementList
	 *	elementList instance create & Data Setting.
	 * </pre>
	 */
	private void initElementList() {
		_elementList = new HashMap<String, SyncLyricItemName>();

		// Only sync is looked up as a tag; START names the attribute that carries the time, not an
		// element.
		_elementList.put( SyncLyricItemName.SYNC.getName(), SyncLyricItemName.SYNC );
	}


	@Override
	public void startDocument()
		throws SAXException
	{
		if( _elementList == null ) initElementList();

		if( _resultMap == null ) _resultMap = new HashMap<SyncLyricItemName, String>();

		super.startDocument();
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException
	{
		_elementType = _elementList.get( localName );

		_strBuffer = null;
		_strBuffer = new StringBuffer();

		if( _elementType == null ) {
			_elementType = SyncLyricItemName.NONE;
		}
		else {
			if( SyncLyricItemName.SYNC == _elementType ) {
				String syncTimeString = attributes.getValue( SyncLyricItemName.START.getName() );
				// A sync tag without a start attribute, or with a non-integer one, throws
				// NumberFormatException here, while start="1500" sets the time to 1500.
				_currSyncTime = Integer.parseInt( syncTimeString );
			}
			super.startElement( uri, localName, qName, attributes );
		}
	}


	@Override
	public void endElement(String uri, String localName, String qName)
	{

		if( _strBuffer != null && !_strBuffer.equals( "" ) && _elementType != SyncLyricItemName.NONE ) {
			String str_data = _strBuffer.toString();

			// Whitespace-only text adds no entry, so <sync start="1500"> </sync> is skipped.
			if( str_data.trim() == null || str_data.trim().length() <= 0 )
			{
				_elementType = SyncLyricItemName.NONE;
				_strBuffer = null;
				return;
			}

			str_data = str_data.trim();
			if( str_data == null || str_data.length() <= 0 ) return;

			if( SyncLyricItemName.SYNC == _elementType )
			{
				if( _syncEntries == null ) {
					_syncEntries = new ArrayList<SyncLyricManager.SyncEntry>();
				}

				// For <sync start="1500"> Hello </sync> this adds an entry with time 1500 and text
				// "Hello".
				_syncEntries.add( new SyncLyricManager.SyncEntry( _currSyncTime, str_data ) );
			}

		}

		// Clearing the buffer and the tag means whitespace between sync elements is never
		// collected.
		_strBuffer = null;
		_elementType = SyncLyricItemName.NONE;
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		if( _strBuffer != null ) _strBuffer.append( ch, start, length );
	}

}
