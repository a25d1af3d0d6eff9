/*
 * Turns a JSON config string into a comma-delimited list of entries for Android. parseConfig picks
 * the "uat" or "prod" branch of the top-level config object according to the shared data
 * instance's isUAT flag. It hands that branch to parsePlatformConfig, which reads one array from
 * the "Android" object. Any missing key or parse failure yields null.
 */
package com.seldato.services.parsers;

import com.seldato.general.UplayData;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigParser {

	/**
	 * For an array ["a","b"] this returns ",a,b,". Each item gets a leading comma and one comma
	 * closes the list, so every item sits between two commas. An empty or absent array, a missing
	 * platform object or a non-string item returns null. For a non-string item the cast throws
	 * inside the try.
	 */
	private String parsePlatformConfig(JSONObject object, String platform)
    {
        JSONArray facebookDisabledFor;
        JSONObject platformConfig;
		
        try
        {
            platformConfig = (JSONObject) object.get(platform);
            
            if ((platformConfig != null) && (! platformConfig.isNull("FacebookDisabledFor")))
            {
                facebookDisabledFor = platformConfig.getJSONArray("FacebookDisabledFor");

                if (facebookDisabledFor != null)
                {
                    int nbItems = facebookDisabledFor.length();
                    
                    if (nbItems > 0)
                    {
                        String result = "";
                        
                        for (int i = 0; i < nbItems; i++)
                        {
                            String item = (String)facebookDisabledFor.get(i);
                            if (item != null)
                            {
                                result += ("," + item);
                            }
                        }
                        
                        result += ",";
                        
                        return result;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        
        return null;
    }
	
	
	
    public String parseConfig(String jsonString)
    {
        JSONObject jsonObject;
        JSONObject mobileConfig;
		
		try
		{
			jsonObject = new JSONObject(jsonString); 
			
	        if ((jsonObject != null) && (! jsonObject.isNull("UplayMobileConfig")))
	        {
	            mobileConfig = (JSONObject) jsonObject.get("UplayMobileConfig");
	            if (mobileConfig != null)
	            {
	                boolean isUAT = UplayData.INSTANCE.isUAT();
	
	                // There is no fallback between the two branches. In UAT mode a config holding
	                // only "prod" returns null, and the reverse also holds.
	                if (isUAT && ! mobileConfig.isNull("uat"))
	                {
	                    return parsePlatformConfig((JSONObject) mobileConfig.get("uat"), "Android");
	                }
	                else if (! isUAT && ! mobileConfig.isNull("prod"))
	                {
	                    return parsePlatformConfig((JSONObject) mobileConfig.get("prod"), "Android");
	                }
	            }
	        }
		}
		catch (Exception e)
		{
		}
		
		return null;
    }
}
