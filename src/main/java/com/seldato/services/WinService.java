/*
 * Sends win-service requests built from the shared data instance's generalServiceUrl, its device
 * locale and the stored pCode and gCode, and hands each response to WinServiceParser. Results
 * reach callers through the single WinServiceResponse in mWinServiceCallback. A usable response
 * gives the raw text plus parsed data; a null or "Error"-prefixed response gives "Error" and null.
 * redeem, getSecureRewardUrl and submitActionsCompleted call that callback from their response
 * handlers, so it must be set first. getWinData instead treats a missing callback as the signal to
 * block on HttpRequestSync and return the parsed list.
 */
package com.seldato.services;

import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpRequestSync;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.parsers.WinServiceParser;
import com.seldato.services.responses.WinServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * This class is the interface to the win services, mainly trough redeem and getWinData methods.
 * 
 */
public class WinService {

	/**
	 * Each response handler reads this field when its response arrives, not when the request is
	 * sent. A callback set after a call but before its response completes therefore still receives
	 * that result. getWinData also tests it for null to pick its blocking path.
	 */
	private WinServiceResponse mWinServiceCallback = null;
    
    /**
     * Null until the two-argument constructor or setpCode sets it. getWinData adds it as a query
     * value only when it is non-empty. redeem and submitActionsCompleted write it into the path as
     * it is, so a null appears as the text null.
     */
    private String mPCode = null;
    /**
     * Null until set. getWinData sends it only together with a non-empty pCode; redeem and
     * submitActionsCompleted put it in the path right after the pCode segment.
     */
    private String mGCode = null;

    
    /**
     * Leaves both codes null, so getWinData sends no code query until setpCode or setgCode is
     * called.
     */
    public WinService()
    {
    	
    }
    
    public WinService(String pCode, String gCode)
    {
        this.mPCode = pCode;
        this.mGCode = gCode;
    }

    
    
    /**
     * Builds the action body with the given actions component keys
     */
	public String buildActionBody(List<String> actions)
    {
        // Keys are concatenated into ns:string elements as given, in list order. For ["a","b"] the
        // array element holds <ns:string>a</ns:string><ns:string>b</ns:string>. An empty list
        // yields the two wrapper elements with nothing between them.
        String body = "<SetAchievementsCompletedByConsoleSpecificKeyRESTXML xmlns='http://tempuri.org/'><platformActionKeys xmlns:ns='http://schemas.microsoft.com/2003/10/Serialization/Arrays'>";
        for (String action : actions)
        {
            body += "<ns:string>" + action + "</ns:string>";
        }
        body += "</platformActionKeys></SetAchievementsCompletedByConsoleSpecificKeyRESTXML>";
        
        return body;
    }

	
	
    /**
     * Requests a secure url for the given path; the result is delivered through the WinServiceResponse callback.
     */
    public void getSecureRewardUrl(final String url, String token, boolean sync)
    {
    	LogUplay.d("Win", "----- getSecureRewardUrl at -----");
        
    	// Only an empty token stops the call, with an error log and no callback. A null token
    	// passes this test and the request is still sent.
    	if(token!=null && token.length()==0){
    		LogUplay.e("Error", "Token invalid");
        }else {  
        	
            // url is appended to the query unchanged.
            String requestUrl = UplayData.INSTANCE.generalServiceUrl + "GetSecureUrl/?url=" + url;
            
            LogUplay.d("Win", "----- getSecureRewardUrl at " + requestUrl);
      
            
            
            final HttpRequest httpRequest = new HttpRequest(requestUrl);
            httpRequest.setmHttpMethod("GET");
            httpRequest.setHttpHeader("Content-Type", "text/xml");
            httpRequest.setHttpHeader("Token", token);                  
                         
            httpRequest.setmCallback(new HttpResponse() {
                
                public void onTaskComplete(String result) {      
                	// Any non-null text not starting with "Error" counts as success and is passed
                	// to parseSecureUrl. The callback gets the raw text together with the parsed
                	// list.
                	if (result != null && ! result.startsWith("Error"))
                    {                   		 
                		LogUplay.d("getSecureRewardUrl", "result :  " + result);
                		
                		WinServiceParser parser = new WinServiceParser();                		
                        ArrayList<HashMap<String, Object>> parsedData = parser.parseSecureUrl(result);
                		
                		mWinServiceCallback.onWinDataReceived(result, parsedData);               		
                    }
                    else
                    {
                    	mWinServiceCallback.onWinDataReceived("Error", null);
                    }          
                	
                }
            });
                      
            // When sync is true, the caught exceptions end the wait without a trace, so the method
            // returns normally either way.
            if(sync) {
            	try
                {
                    // Block the calling thread until the request finishes.
                    httpRequest.execute().get();
                }
                catch (InterruptedException e)
                {
                }
                catch (ExecutionException e)
                {
                }
            }
            else
            {
            	// Run'async task' in a different thread
            	httpRequest.execute();
            }
        }
    }
    
	
    
	/**
     * Gets Win data trough win services. 
     * Without a callback set, the request is synchronous and the parsed data is returned;
     * otherwise the data is delivered through the callback and null is returned.
     */
	public List<HashMap<String, Object>> getWinData(final String path, final String namespace, String token, boolean needNameSpace, boolean sync){
		
		
		// Stays null on every path except the callback-free request that parses a usable response.
		// With a callback set, results go only to the callback.
		ArrayList<HashMap<String, Object>> winData = null;
		 
		// An empty token returns null at once, with no request, no log and no callback.
		if(token!=null && token.length()==0){
        }else {  
        	
        	UplayData uplayData = UplayData.INSTANCE;     	
        	// Called before deviceLocale is read below, so the route uses the locale as setLocale
        	// leaves it; submitActionsCompleted follows the same order.
        	uplayData.setLocale();
            
            String pathAddons = "/";
            
            // With pCode "p1" and gCode "g1" the suffix is "/?pCode=p1&gCode=g1"; with only pCode
            // it is "/?pCode=p1". A gCode without a pCode is dropped, and the suffix stays "/".
            if (mPCode != null && mGCode != null && mPCode.length() > 0 && mGCode.length() > 0)
            {
                pathAddons = "/?pCode=" + mPCode + "&gCode=" + mGCode;
            }
            else if (mPCode != null && mPCode.length() > 0)
            {
                pathAddons = "/?pCode=" + mPCode;
            }
            
            // With path "Rewards", locale "loc" and no codes, route is "Rewards/loc/". If
            // needNameSpace is true with namespace "ns", the URL is generalServiceUrl +
            // "ns/Rewards/loc/".
            String route = path + "/" + uplayData.deviceLocale + pathAddons;
            
            String requestUrl;
            
            if(needNameSpace){              
            	requestUrl = uplayData.generalServiceUrl + namespace + "/" + route;
            }else {
            	requestUrl = uplayData.generalServiceUrl + route;
            }     
            
            LogUplay.d("getWinData url at ", requestUrl);
            
          
            
            // No callback means a blocking fetch on the caller's thread through
            // HttpRequestSync.doInBackground. The sync flag is not consulted on this path.
            if(mWinServiceCallback == null){
            	
	            HttpRequestSync httpRequest = new HttpRequestSync(requestUrl);
	            httpRequest.setmHttpMethod("GET");
	            httpRequest.setHttpHeader("Token", token);
	            httpRequest.setHttpHeader("Content-Type", "text/xml");
	
	           
	            String result = null;
	            
	            // doInBackground will block until finishes. 
	            result = httpRequest.doInBackground();
	                                    
	            // A null or "Error"-prefixed result leaves winData null, so the caller sees the
	            // same null as for an empty token.
	            if (result == null || result.startsWith("Error"))
	            {            
	            }
	            else
	            {
	            	
	            	WinServiceParser parser = new WinServiceParser();         	
	            	winData = parser.parseWinResult(result);
	            }          
            }else {
            	
            	// With a callback set, the parsed list goes only to onWinDataReceived. The
            	// method's own return stays null even when sync waits for completion.
            	HttpRequest httpRequest = new HttpRequest(requestUrl);
                httpRequest.setmHttpMethod("GET");
                httpRequest.setHttpHeader("Token", token);
    			httpRequest.setHttpHeader("Content-Type", "text/xml");
                                        
                httpRequest.setmCallback(new HttpResponse() {
                    
                	@Override
                    public void onTaskComplete(String result) {
                        if (result == null || result.startsWith("Error"))
                        {                           
                        	mWinServiceCallback.onWinDataReceived("Error", null);                    	        	
                        }
                        else
                        {
                        	
                        	WinServiceParser parser = new WinServiceParser();
                            ArrayList<HashMap<String, Object>> parsedData = parser.parseWinResult(result);
                                               	           
                        	mWinServiceCallback.onWinDataReceived(result, parsedData);                           
                        }
                    }
                });
                
                if(sync){
                	try
                    {
                        // Block the calling thread until the request finishes.
                        httpRequest.execute().get();
                    }
                    catch (InterruptedException e)
                    {
                    }
                    catch (ExecutionException e)
                    {
                    }
                }else {
                	// Run'async task' in a different thread
                	httpRequest.execute();
                }
            }          
		}	
		return winData;		
	}

	

	/**
     * Redeem claim win data trough the WinServiceResponse callback
     */
	public void redeem(String rewardId, String token, String purchaseId, boolean sync)
    {
        if(token!=null && token.length()==0){
            LogUplay.e("Error", "Token invalid");
        }else {  
            // With rewardId "r", pCode "p", gCode "g" and purchaseId "u", the path after
            // generalServiceUrl is "PurchaseReward/r/p/g/u/ANDROID/?nbPurchases=1". Every argument
            // is inserted unchanged.
            String requestUrl = UplayData.INSTANCE.generalServiceUrl +
                "PurchaseReward/" + rewardId + "/" + mPCode + "/" + mGCode + "/" + purchaseId + "/ANDROID/?nbPurchases=1";
            
            LogUplay.w("redeem url at ", requestUrl);
       
            HttpRequest httpRequest = new HttpRequest(requestUrl);
            httpRequest.setmHttpMethod("GET");
            
            httpRequest.setHttpHeader("Content-Type", "text/xml");
            httpRequest.setHttpHeader("Token", token);           
            
            httpRequest.setmCallback(new HttpResponse() {
                
                public void onTaskComplete(String result) {
                	
                	 // On a null or "Error" result the callback gets the literal "Error" with null
                	 // data, as with the other requests here.
                	 if (result != null && ! result.startsWith("Error"))
                     {                   		 
                		 LogUplay.d("", "redeem with result :  " + result);
                		 
                		 WinServiceParser parser = new WinServiceParser();
                         // Redeem responses go through parseRedeemReward, where getWinData uses
                         // parseWinResult.
                         ArrayList<HashMap<String, Object>> parsedData = parser.parseRedeemReward(result);
    
                		 mWinServiceCallback.onWinDataReceived(result, parsedData);               		
                     }
                	 else
                	 {
                		 mWinServiceCallback.onWinDataReceived("Error", null);
                	 }
                	
                }
                    
            });
                      
            if(sync) {
            	try
                {
                    // Block the calling thread until the request finishes.
                    httpRequest.execute().get();
                }
                catch (InterruptedException e)
                {
                }
                catch (ExecutionException e)
                {
                }
            }
            else
            {
            	// Run'async task' in a different thread
            	httpRequest.execute();
            }
        }
    }

	
	
	/**
     * Returns the current gCode.
     * @return String with the gCode
     */
	public String getgCode() {
		return mGCode;
	}
	
	
	
	/**
     * Gets the current pCode.
     * @return String with the pCode
     */
	public String getpCode() {
		return mPCode;
	}
	
	
	
	/**
     * Sets the callback that receives the win service results.
     * @see WinServiceResponse
     */
	public void setWinServiceCallback(WinServiceResponse mWinServiceCallback) {
		
		this.mWinServiceCallback = mWinServiceCallback;
	}
	
	/**
     * Sets the gCode used in the service requests.
     */
	public void setgCode(String gCode) {
		// Like setpCode, this affects only requests built after the call; URLs already sent keep
		// the old value.
		this.mGCode = gCode;
	}

	 /**
     * Sets the pCode used in the service requests.
     */
	public void setpCode(String pCode) {
		this.mPCode = pCode;
	}
	
	
	/**
     * Submits the completed action keys.
     */
	public void submitActionsCompleted(String appId, String token, List<String> actionKeys, boolean sync)
    {
		if(token!=null && token.length()==0){
    		LogUplay.e("Error", "Token invalid");
        }else {  
        	
            UplayData uplayData = UplayData.INSTANCE;
            uplayData.setLocale();
            
            // With appId "a", codes "p" and "g" and locale "loc", the path after generalServiceUrl
            // is "a/Actions/p/g/ConsoleKeys/loc".
            String requestUrl = uplayData.generalServiceUrl + appId +"/Actions/" + mPCode + "/" + mGCode + "/ConsoleKeys/" + uplayData.deviceLocale;
            
            String body = buildActionBody(actionKeys);
            
            LogUplay.d("actions submitted at ", requestUrl + "\n" + body);
           
            HttpRequest httpRequest = new HttpRequest(requestUrl);
            // The only POST here. The XML from buildActionBody is the request body, sent with the
            // same Token and text/xml headers as the GET calls.
            httpRequest.setmHttpMethod("POST");
            httpRequest.setHttpHeader("Content-Type", "text/xml");
            httpRequest.setHttpHeader("Token", token);
            
            httpRequest.setmRequestBody(body);
                               
            
            httpRequest.setmCallback(new HttpResponse() {
                
				@Override
                public void onTaskComplete(String result) {
					if (result != null && ! result.startsWith("Error"))
	                {                   		 
	            		 LogUplay.d("actions submitted", "result :  " + result);
	            		            		
	            		 // Success passes null as parsed data. A caller tells success from failure
	            		 // only by whether the text is "Error", since a success text never starts
	            		 // with it.
	            		 mWinServiceCallback.onWinDataReceived(result, null);                          		
	                }
	                else
	                {            	
	                	mWinServiceCallback.onWinDataReceived("Error", null);
	                }
				}                   
            });

            if(sync) {
            	try
                {
                    // Block the calling thread until the request finishes.
                    httpRequest.execute().get();
                }
                catch (InterruptedException e)
                {
                }
                catch (ExecutionException e)
                {
                }
            }
            else
            {
            	// Run'async task' in a different thread
            	httpRequest.execute();
            } 
        }
    }
}
