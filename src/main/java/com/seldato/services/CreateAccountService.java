/*
 * Builds a flat map of sign-up fields and sends it as JSON, either to a creation-check endpoint or
 * to the user-creation endpoint, then reports the result to a CreateAccountServiceResponse.
 * validateCreateAccount reports through onValidationTaskComplete, with a list of per-field
 * AccountInfoError entries when the input is rejected. createAccount reports through
 * onCreateAccountTaskComplete, with a map of the reply fields it recognises. Both reply handlers
 * call mCreateAccountServiceCallback without a null check, so setCreateAccountServiceCallback must
 * run before any request completes. The same map from buildCreateAccountParamters can be passed to
 * both calls.
 */
package com.seldato.services;

import com.seldato.client.createAccount.AccountInfoError;
import com.seldato.client.createAccount.AccountInfoErrorCode;
import com.seldato.general.UplayData;
import com.seldato.httpservices.HttpRequest;
import com.seldato.httpservices.HttpResponse;
import com.seldato.services.responses.CreateAccountServiceResponse;
import com.seldato.services.responses.ServiceResponse;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateAccountService 
{
    /**
     * Target for both validation and creation results; it is assigned only through
     * setCreateAccountServiceCallback.
     */
    private CreateAccountServiceResponse mCreateAccountServiceCallback;
    private ServiceResponse mServiceCallback;
    
    /**
     * Puts all eight arguments into one map under fixed JSON keys. Because eight keys are always
     * inserted, the map is never empty and the null branch is never taken, and null arguments are
     * stored as null values, which HashMap allows.
     */
    public HashMap<String, String> buildCreateAccountParamters(String email, String username,
                                                               String password,
                                                               String country,
                                                               String age,
                                                               String legalOptinsKey,
                                                               String communicationOptIn,
                                                               String communicationThirdPartyOptIn) {
        
        HashMap<String, String> jsonMap = new HashMap<String, String>();

        jsonMap.put("email", email);
        jsonMap.put("username", username);
        jsonMap.put("password", password);
        // Every value is a String, so fields such as age go into the JSON body as strings, for
        // example "age":"25".
        jsonMap.put("age", age);
        jsonMap.put("country", country);
        jsonMap.put("legalOptinsKey", legalOptinsKey);
        jsonMap.put("communicationOptIn", communicationOptIn);
        jsonMap.put("communicationThirdPartyOptIn", communicationThirdPartyOptIn);

        return jsonMap.isEmpty() ? null : jsonMap;
    }
    
    /**
     * Posts the account map to the users endpoint and reports CREATE_ACCOUNT_SUCCESS with the
     * recognised reply fields, or CREATE_ACCOUNT_FAILED with no map.
     */
    public void createAccount(HashMap<String, String> accountInfo)
    {
        UplayData uplayData = UplayData.INSTANCE;
		String urlSening =  uplayData.ubiServicesUrl + uplayData.ubiServicesVersion + "/users";
		LogUplay.d("AuthenticationService : url at ", urlSening);
		HttpRequest request = new HttpRequest(urlSening);
		request.setmHttpMethod("POST");
		request.setHttpHeader("Content-Type", "application/json");
		request.setHttpHeader("Ubi-AppId", uplayData.gameGenomeId);
        request.setHttpHeader("Ubi-RequestedPlatformType", "uplay");
		// The map becomes one flat JSON object whose keys are the ones set by
		// buildCreateAccountParamters.
		request.setmRequestBody(new JSONObject(accountInfo).toString());
		request.setmCallback(new HttpResponse()
                     {
                         @Override
                         public void onTaskComplete(String response)
                         {
                             // A null or empty reply fails before any JSON parsing is tried.
                             if(response == null || response.length() <= 0)
                             {
                                 mCreateAccountServiceCallback.onCreateAccountTaskComplete("CREATE_ACCOUNT_FAILED", null);
                                 return;
                             }

                             try
                             {
                                 JSONObject json = new JSONObject(response);
                                 
                                 Map<String,Object> jsonMap = new HashMap<String, Object>();
                                 
                                 // Each of the ten known keys is copied only when it is present
                                 // and non-null. getString turns non-string values into text, so a
                                 // boolean hasAcceptedLegalOptins arrives as "true" or "false",
                                 // and an object or array arrives as its JSON text.
                                 if(!json.isNull("ticket"))
                                 {
                                     jsonMap.put("ticket", json.getString("ticket"));
                                 }
                                 if(!json.isNull("hasAcceptedLegalOptins"))
                                 {
                                     jsonMap.put("hasAcceptedLegalOptins", json.getString("hasAcceptedLegalOptins"));
                                 }
                                 if(!json.isNull("sessionId"))
                                 {
                                     jsonMap.put("sessionId", json.getString("sessionId"));
                                 }
                                 
                                 if(!json.isNull("userId"))
                                 {
                                     jsonMap.put("userId", json.getString("userId"));
                                 }
                                 if(!json.isNull("token"))
                                 {
                                     jsonMap.put("token", json.getString("token"));
                                 }
                                 if(!json.isNull("username"))
                                 {
                                     jsonMap.put("username", json.getString("username"));
                                 }
                                 if(!json.isNull("expiration"))
                                 {
                                     jsonMap.put("expiration", json.getString("expiration"));
                                 }
                                 if(!json.isNull("accountIssues"))
                                 {
                                     jsonMap.put("accountIssues", json.getString("accountIssues"));
                                 }
                                 if(!json.isNull("profileId"))
                                 {
                                     jsonMap.put("profileId", json.getString("profileId"));
                                 }
                                 if(!json.isNull("nameOnPlatform"))
                                 {
                                     jsonMap.put("nameOnPlatform", json.getString("nameOnPlatform"));
                                 }
                                 
                                 // Success depends only on at least one known key being present:
                                 // an error object holding none of these keys counts as a failure,
                                 // while a reply carrying only userId counts as a success.
                                 if(jsonMap.isEmpty())
                                 {
                                     mCreateAccountServiceCallback.onCreateAccountTaskComplete("CREATE_ACCOUNT_FAILED", null);
                                 }
                                 else
                                 {
                                     mCreateAccountServiceCallback.onCreateAccountTaskComplete("CREATE_ACCOUNT_SUCCESS", jsonMap);
                                 }
                                 
                             }
                             catch (Exception e)
                             {
                                 // Malformed JSON also reports CREATE_ACCOUNT_FAILED with no map.
                                 mCreateAccountServiceCallback.onCreateAccountTaskComplete("CREATE_ACCOUNT_FAILED", null);
                             }
                         }
                         
                     });
		
		request.execute();
        
    }

    /**
     * Asks the server to check the account map without creating the account; the outcome is
     * VALIDATION_SUCCESS, VALIDATION_FAILED with a list of errors, or VALIDATION_SERVICE_FAILED.
     */
    public void validateCreateAccount(HashMap<String, String> accountInfo)
    {
        UplayData uplayData = UplayData.INSTANCE;
		String urlSening =  uplayData.ubiServicesUrl + uplayData.ubiServicesVersion + "/users/validateCreation";
		LogUplay.d("AuthenticationService : url at ", urlSening);
		HttpRequest request = new HttpRequest(urlSening);
		request.setmHttpMethod("POST");
		request.setHttpHeader("Content-Type", "application/json");
		request.setHttpHeader("Ubi-AppId", uplayData.gameGenomeId);
		request.setmRequestBody(new JSONObject(accountInfo).toString());
		request.setmCallback(new HttpResponse()
                             {
                                 @Override
                                 public void onTaskComplete(String response)
                                 {
                                     // A null or empty reply counts as a service failure rather
                                     // than a validation failure, which keeps an unreachable check
                                     // apart from rejected input.
                                     if(response == null || response.length() <= 0)
                                     {
                                         mCreateAccountServiceCallback.onValidationTaskComplete("VALIDATION_SERVICE_FAILED"
                                                                                                , null);

                                         return;
                                     }
                                     LogUplay.w("Validate create account response at" , response);
                                     try
                                     {
                                         JSONObject json = new JSONObject(response);
                                         
                                         // The presence of validationReports alone decides the
                                         // outcome: even an empty array gives VALIDATION_FAILED
                                         // with an empty list. Only a reply where the key is
                                         // missing or null gives VALIDATION_SUCCESS.
                                         if(!json.isNull("validationReports"))
                                         {
                                             JSONArray jsonArray = json.getJSONArray("validationReports");
                                             ArrayList<AccountInfoError> accountErrors = new ArrayList<AccountInfoError>();
                                             
                                             for(int i = 0; i < jsonArray.length(); i++)
                                             {
                                                 JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                 
                                                 // Each report becomes one AccountInfoError with only
                                                 // its present fields set; the others keep whatever a
                                                 // new AccountInfoError holds.
                                                 AccountInfoError error = new AccountInfoError();
                                                 if(!jsonObject.isNull("ErrorCode"))
                                                 {
                                                     // The numeric ErrorCode is mapped by swigToEnum, and
                                                     // any exception thrown by that lookup lands in the
                                                     // catch below and reports VALIDATION_SERVICE_FAILED.
                                                     AccountInfoErrorCode errorCode = AccountInfoErrorCode.swigToEnum(jsonObject.getInt("ErrorCode"));
                                                     error.setErrorCode(errorCode);
                                                 }
                                                 if(!jsonObject.isNull("Field"))
                                                 {
                                                     error.setField(jsonObject.getString("Field"));
                                                 }
                                                 if(!jsonObject.isNull("FieldValueSuggestion"))
                                                 {
                                                     error.setValueSuggestion(jsonObject.getString("FieldValueSuggestion"));
                                                 }
                                                 if(!jsonObject.isNull("Message"))
                                                 {
                                                     error.setMessage(jsonObject.getString("Message"));
                                                 }
                                                 
                                                 accountErrors.add(error);
                                             }
                                             mCreateAccountServiceCallback.onValidationTaskComplete("VALIDATION_FAILED"
                                                                                                    , accountErrors);
                                             
                                         }
                                         else
                                         {
                                             mCreateAccountServiceCallback.onValidationTaskComplete("VALIDATION_SUCCESS"
                                                                                                    , null);
                                         }
                                     }
                                     catch (Exception e)
                                     {
                                         // Any parse failure, such as a validationReports value
                                         // that is not an array, reports VALIDATION_SERVICE_FAILED
                                         // with no list.
                                         mCreateAccountServiceCallback.onValidationTaskComplete("VALIDATION_SERVICE_FAILED", null);
                                     }
                                 }
                                 
                             });
		
		request.execute();
    }

    /**
     * Must be set before replies to createAccount or validateCreateAccount arrive, because both
     * handlers call this callback directly.
     */
    public void setCreateAccountServiceCallback(CreateAccountServiceResponse callback)
    {
        mCreateAccountServiceCallback = callback;
    }
}
