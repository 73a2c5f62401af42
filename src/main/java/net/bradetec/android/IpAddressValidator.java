/*
 * Decides whether a string is a dotted IPv4 address. The regex splitter must first yield four
 * groups of one to three digits, then each group must parse, be at most 255 and carry no leading
 * zero. One shared instance is handed out by getInstance.
 */
package net.bradetec.android;

import java.io.Serializable;

public class IpAddressValidator implements Serializable
{
	private static final long serialVersionUID = -919201640201914789L;
	
	private final RegexSplitter ipSplitter = new RegexSplitter(
            "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");
	
	private static final IpAddressValidator instance = new IpAddressValidator();
	
	public static IpAddressValidator getInstance()
    {
		return instance;
	}
	
    public boolean isValidIp(String ipString)
    {
    	String[] ipPieces = this.ipSplitter.match(ipString);
    	
    	if (ipPieces == null) 
    		return false;
    	
    	for (String piece : ipPieces) 
    	{
            if (piece == null || piece.length() == 0) 
                return false;
            
            try
            {
            	int i = Integer.parseInt(piece);
            	
	            if (i > 255) 
	            	return false;
            }
            catch(NumberFormatException nfe)
            {
            	return false;
            }
            
            // reject leading zeros
            if (piece.length() > 1 && piece.startsWith("0")) 
            	return false; 
        }
    	
    	return true;
	}
}
