/*
 * Renders a byte buffer as text for debugging: bufferToHexDumpString builds offset, hex and
 * printable columns per line, and bufferToHexDumpStringSimple prints each byte as 0x-prefixed hex.
 * Both return an empty string when bytesPerLine is 0, before any division by it.
 */
package com.ralnotro.middleware.misc;

public class DebugUtils {
	
	public static String bufferToHexDumpString(byte[] buffer,
			int bufferLength,
			int bytesPerLine) {
		int spaceByteCount = 4;
		char unprintableCharacter = '.';
		
		if (0 == bytesPerLine) {
			return "";
		}
		
		// Two hex digits per byte plus one space per group of four: 16 bytes per line gives 32 + 4
		// = 36.
		int maxHexWidth = ((bytesPerLine * 2) + ((bytesPerLine + spaceByteCount - 1) / spaceByteCount));
		
		// Ceiling division: 20 bytes at 16 per line gives 2 lines.
		int lineCount = (bufferLength + (bytesPerLine - 1)) / bytesPerLine;
		int charPos = 0;
		int bytesLeft = bufferLength;

		StringBuilder outputString = new StringBuilder();

		for (int i = 0; i < lineCount; i++) {
			int bytesThisLine = Math.min(bytesLeft, bytesPerLine);
			StringBuilder hexBuff = new StringBuilder();
			StringBuilder textBuff = new StringBuilder();
			for (int j = 0; j < bytesThisLine; j++) {

				// %x on a Byte prints a negative byte in its unsigned two-digit form.
				hexBuff.append(String.format("%s%02x", (0 == j % spaceByteCount) ? " " : "", buffer[charPos]));
				// Bytes that are not defined characters, and control characters, are shown as a dot.
				textBuff.append(String.format("%c", (Character.isDefined(buffer[charPos]) && !Character.isISOControl(buffer[charPos])) ? buffer[charPos] : unprintableCharacter));

				charPos++;
				bytesLeft--;
			}

			// The hex column is padded and cut to maxHexWidth so the text column lines up even on
			// a short last line.
			String line = String.format("0x%08x:   %-" + maxHexWidth + "." + maxHexWidth + "s    %s", i * bytesPerLine, hexBuff, textBuff);
			outputString.append(line);
	        outputString.append("\n");
		}

		return outputString.toString();
	}
   

	public static String bufferToHexDumpStringSimple(byte[] buffer,
			                                         int bufferLength, 
			                                         int bytesPerLine) {
		if (0 == bytesPerLine) {
			return "";
		}

   		 StringBuilder outputString = new StringBuilder();
		 for (int i = 0; i < bufferLength; i++) {
	    	 outputString.append(String.format("0x%02x ", 0xff & buffer[i]));
	         // A newline follows each full line only, so a partial last line ends without one.
	         if ((i+1) % bytesPerLine == 0) {
	        	 outputString.append("\n");
	         }
		 }
		 return outputString.toString();
   }
}
