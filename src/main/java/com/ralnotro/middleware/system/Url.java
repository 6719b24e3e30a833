package com.ralnotro.middleware.system;

import com.ralnotro.middleware.StatusCode;

import java.util.HashMap;
import java.util.Map;

public class Url 
{

	private String protocol; //protocol for the url
	private String location; //location for the url
	private String path; //path for the url
	private int port; //port for the url
	private Map<String, String> parameterMap = new HashMap<String,String>(); //map of key, value pairs for the parameters

	static final String protocolSeparator = "://";
	static final int protocolSeparatorLength = protocolSeparator.length();
	static final char locationDelimiter = '/';

	static final String parameterDelimiters = ",?;&";
	static final String valueDelimiters = "=:";

	@Override
	public String toString() {
		
		return this.getLocation() + ":" + this.getPort();
	}

	public StatusCode parse(final String url) 
	{
		int position = -1; 
		int endPosition = -1;
		int nextPosition = -1;
		String thisParameter;
		String fixedString = "";
		String parameterString = "";

		protocol = "";
		location = "";
		path = "";
		parameterMap.clear();

		// Look for the url delimiters
		endPosition = indexOfParameterDelimiter( url, 0 );

		if( -1 != endPosition ) {
			fixedString     = url.substring( 0, endPosition );
			parameterString = url.substring( endPosition + 1 );

		} else {
			fixedString     = url;
		}

		// skip the white spaces at the beginning
		position = 0;

		while( position < fixedString.length() ) 
		{
			final char c = fixedString.charAt( position );

			// If not one of the whitespace characters break
			if( c != ' ' && c != '\t' ) {
				break;
			}

			++position;
		}

		// Leading spaces and tabs are skipped before the protocol; trailing whitespace is kept.
		endPosition = fixedString.indexOf( Url.protocolSeparator, position );

		if( -1 == endPosition ) {
			return StatusCode.STATUS_CODE_INVALID_FORMAT;
		}

		protocol = fixedString.substring( position, endPosition );

		if( 0 == protocol.length() ) {

			return StatusCode.STATUS_CODE_INVALID_FORMAT;
		}

		position = endPosition + protocolSeparatorLength;    

		endPosition = fixedString.indexOf( locationDelimiter, position );
		if( -1 == endPosition ) 
		{
			String locationAndPort = fixedString.substring( position );
			int portDelimiter = locationAndPort.indexOf(':');

			if( portDelimiter != -1 ) {

				location = locationAndPort.substring(0, portDelimiter);
				// A non-numeric port throws NumberFormatException rather than returning a status;
				// with no port the previous value stays.
				this.port = Integer.parseInt( locationAndPort.substring(portDelimiter + 1));

			} else {

				location = locationAndPort;
			}

		} else {
			String locationAndPort = fixedString.substring(position,endPosition);
			int portDelimiter = locationAndPort.indexOf(':');

			if(portDelimiter != -1) {

				location = locationAndPort.substring(0, portDelimiter);
				this.port = Integer.parseInt(locationAndPort.substring(portDelimiter + 1));

			} else {

				location = locationAndPort;
			}

			position = endPosition;
			path     = fixedString.substring( position ); 
		}

		if( 0 == parameterString.length() )
		{
			return StatusCode.STATUS_CODE_SUCCESS;
		}

		position = 0;
		nextPosition = 0;

		// Each parameter ends at the next delimiter; empty pieces such as from "a;;b" are skipped,
		// and a repeated key keeps the last value.
		while( -1 != nextPosition ) 
		{
			position = nextPosition;

			endPosition = indexOfParameterDelimiter( parameterString, position );

			if( -1 == endPosition ){
				
				thisParameter = parameterString.substring( position );
				nextPosition = -1;
			} else {
				
				thisParameter = parameterString.substring( position, endPosition );
				nextPosition = endPosition + 1;
			}

			if( thisParameter.length() > 0 ) {

				parseParameter( thisParameter, parameterMap );
			}   
		}

		return StatusCode.STATUS_CODE_SUCCESS;
	}

	/**
	 * Returns the position of the earliest parameter delimiter at or after from, or -1.
	 */
	private static int indexOfParameterDelimiter( final String text, final int from )
	{
		int endPosition = -1;

		for( int i=0; i < parameterDelimiters.length(); ++i )
		{
			final int delimiterPosition = text.indexOf( parameterDelimiters.charAt(i), from );

			if( delimiterPosition != -1 && ( endPosition == -1 || delimiterPosition < endPosition ) ) {
				endPosition = delimiterPosition;
			}
		}

		return endPosition;
	}

	/**
	 * Splits at '=' when present, else at ':'; a parameter without either maps to an empty value.
	 */
	private void parseParameter( final String parameterString, Map<String, String> parameterMap) 
	{
		String value = "";
		int position = -1;

		// Check for the delimiters
		for( int i=0; i < Url.valueDelimiters.length(); ++i )
		{
			position = parameterString.indexOf( Url.valueDelimiters.charAt(i) );
			
			if(position != -1) {
				break;
			}
		}

		if( -1 == position ){

			parameterMap.put( parameterString, value );
			return;
		}

		final String parameter = parameterString.substring( 0, position );
		value = parameterString.substring( position + 1 );

		parameterMap.put( parameter, value );
	}

	/**
	 * Returns the location for the url.
	 * 
	 * @return	the location.
	 */
	public String getLocation() 
	{
		return location;
	}

	/**
	 * Returns the parameter map for the url.
	 * 
	 * @return	the parameterMap.
	 */
	public Map<String, String> getParameterMap() 
	{
		return parameterMap;
	}

	/**
	 * Returns the path for the url.
	 * 
	 * @return	the path.
	 */
	public String getPath() 
	{
		return path;
	}

	/**
	 * Returns the protocol for the url.
	 * 
	 * @return	the protocol.
	 */
	public String getProtocol() 
	{
		return protocol;
	}

	public int getPort() 
	{
		return this.port;
	}
}
