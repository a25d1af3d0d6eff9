/*
 * Parses friend-service response text into Java collections. parseValue cuts a quoted Value field
 * out of raw text by string search. parseFriendsResult and parseSearchFriendsResult turn the
 * objects of a "friends" or "profiles" JSON array into maps through JsonHelper.toMap.
 * parseUserName builds a key-to-value map from a lookup result array. Each returns null when its
 * expected key is missing, and the three JSON parsers also return null on a JSONException.
 */
package com.seldato.services.parsers;

import com.seldato.tools.JsonHelper;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsServiceParser {

	/**
	 * Returns null when the text has no "Value":" sequence. It is static, so it needs no parser
	 * instance.
	 */
	public static String parseValue(String resultData){
		
		String dataToParse ="\"Value\":\"";
        
        int startPoint = resultData.indexOf(dataToParse);      
        
        String filterData = null;
        
        if(startPoint >= 0)
        {  	
	        // The end is the last double quote anywhere in the text. For {"Value":"abc"} the
	        // prefix starts at 1, the content at 10 and the last quote at 13, giving "abc".
	        int endPoint = resultData.lastIndexOf('"');
	        
			// +9 skips the "Value":" prefix so only its content is kept
	        filterData = resultData.substring(startPoint + 9, endPoint);
        }
        
        return filterData;
	}
	
	
	public ArrayList<HashMap<String, Object>> parseFriendsResult(String searchFriendsData)
    {
    	JSONObject jObject;
		
		try
		{
			jObject = new JSONObject(searchFriendsData); 
			
	        // A missing or JSON-null "friends" key gives null, while an empty array gives an empty
	        // list.
	        if (! jObject.isNull("friends")) 
	        {
	        	ArrayList<HashMap<String, Object>> profilesList = new ArrayList<HashMap<String, Object>>();
	        	JSONArray profilesData = jObject.getJSONArray("friends");
	            
                for (int i = 0; i < profilesData.length(); i++) {
                	JSONObject obj = (JSONObject)profilesData.get(i); 
                	profilesList.add((HashMap<String, Object>)JsonHelper.toMap(obj));             	
                } 
                
                return profilesList;
            }	
		}
		catch(JSONException j)
		{
			LogUplay.e("JSON error", " " + j);
		}
		
		return null;
    }
	
	
	
	public ArrayList<HashMap<String, Object>> parseSearchFriendsResult(String searchFriendsData)
    {
    	JSONObject jObject;
		
		try
		{
			jObject = new JSONObject(searchFriendsData); 
			
	        if (! jObject.isNull("profiles")) 
	        {
	        	ArrayList<HashMap<String, Object>> profilesList = new ArrayList<HashMap<String, Object>>();
	        	JSONArray profilesData = jObject.getJSONArray("profiles");
	            
                // Unlike parseFriendsResult, an empty "profiles" array returns null rather than an
                // empty list.
                if (profilesData.length() > 0) {
                
                	for (int i = 0; i < profilesData.length(); i++) {
                    	JSONObject obj = (JSONObject)profilesData.get(i); 
                    	profilesList.add((HashMap<String, Object>)JsonHelper.toMap(obj));             	
                    } 
                    
                    return profilesList;
                }
            }	
		}
		catch(JSONException j)
		{
			LogUplay.e("JSON error", " " + j);
		}
		
		return null;
    }
	
	
	
	public HashMap<String, String> parseUserName(String lookUpUserNameData)
    {
		JSONObject jObject;
        
        try
        {
            jObject = new JSONObject(lookUpUserNameData);
            
            if (jObject != null && ! jObject.isNull("LookupUsernamesByUbiAccountIDsResult"))
            {
                HashMap<String, String> resultUserName = new HashMap<String, String>();
                
                JSONArray userNamesArray = jObject.getJSONArray("LookupUsernamesByUbiAccountIDsResult");
                
                for (int i = 0; i < userNamesArray.length(); i++)
                {
                    JSONObject userObject = (JSONObject) userNamesArray.get(i);
                    
                    // Entries that lack Key or Value, or hold JSON null there, are skipped. A
                    // repeated Key keeps the last Value, because HashMap.put replaces the earlier
                    // one. A missing result array or any JSONException returns null, with no log.
                    if (! userObject.isNull("Key") && ! userObject.isNull("Value"))
                    {
                        resultUserName.put(userObject.getString("Key"), userObject.getString("Value"));
                    }
                }
                
                return resultUserName;
            }         
        }
        catch (JSONException j)
        {
        }
        
        return null;
    }
}
