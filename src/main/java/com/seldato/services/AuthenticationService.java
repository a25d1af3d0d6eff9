/*
 * Sends sign-in, token-check, logout and welcome-achievement requests through HttpRequest. It
 * turns each JSON reply into a status string, plus an optional map, and passes both to one shared
 * AuthenticationServiceResponse callback. Both login overloads and loginExternal register this
 * object as their HttpResponse, so their replies all land in onTaskComplete, which tells them
 * apart by the keys the reply carries. The other requests use their own anonymous handlers, and
 * every handler except logout's reads mUplayCallback, so setCallback must be called before any
 * request completes. welcomeUser first fetches the server's UTC time and then chains into
 * requestWelcomeUserService with that time.
 */
package com.seldato.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.tools.DateHelper;
import com.seldato.tools.LogUplay;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationService extends HttpResponse
{
	/**
	 * Status values that callers can store with setResponseStatus; the reply handlers in this
	 * class report plain strings and never set this field.
	 */
	public enum AuthenticationResponse
	{
		AUTHENTICATION_VALID,
		AUTHENTICATION_FAILED
	}

	/**
	 * Receives the results of every request except logout. It is set only by setCallback, and
	 * clear sets it back to null, so a new setCallback is needed after clear before the next
	 * request.
	 */
	private AuthenticationServiceResponse mUplayCallback;

	/**
	 * The account and token fields are written only through the setters below; reply handlers put
	 * the values they parse into the callback map instead of storing them here.
	 */
	private String accountId;
	private String accountName;
	private String userTokenByte;
	private String userToken;
	private AuthenticationResponse responseStatus;
	
	public static  AuthenticationService getInstance()
	{
		return null;
	}
	
	/**
	 * Resets all session fields together with the callback, so the object must be given a callback
	 * again before it is reused.
	 */
	public void clear()
	{
		this.accountId = null;
		this.accountName = null;
		this.userTokenByte = null;
		this.userToken = null;
		this.responseStatus = null;
		this.mUplayCallback = null;
	}

	/**
	 * Decodes Base64 and writes each byte as an unsigned value in Arrays.toString form. For
	 * example, "AP8=" decodes to bytes 0x00 and 0xFF, giving "[0, 255]".
	 */
	public static String decodeTokenBase64Str(String token)
	{
		byte[] decodedToken = Base64.decode(token, Base64.DEFAULT);
		int[] decodedTokenInt = new int[decodedToken.length];
		for (int i = 0; i < decodedToken.length; i++)
		{
			// Masking with 0xFF turns Java's signed bytes into the range 0 to 255, so a byte read
			// as -1 is written as 255.
			decodedTokenInt[i] = (0xFF & decodedToken[i]);
		}

		return Arrays.toString(decodedTokenInt);
	}

	/**
	 * Turns a bracketed, comma-separated list of numbers back into Base64. For example, "[0,255]"
	 * gives "AP8=" followed by a newline, because DEFAULT keeps line wrapping. parseInt does not
	 * trim, so entries must have no spaces around them, and a non-numeric entry throws
	 * NumberFormatException. The byte cast keeps only the low 8 bits, so 255 and -1 both become
	 * 0xFF.
	 */
	public String encodeTokenBase64Str(String token)
	{
		String numbers = token.replace("[", "").replace("]", ""); 
		// An input of "[]" splits into one empty string, and parseInt on that string throws
		// NumberFormatException.
		String[] strArr = numbers.split(",");
		byte[] byteArr = new byte[strArr.length];
		for (int i = 0; i < strArr.length; i++)
		{
			if (strArr[i] != null)
				byteArr[i] = (byte)Integer.parseInt(strArr[i]);
		}
		return Base64.encodeToString(byteArr, Base64.DEFAULT);
	}

	public String getAccountId()
	{
		return accountId;
	}

	public String getAccountName()
	{
		return accountName;
	}

	public AuthenticationResponse getResponseStatus()
	{
		return responseStatus;
	}

	public String getUserToken()
	{
		return userToken;
	}

	public String getUserTokenByte()
	{
		return userTokenByte;
	}
	
	/**
	 * Posts the token to the ValidateToken endpoint and reports TOKEN_VALID or TOKEN_INVALID to
	 * the callback. The token goes into the JSON body without quotes, so it must itself be a JSON
	 * value, such as a bracketed list of numbers.
	 */
	public void isTokenValid(final String token)
	{
		final UplayData uplayData = UplayData.INSTANCE;
		final String requestUrl = uplayData.publicOnlineUserService + "ValidateToken";
		final String requestBody = "{\"genomeId\":\"" + uplayData.gameGenomeId + "\", \"token\":" + token + "}";
        
        LogUplay.d("Authentication : isTokenValid", requestUrl);
        
		HttpRequest request = new HttpRequest(requestUrl);
		request.setmRequestBody(requestBody);
		request.setmHttpMethod("POST");
		request.setHttpHeader("Content-Type", "application/json");
		request.setmCallback(new HttpResponse()
		{
			
			@Override
			public void onTaskComplete(String response)
			{
				try
				{
					// A null reply, a null ValidateTokenResult and any parse error all end as
					// TOKEN_INVALID with no map.
					if(response == null)
					{
						mUplayCallback.onTaskComplete("TOKEN_INVALID", null);
					}
                    else
                    {
						JSONObject json = new JSONObject(response);

						if(json.isNull("ValidateTokenResult"))
						{
							mUplayCallback.onTaskComplete("TOKEN_INVALID", null);
							return;
						}
                        
						Map<String,Object> loginParams = new HashMap<String, Object>();
                        JSONObject jsonObj = json.getJSONObject("ValidateTokenResult");
                        
                        // TOKEN_VALID is sent even when TokenId is absent, and then the map is
                        // empty. When TokenId is present, it is kept as received and also rebuilt
                        // into Base64 by encodeTokenBase64Str; a malformed list makes that call
                        // throw, and the catch turns the result into TOKEN_INVALID.
                        if(!jsonObj.isNull("TokenId"))
                        {
                            loginParams.put("userTokenByte", jsonObj.getString("TokenId").toString());
                            loginParams.put("userToken", AuthenticationService.this.encodeTokenBase64Str(jsonObj.getString("TokenId").toString()));
                        }

						mUplayCallback.onTaskComplete("TOKEN_VALID", loginParams);
						
					}
				}
				catch (Exception e)
				{
					mUplayCallback.onTaskComplete("TOKEN_INVALID", null);
				}
				
			}
			
		});
		
		request.execute();
	}

	/**
	 * Opens a profile session with the token in the Authorization header and an empty JSON body;
	 * the reply goes to this object's onTaskComplete.
	 */
	public void login(String token)
	{
        UplayData uplayData = UplayData.INSTANCE;
		String urlSening =  uplayData.ubiServicesUrl + uplayData.ubiServicesVersion + "/profiles/sessions";
		LogUplay.d("AuthenticationService : url at ", urlSening);
		HttpRequest request = new HttpRequest(urlSening);
        request.enableFullResponseFlag();
		request.setmHttpMethod("POST");
		request.setHttpHeader("Content-Type", "application/json");
		request.setHttpHeader("Ubi-AppId", uplayData.gameGenomeId);
        request.setHttpHeader("Ubi-RequestedPlatformType", "uplay");
        request.setHttpHeader("Authorization", "Fb t="+token);
		request.setmRequestBody("{}");
		request.setmCallback(this);
		request.execute();
	}
    
	/**
	 * Same session request as login(String), but with HTTP Basic credentials: user and pass are
	 * joined with a colon and Base64-encoded with NO_WRAP, which keeps the header value on one
	 * line.
	 */
	public void login(String user, String pass)
	{
        UplayData uplayData = UplayData.INSTANCE;
		String urlSening =  uplayData.ubiServicesUrl + uplayData.ubiServicesVersion + "/profiles/sessions";
		LogUplay.d("AuthenticationService : url at ", urlSening);
		HttpRequest request = new HttpRequest(urlSening);
		request.setmHttpMethod("POST");
		request.setHttpHeader("Content-Type", "application/json");
		// getBytes with no argument uses the platform default charset, so non-ASCII characters in
		// the credentials are encoded in that charset.
		byte[] userNamePassData = (user + ":" + pass).getBytes();
		request.setHttpHeader("Ubi-AppId", uplayData.gameGenomeId);
		request.setHttpHeader("Authorization", "Basic "+ Base64.encodeToString(userNamePassData, Base64.NO_WRAP));
		request.setmRequestBody("{}");
		request.setmCallback(this);
		request.execute();
	}

    /**
     * Logs in through the LogIn endpoint with an external account ticket; the reply arrives in
     * onTaskComplete, where it is read through the LogInResult branch.
     */
    public void loginExternal(String token)
	{
		final UplayData uplayData = UplayData.INSTANCE;
		final String requestUrl = uplayData.publicOnlineUserService + "LogIn";
        LogUplay.d("AuthenticationService : url at ", requestUrl);

		int externalAccountTypeID;
        externalAccountTypeID = 7; // 7 Facebook App
        
		final String requestBody = "{ \"genomeId\":\"" + uplayData.gameGenomeId
				+ "\", \"externalAccountType\" : " + externalAccountTypeID
				+ ", \"externalAccountTicket\":\"" + token + "\"}";
        
		HttpRequest request = new HttpRequest(requestUrl);
        request.enableFullResponseFlag();
		request.setmHttpMethod("POST");
		request.setHttpHeader("Content-Type", "application/json");
		request.setmRequestBody(requestBody);
		request.setmCallback(this);
		request.execute();
		
	}

	/**
	 * The reply is only logged, so no status is reported for logout.
	 */
	public void logout(String token)
	{
		final UplayData uplayData = UplayData.INSTANCE;
		final String requestUrl = uplayData.publicSignupServiceUrl + "Logout";

		// JSONObject.quote escapes both values, so quotes or backslashes in the token or genome id
		// cannot break the JSON body.
		final String requestBody = "{\"genomeId\":" + JSONObject.quote(uplayData.gameGenomeId) +  ", \"token\":" + JSONObject.quote(token) + "}";		
		HttpRequest request = new HttpRequest(requestUrl);
		request.setmRequestBody(requestBody);
		request.setmHttpMethod("POST");
		request.setmCallback(new HttpResponse()
		{
			
			@Override
			public void onTaskComplete(String response)
			{
                try
                {
					LogUplay.w("Logout", response);
				}
                catch (Exception e)
                {
                }
			}
		});
		request.execute();
	}

	/**
	 * Handles replies for both login overloads and loginExternal, checking keys in a fixed order:
	 * errorCode first, then LogInResult, then token. A null or empty reply, an unrecognised shape
	 * or any parse error gives AUTHENTICATION_FAILED with no map.
	 */
	@Override
	public void onTaskComplete(String response)
	{
		if(response == null || response.length() <= 0)
		{
			mUplayCallback.onTaskComplete("AUTHENTICATION_FAILED", null);
			return;
		}

		try
		{
			JSONObject json = new JSONObject(response);

			Map<String,Object> loginParams = new HashMap<String, Object>();
            
			if(!json.isNull("errorCode"))
			{
				int errorCode = json.getInt("errorCode");
				// Codes 2 and 1208 are reported as AUTHENTICATION_NOT_LINK and every other code as
				// AUTHENTICATION_FAILED; in both cases the callback receives null rather than
				// loginParams.
				if(errorCode == 2 || errorCode == 1208)
				{
					loginParams.put("errorCode", errorCode);
					mUplayCallback.onTaskComplete("AUTHENTICATION_NOT_LINK", null);
				}
				else {
					mUplayCallback.onTaskComplete("AUTHENTICATION_FAILED", null);
				}
				
			}
			else if(!json.isNull("LogInResult"))
			{
				JSONObject jsonObj = json.getJSONObject("LogInResult");
				// When LogInResult has no Token, no branch reports, so the callback is not called
				// for that reply.
				if(!jsonObj.isNull("Token"))
				{
					loginParams.put("externalToken", jsonObj.getString("Token").toString());
					// The token is stored twice: as received, and as the byte list from
					// decodeTokenBase64Str. An invalid Base64 string makes Base64.decode throw,
					// and the reply then ends as AUTHENTICATION_FAILED.
					loginParams.put("externalTokenByte", AuthenticationService.decodeTokenBase64Str(jsonObj.getString("Token").toString()));
					mUplayCallback.onTaskComplete("AUTHENTICATION_EXTERNAL", loginParams);
				}
			}
			else if(!json.isNull("token"))
			{
				// Reply names are mapped to the keys callers read: ticket becomes Ticket, userId
				// becomes AccountId and username becomes AccountName. Each optional field is added
				// only when it is present and non-null.
				loginParams.put("userToken", json.getString("token").toString());
				loginParams.put("userTokenByte", AuthenticationService.decodeTokenBase64Str(json.getString("token").toString()));
                if(!json.isNull("ticket"))
                {
                    loginParams.put("Ticket", json.getString("ticket").toString());
                }
                if(!json.isNull("userId"))
                {
                    loginParams.put("AccountId", json.getString("userId").toString());
                }
                if(!json.isNull("username"))
                {
                    loginParams.put("AccountName", json.getString("username").toString());
                }
                if(!json.isNull("sessionId"))
                {
                    loginParams.put("sessionId", json.getString("sessionId").toString());
                }
                if(!json.isNull("nameOnPlatform"))
                {
                    loginParams.put("nameOnPlatform", json.getString("nameOnPlatform").toString());
                }
                
				mUplayCallback.onTaskComplete("AUTHENTICATION_VALID", loginParams);
			}
			else
			{
				mUplayCallback.onTaskComplete("AUTHENTICATION_FAILED", null);
			}
			
		}
		catch (Exception e)
		{
			mUplayCallback.onTaskComplete("AUTHENTICATION_FAILED", null);
		}
		
	}
	
	public void setAccountId(String accountId)
	{
		this.accountId = accountId;
	}
	
	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}
	
	public void setCallback(AuthenticationServiceResponse responseCallback)
	{
		this.mUplayCallback = responseCallback;
	}
	
	public void setResponseStatus(AuthenticationResponse responseStatus)
	{
		this.responseStatus = responseStatus;
	}
	
	public void setUserToken(String token)
	{
		this.userToken = token;
	}
	
	public void setUserTokenByte(String tokenByte)
	{
		this.userTokenByte = tokenByte;
	}
	
	/**
	 * Fetches the WELCOMEPLATFORM achievement for the account and, taking platformDate as the
	 * current time, reports whether it was just earned (WELCOME_USER_FIRST) or earned earlier
	 * (WELCOME_USER_COMPLETED).
	 */
	public void requestWelcomeUserService(final String accountId, final String token, final long platformDate)
	{
		
		final UplayData uplayData = UplayData.INSTANCE;
		
		// prepare parameters for the service request
		
		uplayData.setLocale();
		
        String requestUrl = uplayData.uplayWinServices + "GetAchievementByUserId" + "/" + accountId + "/" + "WELCOMEPLATFORM"+ "/" +uplayData.deviceLocale + "/" + "?pCode=" + uplayData.pCode;
		
		HttpRequest request = new HttpRequest(requestUrl);
		request.setmHttpMethod("GET");
		request.setHttpHeader("User-Agent", "Uplay-iPhone");
		request.setHttpHeader("Token", token);
		
		request.setmCallback(new HttpResponse()
		{
			
			@Override
			public void onTaskComplete(String response)
			{
				
				// A null reply is reported as WELCOME_USER_FIRST, while malformed JSON or a
				// missing Platforms array is reported as WELCOME_USER_COMPLETED.
				if(response != null)
				{

					try
					{
						
						JSONObject json = new JSONObject(response);
						
						JSONArray jsonArr = json.getJSONArray("Platforms");

						// The callback fires once for each platform entry that reaches the date
						// check, so a reply listing three platforms gives three reports, and an
						// empty Platforms array gives none.
						for(int i = 0; i < jsonArr.length(); i++)
						{
							JSONObject jsonObj = jsonArr.getJSONObject(i);
							
							String platformCode = jsonObj.getString("PlatformCode");
							
							// Code is read from the top-level object, not from the platform entry,
							// so it has the same value in every iteration.
							String achievementCode = json.getString("Code");
							
							if (platformCode == null || achievementCode == null)
							{
								continue;
							}
							
							platformCode = platformCode.toUpperCase();
							
							if(achievementCode.toUpperCase().equals("WELCOMEPLATFORM"))
							{
								// Only the first completed date is used; an empty CompletedDates
								// array throws JSONException, which reports
								// WELCOME_USER_COMPLETED.
								String completedDate = (String)jsonObj.getJSONArray("CompletedDates").get(0);

								// the welcome achievement counts as new if completed within the last two minutes
								if ( (platformDate - DateHelper.milliSeconds(completedDate)) < 120000L)
								{
									// If platformDate is 90000 ms after the completed date, the
									// difference is below 120000 and this branch runs; at 150000
									// ms the else branch reports WELCOME_USER_COMPLETED instead.
									mUplayCallback.onTaskComplete("WELCOME_USER_FIRST", null);
								}
								else
								{
									mUplayCallback.onTaskComplete("WELCOME_USER_COMPLETED", null);
								}

								try
								{
									// The flag is written after either result, so later calls to
									// welcomeUser take their short path; a failure to save, such
									// as having no current activity, is ignored.
									SharedPreferences pref = uplayData.getCurrentActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = pref.edit();
									editor.putString("WELCOME_USER_FIRST", "true");
									editor.commit();
								}
								catch (Exception e)
								{
									
								}
							}
						}
					} catch (JSONException e)
					{
						mUplayCallback.onTaskComplete("WELCOME_USER_COMPLETED", null);
					}
					
				}
				else
				{
					mUplayCallback.onTaskComplete("WELCOME_USER_FIRST", null);
				}
			}
		});
		request.execute();
	}
	
	/**
	 * If the WELCOME_USER_FIRST preference flag is "true", this starts DateHelper's UTC request
	 * and reports WELCOME_USER_COMPLETED at once. Otherwise it fetches the server's UTC time first
	 * and passes it to requestWelcomeUserService.
	 */
	public void welcomeUser(final String userId, final String token)
	{
        
		final UplayData uplayData = UplayData.INSTANCE;
        
        uplayData.setLocale();
		
		// Unlike the save in requestWelcomeUserService, this read is not inside a try, so a
		// current activity must exist when welcomeUser is called.
		if(uplayData.getCurrentActivity().getSharedPreferences("UPLAY", Context.MODE_PRIVATE).getString("WELCOME_USER_FIRST", "").equals("true") )
		{
			DateHelper.requestUtcDate(token);
			mUplayCallback.onTaskComplete("WELCOME_USER_COMPLETED", null);
		}
		else
		{
            
			// request the utc time and store it in date helper
			
			final String time_requestUrl = uplayData.externalServiceUrl + "GetUtcDateTime" + "/";		
			HttpRequest timeRequest = new HttpRequest(time_requestUrl);
			
			timeRequest.setmHttpMethod("GET");
			timeRequest.setHttpHeader("Content-Type", "application/json");
			timeRequest.setHttpHeader("Token", token);
			
			timeRequest.setmCallback (new HttpResponse()
			{
				
				@Override
				public void onTaskComplete(String response)
				{
					// get current device time
					long platformTime = System.currentTimeMillis(); // default
					if(response != null)
					{

						// Replies starting with Error or with that fault prefix keep the device
						// time; for any other reply the XML string wrapper is stripped, leaving
						// the bare date text.
						if(!response.startsWith("Error") && !response.startsWith("<FaultContract><FaultNum>22"))
						{

							try
							{
								final String content = "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\">";
								response = response.replace(content, "");
								response = response.replace("</string>", "");
								
								// The pattern reads the day before the month on a 12-hour clock
								// with an AM/PM marker, in UTC. It uses the device's default
								// locale, so the marker must match that locale's text, and a parse
								// failure leaves platformTime at the device time.
								SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
								formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
								Date parsed = formatter.parse(response);
								if(parsed != null)
								{
									platformTime = parsed.getTime();
									// The device clock and the parsed server time are recorded
									// together, so DateHelper holds both readings taken at the
									// same moment.
									DateHelper.mStartTimeMillisDevice = System.currentTimeMillis();
									DateHelper.mStartTimeMillisUTC = platformTime;
								}
							}
							catch (Exception e)
							{
								
							}
						}
					}
					
					// Reached on every path of this handler, passing either the server time or the
					// device time.
					requestWelcomeUserService(userId, token, platformTime);
				}
			});
			
			timeRequest.execute();
		}
	}
}
