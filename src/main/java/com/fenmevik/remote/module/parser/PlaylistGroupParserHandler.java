/*
 * Parses a document holding several playlist blocks into a list of PlaylistGroup objects, handing
 * each block to a nested PlaylistParserHandler. While a child is set as the current handler,
 * start, end and character callbacks are forwarded to it. When the child reports that its block
 * has ended, its group is appended and the current handler is cleared, so the next block gets a
 * fresh child. startDocument must run first, because the tag lookup is built there.
 */
package com.fenmevik.remote.module.parser;

import com.fenmevik.remote.view.subcontrol.playlist.PlaylistGroup;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PlaylistGroupParserHandler
	extends BaseParserHandler
{
	public static enum PlaylistGroupItemNames {
		PlayList( "playlist" ), NONE( null );
		private String	strName	= null;

		private PlaylistGroupItemNames(String name) {
			strName = name;
		}

		public String getName() {
			return strName;
		}
	};

	private enum PlaylistGroupAttributes {
		name( "name" ), select( "select" ), NONE( null );
		private String	strName	= null;

		private PlaylistGroupAttributes(String name) {
			strName = name;
		}

		public String getName() {
			return strName;
		}
	};

	private PlaylistGroupItemNames						elementType	= PlaylistGroupItemNames.NONE;
	private StringBuffer									strBuffer		= null;
	private HashMap<String, PlaylistGroupItemNames>			elementList	= null;
	/**
	 * Stays null until the first playlist block closes, so getPlaylistGroup returns null for a
	 * document without one.
	 */
	private ArrayList<PlaylistGroup> groups = null;

	@Override
	protected void finalize()
		throws Throwable
	{
		if( elementList != null ) elementList.clear();
		elementList = null;
		strBuffer = null;

		super.finalize();
	}


	public ArrayList<PlaylistGroup> getPlaylistGroup()
	{
		return groups;
	}


	private void initElementList() {
		elementList = new HashMap<String, PlaylistGroupItemNames>();

		elementList.put( PlaylistGroupItemNames.PlayList.getName(), PlaylistGroupItemNames.PlayList );
	}


	@Override
	public void startDocument()
		throws SAXException
	{
		if( elementList == null ) initElementList();

		super.startDocument();
	}


	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException
	{
		BaseParserHandler handler = getCurrentHandler();

		if( handler != null )
		{
			try {
				handler.startElement( uri, localName, qName, attributes );
			}
			catch( SAXException e ) {
				e.printStackTrace();
			}
		}
		else
		{
			// Only playlist is in the lookup, so every other tag outside a block becomes NONE and
			// is ignored.
			this.elementType = this.elementList.get( localName );
			this.strBuffer = null;
			this.strBuffer = new StringBuffer();

			if( this.elementType == null )
			{
				this.elementType = PlaylistGroupItemNames.NONE;
			}
			else
			{
				if( this.elementType == PlaylistGroupItemNames.PlayList )
				{
					// 각 playlist 블록은 하위 handler 가 처리
					String name = attributes.getValue( PlaylistGroupAttributes.name.getName() );
					String select = attributes.getValue( PlaylistGroupAttributes.select.getName() );
					// The child never sees this opening tag; it receives the nested elements and
					// the matching closing tag, which sets its end-of-block flag.
					setCurrentHandler( new PlaylistParserHandler(name, select) );
				}
			}
		}
	}


	@Override
	public void endElement(String uri, String localName, String qName)
	{
		BaseParserHandler.ResultCode resultCode = super.preEndElement( uri, localName, qName );

		// PROCESSED means the child handled a nested end tag and NOT_PROCESSED means no block is
		// open, so only ELEMENT_ENDED collects a group.
		if( BaseParserHandler.ResultCode.PROCESSED != resultCode )
		{
			if( BaseParserHandler.ResultCode.ELEMENT_ENDED == resultCode )
			{
				if( localName.equals( PlaylistGroupItemNames.PlayList.getName() ) )
				{
					PlaylistParserHandler listparserHandler = (PlaylistParserHandler) getCurrentHandler();

					if( this.groups == null )
					{
						this.groups = new ArrayList<PlaylistGroup>();
					}

					this.groups.add( listparserHandler.getPlaylistGroup() );

					setCurrentHandler( null );
				}
			}
		}
	}


	@Override
	public void characters(char[] chars, int start, int length)
	{
		if( BaseParserHandler.ResultCode.PROCESSED != super.preCharacters( chars, start, length ) )
		{
			if( strBuffer != null ) this.strBuffer.append( chars, start, length );
		}
	}
}
