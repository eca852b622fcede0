/*
 * Collects the fields of an auth-key response from SAX callbacks into public fields that callers
 * read after parsing. startDocument builds a tag-name lookup from ItemName. startElement picks the
 * current tag and opens a fresh text buffer, characters appends to it, and endElement trims the
 * text and stores it in the field for that tag. startDocument must run before any element
 * callback, because the lookup is created there. The fields are never reset, so reusing an
 * instance keeps any values from an earlier document that the new one does not overwrite.
 */
package com.fenmevik.remote.module.parser;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/***********************************************************************************************************************
 * <pre>
 * com.fenmevik.remote.module.parser.AuthKeyParserHandler
 * AuthKeyRequest API 수신 결과 Parsing 지원.
 * </pre>
 */
public class AuthKeyParserHandler
	extends DefaultHandler
{
	/*******************************************************************************************************************
	 * <pre>
	 * TagName
	 * Server 연결을 위해서 사용되는 Auth 정보 API 에서 사용 되는 Tag Name 정보.
	 * </pre>
	 */
	public static enum ItemName {
		/**
		 * NONE marks any element missing from the lookup; it is left out of _elementList, so the
		 * empty name never matches a tag.
		 */
		NONE( "" )
		,
		RESULT_CODE( "resultcode" )
		,
		PC_GUID( "pcguid" )
		,
		MOBILE_GUID( "mobileguid" )
		,
		PC_IP( "pcip" )
		,
		PC_REMOTE_IP( "pcremoteip" )
		,
		PC_REMOTE_PORT( "pcremoteport" )
		,
		MOBILE_IP( "mobileip" )
		,
		LAST_UPDATE( "lastupdate" );
		private String	_name	= null;

		private ItemName(String name) {
			_name = name;
		}

		public String getName() {
			return _name;
		}

	}

	/**
	 * Tag of the element now open; it is reset to NONE after each end tag, so text outside a known
	 * element is ignored.
	 */
	private ItemName			_elementType	= ItemName.NONE;
	/**
	 * Text of the current element; it is null between an end tag and the next start tag, which
	 * drops the whitespace between elements.
	 */
	private StringBuffer		_strBuffer		= null;
	private HashMap<String,ItemName> _elementList = null;
	private HashMap<ItemName,String> _resultMap = null;


	public String				resultCode;		// Result code
	public String				pcGUID;			// PC GUID
	public String				mobileGUID;		// Mobile GUID
	public String				pcIP;			// PC IP
	public String				pcRemoteIP;		// PC Remote IP
	public int					pcRemotePort;		// PC Remote Port
	public String				mobileIP;		// Mobile IP
	public long					lastUpdate;		// Last Up date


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
		if( _resultMap != null ) _resultMap.clear();
		_resultMap = null;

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
		_elementList = new HashMap<String,ItemName>();

		ItemName[] items = ItemName.values();

		for( int i = 0; i < items.length; i++ ) {
			if( ItemName.NONE == items[i] ) continue;

			_elementList.put( items[i].getName(), items[i] );
		}
	}

	@Override
	public void startDocument()
		throws SAXException
	{
		if( _elementList == null ) initElementList();

		if( _resultMap == null ) _resultMap = new HashMap<ItemName,String>();

		super.startDocument();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException
	{
		// The lookup is by localName; a tag missing from the map yields null, which is turned into
		// NONE below.
		_elementType = _elementList.get( localName );

		_strBuffer = new StringBuffer();

		if( _elementType == null ) _elementType = ItemName.NONE;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		// Skips elements with no text, only whitespace, or an unrecognised tag, so an empty
		// <pcip/> leaves pcIP at its previous value.
		boolean isNullOrBlank = ( _strBuffer == null || _strBuffer.toString().trim().equals( "" ) || _elementType == ItemName.NONE );

		if( !isNullOrBlank ) {
			String dataString = _strBuffer.toString().trim();

			switch( _elementType ) {
				case RESULT_CODE :
					resultCode = dataString;

					break;

				case PC_GUID :
					pcGUID = dataString;

					break;

				case MOBILE_GUID :
					mobileGUID = dataString;

					break;

				case PC_IP :
					pcIP = dataString;

					break;

				case PC_REMOTE_IP :
					pcRemoteIP = dataString;
					break;

				case PC_REMOTE_PORT :
					// A non-numeric port such as "abc" throws NumberFormatException out of
					// endElement, while "8080" sets pcRemotePort to 8080.
					pcRemotePort = Integer.parseInt( dataString );
					break;

				case MOBILE_IP :
					mobileIP = dataString;
					break;

				case LAST_UPDATE :
					lastUpdate = Long.parseLong( dataString );
					break;

				default :

					break;
			}
		}

		_strBuffer = null;
		_elementType = ItemName.NONE;
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if( _strBuffer != null ) _strBuffer.append( ch, start, length );
	}
}
