package app.util;

import android.util.Log;

public class StringUtils {

	/*
	 * Parse the version number to an integer.
	 */
	public static int parseVersion(String versionString){
		
		// "1.2.3" gives 1*65536 + 2*256 + 3 = 66051. A fourth part is parsed but multiplied by 0.
		// A part above 255 overlaps the next higher part.
		if(versionString == null){
			return -1;
		}
		
		// each dot-separated part is weighted one byte lower than the previous one
		
		int versionInt = 0;
		String[] versionSplit = versionString.split("\\.");
		int scale = 65536;
		for(String versionToken : versionSplit){
			try{
				versionInt += Integer.parseInt(versionToken)*scale;
				scale >>= 8;
			}catch(Exception exception){
				Log.d("", exception.getMessage());
				exception.printStackTrace();
				return -1;
			}
		}
		
		return versionInt;
	}

	/*
	 * Check for null or empty string
	 */
	public static boolean isEmpty(String stringValue){
		// Whitespace-only strings are not empty.
		return stringValue == null || stringValue .equals("");
	} 
	
	/*
	 * Safely parse string to integer, on exception
	 * simple return null
	 */
	public static Integer parseInt(String stringValue){
		
		if(stringValue == null){
			return null;
		}
		
		// Returns null, never throws, for text Integer.parseInt rejects.
		try{
			return Integer.parseInt(stringValue);
		}catch(Exception ignored){
			return null;
		}
	}
}
