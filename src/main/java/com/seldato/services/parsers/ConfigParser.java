package com.seldato.services.parsers;

import com.seldato.general.UplayData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads UplayMobileConfig, picks the "uat" or "prod" block by UplayData.isUAT(), and returns the
 * Android FacebookDisabledFor list.
 */
public class ConfigParser {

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
                            // A non-string entry throws a ClassCastException, which is caught
                            // below, so the whole method returns null.
                            String item = (String)facebookDisabledFor.get(i);
                            if (item != null)
                            {
                                result += ("," + item);
                            }
                        }
                        
                        // ["a","b"] becomes ",a,b,". Every entry, including the first and last, is
                        // then enclosed by commas.
                        result += ",";
                        
                        return result;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        
        // Returns null when the platform block or list is missing, when the list is empty, or on
        // any parse or cast error.
        return null;
    }
	
	
	
    public String parseConfig(String jsonString)
    {
        JSONObject jsonObject;
        JSONObject facebookDisabledFor;
		
		try
		{
			jsonObject = new JSONObject(jsonString); 
			
	        if ((jsonObject != null) && (! jsonObject.isNull("UplayMobileConfig")))
	        {
	            facebookDisabledFor = (JSONObject) jsonObject.get("UplayMobileConfig");
	            if (facebookDisabledFor != null)
	            {
	                boolean isUAT = UplayData.INSTANCE.isUAT();
	
	                if (isUAT && ! facebookDisabledFor.isNull("uat"))
	                {
	                    return parsePlatformConfig((JSONObject) facebookDisabledFor.get("uat"), "Android");
	                }
	                else if (! isUAT && ! facebookDisabledFor.isNull("prod"))
	                {
	                    return parsePlatformConfig((JSONObject) facebookDisabledFor.get("prod"), "Android");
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
