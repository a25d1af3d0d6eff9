/*
 * Connects native game code to Android networking and sharing. init starts three handler threads:
 * one for fetch requests, one for streamed downloads, and one for uploads with a body. It must run
 * before any request method, or posting to a null Handler throws. Each worker keeps its connection
 * and last status in static fields, so cancel can disconnect from another thread. The worker then
 * reports through the native callbacks. Fetches and uploads share loadComplete and loadError.
 * Downloads use their own trio of callbacks. isActivitySupported records a target component and
 * default SMS package, and sharing then routes its intents to them.
 */
package com.calranor.redlynx.trialsgo;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Telephony;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

public class NetworkController {
    private static final String TAG = "NetworkCoreAndroid";

    /**
     * One minute in milliseconds, applied separately to connect and to each read.
     */
    private static final int TIMEOUT = 1000 * 60;
    /**
     * The last reply of getServerData; setServerData keeps its reply to itself.
     */
    public static byte[] m_bytecontent = null;
    public static byte[] m_bytedownloadcontent = null;

    /**
     * Set on every activity that isActivitySupported examines. After a match it names that
     * activity; otherwise it names the last one listed. sharing uses it only while
     * defaultSmsPackageName is null.
     */
    private static ComponentName m_componentName;

    /**
     * Each worker has its own connection field, so cancel can reach the fetch and upload
     * connections without touching a running download.
     */
    private static HttpURLConnection m_urlConnection = null;
    private static HttpURLConnection m_setUrlConnection = null;
    private static HttpURLConnection m_downloadUrlConnection = null;
    /**
     * Each is reset to 0 at the start of an attempt. A failure before any status is read therefore
     * reports 0 to native.
     */
    private static int responseCode = 0;
    private static int setResponseCode = 0;
    private static int downloadResponseCode = 0;

    private static Handler m_getServerDataThread;
    private static Handler m_getDownloadServerDataThread;
    private static Handler m_setServerDataThread;
    private static Thread m_thread;

    /**
     * null means sharing targets m_componentName instead of a whole package.
     */
    private static String defaultSmsPackageName = null;

    /**
     * Set by cancelDownloadableConnection and read by the download loop and its handler on the
     * download thread.
     */
    private static boolean m_cancelDownloadRequest = false;

    /**
     * Both the fetch and upload workers report through this pair. Native cannot tell from the
     * arguments which request answered.
     */
    public static native void loadComplete(byte[] content, int size);

    public static native void downloadLoadComplete(byte[] content, int size);

    public static native void downloadComplete();

    public static native void loadError(int responseCode);

    public static native void downloadLoadError(int responseCode);

    /**
     * getPackageInfo throws when the named package is absent. Any exception, including a failed
     * first launch, falls through to opening marketURL_. An empty marketURL_ means nothing opens.
     * A failure of that second launch reaches the caller.
     */
    public static void openURL(String browserURL_, String marketURL_) {
        try {
            CustomNativeActivity.getNativeActivity().getPackageManager()
                    .getPackageInfo("com.facebook.katana", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserURL_));
            CustomNativeActivity.getNativeActivity().startActivity(intent);
            //Launch facebook

        } catch (Exception e) {
            if(!"".equals(marketURL_))
            {
                Log.d("FLOW", "browserURL_: " + marketURL_ +"  exception: "+e);
                //Either not in facebook, or not installed, so launch browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL_));
                CustomNativeActivity.getNativeActivity().startActivity(intent);
            }
        }
    }

    /**
     * Nothing is caught here, so a missing handler for urlFull reaches the caller as
     * ActivityNotFoundException.
     */
    public static void maitToSupport(String subject, String text, String urlFull) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlFull));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        CustomNativeActivity.getNativeActivity().startActivity(intent);
    }

    /**
     * Also overwrites m_componentName and defaultSmsPackageName as a side effect, which changes
     * where a later sharing call sends its intent.
     */
    public static boolean isFeatureAvailable(int postTo) {
        return isActivitySupported(postTo);
    }

	/**
	 * Only the get and set connections are dropped here. Downloads are stopped through
	 * cancelDownloadableConnection.
	 */
	public static void cancel()
	{
        Log.d(TAG, "canceling network requests");
        if(m_urlConnection != null)
        {
            m_urlConnection.disconnect();
            // With the field null, the worker's finally block skips its own disconnect. If the
            // worker touches the field again it gets a NullPointerException, which its catch
            // absorbs, so the request ends in loadError.
            m_urlConnection = null;
        }
        if(m_setUrlConnection != null)
        {
            m_setUrlConnection.disconnect();
            m_setUrlConnection = null;
        }
	}

	/**
	 * Reports -1 to native at once. The download loop stops at its next read, and its handler then
	 * skips its own callback and clears the flag. A download that starts later is not affected.
	 */
	public static void cancelDownloadableConnection()
	{
		m_cancelDownloadRequest = true;
		downloadLoadError(-1);
	}

    /**
     * Separate loopers keep a long download from delaying fetches or uploads. Tasks posted to one
     * handler run one at a time, in the order they were posted.
     */
    public static void init()
    {
        HandlerThread thread = new HandlerThread("getServerData");
        thread.start();

        m_getServerDataThread = new Handler(thread.getLooper());

        thread = new HandlerThread("getDownloadServerData");
        thread.start();

        m_getDownloadServerDataThread = new Handler(thread.getLooper());

        thread = new HandlerThread("setServerData");
        thread.start();

        m_setServerDataThread = new Handler(thread.getLooper());
    }

    /**
     * Header names and values are paired by index. A values array shorter than the names array, or
     * a null array, throws inside requestDataFromServer, where it is caught, and ends in
     * loadError.
     */
    public static void getServerData(final String url, final String[] headerDataNames, final String[] headerDataValues, final String method)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // The reply is kept in the public field before native is called.
                m_bytecontent = requestDataFromServer(url, headerDataNames, headerDataValues, method,0 );

                if (m_bytecontent == null)
                {
                	// Carries the last status read, such as 404. It is 0 when the request failed
                	// before a status arrived.
                	loadError(responseCode);
                }
                else
                {
                    loadComplete(m_bytecontent, m_bytecontent.length);
                }
            }
        };

        m_getServerDataThread.post(runnable);
    }

    public static void getDownloadServerData(final String url, final String[] headerDataNames, final String[] headerDataValues, final String method)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // A cancel made while no download ran is not meant for this one.
                m_cancelDownloadRequest = false;
                boolean success = downloadRequestDataFromServer(url, headerDataNames, headerDataValues, method, 0);
                // After a cancel, native already got -1 from cancelDownloadableConnection, so
                // reporting here would give a second result.
                if(!m_cancelDownloadRequest)
                {
                    if (!success)
                    {
                        // Reached for a status outside 200–206, an exception, or a body shorter
                        // than Content-Length. In the last case the code passed can still be 200.
                        downloadLoadError(downloadResponseCode);
                    }
                    else
                    {
                        downloadComplete();
                    }
                }
                m_cancelDownloadRequest = false;

            }
        };

        m_getDownloadServerDataThread.post(runnable);
    }

    /**
     * Posted to its own thread, so an upload never waits behind a fetch.
     */
    public static void setServerData(final String url, final byte[] data, final String[] headerDataNames, final String[] headerDataValues, final String method)
    {
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                byte[] content = sendDataToServer(url, data, headerDataNames, headerDataValues, method, 0);
                if (content == null)
                {
                    loadError(setResponseCode);
                }
                else
                {
                    loadComplete(content, content.length);
                }

            }
        };

        m_setServerDataThread.post(runnable);
    }

    /**
     * Each chunk allocates a buffer the size of everything read so far and copies all earlier
     * bytes into it. Three full 2048-byte reads build buffers of 2048, 4096 and 6144 bytes, so the
     * copying grows with the square of the body size.
     */
    private static byte[] readBinary(InputStream stream) throws IOException, UnsupportedEncodingException {
        byte[] byteArray = new byte[2048];
        int totalByteRead = 0;
        ByteArrayBuffer byteArrayBuffer = null;

        int bytesRead = 0;
        while ((bytesRead = stream.read(byteArray)) != -1) {
            totalByteRead += bytesRead;

            ByteArrayBuffer backupArrayBuffer = byteArrayBuffer;
            byteArrayBuffer = new ByteArrayBuffer(totalByteRead);
            if (backupArrayBuffer != null) {
                byteArrayBuffer
                        .append(backupArrayBuffer.toByteArray(), 0,
                                backupArrayBuffer.length());
            }
            byteArrayBuffer.append(byteArray, 0, bytesRead);
        }
        if (byteArrayBuffer == null) {
            // A body with no bytes still gives a non-null result, so a successful empty reply goes
            // to loadComplete rather than loadError.
            return "".getBytes();
        }
        return byteArrayBuffer.toByteArray();
    }

    /**
     * Each chunk is passed straight to native. The same 1024-byte array is reused, so its contents
     * hold only until the next read. The read happens before the flag check, so after a cancel one
     * more chunk is read but not forwarded. A read of 0 also ends the loop.
     */
    private static boolean downloadReadBinary(InputStream stream) throws IOException, UnsupportedEncodingException {
        byte[] byteArray = new byte[1024];

        int bytesRead = 0;
        int totalByteRead = 0;
		// getContentLength gives -1 when the length is unknown or too large for an int. Since the
		// running total is never -1, such downloads always return false even when complete. For a
		// 5000-byte body the result is true only when 5000 bytes arrive.
		int contentLength = m_downloadUrlConnection.getContentLength();
        while ((bytesRead = stream.read(byteArray)) > 0 && !m_cancelDownloadRequest) {
            totalByteRead += bytesRead;
            downloadLoadComplete(byteArray, bytesRead);
        }
        return contentLength == totalByteRead;
    }

    /**
     * Redirects are handled by hand for one hop only. The second connection reuses the method but
     * gets none of the caller's headers. A further 30x status falls outside 200–203 and yields
     * null.
     */
    private static byte[] requestDataFromServer(final String url, final String[] headerDataNames, final String[] headerDataValues, final String method,final int noOfRetrys) {
        byte[] bytecontent = null;
		boolean retry = false;

        try {
            responseCode = 0;

            URL requestedUrl = new URL(url);
            m_urlConnection = (HttpURLConnection) requestedUrl
                    .openConnection();
			m_urlConnection.setInstanceFollowRedirects(false);
            m_urlConnection.setReadTimeout(TIMEOUT);
            m_urlConnection.setConnectTimeout(TIMEOUT);
            m_urlConnection.setRequestMethod(method);
            m_urlConnection.setDoInput(true);

			for (int i = 0; i < headerDataNames.length; i++) {
               m_urlConnection.setRequestProperty(headerDataNames[i], headerDataValues[i]);
            }

            responseCode = m_urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| responseCode == HttpURLConnection.HTTP_MOVED_PERM
				|| responseCode == HttpURLConnection.HTTP_SEE_OTHER ) {
		// A missing or relative Location makes the URL constructor throw MalformedURLException,
		// which the catch turns into null.
		String newUrlStr = m_urlConnection.getHeaderField("Location");

		URL newUrl = new URL( newUrlStr );
		if (m_urlConnection != null)
		{
			m_urlConnection.disconnect();
		}
		m_urlConnection = (HttpURLConnection) newUrl
                    .openConnection();

            m_urlConnection.setInstanceFollowRedirects(false);
            m_urlConnection.setReadTimeout(TIMEOUT);
            m_urlConnection.setConnectTimeout(TIMEOUT);
            m_urlConnection.setRequestMethod(method);
            m_urlConnection.setDoInput(true);


            responseCode = m_urlConnection.getResponseCode();
            }

            // Starting from 0, attempts run with counts 0, 1, 2 and 3. Four consecutive 408s
            // therefore make four attempts before null is returned.
            if(responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT && noOfRetrys <= 2)
                retry = true;

            // Only 200–203 give a body. A 204 or 206, for example, returns null, and native sees
            // loadError with that code.
            if (responseCode >= 200 && responseCode <= 203) {
        InputStream ins = m_urlConnection.getInputStream();
        bytecontent = readBinary(ins);
        ins.close();

		}
        } catch (Exception e) {
            // Any failure here, including a bad URL or header arrays of mismatched length, ends as
            // null. responseCode keeps whatever status was read before the failure.
            Log.d(TAG, "==== INSIDE EXCEPTION <<" + e.toString());
        } finally {
            if (m_urlConnection != null) {
                m_urlConnection.disconnect();
            }
        }

		// The retry runs after finally has closed this attempt's connection. The recursive call
		// resets responseCode to 0 before it starts.
		if(retry)
        {
        Log.d(TAG, "Retrying the previous timed out call ");
       bytecontent = requestDataFromServer(url, headerDataNames, headerDataValues, method,(noOfRetrys+1));
        }
        return bytecontent;
    }

    /**
     * Uses the same single-hop manual redirect as requestDataFromServer, but accepts 200–206 and
     * never retries. A 408 goes straight to downloadLoadError.
     */
    private static boolean downloadRequestDataFromServer(final String url, final String[] headerDataNames, final String[] headerDataValues, final String method, final int noOfRetrys) {

		boolean downloadSucceeded = false;
		boolean responseOk = false;

        try {
            downloadResponseCode = 0;

            URL requestedUrl = new URL(url);
            m_downloadUrlConnection = (HttpURLConnection) requestedUrl
                    .openConnection();
			    m_downloadUrlConnection.setInstanceFollowRedirects(false);
            m_downloadUrlConnection.setReadTimeout(TIMEOUT);
            m_downloadUrlConnection.setConnectTimeout(TIMEOUT);
            m_downloadUrlConnection.setRequestMethod(method);
            m_downloadUrlConnection.setDoInput(true);

			for (int i = 0; i < headerDataNames.length; i++) {
               m_downloadUrlConnection.setRequestProperty(headerDataNames[i], headerDataValues[i]);
            }

            downloadResponseCode = m_downloadUrlConnection.getResponseCode();


            if (downloadResponseCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| downloadResponseCode == HttpURLConnection.HTTP_MOVED_PERM
				|| downloadResponseCode == HttpURLConnection.HTTP_SEE_OTHER ) {

		String newUrlStr = m_downloadUrlConnection.getHeaderField("Location");

		URL newUrl = new URL( newUrlStr );
		if (m_downloadUrlConnection != null)
		{
			m_downloadUrlConnection.disconnect();
		}
		m_downloadUrlConnection = (HttpURLConnection) newUrl
                    .openConnection();

            m_downloadUrlConnection.setInstanceFollowRedirects(false);
            m_downloadUrlConnection.setReadTimeout(TIMEOUT);
            m_downloadUrlConnection.setConnectTimeout(TIMEOUT);
            m_downloadUrlConnection.setRequestMethod(method);
            m_downloadUrlConnection.setDoInput(true);


            downloadResponseCode = m_downloadUrlConnection.getResponseCode();
            }

			// 206 is accepted, so a partial-content reply is streamed like a full one. Success
			// still depends on its Content-Length matching the bytes read.
			if (downloadResponseCode >= 200 && downloadResponseCode <= 206) {
                responseOk = true;
			}
			else
			{
				Log.d(TAG, "The response message is: " + m_downloadUrlConnection.getResponseMessage());
			}

			if (responseOk) {
				InputStream ins = m_downloadUrlConnection.getInputStream();
                downloadSucceeded = downloadReadBinary(ins);
				ins.close();
			}
        } catch (Exception e) {
            Log.d(TAG, "==== INSIDE EXCEPTION <<" + e.toString());
        } finally {
            if (m_downloadUrlConnection != null) {
                m_downloadUrlConnection.disconnect();
            }
        }

        return downloadSucceeded;
    }

    /**
     * Unlike the fetch path, redirect handling is left at the connection default. A 408 resends
     * the same body with the same four-attempt limit as requestDataFromServer.
     */
    public static byte[] sendDataToServer(final String url, final byte[] data, final String[] headerDataNames, final String[] headerDataValues, final String method, final int noOfRetrys) {
        byte[] bytecontent = null;
        boolean retry = false;

        try {
            setResponseCode = 0;

            URL requestedUrl = new URL(url);
            m_setUrlConnection = (HttpURLConnection) requestedUrl
                    .openConnection();
            m_setUrlConnection.setReadTimeout(TIMEOUT);
            m_setUrlConnection.setConnectTimeout(TIMEOUT);
            m_setUrlConnection.setRequestMethod(method);
            m_setUrlConnection.setDoInput(true);
            m_setUrlConnection.setDoOutput(true);

            for (int i = 0; i < headerDataNames.length; i++) {
               m_setUrlConnection.setRequestProperty(headerDataNames[i], headerDataValues[i]);
            }

            // The body has to be written before getResponseCode, because reading the status
            // completes the request. A null data array throws here, and the catch turns it into
            // null.
            OutputStream out = m_setUrlConnection.getOutputStream();
            out.write(data);
            out.flush();
            out.close();

            setResponseCode = m_setUrlConnection.getResponseCode();

            if(setResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT && noOfRetrys <= 2)
                retry = true;

            if (setResponseCode >= 200 && setResponseCode <= 203) {
                InputStream ins = m_setUrlConnection.getInputStream();
                bytecontent = readBinary(ins);
                ins.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "==== INSIDE EXCEPTION >>" + e.toString());
        } finally {
            if (m_setUrlConnection != null) {
                m_setUrlConnection.disconnect();
            }
        }

        if(retry)
        {
            Log.d(TAG, "Retrying the previous timed out call ");
            bytecontent = sendDataToServer(url, data, headerDataNames, headerDataValues, method, (noOfRetrys+1));
        }
        return bytecontent;
    }

    /**
     * Type 0 goes to the activity's own login flow. Types 2, 3 and 4 build one ACTION_SEND intent.
     * Type 5 copies the file into a Trials folder under the public Pictures directory. Any other
     * value does nothing.
     */
    public static void sharing(int type, String subject, String text, final String FilePath) {
        Intent intent;

        switch(type) {
            case 0: //Post to Twitter
                CustomNativeActivity.getNativeActivity().loginToTwitter(text, FilePath);
				break;
            case 3: //Message
            case 2: //SMS
            case 4: //Mail
                try {
                    // The return value is ignored. The call is made only to refresh
                    // m_componentName and defaultSmsPackageName before routing.
                    isActivitySupported(type);

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/jpeg");
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    // The same text goes under both the standard text extra and "sms_body", so
                    // messaging apps that read either key get it.
                    intent.putExtra("sms_body", text);

                    // The literal text "null" marks "no attachment". A real null reference would
                    // throw here and be caught below.
                    if(!FilePath.equals("null")){
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + FilePath));
                    }

                    // Mail (type 4) never sets a default SMS package, so it always goes to
                    // m_componentName.
                    if(defaultSmsPackageName == null) {
                        intent.setComponent(m_componentName);
                    }
                    else
                    {
                        intent.setPackage(defaultSmsPackageName);
                    }
                    CustomNativeActivity.getNativeActivity().startActivity(intent);
                } catch (android.content.ActivityNotFoundException atnfe) {
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 5: //Add to images
                // Save screenshot to the images folder
                String dirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Trials";
                File from = new File(FilePath);
                File dir = new File(dirName);

                if(!dir.exists())
                {
                    // mkdir creates only the last folder. If the parent is missing it fails, and
                    // the copy below throws into its catch.
                    dir.mkdir();
                }
                // Timestamps are taken and formatted in GMT, not local time.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                Date date = c.getTime();

                // Gives a four-digit year followed by the time to the second. Two screenshots in
                // the same second share a name, and the later copy overwrites the earlier one.
                SimpleDateFormat format = new SimpleDateFormat("yyyMMdd-HHmmss");
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                String currentDateAndTime = format.format(date);

                String todir = "/screenshot_"+currentDateAndTime+".jpg";

                File to = new File(dir+todir);

                try{
                InputStream in = new FileInputStream(from);
                OutputStream out = new FileOutputStream(to);

                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns a value that is not positive.
                while ((len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                }catch(Exception e) {
                    e.printStackTrace();
                }
                    //Tell the media scanner about the new file so that it is immediately available to the user.
                    intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(to));
                    CustomNativeActivity.getNativeActivity().sendBroadcast(intent);

                break;
            default:
                break;
        }
    }

    /**
     * Lists the activities that answer a plain-text ACTION_SEND and checks them in the order
     * returned. Type 0 matches the first activity. Types 2 and 3 match known message composer
     * classes. Type 4 matches known mail composer classes. Types 2 and 3 can then fall back to the
     * default SMS app from KitKat on. Any other type returns false. An empty list leaves
     * m_componentName unchanged.
     */
    private static boolean isActivitySupported(int type) {
        try {
            // Cleared first, so a package found by an earlier call cannot route a later share.
            defaultSmsPackageName = null;
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);

            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_SUBJECT, "test");
            intent.putExtra(Intent.EXTRA_TEXT, "test");

            List<ResolveInfo> activities = CustomNativeActivity.getNativeActivity()
                    .getPackageManager().queryIntentActivities(intent, 0);

            for(int x = 0, length = activities.size(); x < length; x ++) {
                ResolveInfo info = activities.get(x);

                // Assigned before the type tests, so a failed search leaves the last listed
                // activity here.
                m_componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

                if (type == 0) { //Post to twitter
                    return true;
                }

                if (((type == 3) || (type == 2)) && ("com.android.mms.ui.ConversationComposer".equals(info.activityInfo.name)
                        || "com.android.mms.ui.ComposeMessageActivity".equals(info.activityInfo.name)
                        || "com.sonyericsson.conversations.ui.ConversationListActivity".equals(info.activityInfo.name) //SonyEricsson support
                        || "com.jb.gosms.ui.ComposeMessageActivity".equals(info.activityInfo.name) //Go sms support
                        || "com.motorola.messaging.activity.ComposeMessageActivity".equals(info.activityInfo.name))) {
                    return true;
                 }

                if (type == 4) {  //Send mail
                    if ("com.google.android.gm.ComposeActivityGmail".equals(info.activityInfo.name)
                            || "com.android.email.activity.MessageCompose".equals(info.activityInfo.name)) {
                        return true;
                    }
                }
            }

            //From KitKat on, fall back to the default SMS app
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (((type == 3) || (type == 2))) {
                    // May return null when no default SMS app is set. In that case the result is
                    // false and sharing uses m_componentName.
                    defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(CustomNativeActivity.getNativeActivity());
                    if(defaultSmsPackageName != null) {
                        return true;
                    }
                }
            }

        } catch (ActivityNotFoundException anfe) {
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }
}
