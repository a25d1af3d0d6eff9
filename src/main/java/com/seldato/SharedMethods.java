package com.seldato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.WindowManager;

import com.seldato.general.UplayData;
import com.seldato.services.AuthenticationService;
import com.seldato.services.responses.AuthenticationServiceResponse;
import com.seldato.tools.LogUplay;
import com.uplaysdklib.R;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.security.Key;
import java.security.KeyStore;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Utility class for shared methods between in game, and in client
 *
 */
public class SharedMethods
{
	private Context mContext = null;
	
	public SharedMethods(Context pContext)
	{
		mContext = pContext;	
	}
	
	/**
	 * Check if something is a PURE latin Ascii character String.
	 * The String must have only characters in basic latin (no CJK characters, no emoji, no nothing)
	 * @param text
	 * @return true if the text is pure ASCII without illegal characters
	 */
	public static boolean isPureAscii(String text)
	{
		boolean isLatin = false;
		
		isLatin = Charset.forName("US-ASCII").newEncoder().canEncode(text);
		
		if (isLatin)
		{
			isLatin = !ContainsIllegalCharacters(text);
		}
		
		return isLatin;
	}
	
	/**
	 * Check if a String contains some weird characters or Emoji
	 * @param text
	 * @return
	 */
	public static boolean ContainsIllegalCharacters(String text)
	{
		boolean isIllegalString = false;
		
		int len = text.length();
		char cha = 0;
		char next = 0;

		for(int i = 0 ; i < len; i++)
		{
			cha = text.charAt(i);
			
			if (i < len -1)
				next = text.charAt(i+1);
			else
				next = 0;
			
			if (isCharacterIllegalEmoji(cha, next))
			{
				isIllegalString = true;
				break;
			}
		}
		
		return isIllegalString;
	}
	
	/**
	 * Eliminate non latin characters from a String
	 * @param text
	 * @return
	 */
	public static String eliminateNonLatinCharacters(String text)
	{
        CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        
        int len = text.length();
        char[] charToEliminate = text.toCharArray();
        
        char[] arrayToCheck = new char[charToEliminate.length + 1];
        char cha = 0;
        char next = 0;
        
        int j = 0;
        for (int i = 0; i < len; i++) 
        {
            cha = charToEliminate[i];
            
            if (asciiEncoder.canEncode(cha))
            {
            	if (i < len -1)
				{
					next = charToEliminate[i+1];
				}
            	else
            	{
            		next = 0;
            	}
            	
            	if (!isCharacterIllegalEmoji(cha, next))
            	{
            		arrayToCheck[j] = cha;
            		j++;
            	}
            }
        }
        
        arrayToCheck[j] = 0; //put the string terminator at the end
        
        return new String(arrayToCheck, 0, j);
        
	}

	/**
	 * Returns the rotation of the device's default display
	 * @param pContext in which to look
	 */
	public static int getDeviceRotation(Context pContext)
	{
		return ((WindowManager)pContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
	}
	

	/**
	 * Shows an alert message
	 * @param ctx Activity context
	 * @param title Title for the warning message
	 * @param message Message for the warning message
	 * @param isClose If we have to close the activity
	 */
	public static void showAlertError(Context ctx, String title, String message, boolean isClose)
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

	    final boolean finalIsClose = isClose;
	    final Activity activity = (Activity) ctx;
	    // Don't show error message to the user is the activity is destroyed
	    if(activity != null && !activity.isFinishing())
	    {
	    	builder.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) 
	            {
	                if(finalIsClose)
	                {
	                    Intent returnIntent = new Intent();
	                    activity.setResult(122, returnIntent);
	                    activity.finish();
	                }
	            }
	        });
	        builder.setMessage(message).setTitle(title);
	        AlertDialog dialog = builder.create();
	        dialog.show();
	    }
	}
	
	public static boolean isNetOK()
	{
		boolean netOk = false;
		UplayData cacheMem = UplayData.INSTANCE;

		if (cacheMem != null)
		{
			Activity act = cacheMem.getCurrentActivity(); 
			
			if (act != null && !act.isFinishing())
			{
				netOk = isReachable(act);
			}
		}
		
		return netOk;
	}
	/**
	 * Tells if there is a network connection
	 * 
	 * @param pContext
	 * @return
	 */
	public static boolean isReachable(final Context pContext)
	{
		boolean reachable = false;

		UplayData cacheMem = UplayData.INSTANCE;

		Context lHTTPContext = cacheMem.getContext();
		if (lHTTPContext == null)
		{
			lHTTPContext = pContext;
			if (lHTTPContext == null)
			{
				return false;
			}
		}

		ConnectivityManager lConnectivityManager = (ConnectivityManager) lHTTPContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo lActiveNetworkInfo = lConnectivityManager.getActiveNetworkInfo();
		if (lActiveNetworkInfo != null)
		{
			reachable = lActiveNetworkInfo.isConnectedOrConnecting();
		}

		return reachable;
	}
	
	/**
	 * @return if the network is not reachable this switch will show an alert to let the user know. If the Message is True
	 * the service that should be called will not be called because there is no internet connection.
	 * @param pContext context used for the alert
	 * 
	 */
	public static boolean alertNetworkNotReachable(final Context pContext)
	{
		boolean lMessage = false;
		Context lContext = pContext;
		
		if (lContext == null)
		{ 
			lContext = UplayData.INSTANCE.getContext();
			if (lContext == null)
				return lMessage; 
		}
		
		if (!isReachable(lContext))
		{
			showAlertError(lContext, lContext.getString(R.string.Title_Error), lContext.getString(R.string.ip_NetworkErrorMessage), false);
			lMessage = true;
		}

		return lMessage;
	}
	
	
	
	public static boolean isCharacterIllegalEmoji(char pCha, char pNext)
	{
		boolean isIllegalChar = false;
		
		if(Character.MIN_HIGH_SURROGATE <= pCha && pCha <= Character.MAX_HIGH_SURROGATE) //high surrogate: combine it with the following low surrogate
		{
			if (pNext == 0)
				isIllegalChar = false;
			else
			{
				int uc = ((pCha - Character.MIN_HIGH_SURROGATE) * 0x400) + (pNext - Character.MIN_LOW_SURROGATE) + Character.MIN_SUPPLEMENTARY_CODE_POINT; //code point of the surrogate pair
				if (0x1D000 <= uc && uc <= 0x1F77F) //the range in which the emoji should reside
					isIllegalChar = true;
				else
					isIllegalChar = false;
				
			}
		}
		else if (pNext == 0x20E3) //a character followed by the combining enclosing keycap
		{
			isIllegalChar = (pNext == 0x20E3);
		}
		else
		{
			if ((0x2100 <= pCha && pCha <= 0x27FF)  || 
				(0x2B05 <= pCha && pCha <= 0x2B07)  || 
				(0x2934 <= pCha && pCha <= 0x2935)  || 
				(0x3297 <= pCha && pCha <= 0x3299)  || 
				(pCha == 0x00A9) 				    || //Copyright Symbol
				(pCha == 0x00AE) 				    || //Registered Symbol
				(pCha == 0x303D) 					||
				(pCha == 0x3030) 					||
				(pCha == 0x2B55) 					||
				(pCha == 0x2B1C) 					||
				(pCha == 0x2B1B) 					||
				(pCha == 0x2B50) )
				isIllegalChar = true;
			else
				isIllegalChar =  false;
			
		}
		
		return isIllegalChar;
	}


	/**
	 * A method connecting back with the uplay service to check if the token cached by the 
	 * application is valid or not. The response is only logged.
	 * @return always false
	 */
	public boolean isTokenValid()
	{
		SharedPreferences settings = UplayData.INSTANCE.getContext().getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		
		String userGUID  = settings.getString("userGUID", "");
		String userToken = settings.getString("userToken", "");
		
		LogUplay.w("start welcome", userGUID+" "+userToken);
		final AuthenticationService authentication = new AuthenticationService();
		authentication.setCallback(new AuthenticationServiceResponse() {
			
			@Override
			public void onTaskComplete(String pResponseCode, Map<String, Object> pDataToReturn) 
			{
				LogUplay.w("isTokenValid complete", pResponseCode);
			}
		});
		authentication.isTokenValid(settings.getString("userTokenByte", ""));
		
		return false;
	}

	private static final String PASSWORD_KEY = "UplayPassword";

	/**
	 * The password kept in the preferences for the automatic login, encrypted with an AES key
	 * that the Android keystore holds (from API 23; before, it is kept as it is given).
	 * @return the text to keep, or null where it cannot be encrypted, so that none is kept
	 */
	public static String encryptPassword(String password)
	{
		if (password == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return password;
		try
		{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
			return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
					+ Base64.encodeToString(cipher.doFinal(password.getBytes("UTF-8")), Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			LogUplay.e("encryptPassword", e.toString());
			return null;
		}
	}

	/**
	 * The password that encryptPassword kept; a value not of its form "iv:data", kept before
	 * passwords were encrypted, reads as it is.
	 * @return the password, or "" where it does not decrypt
	 */
	public static String decryptPassword(String kept)
	{
		int colon = (kept == null) ? -1 : kept.indexOf(':');
		if (colon < 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return kept;
		try
		{
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, passwordKey(),
					new GCMParameterSpec(128, Base64.decode(kept.substring(0, colon), Base64.NO_WRAP)));
			return new String(cipher.doFinal(Base64.decode(kept.substring(colon + 1), Base64.NO_WRAP)), "UTF-8");
		}
		catch (Exception e)
		{
			LogUplay.e("decryptPassword", e.toString());
			return "";
		}
	}

	private static Key passwordKey() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		keyStore.load(null);
		if (keyStore.containsAlias(PASSWORD_KEY))
			return keyStore.getKey(PASSWORD_KEY, null);
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
		return generator.generateKey();
	}
}
