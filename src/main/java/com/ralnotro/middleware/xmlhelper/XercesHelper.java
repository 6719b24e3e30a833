package com.ralnotro.middleware.xmlhelper;

public class XercesHelper {
	public static String makeCodeIdentifier(String prefix, String name) {
		// Example: prefix "k", name "fieldName" gives "K_FIELD_NAME".
		StringBuilder output = new StringBuilder(prefix.toUpperCase());
		int nameLength = name.length();
		for (int i = 0; i < nameLength; i++) {
			char chr = name.charAt(i);
			// the name after the prefix, and an upper case letter followed by a lower case one,
			// start a new word
            if (i == 0 || i < nameLength - 1 && Character.isUpperCase(chr) && Character.isLowerCase(name.charAt(i + 1))) {
            	// Skips the separator at the start and after one already there, so underscores
            	// never double.
            	if (output.length() != 0 && '_' != output.charAt(output.length() - 1)) {
            		output.append('_');
            	}
            }
			output.append(Character.toUpperCase(chr));
		}
		return output.toString();		
	}
	
	/**
	 * Example: "FieldName" gives "Field name"; only the first character stays upper case.
	 */
	public static String makeDescription(String name) {
		StringBuilder output = new StringBuilder();
		int nameLength = name.length();
		for (int i = 0; i < nameLength; i++) {
			char chr = name.charAt(i);
			// an upper case letter followed by a lower case one starts a new word
            if (i < nameLength - 1 && Character.isUpperCase(chr) && Character.isLowerCase(name.charAt(i + 1))) {
            	// Never adds a leading space or a second space in a row.
            	if (output.length() != 0 && ' ' != output.charAt(output.length() - 1)) {
            		output.append(' ');
            	}
            }
            if (0 != i) {
            	output.append(Character.toLowerCase(chr));
            } else {
            	output.append(Character.toUpperCase(chr));
            }
		}
		return output.toString();
	}
}
