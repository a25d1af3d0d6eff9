/*
 * Runs blocking HTTP requests with HttpURLConnection and returns the response body as a String, or
 * null. A caller stores the URL, method, body, headers and the full-response flag through the
 * constructor and setters, then calls doInBackground, which picks postRequest, getRequest or
 * makeGenericMethodRequest. Each request method keeps its open connection in the shared connection
 * field, applies the stored headers, and reads the body when the status is 200 or 202. It then
 * disconnects and clears that field in a finally block.
 */
package com.seldato.httpservices;

import android.os.Build;

import com.seldato.tools.LogUplay;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpRequestSync {
	/**
	 * Timeouts are in milliseconds, so a connect may take 8 seconds and each read may wait up to
	 * 15 seconds.
	 */
	public static final int TIMEOUT_CONNECT = 8000;
	public static final int TIMEOUT_READ = 15000;
	public static final int TIMEOUT_WEB = 60000;
	/**
	 * Number of attempts postRequest makes before giving up; with 3, a request is sent at most
	 * three times.
	 */
	static final int RETRY_TIMES = 3;
	
	/**
	 * Shared by all three request methods: each one assigns it when it opens a connection and sets
	 * it back to null once it has disconnected.
	 */
	HttpURLConnection connection = null;
	
	/**
	 * Sent on every request with keys and values trimmed; because this is a HashMap, setting the
	 * same name twice keeps only the last value.
	 */
	private Map<String, String> httpHeaders;
	private String mHttpMethod;
	
	private String mUrl;
	private String mRequestBody;
	
	/**
	 * When true, a status other than 200 or 202 returns the error body instead of null.
	 */
	private boolean mUseFullResponse;
	
	public HttpRequestSync(String url) {
		this.mUrl = url;
		this.httpHeaders = new HashMap<String, String>();
		disableConnectionReuseIfNecessary();
	}
	
	private void disableConnectionReuseIfNecessary() {
	    // Disable HTTP keep-alive before Froyo.
	    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
	        // A system property applies to the whole process, so this turns off keep-alive for
	        // every HttpURLConnection, not only this instance's.
	        System.setProperty("http.keepAlive", "false");
	    }
	}
	
	/**
	 * The first parameter replaces the stored URL and any others are ignored. The method name
	 * match is case-sensitive, so "get" goes to makeGenericMethodRequest rather than getRequest.
	 * Exceptions are swallowed here, so a caller only sees null.
	 */
	public String doInBackground(String... params) {
		if (params!=null && params.length>0) {
			this.mUrl = params[0];
		}
		
		String result = null;
		try {
			if (mHttpMethod==null || mHttpMethod.equals("POST")) {
				LogUplay.d("post at:", this.mUrl+" - "+mRequestBody);
				result = postRequest(this.mUrl, this.mRequestBody);
			}
			else if (mHttpMethod.equals("GET")) {
				result = getRequest(this.mUrl);
			}
			else {
				result = makeGenericMethodRequest(this.mUrl, mHttpMethod);
			}
		}
		catch (Exception e) {}
		return result;
	}
	
	public void enableFullResponseFlag() {
		mUseFullResponse = true;
	}
	
	/**
	 * Returns the body for 200 or 202. For other statuses it returns the error body if the
	 * full-response flag is set, and null otherwise. Exceptions are printed when logging allows
	 * and also give null.
	 */
	public String getRequest(String url) throws Exception {
		String responseText = null;
		LogUplay.d("HttpRequest - Get ", "URL : " + url);
		
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setConnectTimeout(TIMEOUT_CONNECT);
			connection.setReadTimeout(TIMEOUT_READ);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			
			for (Map.Entry<String, String> entry : this.httpHeaders.entrySet()) {
				connection.setRequestProperty(entry.getKey().trim(), entry.getValue().trim());
			}

			connection.connect();
			
			int serverResponseCode;
			try {
				serverResponseCode = connection.getResponseCode();
			}
			catch (Exception e) {
				// read the response code a second time if the first read fails
				serverResponseCode = connection.getResponseCode();
			}

			//if all went well 
			if (serverResponseCode == 200 || serverResponseCode == 202){
				connection.getResponseMessage();
				InputStream instream = connection.getInputStream();
				// No charset is given, so the body is decoded with the platform default charset.
				BufferedReader in = new BufferedReader(new InputStreamReader(instream));
				StringBuffer sb = new StringBuffer();
				String line = "";
				while ((line = in.readLine()) != null) {
				    sb.append(line);
				    // readLine strips line terminators and each line gets '\r' instead, so a body
				    // "a\nb" comes back as "a\rb\r".
				    sb.append('\r');
				}
				in.close();
				responseText = sb.toString();
			}
			//a known error, for example 401 - 403 - 404
			else {
				InputStream err = connection.getErrorStream();
				if (mUseFullResponse && err != null) {
					try {
						BufferedReader in2 = new BufferedReader(new InputStreamReader(err));
						StringBuffer sb2 = new StringBuffer();
						String line2 = "";
						while ((line2 = in2.readLine()) != null) {
						    // Error lines are joined with no separator, so an error body "a\nb"
						    // comes back as "ab".
						    sb2.append(line2);
						}
						in2.close();
						responseText = sb2.toString();
					}
					catch (Exception e) {}
				}
			}
		} catch (Exception e) {
			if (LogUplay.isLoggable()) e.printStackTrace();
		}
		finally {
			// always disconnect when done
			if (connection != null) {
				try {
					connection.disconnect();
					connection = null;
				}
				catch (Exception e) {}
			}
		}
		return responseText;
	}

	public String getmHttpMethod() {
		return mHttpMethod;
	}
	
	public String getmRequestBody() {
		return mRequestBody;
	}
	
	/**
	 * Works like getRequest, but the verb comes from type and no body is ever written. A verb
	 * HttpURLConnection does not accept, such as PATCH, makes setRequestMethod throw; that is
	 * caught here and the result is null.
	 */
	public String makeGenericMethodRequest(String url, String type) throws Exception {
		String responseText = null;
		LogUplay.d("HttpRequest - "+type, "URL : " + url);
		
		try {
			URL u = new URL(url);
			connection = (HttpURLConnection) u.openConnection();
			connection.setConnectTimeout(TIMEOUT_CONNECT);
			connection.setReadTimeout(TIMEOUT_READ);
			connection.setInstanceFollowRedirects(true);
			connection.setRequestMethod(type);
			connection.setUseCaches(false);
			connection.setDoInput(true);
			
			for (Map.Entry<String, String> entry : this.httpHeaders.entrySet()) {
				connection.setRequestProperty(entry.getKey().trim(), entry.getValue().trim());
			}

			connection.connect();
			
			int serverResponseCode;
			try {
				serverResponseCode = connection.getResponseCode();
			}
			catch (Exception e) {
				// read the response code a second time if the first read fails
				serverResponseCode = connection.getResponseCode();
			}

			//if all went well 
			if (serverResponseCode == 200 || serverResponseCode == 202){
				connection.getResponseMessage();
				InputStream instream = connection.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(instream));
				StringBuffer sb = new StringBuffer();
				String line = "";
				while ((line = in.readLine()) != null) {
				    sb.append(line);
				    sb.append('\r');
				}
				in.close();
				responseText = sb.toString();
			}
			//a known error, for example 401 - 403 - 404
			else {
				InputStream err = connection.getErrorStream();
				if (mUseFullResponse && err != null) {
					try {
						BufferedReader in2 = new BufferedReader(new InputStreamReader(err));
						StringBuffer sb2 = new StringBuffer();
						String line2 = "";
						while ((line2 = in2.readLine()) != null) {
						    sb2.append(line2);
						}
						in2.close();
						responseText = sb2.toString();
					}
					catch (Exception e) {}
				}
			}
		}
		catch (Exception e) {
			if (LogUplay.isLoggable()) e.printStackTrace();
		} 
		finally {
			if (connection != null) {
				try {
					connection.disconnect();
					connection = null;
				}
				catch (Exception e) {}			
			}
		}
			
		return responseText;
	}
	
	/**
	 * Makes up to RETRY_TIMES attempts. An attempt ends the loop once a status code is read, even
	 * if that code is an error status. Only when the fallback getResponseCode also throws does the
	 * loop try again. If all three attempts fail, the code stays -1 and no body is returned.
	 */
	public String postRequest(String url, String message) throws Exception {
		String responseText = null;
		
		int serverResponseCode = -1;
		
		// Starting from null means the disconnect at the top of the loop only closes an earlier
		// attempt of this same call.
		connection = null;
		int ntries = 0;
		for (ntries = 0; ntries<RETRY_TIMES; ntries++) {
			try {
				try {
					URL u = new URL(url);
					// Closes the previous failed attempt's connection before opening a new one.
					if (connection!=null) connection.disconnect();
					connection = (HttpURLConnection) u.openConnection();
					connection.setRequestMethod("POST");
					
					connection.setConnectTimeout(TIMEOUT_CONNECT);
					connection.setReadTimeout(TIMEOUT_READ);
					
					// close the connection after each request on API 14+
					if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
						connection.setRequestProperty("Connection", "close");
					}
					
					for (Map.Entry<String, String> entry : this.httpHeaders.entrySet()) {
						connection.setRequestProperty(entry.getKey().trim(), entry.getValue().trim());
					}
					
					connection.setUseCaches(false);
					connection.setDoOutput(true);
					
					// only write a body when there is one
					if (message!=null && message.length()>0) {
						// The length is the UTF-8 byte count, not the character count: "é" is one
						// character but two bytes. Fixed-length streaming then sends exactly that
						// many bytes without buffering the whole body.
						connection.setRequestProperty( "Content-Length", Integer.toString(message.getBytes("UTF-8").length));
						connection.setFixedLengthStreamingMode(message.getBytes("UTF-8").length);
						
						//Send request
						DataOutputStream out = new DataOutputStream(connection.getOutputStream());
						out.write(message.getBytes("UTF-8"));
						out.flush();
						out.close();
					}
					
					serverResponseCode = connection.getResponseCode();
				}
				catch (Exception e) {
					// on any failure, still try to read the response code
					serverResponseCode = connection.getResponseCode();
				}
				
				// A status code was obtained, whether from the normal path or the fallback, so no
				// further attempts are made.
				break;
			}
			catch (Exception e) {
				// try again
			}
		}
		
		try {
			//if all went well 
			if (serverResponseCode == 200 || serverResponseCode == 202){
				InputStream instream = connection.getInputStream();
				BufferedReader in = new BufferedReader(new InputStreamReader(instream));
				StringBuffer sb = new StringBuffer();
				String line = "";
				while ((line = in.readLine()) != null) {
				    sb.append(line);
				    sb.append('\r');
				}
				in.close();
				responseText = sb.toString();
			}
			else if (mUseFullResponse) {
				try {
					InputStream err = connection.getErrorStream();
					if (err != null) {
						BufferedReader in2 = new BufferedReader(new InputStreamReader(err));
						StringBuffer sb2 = new StringBuffer();
						String line2 = "";
						while ((line2 = in2.readLine()) != null) {
						    sb2.append(line2);
						}
						in2.close();
						responseText = sb2.toString();
					}
				}
				catch (Exception e) {}
			}
		}
		catch (Exception e) { 
			if (LogUplay.isLoggable()) e.printStackTrace();
		}
		finally {
			if (connection != null) {
				try {
					connection.disconnect();
					connection = null;
				}
				catch (Exception e) {}
			}
		}
			
		return responseText;
	}
	
    //Reads an InputStream and converts it to a String.
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        // Decodes at most len characters as UTF-8 and stops early at end of stream; the stream is
        // not closed. For example, len 10 over a four-character stream returns those four
        // characters, and len 0 returns an empty string.
        Reader reader = null;
        reader = new InputStreamReader(stream, "UTF-8");        
        char[] buffer = new char[len];
        int count = 0, read;
        while (count < len && (read = reader.read(buffer, count, len - count)) != -1)
            count += read;
        return new String(buffer, 0, count);
    }
    
    /**
     * Replaces any earlier value stored under the same name.
     */
    public void setHttpHeader(String name, String value) {
    	this.httpHeaders.put(name, value);
    }
	
	/**
	 * Null or "POST" selects postRequest in doInBackground, "GET" selects getRequest, and any
	 * other value is passed as the verb to makeGenericMethodRequest.
	 */
	public void setmHttpMethod(String mHttpMethod) {
		this.mHttpMethod = mHttpMethod;
	}
	
	/**
	 * Only the POST path sends this body; a null or empty value sends no body at all.
	 */
	public void setmRequestBody(String mRequestBody) {
		this.mRequestBody = mRequestBody;
	}
}
