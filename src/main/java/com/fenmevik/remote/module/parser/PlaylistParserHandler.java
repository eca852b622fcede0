/*
 * Builds one PlaylistGroup from the elements inside a single playlist block, driven by a parent
 * handler that forwards SAX callbacks to it. An entry tag starts a new PlaylistEntry held in
 * buf_entry. Ref and duration tags fill its path and duration from attributes, display text
 * becomes its title, and the closing entry tag adds it to the group. The closing playlist tag only
 * raises the end-of-block flag that the parent checks before collecting the group. The tag lookup
 * is built in the constructor because the parent never forwards startDocument to this handler.
 */
package com.fenmevik.remote.module.parser;

import com.fenmevik.remote.view.subcontrol.playlist.PlaylistEntry;
import com.fenmevik.remote.view.subcontrol.playlist.PlaylistGroup;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PlaylistParserHandler
	extends BaseParserHandler
{
	public static enum PlaylistItemNames
	{
		PlayList( "playlist" )
		, Entry( "entry" )
		, Display( "display" )
		, Ref( "ref" )
		, Duration( "duration" )
		, Tag( "tag" )
		, NONE( null );

		private String	strName	= null;


		private PlaylistItemNames(String name) {
			strName = name;
		}


		public String getName() {
			return strName;
		}
	};

	private enum PlaylistItemAttributes
	{
		href( "href" )
		, value( "value" )
		, album( "album" )
		, track( "track" )
		, NONE( null );

		private String	strName	= null;


		private PlaylistItemAttributes(String name) {
			strName = name;
		}


		public String getName() {
			return strName;
		}
	};

	private PlaylistItemNames	elementType		= PlaylistItemNames.NONE;
	private StringBuffer		strBuffer		= null;
	private HashMap<String, PlaylistItemNames>		elementList		= null;
	private PlaylistGroup				playListGroup	= null;

	/**
	 * The entry under construction; ref and duration tags assume one exists, so either tag
	 * appearing before any entry throws NullPointerException.
	 */
	private PlaylistEntry				buf_entry		= null;


	public PlaylistParserHandler(String name, String select) {
		playListGroup = new PlaylistGroup( name, select );
		initElementList();
	}


	@Override
	protected void finalize()
		throws Throwable
	{
		if( elementList != null ) elementList.clear();
		elementList = null;
		strBuffer = null;

		super.finalize();
	}


	public PlaylistGroup getPlaylistGroup()
	{
		return playListGroup;
	}


	private void initElementList() {
		elementList = new HashMap<String, PlaylistItemNames>();

		elementList.put( PlaylistItemNames.Entry.getName(), PlaylistItemNames.Entry );
		elementList.put( PlaylistItemNames.Display.getName(), PlaylistItemNames.Display );
		elementList.put( PlaylistItemNames.Tag.getName(), PlaylistItemNames.Tag );
		elementList.put( PlaylistItemNames.Ref.getName(), PlaylistItemNames.Ref );
		elementList.put( PlaylistItemNames.Duration.getName(), PlaylistItemNames.Duration );
		elementList.put( PlaylistItemNames.PlayList.getName(), PlaylistItemNames.PlayList );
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
			this.elementType = this.elementList.get( localName );
			this.strBuffer = null;
			this.strBuffer = new StringBuffer();

			if( this.elementType == null )
			{
				this.elementType = PlaylistItemNames.NONE;
			}
			else
			{
				switch( this.elementType )
				{
					case Entry :
						this.buf_entry = new PlaylistEntry();
						break;

					case Duration :
						// The duration comes from the value attribute and the path from href
						// rather than from element text, so these tags need no endElement
						// handling.
						this.buf_entry.setDuration( attributes.getValue( PlaylistItemAttributes.value.getName() ) );
						break;

					case Ref :
						this.buf_entry.setPath( attributes.getValue( PlaylistItemAttributes.href.getName() ) );
						break;

					default :
						break;
				}
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if( localName.equals( PlaylistItemNames.PlayList.getName() ) )
		{
			setEndOfBlock();
		}
		else
		{
			try
			{
				if( localName.equals( PlaylistItemNames.Entry.getName() ) )
				{
					if( this.playListGroup != null )
					{
						this.playListGroup.addEntry( this.buf_entry );
					}
					// Returning inside try still runs the finally block, which clears the buffer
					// and the tag.
					return;
				}

				if( (this.elementType == PlaylistItemNames.NONE) || (this.buf_entry == null) ) return;

				// Missing or whitespace-only text makes StringBufToString return null, so an empty
				// <display/> leaves the title unset.
				String str_data = StringBufToString( this.strBuffer );

				if( str_data == null ) return;

				switch( this.elementType )
				{
					case Display :
						this.buf_entry.setTitle( str_data );
						break;

					default :
						break;
				}
			}
			finally
			{
				this.strBuffer = null;
				this.elementType = PlaylistItemNames.NONE;
			}
		}
	}


	@Override
	public void characters(char[] ch, int start, int length)
	{
		if( strBuffer != null ) strBuffer.append( ch, start, length );
	}


	/**
	 * Returns the trimmed text, or null for a null buffer or one holding only whitespace; "  Song
	 * A " followed by a newline gives "Song A".
	 */
	private String StringBufToString(StringBuffer buf)
	{
		String str_buf;

		if( buf != null )
		{
			str_buf = buf.toString();

			if( str_buf == null || str_buf.trim() == null || str_buf.trim().length() <= 0 )
			{
				str_buf = null;
			}
			else
			{
				str_buf = str_buf.trim();
			}
		}
		else
		{
			str_buf = null;
		}

		return str_buf;
	}
}
