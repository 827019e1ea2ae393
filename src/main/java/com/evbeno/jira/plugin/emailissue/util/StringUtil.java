package com.evbeno.jira.plugin.emailissue.util;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StringUtil {

    public static final String DEFAULT_CHARSET = "UTF-8";

    public static byte[] normalizeString(String string) {

    	try {
    	    if(string == null){
    		return null;
    	    }
    	    String trimmedString = string.trim();
    	    byte[] byteArray = trimmedString.getBytes(DEFAULT_CHARSET);
    	    byte[] trimmedByteArray = Arrays.copyOfRange(byteArray, 0, 50);
    	    return trimmedByteArray;
    
    	} catch (UnsupportedEncodingException ex) {
    	    return null;
    	}
    }
    
    public static byte[] xorMessage(byte[] message, byte[] key){
        
        if(message == null || key == null){
            return null;
        }
        int messageLength = message.length;
        int keyLength = key.length;
        byte[] xoredMessage = new byte[messageLength];
        
        for (int i = 0; i < messageLength; i++) {
            xoredMessage[i] = (byte) (message[i] ^ key[i % keyLength]);
        }
        return xoredMessage;
    }
    
    
    public static String merge(String commaSeparatedValues, Set<String> values2add, String separator){
        
        HashSet<String> newValues  = StringUtils.isNotBlank(commaSeparatedValues)? new HashSet<String>(Arrays.asList(commaSeparatedValues.toLowerCase().split(separator))) : new HashSet<String>();
        for(String value2add : values2add){
            newValues.add(value2add.toLowerCase());
        }
        return StringUtils.join(newValues, separator);
    }

    public static String sanitize(String s) {
        if (StringUtils.isBlank(s)) return null;
        return s.replaceAll("[^\u0008-\uFFFF]","");
    }


	/**
	 * Replaces searchString with replacement within each occurrence of the given tag
	 * @param htmlTag
	 * @param text
	 * @param searchString
	 * @param replacement
	 */
	public static String replaceInTags(String htmlTag, String text, String searchString, String replacement){
		
		if (StringUtils.isEmpty(text) || StringUtils.isEmpty(searchString) || replacement == null) return text;
		
		StringBuilder stringBuilder = new StringBuilder(text);
		
		for (int tagOpenPos = stringBuilder.indexOf(htmlTag); tagOpenPos > -1; tagOpenPos = stringBuilder.indexOf(htmlTag, tagOpenPos + Math.max(1, replacement.length()))) {
			int tagClosePos = stringBuilder.indexOf(">", tagOpenPos);
			if (tagClosePos > tagOpenPos) {
				String substring = stringBuilder.substring(tagOpenPos, Math.min(stringBuilder.length(), tagClosePos+1));
				substring = StringUtils.replace(substring, searchString, replacement);
				stringBuilder.replace(tagOpenPos, Math.min(stringBuilder.length(), tagClosePos+1), substring);
			}
		}
		return stringBuilder.toString();
	}

	 public static String removeScripts(String htmlString) {
	    if (htmlString == null) return null;

	    StringBuilder sb = new StringBuilder(htmlString);

	    for (int i = sb.indexOf("<script"); i > -1; i = sb.indexOf("<script", i+1)) {
	      int j = sb.indexOf("</script>", i+1);
	      if (j > i ) {
	        sb.replace(i, j+9, "");
	        i--;
	      }
	    }
	    return sb.toString();
	  }


}
