/*
 * Maps user-agent substrings to numeric codes read from an asset file of key=value lines.
 * getInstance loads the file once into the static agentCodes map and caches the instance.
 * findAgentCode searches that map, so it finds nothing until getInstance has run.
 */
package com.welvefen.adlib_android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Handles the lookup of user agents.  This information is stored in an asset properties file.
 * It is a singleton that loads its data from telead_ua.properties upon initialization.
 */
public final class UserAgentLookup {

    /** Returns the singleton instance of the UserAgentLookup. */
    protected static synchronized UserAgentLookup getInstance(Context context) {
        // After a failed load instance stays null, so the next call reads the asset again; lines
        // already read stay in the map.
        if (instance != null) {
            return instance;
        }

        InputStream is = null;
        BufferedReader br = null;
        try {
			is = context.getAssets().open("telead_ua.properties");//Load agentCodes
		
        	br =  new BufferedReader(new InputStreamReader(is));
        	while(true) {
        		String s = br.readLine();        		
        		if ( s == null ) break;
        		StringTokenizer st = new StringTokenizer(s, "=");
        		// "ANDROID=3" maps ANDROID to "3"; for "A=1=2" only the first two tokens are used,
        		// giving "1".
        		agentCodes.put(st.nextToken(), st.nextToken());
        	}
        	instance = new UserAgentLookup();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try{
				if(is != null) is.close();
				if (br!= null) br.close();
			}catch(IOException e) {		
			}
		}            
        return instance;
    }
    
    /** Finds a user agent code based off of information in the user agent string. */
    public static int findAgentCode(String userAgent) {
    	String uAgent = userAgent.toUpperCase();
        Iterator<String> keys = agentCodes.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            // Only the agent string is upper-cased, so keys match only if they are upper case.
            // When several keys match, HashMap iteration order decides which code wins.
            if (uAgent.indexOf(key) != -1) {
                return Integer.parseInt(agentCodes.get(key));
            }        
        }
        return -1;
    }
    
    private UserAgentLookup() {}
    private static HashMap<String, String> agentCodes = new HashMap<String, String>();
    private static Properties prop = new Properties();
    private static UserAgentLookup instance = null;
}
