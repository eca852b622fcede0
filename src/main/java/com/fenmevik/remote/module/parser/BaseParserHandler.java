package com.fenmevik.remote.module.parser;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base for handlers that hand a nested block to a child handler. While a child is set, events go
 * to it until it flags the end of its block.
 */
public class BaseParserHandler
	extends DefaultHandler
{
	protected enum ResultCode {
		PROCESSED
		,
		NOT_PROCESSED
		,
		ELEMENT_ENDED
	}

	/**
	 * Set once and never cleared, so an instance covers a single block.
	 */
	private boolean						_endOfBlock		= false;
	private BaseParserHandler	_currentHandler	= null;


	public boolean endOfBlock()
	{
		return _endOfBlock;
	}

	public void setEndOfBlock()
	{
		_endOfBlock = true;
	}

	public BaseParserHandler getCurrentHandler()
	{
		return _currentHandler;
	}

	public void setCurrentHandler(BaseParserHandler handler)
	{
		_currentHandler = handler;
	}

	/*******************************************************************************************************************
	 * <pre>
	 * preEndElement
	 * 현재 하위 handler 가 있으면 endElement 를 위임하고, 하위 block 이 끝났으면 ELEMENT_ENDED 를 반환.
	 * </pre>
	 * 
	 * @param uri
	 * @param localName
	 * @param qName
	 * @return
	 */
	protected ResultCode preEndElement(String uri, String localName, String qName)
	{
		BaseParserHandler handler = getCurrentHandler();

		ResultCode resultCode;

		// ELEMENT_ENDED tells the caller to collect the child's result and clear the child.
		// PROCESSED means the child consumed the event.
		if( handler != null ) {
			try {
				handler.endElement( uri, localName, qName );

				if( handler.endOfBlock() ) {
					resultCode = ResultCode.ELEMENT_ENDED;
				}
				else {
					resultCode = ResultCode.PROCESSED;
				}
			}
			catch( SAXException e ) {
				e.printStackTrace();
				resultCode = ResultCode.PROCESSED;
			}
		}
		else {
			// NOT_PROCESSED means no child is active and the caller handles the event itself.
			resultCode = ResultCode.NOT_PROCESSED;
		}

		return resultCode;
	}

	/*******************************************************************************************************************
	 * <pre>
	 * preCharacters
	 * 현재 하위 handler 가 있으면 characters 를 위임.
	 * </pre>
	 * 
	 * @param ch
	 * @param start
	 * @param length
	 * @return
	 */
	protected ResultCode preCharacters(char[] ch, int start, int length)
	{
		BaseParserHandler handler = getCurrentHandler();

		ResultCode resultCode;

		if( handler != null ) {
			try {
				handler.characters( ch, start, length );

				resultCode = ResultCode.PROCESSED;
			}
			catch( SAXException e ) {
				e.printStackTrace();
				resultCode = ResultCode.PROCESSED;
			}
		}
		else {
			resultCode = ResultCode.NOT_PROCESSED;
		}

		return resultCode;
	}

}
