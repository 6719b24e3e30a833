/*
 * Parses a pattern of at most two parts and tests strings against it. initialize fills the parts:
 * literal text runs until an unescaped '*', which marks the part as wildcard and closes it, or
 * until a '~(...)' group, which becomes a part of its own whose text must not occur; a backslash
 * before '*' or '~' makes it literal. isMatch then walks the parts left to right, moving an offset
 * through the string.
 */
package com.ralnotro.middleware.misc;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MiddlewareException;

public class SimplePattern implements Comparable<SimplePattern> {
    public static final char ESCAPE_CHAR = '\\';
    public static final char NOT_CHAR = '~';
    public static final char NOT_START_CHAR = '(';
    public static final char NOT_END_CHAR = ')';
    public static final char WILDCARD_CHAR = '*';

    /**
     * Fixed at two parts; initialize rejects any pattern that would need a third.
     */
    private static final int NUMBER_OF_PARTS = 2;

    private String patternString;

    public class Part {
        private StringBuffer stringBuffer = new StringBuffer();
        private boolean isWildcardMatch = false;
        private boolean isNotMatch = false;

        public StringBuffer getStringBuffer() {
            return stringBuffer;
        }

        public String getString() {
            return stringBuffer.toString();
        }

        public boolean isWildcardMatch() {
            return isWildcardMatch;
        }

        public void setIsWildcardMatch(boolean isWildcardMatch) {
            this.isWildcardMatch = isWildcardMatch;
        }

        public boolean isNotMatch() {
            return isNotMatch;
        }

        public void setIsNotMatch(boolean isNotMatch) {
            this.isNotMatch = isNotMatch;
        }

        /**
         * reset swaps in a new buffer rather than clearing the old one, so a buffer obtained
         * earlier from getStringBuffer keeps its old text.
         */
        public void reset() {
            stringBuffer = new StringBuffer();
            isWildcardMatch = false;
            isNotMatch = false;
        }
    }

    private Part [] parts;

    /**
     * True only when the pattern ends in an unescaped '*'; it is set from lastPartOffset, which
     * only the wildcard branch moves.
     */
    private boolean hasTrailingWildcard;
    /**
     * False when the pattern has no unescaped '*' and no '~(...)' group; isMatch then tests plain
     * equality with parts[0].
     */
    private boolean isPattern;

    /**
     * This form leaves isPattern false and patternString null until initialize is called.
     */
    public SimplePattern () {
        parts = new Part [NUMBER_OF_PARTS];
        for (int i=0; i<NUMBER_OF_PARTS; i++) {
            parts[i] = new Part ();
        }
    }

    public SimplePattern (String pattern)  throws MiddlewareException {
        parts = new Part [NUMBER_OF_PARTS];
        for (int i=0; i<NUMBER_OF_PARTS; i++) {
            parts[i] = new Part ();
        }

        initialize(pattern);
    }


    public  void initialize(String pattern) throws MiddlewareException {
        int length = pattern.length();
        int lastPartOffset = 0;
        int partIndex = 0;

        isPattern = true;

        if (0 == length) {
            throw new  MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
        }

        // Parts are reset on each call, so one instance can be initialized again with a new
        // pattern.
        for (int i=0; i<NUMBER_OF_PARTS; i++) {
            parts[i].reset();
        }
        for (int i=0; i<length; i++) {
            // Reached when characters follow a second closed part, e.g. "a*b*c" throws at 'c'
            // while "a*b*" parses.
            if (partIndex >= NUMBER_OF_PARTS) {
                throw new  MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
            }

            if (WILDCARD_CHAR == pattern.charAt(i)) {
                if (( i > 0) &&
                        (ESCAPE_CHAR == pattern.charAt(i-1))) {
                    // escaped: replace the preceding escape character with the literal
                    parts[partIndex].getStringBuffer().setCharAt(parts[partIndex].getStringBuffer().length() - 1, pattern.charAt(i));
                } else {
                    // An unescaped '*' closes the current part as wildcard; lastPartOffset records
                    // the position after it, so a '*' at the very end sets hasTrailingWildcard.
                    parts[partIndex].setIsWildcardMatch(true);
                    partIndex++;
                    lastPartOffset = i+1;
                }
            } else if (NOT_CHAR == pattern.charAt(i)) {
                if ((i > 0) &&
                        (ESCAPE_CHAR == pattern.charAt(i-1))) {
                    parts[partIndex].getStringBuffer().setCharAt(parts[partIndex].getStringBuffer().length() - 1, pattern.charAt(i));
                } else {
                    // A '~' must be followed by '(' or the pattern is rejected, so "a~b" throws.
                    if (!((i + 1 < length) &&
                            (NOT_START_CHAR == pattern.charAt(i+1)))) {
                        throw new  MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
                    } else {
                        // Text gathered before the group becomes its own plain part, e.g.
                        // "abc~(x)" gives parts "abc" and not-"x"; with no text yet the group
                        // takes the current part.
                        if (0 != parts[partIndex].getStringBuffer().length()) {
                            partIndex++;
                        }
                        if (partIndex >= NUMBER_OF_PARTS) {
                            throw new  MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
                        }
                        // Skips '~' and '(' so collection starts inside the group; backslashes are
                        // not interpreted there, and the loop's own increment later steps over
                        // ')'.
                        i+=2; 
                        while (i < length) {
                            if (NOT_END_CHAR == pattern.charAt(i)) {
                                break;
                            }
                            parts[partIndex].getStringBuffer().append(pattern.charAt(i));
                            i++;
                        }

                        // Running off the end with no ')' leaves i equal to length.
                        if (i >= length) {
                            throw new  MiddlewareException(StatusCode.STATUS_CODE_INVALID_FORMAT);
                        }

                        parts[partIndex].setIsNotMatch(true);
                        partIndex++;
                    }
                }
            } else {
                parts[partIndex].getStringBuffer().append(pattern.charAt(i));
            }
        }

        // No part was closed, so the whole pattern is a literal in parts[0] with escapes resolved:
        // "a\*b" becomes "a*b".
        if (0 == partIndex) {
            isPattern = false;
        }

        hasTrailingWildcard = (lastPartOffset == length);
        this.patternString = pattern;
    }


    /**
     * fromPart names the first part to test; the text of earlier parts is only added to the start
     * offset, as though those parts matched at the start of str.
     */
    public boolean isMatch (String str,
            int fromPart) {
        if (!isPattern) {
            return str.equals(parts[0].getString());
        }

        int length = str.length();
        int startOffset = 0;

        for (int i=0; i<NUMBER_OF_PARTS; i++) {
            Part currentPart = parts[i];
            int partLength = currentPart.getString().length();

            if (i < fromPart) {
                startOffset+=partLength;
            } else  {
                // Parts with no text that are not groups, such as the empty part before a leading
                // '*', are skipped.
                if (currentPart.isNotMatch() ||
                        (0 != partLength)) {
                    // The last part is anchored to the end of str when the pattern does not end in
                    // '*'.
                    if ((i == NUMBER_OF_PARTS -1) &&
                            (!hasTrailingWildcard)) { 
                        if (!currentPart.isNotMatch()) {
                            // The room check stops overlap with the first part: "abc*cde" rejects
                            // "abcde", since only two characters follow "abc" although the string
                            // ends with "cde".
                            if ((length - startOffset) < partLength) {
                                return false;
                            }
                            return str.endsWith(currentPart.getString());
                        }

                        // A not-text longer than what remains cannot occur in it, so the string
                        // matches.
                        if ((length - startOffset) < partLength) {
                            return true;
                        }

                        // After a wildcard or another group the not-text only has to be absent
                        // from the end, e.g. "*~(.tmp)" rejects "a.tmp".
                        if (parts[i-1].isWildcardMatch() ||
                                parts[i-1].isNotMatch()) {
                            return !str.endsWith(currentPart.getString());
                        }    
                        // After a plain literal, regionMatches over the whole remaining length
                        // succeeds only when the remainder equals the not-text exactly, so
                        // "abc~(x)" rejects "abcx" but accepts "abcy" and "abcxx".
                        return !str.regionMatches(startOffset, currentPart.getString(), 0, length - startOffset);
                    } else {
                        // The first part must be a prefix of str, or, as a group, must not be;
                        // only a matched literal advances the offset.
                        if (0 == i) { 
                            if (str.startsWith(currentPart.getString())) { 
                                if (currentPart.isNotMatch()) { 
                                    return false;
                                }
                                startOffset+=partLength;
                            } else {     
                                if (!currentPart.isNotMatch()) {
                                    return false;
                                }
                            }
                        } else {
                            // The second part, when the pattern ends in '*', may occur anywhere
                            // from the offset: a literal must appear and moves the offset past it,
                            // a group's text must not appear.
                            int newOffset = str.indexOf(currentPart.getString(), startOffset);
                            if (-1 != newOffset) {    
                                if (currentPart.isNotMatch()) { 
                                    return false;
                                }
                                startOffset = newOffset + partLength;
                            } else { 
                                if (!currentPart.isNotMatch()) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }


    public String getPatternString () {
        return patternString;
    }

    public Part getPart (int index) {
        return parts[index];
    }

    public  boolean isPattern () {
        return isPattern;
    }

    /**
     * False for a leading '*' (empty parts[0]) and for a leading '~(...)' group.
     */
    public  boolean hasLiteralStart () {
        return  0 != parts[0].getString().length() && !parts[0].isNotMatch();
    }

    /**
     * Consistent with equals and hashCode, which also use only patternString, so patterns written
     * differently never compare equal even if they parse alike.
     */
    @Override
    public int compareTo(SimplePattern other) {
        return this.patternString.compareTo(other.patternString);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((patternString == null) ? 0 : patternString.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof SimplePattern)) {
            return false;
        }
        SimplePattern other = (SimplePattern) obj;
        if (patternString == null) {
            if (other.patternString != null)
                return false;
        } else if (!patternString.equals(other.patternString))
            return false;
        return true;
    }
}
