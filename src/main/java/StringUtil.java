import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * StringUtil is a static utility class which provides encoding/decoding capabilities, 
 * as well as some other string-and-date-manipulation methods.
 *
 */
public final class StringUtil {
	
	/**
     * Converts UCS2 String objects into UTF-8 encoded Strings, suitable for transmission
     * to the server.
     * 
     * @param text  Text to encode
     * 
     * @return UTF-8 encoded version of the string.
     */
	public final static String encodeUtf8(String text) {
		if(text == null) return "";
		
		char[] chars;
		char c;
		Vector result = new Vector(text.length() * 2);
		
		for(int i = 0; i < text.length(); i++) {
			c = text.charAt(i);
			chars = new char[3];
			// Each char becomes one to three chars holding UTF-8 byte values, for example U+00E9
			// gives 0xC3 0xA9 and U+20AC gives 0xE2 0x82 0xAC.
			if(c >= 0x0080 && c < 0x0800) {
				chars[0] = (char) (0xC0 | (c & 0x07C0) >> 6); /* 110xxxxx */
				chars[1] = (char) (0x80 | c & 0x003F); /* 10xxxxxx */
				chars[2] = 0x0000;  /*  control */
			} else if(c >= 0x0800 && c <= 0xFFFF) {
				chars[0] = (char) (0xE0 | (c & 0xF000) >> 12); /* 1110xxxx */
				chars[1] = (char) (0x80 | (c & 0x0FC0) >> 6); /* 10xxxxxx */
				chars[2] = (char) (0x80 | (c & 0x003F)); /* 10xxxxxx */
			} else {
				// Only chars below 0x80 get here, since a char never exceeds 0xFFFF; each half of
				// a surrogate pair takes the three-byte branch on its own.
				chars[0] = (char) (c & 0xFF);  /* original */
				chars[1] = 0x0000;
				chars[2] = 0x0000;
			}
			
			for(int j = 0; j < 3; j++) {
				// Zero marks an unused slot, so a NUL char in the input is dropped as well.
				if(chars[j] != 0x0000)
					result.addElement(new Character(chars[j]));
			}
		}
		
		chars = new char[result.size()];
		for(int i = 0; i < result.size(); i++)
			chars[i] = ((Character)result.elementAt(i)).charValue();
        
        return new String(chars);
    }
	
    /**
     * Convenience method which performs a decode operation on UTF8 encoded strings.
     * 
     * @param text  Text to decode
     * 
     * @return Decoded string, in UCS2 format.
     */
    public final static String decodeUtf8(String text) {
        char[] chars = text.toCharArray();
        char c;
        StringBuffer result = new StringBuffer();
        
        int i = 0;
        while(i < chars.length) {
            // The three-byte test comes first because a 0xE0 lead also passes the 0xC0 mask. Only
            // the top bit of continuation bytes is checked; anything else passes through
            // unchanged.
            if((chars[i] & 0xE0) == 0xE0 && i + 2 < chars.length
            && (chars[i + 1] & 0x80) == 0x80
            && (chars[i + 2] & 0x80) == 0x80) {
                c = (char)(((0xFF & (chars[i] - 0xE0)) << 12)
                        | ((0xFF & (chars[i + 1] - 0x80)) << 6)
                        | (0xFF & (chars[i + 2] - 0x80)));
                i += 3;
                result.append(c);
            } else if ((chars[i] & 0xC0) == 0xC0 && i + 1 < chars.length
                   && (chars[i + 1] & 0x80) == 0x80) {
                // Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
                c = (char)(((0xFF & (chars[i] - 0xC0)) << 6)
                        | (0xFF & (chars[i + 1] - 0x80)));
                i += 2;
                result.append(c);
            } else {
                c = chars[i];
                i++;
                result.append(c);
            }
        }
        
        return result.toString();
    }

    /**
     * Helper method which decodes raw bytes using the platform encoding
     * and then converts the UTF-8 result into UCS2.
     * 
     * @param input byte array of string to decode
     * @return UCS2 string
     */
    public final static String decodeBytes(byte[] input) {
        String utf8;
        String encoding = System.getProperty("microedition.encoding");

        try {
            utf8 = new String(input, encoding);
            return decodeUtf8(utf8);
        } catch(UnsupportedEncodingException uee) {
        }
    
        return "!!! Internal encoding error !!!";
    }  
    
    /**
     * Encodes an HTTP URL 
     */
    public final static String urlEncode(String input) {
        if(input == null) return null;

        StringBuffer result = new StringBuffer();
        char c;

        for (int i = 0; i < input.length(); ++i) {
            // Letters and digits pass, space becomes '+', all else becomes '%' plus lowercase hex:
            // '&' gives "%26", '\n' gives "%0a". Chars above 0xFF give more than two hex digits,
            // so run text through encodeUtf8 first.
            if ( (((c = input.charAt(i)) >= 'a') && (c <= 'z')) ||
                (((c >= 'A') && (c <= 'Z'))) ||
                (((c >= '0') && (c <= '9')))) {
                result.append(c);
            } else if(c == ' ') 
                result.append('+');
            else {
                result.append('%');
                if(c <= 0x000f) result.append('0');
                result.append(Integer.toString(c, 16));  
            }
        }
        
        return result.toString();
    }

    /**
     * Decodes an HTTP URL encoded string ('+' and %xx escapes)
     */
    public final static String urlDecode(String input) {
        if(input == null) return null;
        
        StringBuffer sb = new StringBuffer();
        char c;
        
        for(int i = 0; i < input.length(); i++) {
            switch (c = input.charAt(i)) {
                case '+':
                    sb.append(' ');
                    break;
                case '%':
                    // a '%' without two hex digits after it is kept as it is
                    if(i + 2 < input.length() && Character.digit(input.charAt(i + 1), 16) >= 0
                            && Character.digit(input.charAt(i + 2), 16) >= 0) {
                        // Each ++i consumes one hex digit so the loop resumes after the escape;
                        // "%41" gives 'A'.
                        sb.append((char) (Character.digit(input.charAt(++i), 16) << 4
                                        | Character.digit(input.charAt(++i), 16)));
                        break;
                    }
                // Also reached by fall-through from '%' when no valid escape follows.
                default:
                    sb.append(c);
            }
        }
        
        return sb.toString();
    }
   
    /**
     * Parses a LiveJournal formatted date
     * @param date String containing date information
     * @return The parsed date.
     */
	public final static Date parseDate(String date) {
		String year, month, day, hour, min, sec;
		
		// Fixed positions of "yyyy-MM-dd HH:mm:ss"; separators are not checked, and a shorter
		// string throws StringIndexOutOfBoundsException. Fields are read in the default time zone.
		year = date.substring(0, 4);
		month = date.substring(5, 7);
		day = date.substring(8, 10);
		hour = date.substring(11, 13);
		min = date.substring(14, 16);
		sec = date.substring(17, 19);

		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.YEAR, Integer.valueOf(year).intValue());
		// Calendar months start at 0, so "03" becomes 2.
		cal.set(Calendar.MONTH, Integer.valueOf(month).intValue() - 1);
		cal.set(Calendar.DATE, Integer.valueOf(day).intValue());
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(hour).intValue());
		cal.set(Calendar.MINUTE, Integer.valueOf(min).intValue());
		cal.set(Calendar.SECOND, Integer.valueOf(sec).intValue());
		cal.set(Calendar.MILLISECOND, 0);

		return cal.getTime();		
	}
    
    /**
     * Joins a string array into a string separated by the 
     * given break char.
     */
    public final static String join(String[] list, int breakChar) {
    	StringBuffer sb = new StringBuffer();
    	
    	// The separator goes only between entries: {"a","b"} gives "a|b", and an empty array gives
    	// "".
    	for(int i = 0; i < list.length; i++) 
    		sb.append((i < list.length - 1) ? list[i] + (char) breakChar : list[i]);
    	    	
    	return sb.toString();
    }
    
	/**
	 * Splits a string into an array
	 */
	public final static String[] split(String text, int delim) {
		Vector v = new Vector();
		int iPos = 0, iLastPos = 0;
		// Consecutive or trailing delimiters give empty entries: "a||b" gives {"a","","b"}, and ""
		// gives {""}.
		while(iPos != -1)  {
		    iPos = text.indexOf(delim, iLastPos);
		    v.addElement((iPos == -1) ? text.substring(iLastPos, text.length()) : text.substring(iLastPos, iPos));
		    iLastPos = iPos + 1;
		}
		
		String[] result = new String[v.size()];
		v.copyInto(result);

		return result;
	}
	
	/**
	 * Converts a string of ASCII marked up text 
	 * into HTML formatted text (e.g. *asd* -> <b>asd</b>)
	 */
	public final static String toMarkup(String text) {
		StringBuffer result = new StringBuffer();
		final byte BOLD = 0x0001;
		final byte ITALIC = 0x0002;
		final byte UNDERLINE = 0x0004;
		final String cTerm = " ,.!?:;\n\r";
		
		byte status = 0;
		char c;
		boolean modeOn;
		for(int i = 0; i < text.length(); i++) {
			
			c = text.charAt(i);
			
			// A marker opens only if the next char is neither a terminator nor '>' and it starts
			// the text or follows a terminator; closing needs no such check. "*hi* there" gives
			// "<b>hi</b> there".
			modeOn = 	(i < text.length() - 1)
						&& (cTerm.indexOf(text.charAt(i + 1)) == -1)
						&& (text.charAt(i + 1) != '>')
						&& ((i > 0 && cTerm.indexOf(text.charAt(i - 1)) != -1
								&& text.charAt(i - 1) != '<')
							|| i == 0);
			
			switch(c) {
				case '/':
					// Any '/' closes open italics, and a doubled slash never opens them.
					if((status & ITALIC) == ITALIC) {
						result.append("</i>");
						status ^= ITALIC;
					} else if(modeOn && i + 1 < text.length() && text.charAt(i + 1) != '/') {
						result.append("<i>");
						status |= ITALIC;
					} else {
						result.append(c);
					}
					break;
				
				case '_':
					if((status & UNDERLINE) == UNDERLINE) {
						result.append("</u>");
						status ^= UNDERLINE;
					} else if (modeOn) {
						result.append("<u>");
						status |= UNDERLINE;
					} else {
						result.append(c);
					}
					break;
					
				case '*':
					if((status & BOLD) == BOLD) {
						result.append("</b>");
						status ^= BOLD;
					} else if (modeOn) {
						result.append("<b>");
						status |= BOLD;
					} else {
						result.append(c);
					}
					break;
					
				case '%':
					if(modeOn) {
						result.append("<lj user=");
						// Copies the name up to the next terminator and leaves i on its last char:
						// "%bob," gives "<lj user=bob>,".
						for(int j = i + 1; j < text.length() && (cTerm.indexOf(text.charAt(j)) == -1); j++) {
							result.append(text.charAt(j));
							i = j;
						}
						
						result.append(">");
					} else {
						result.append(c);
					}
					break;
				
				default:
					result.append(c);
			}
		}
		
		return result.toString();
	}
}
