/*
 * Keeps CustomNativeActivity from starting until a license check passes and the expansion file is
 * present and verified. onCreate builds the UI and starts the license check. An allow result leads
 * to postLicenseCheck, which either starts the download service or goes straight to zip
 * validation. The service's callbacks drive onDownloadStateChanged and onDownloadProgress.
 * Validation runs in an AsyncTask that checks each extracted zip entry by CRC and re-extracts
 * mismatches, then starts the native activity after at least two seconds of the verifying screen,
 * from its timer or from the next onResume. A static reference to the live instance lets callbacks
 * and static helpers reach it, and view changes go through runOnUiThread wrappers so any thread
 * can call them.
 */
package com.calranor.redlynx.trialsgo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.calranor.redlynx.trialsfrontier.ggpj.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

/**
 * Implements IDownloaderClient so the downloader library can report service connection, state
 * changes and progress back through the stub created in initializeDownloadUI.
 */
public class ExpansionDownloaderActivity extends Activity
        implements IDownloaderClient {
    private static final String LOG_TAG = "LVLDownloader";
    private ProgressBar mPB;
   
    private TextView mStatusText;
    
    /**
     * Last download state written to mStatusText; setState compares against it so the status text
     * is only rewritten when the state actually changes.
     */
    private int mState;
    private Button mPauseButton;
    private Button mWiFiSettingsButton;
    private Typeface tf;
    /**
     * Set in onCreate and read by the static getGoogleAccountPresent and getNativeActivity and by
     * the license callbacks; it holds whichever instance was created last.
     */
    private static ExpansionDownloaderActivity m_thisActivity;
    
    /**
     * True while the pause button shows the play image; the button's click handler uses it to
     * choose between a continue request and a pause request.
     */
    private boolean mStatePaused;
    /**
     * Whether the cellular-permission dialog is meant to be showing (View.VISIBLE) or not
     * (View.GONE); onDownloadStateChanged only calls showDownloadConfirm when the new value
     * differs, and every dialog button resets it to GONE.
     */
    private int mCellmsgPop = View.GONE;
    private boolean mCheckonResume = false;
    /**
     * Set when validation succeeds; onResume checks it so the native activity is started on return
     * if the timer found the activity not resumed.
     */
    private boolean m_isdataVerified = false;
    /**
     * True between onResume and onPause; the post-validation timer only starts the native activity
     * while this is true.
     */
    private boolean mOnResume = false;

    /**
     * Proxy to the download service, null until onServiceConnected; the click handlers check it
     * for null before each call.
     */
    private IDownloaderService mRemoteService;

    private IStub mDownloaderClientStub;
    private View mDashboard;
    private View mCellMessage;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;

    private SettingObserver observer;
    private AlertDialog mCellDialog;

    /**
     * Weight of the newest chunk speed in the running average: new = 0.005 × current + 0.995 ×
     * average, so an average of 100 bytes/ms and a chunk at 300 bytes/ms give 1.5 + 99.5 = 101.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

    private static int mExpansionVersion = 71;
    private static long mExpansionPackSize = 144801967L;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    private LicenseChecker mChecker;

    long verificationStartTime;
    private boolean mCancelValidation;
    

    /**
     * Expansion files that must be present; both expansionFilesDelivered and the validation task
     * iterate this array, so an added entry is checked by both.
     */
    private static final XAPKFile[] xAPKS = {
	    new XAPKFile(
                true, // true signifies a main file
                mExpansionVersion, // the version of the APK that the file was uploaded
                                // against 
                mExpansionPackSize // the length of the file in bytes
            )
	};

    /**
     * Immutable description of one expansion file: whether it is the main file, the version used
     * to build its file name, and the exact byte size it must have.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
    
    /**
    * Go through each of the APK Expansion files defined in the structure above
    * and determine if the files are present and match the required size. Files are accepted.
    * @return true if they are acceptable, otherwise false
    */
    boolean expansionFilesDelivered() {
        // Returns false at the first file that is missing or whose size differs from mFileSize,
        // and true only when every listed file passes.
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
            if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false))
                return false;
        }
        return true;
    }
        
    /**
     * Returns 1 when an active network exists and is connected, and -1 otherwise, including when
     * there is no active network; dontAllow uses -1 to pick the network-error message. The kind of
     * network is not distinguished.
     */
    public int getNetworkConnectionType() {
		int type = -1;
		NetworkInfo activeNetwork = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) 
		{
			type = 1;
		}
		return type;
	}

	/**
	 * Hold the text and target view for the Runnable posted by setTextOnUiThread, which reads them
	 * on the UI thread.
	 */
	private int m_textint;
	private String m_textstring;
	private TextView m_objTextView;
    
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first because the settings observer, the UI helpers and the license callbacks all
        // reach the activity through m_thisActivity.
        m_thisActivity = this;
        m_isdataVerified = false;
        // Font applied to the status and percentage text inside initializeDownloadUI, so it has to
        // be loaded before that call.
        tf = Typeface.createFromAsset(getAssets(), "fonts/ProximaNovaAltExCn-Bold.ttf");
        
        // On Android 4.4 and later, hides the navigation bar in sticky immersive mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // Observes the auto-rotation setting
        observer = new SettingObserver(new Handler(),m_thisActivity);
        getContentResolver().registerContentObserver
        		(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, observer);

        // Sets the view rotation 
		observer.setRotation();
		
		// Creates the downloader stub and inflates the layout; the dashboard is then hidden until
		// the license check allows access.
		initializeDownloadUI();
        
        setVisibilityOnUiThread(mDashboard,View.GONE);
       
		// Try to use more data here. ANDROID_ID is a single point of attack.
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // Library calls this when it's done.
        mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        // Construct the LicenseChecker with a policy.
        mChecker = new LicenseChecker(
            this, new ServerManagedPolicy(this,
                new AESObfuscator(ExpansionDownloaderService.SALT, getPackageName(), android_id)),
            "YOUR_BASE64_PUBLIC_KEY"  // Your public licensing key.
            );

        // When the activity was brought to the front of an existing task, the license check is
        // skipped and the native activity is reopened with CLEAR_TOP, which removes activities
        // above it. Otherwise the license check starts and its callback drives the rest of the
        // flow.
        if(0 != (getIntent().getFlags()&Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        {
        	Intent newintent =  new Intent(getApplicationContext(),CustomNativeActivity.class);
        	newintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(newintent);
        	finish();
        }
        else
             doLicenseCheck();

    }

    /**
     * Creates the downloader client stub before the layout so onStart can connect it, then binds
     * the views, sizes two layouts from the screen width and wires the three buttons.
     */
    private void initializeDownloadUI() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionDownloaderService.class);
        setContentView(R.layout.main);

        mPB = (ProgressBar) findViewById(R.id.progressBar);
        
        mStatusText = (TextView) findViewById(R.id.statusText);
        mStatusText.setTypeface(tf);
        mProgressPercent = (TextView) findViewById(R.id.progressAsPercentage);
        mProgressPercent.setTypeface(tf);
        mDashboard = findViewById(R.id.downloaderDashboard);
        mCellMessage = findViewById(R.id.approveCellular);
        mPauseButton = (Button) findViewById(R.id.pauseButton);
        mWiFiSettingsButton = (Button) findViewById(R.id.wifiSettingsButton);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Widths are integer percentages of the screen width: on a 1080-pixel-wide display the
        // dashboard gets 1080 × 95 / 100 = 1026 px and the progress layout 1080 × 70 / 100 = 756
        // px.
        final int displaywidth =  metrics.widthPixels;
       
        LinearLayout.LayoutParams layoutparams = (LinearLayout.LayoutParams)findViewById(R.id.downloaderDashboard).getLayoutParams();
        layoutparams.width = (displaywidth*95)/100;
       
       	LinearLayout.LayoutParams layoutparams1 = (LinearLayout.LayoutParams)findViewById(R.id.progresslayout).getLayoutParams();
       	layoutparams1.width = (displaywidth*70)/100;
        
        // Sends a continue or a pause request depending on mStatePaused; before the service
        // connects only the image and the flag change.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mStatePaused) {
                    if(mRemoteService != null)
                    	mRemoteService.requestContinueDownload();
                    mPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pause));

                } else {
                    if(mRemoteService != null)
                    	mRemoteService.requestPauseDownload();
                    mPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_play));

                }
                // Flips the stored state so the next click sends the opposite request.
                setButtonPausedState(!mStatePaused);
            }
        });

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Grants the service permission to download over cellular, resumes the download, and hides
        // the in-layout cellular message.
        Button resumeOnCell = (Button) findViewById(R.id.resumeOverCellular);
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(mRemoteService != null)
                {
                	mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                	mRemoteService.requestContinueDownload();
                }
                setVisibilityOnUiThread(mCellMessage, View.GONE);
            }
        });
    }

    /**
     * Runs on the UI thread once the license check allows access. If the expansion file is missing
     * or has the wrong size, it starts the download service with a PendingIntent that reopens this
     * activity from the download notification; otherwise it validates the zip contents directly.
     */
    private void postLicenseCheck() {
    	setVisibilityOnUiThread(mDashboard, View.VISIBLE);
        if (!expansionFilesDelivered()) {

            try {
                Intent launchIntent = getIntent();
                // The relaunch intent targets this class and copies the launch intent's action and
                // categories; NEW_TASK and CLEAR_TOP let the notification bring this activity up
                // with any activities above it cleared.
                Intent intentToLaunchThisActivityFromNotification = new Intent(this,
                        this.getClass());
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                // Categories are null when the launch intent has none, so they are only copied
                // when present.
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Build PendingIntent used to open this activity from
                // Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this, 0, intentToLaunchThisActivityFromNotification,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // Request to start the download
                DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                        pendingIntent, ExpansionDownloaderService.class);
            } catch (PackageManager.NameNotFoundException e) {
                // The exception is only printed, so the dashboard stays visible and no download is
                // started.
                e.printStackTrace();
            }          
        } else {        	
        	validateXAPKZipFiles();
        }
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    		mCancelValidation = true;
            // Tells the license checker the activity is going away so it can release what it
            // holds.
            mChecker.onDestroy();
    }

    /**
     * Receives the license result and moves the work onto the UI thread through
     * m_thisActivity.runOnUiThread, since both outcomes touch views or show a dialog.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        public void allow(int reason) {
            m_thisActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Continues with either the download or the zip validation.
					m_thisActivity.postLicenseCheck();
					if (isFinishing()) {
						return;
					}
				}
			});
        }

        /**
         * Access denied: shows a non-cancelable dialog whose second button depends on the cause,
         * checked in order. No connected network leads to Wi-Fi settings. No Google account leads
         * to the add-account screen filtered to the com.google type. Otherwise the app's store
         * page opens. Both buttons finish the activity.
         */
        public void dontAllow(int reason) {
            m_thisActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(m_thisActivity);
					builder.setTitle("Attention !!");
					final Intent fIntent;
					String p_textView;
					if(ExpansionDownloaderActivity.this.getNetworkConnectionType() == -1)
			        {
						builder.setMessage(R.string.text_network_error);
						fIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
						p_textView=getString(R.string.text_button_wifi_settings);
			        }
					else if(getGoogleAccountPresent() == false)
					{
						builder.setMessage(R.string.text_google_validation_failed_retry);
						fIntent = new Intent(Settings.ACTION_ADD_ACCOUNT);
					    fIntent.putExtra(Settings.EXTRA_ACCOUNT_TYPES,
					        new String[] { "com.google" });
						p_textView =  getString(R.string.text_button_add_account);
						
					}
					else
					{
						builder.setMessage(R.string.text_License_Validation_error);
					
						fIntent=new Intent(Intent.ACTION_VIEW);
			            // The market: URI with this package name opens the app's details page in
			            // the store app.
			            fIntent.setData(Uri.parse("market://details?id="+getPackageName()));
			            p_textView=getString(R.string.text_button_google_store);
					}
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.text_button_exit,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which ){
							m_thisActivity.finish();
						}
					
					});
					
					builder.setNegativeButton( p_textView ,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which ){
							if(null != fIntent)
								startActivity (fIntent);
							m_thisActivity.finish();
						}
					
					});
					builder.show();
					
					if (isFinishing()) {
			                return;
			            }
				}
			});
        }

        /**
         * Library errors are ignored, so the dashboard stays hidden and no dialog appears.
         */
        public void applicationError(int errorCode) {
            if (isFinishing()) {
                return;
            }
        }
    }
    
    /**
     * Returns the most recently created instance, or null before any onCreate has run.
     */
    public static ExpansionDownloaderActivity getNativeActivity() {
    	return m_thisActivity;
    }
    
    private void doLicenseCheck() {
    	
        // Asks for the title-area busy indicator while the asynchronous check runs; the result
        // arrives in MyLicenseCheckerCallback.
        setProgressBarIndeterminateVisibility(true);
        mChecker.checkAccess(mLicenseCheckerCallback);
    }
    
    public static boolean getGoogleAccountPresent()
    {
        // Static but relies on m_thisActivity, so it may only be called after onCreate. Returns
        // true at the first account whose type matches com.google, ignoring case; with no accounts
        // it returns false.
        Account[] accounts = ((AccountManager) m_thisActivity.getSystemService(ACCOUNT_SERVICE)).getAccounts();
        boolean flag = false;
        for (Account account : accounts) 
        {
            if (account.type.equalsIgnoreCase("com.google")) 
            {
                flag = true;
                break;
            }
        }
        return flag;
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service messenger in a proxy and hands the service this client's messenger, so
        // state and progress callbacks start arriving.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

   
    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Both counts are shifted right by 8 (divided by 256) so large byte counts fit the
        // ProgressBar's int range: a total of 144801967 bytes becomes a maximum of 565632.
        mPB.setMax((int)(progress.mOverallTotal >> 8));
        mPB.setProgress( (int)(progress.mOverallProgress >> 8) );
        // The percentage uses integer division on the unshifted counts: 50 of 200 bytes gives 5000
        // / 200 = 25%.
        setTextOnUiThread( mProgressPercent , Long.toString((progress.mOverallProgress * 100)/progress.mOverallTotal)+"%" );
    }

    @Override
    public void onDownloadStateChanged(int newState) {
    	
    	// Writes the state's status text before the switch, so the account message posted below
    	// replaces it.
    	setState(newState);
    	boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        // The pause button starts out visible for every state; several cases hide it again.
        setVisibilityOnUiThread(mPauseButton, View.VISIBLE);
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
            	// When no Google account exists and nothing has been downloaded yet, the status
            	// explains the validation failure and the pause button is hidden.
            	if(!getGoogleAccountPresent() && mPB.getProgress() == 0)
                {
                	setTextOnUiThread(mStatusText, R.string.text_google_validation_failed);
                	setVisibilityOnUiThread(mPauseButton, View.GONE);
                }
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;
                
            // Completion starts zip validation and returns early, leaving the dashboard, dialog,
            // progress mode and button as they are; the validation's pre-step sets them itself.
            case IDownloaderClient.STATE_COMPLETED:
            	validateXAPKZipFiles();
            	return ;
            	
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            	// With no network the pause button is hidden and the progress bar shows
            	// indeterminate progress.
            	setVisibilityOnUiThread(mPauseButton, View.GONE);
                indeterminate = true;
                paused = true;
                break;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                // Both cellular-permission states hide the dashboard and ask for the cellular
                // dialog below.
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                paused = true;
                showDashboard = true;
                indeterminate = false;
                // Failure states show the dashboard with the state's message and hide the pause
                // button, so there is no resume control.
                setVisibilityOnUiThread(mPauseButton, View.GONE);
                break;
            default:
                // Unknown states are treated as paused with an indeterminate bar.
                paused = true;
                indeterminate = true;                
                showDashboard = true;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Only posts a visibility change when it differs from the current visibility.
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            setVisibilityOnUiThread(mDashboard, newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        
        // Shows or dismisses the dialog only when the wanted visibility changes, so repeated
        // cellular-permission states do not stack dialogs.
        if (mCellmsgPop != cellMessageVisibility) {
        	mCellmsgPop = cellMessageVisibility;
        	showDownloadConfirm(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    /**
     * Keeps mStatePaused and the image in step: paused shows the play image and running shows the
     * pause image.
     */
    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        if (mStatePaused)
        	mPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_play));
        else
        	mPauseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_pause));
    }

    private void setState(int newState) {
        // Repeated states skip the text update.
        if (mState != newState) {
            mState = newState;
            setTextOnUiThread(mStatusText, Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	mOnResume = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mOnResume = true;
        // If validation finished while the activity was not resumed, the timer did not start the
        // native activity, so it happens here: the rotation observer is unregistered, the native
        // activity starts and this one finishes.
        if(m_isdataVerified)
		{
			Intent newintent = new Intent(getApplicationContext(), CustomNativeActivity.class);
	        getContentResolver().unregisterContentObserver(observer);   
	        observer = null;
	        startActivity(newintent); 
			finish();
		}        
    }

    @Override
    protected void onStart() {
        // Connects the stub to the download service while the activity is started; onStop
        // disconnects it, so service callbacks only arrive between the two.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }
    
    /**
     * Stores the resource id and view in fields and posts a Runnable that applies them on the UI
     * thread, so callers on any thread can use it.
     */
    private void setTextOnUiThread(TextView  p_objText, int p_textint)
	{
    	m_textint = p_textint;
    	m_objTextView = p_objText;
		m_thisActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				m_objTextView.setText(m_textint);
				
			}
		});
	}
    
    /**
     * String variant of the helper above, used for the progress percentage.
     */
    private void setTextOnUiThread(TextView  p_objText, String p_textstring)
	{
    	m_textstring = p_textstring;
    	m_objTextView = p_objText;
		m_thisActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				m_objTextView.setText(m_textstring);
				
			}
		});
	}
    
    /**
     * Captures the view and state in final parameters, so each posted Runnable applies its own
     * values.
     */
    private void setVisibilityOnUiThread(final View p_objView, final int VisibleState)
	{
		m_thisActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				p_objView.setVisibility(VisibleState);
			}
		});
	}
	
	
	
	 /**
	  * Receives the new cellular-message visibility: VISIBLE builds and shows the dialog and keeps
	  * it in mCellDialog, while any other value dismisses the last dialog if there is one.
	  */
	 public void showDownloadConfirm(int p_Cellular)
   {
       // GONE hides the dialog that VISIBLE showed.
       if (p_Cellular != View.VISIBLE) {
           if (mCellDialog != null)
               mCellDialog.dismiss();
           return;
       }
   
       AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle("Download.");
       builder.setMessage(R.string.text_paused_cellular);
       builder.setPositiveButton(R.string.text_button_resume_cellular, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) 
           {
           	// Allows cellular downloads and resumes, but only if the service is connected.
           	if(mRemoteService != null)
            {
            	mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
            	mRemoteService.requestContinueDownload();
            	
            }
           	// Resetting to GONE lets a later cellular-permission state show the dialog again.
           	mCellmsgPop = View.GONE;	
  
           }
       });
       builder.setNeutralButton(R.string.text_button_wifi_settings, new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) 
           {
        	   startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
        	    mCellmsgPop = View.GONE;
           }
       });
       builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int which) 
           {
        	    	mCellmsgPop = View.GONE;
        	    	finish();
           }
       });
       
       // Back finishes the activity; returning false leaves the key event to the dialog's default
       // handling.
       builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					
					mCellmsgPop = View.GONE;
		    	    finish();
				}
				return false;
			}
		});

       mCellDialog = builder.show();
   }
	 
	 
	 
	 /**
	  * Checks the extracted contents of each expansion zip off the UI thread and re-extracts
	  * entries whose CRC does not match. It reports progress through onDownloadProgress and on
	  * success hands off to the native activity.
	  */
	 void validateXAPKZipFiles() {
	
     AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

         @Override
         protected void onPreExecute() 
         {
        	 // Runs on the UI thread before the work: shows the dashboard, hides the cellular
        	 // prompts and the pause button, sets the verifying text and records the start time
        	 // used later for the minimum display time.
        	 setVisibilityOnUiThread(mDashboard,View.VISIBLE);
        	 setVisibilityOnUiThread(mCellMessage,View.GONE);
             mCellmsgPop = View.GONE;
             setTextOnUiThread(mStatusText, R.string.text_verifying_download);
             setVisibilityOnUiThread(mPauseButton, View.GONE);
             verificationStartTime = SystemClock.uptimeMillis();
             super.onPreExecute();
         }

         @Override
         protected Boolean doInBackground(Object... params) {
             // A missing or wrongly sized file, or any IOException, makes the whole task return
             // false.
             for (XAPKFile xf : xAPKS) {
                 String fileName = Helpers.getExpansionAPKFileName(
                		 ExpansionDownloaderActivity.this, xf.mIsMain, xf.mFileVersion);
                 if (!Helpers.doesFileExist(ExpansionDownloaderActivity.this, fileName, xf.mFileSize, false))
                     return false;
                 // Turns the bare file name into the full path where the downloader saved it.
                 fileName = Helpers
                         .generateSaveFileName(ExpansionDownloaderActivity.this, fileName);
                 
                 ZipResourceFile zrf;
                 // 256 KiB buffer for computing the CRC of files already extracted; readBuf below
                 // is a 1 MiB buffer used for extraction.
                 byte[] buf = new byte[1024 * 256];
                 try {
                     
                	 zrf = new ZipResourceFile(fileName);
                     ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
                     
                     /**
                      * First calculate the total uncompressed length
                      */
                     long totalUncompressedLength = 0;
                     // The sum of uncompressed sizes of all entries is the progress total; entries
                     // skipped below still count toward it.
                     for (ZipResourceFile.ZipEntryRO entry : entries) {
                         totalUncompressedLength += entry.mUncompressedLength;
                     }
                     float averageVerifySpeed = 0;
                     long totalBytesRemaining = totalUncompressedLength;
                     long timeRemaining = 0;
                     final int TEMP_BUFFER_SIZE = 1048576;
                     byte[] readBuf = new byte[TEMP_BUFFER_SIZE];
                     /**
                      * Then calculate a CRC for every file already extracted
                      * and compare it to what is stored in the Zip directory;
                      * entries that don't match are extracted again.
                      */
                     for (ZipResourceFile.ZipEntryRO entry : entries) {
                    	 // Stays true when no extracted copy exists. Then only the extraction loop
                    	 // reports progress; otherwise the CRC pass has already counted the file's
                    	 // bytes.
                    	 boolean extractedFileMissing = true;
                         // Entries whose stored CRC is -1 are skipped entirely.
                         if (-1 != entry.mCRC32) {
                             DataInputStream dis = null;
                             try {
  
                                 InputStream instream = zrf.getInputStream(entry.mFileName);
                                 String filelocationName = Helpers.getExtractedFilePath(ExpansionDownloaderActivity.this);
                                 File extractedDirForOBBfiles = new File(filelocationName);
                                 if(!extractedDirForOBBfiles.isDirectory())
                              	   extractedDirForOBBfiles.mkdirs();
                                 CRC32 crc32 = new CRC32();                              
                                 // Extracted copies mirror the entry names under the extraction
                                 // folder.
                                 File fp = new File(filelocationName+ "/" + entry.mFileName);
                                 // An entry whose name leads out of the extraction folder is refused.
                                 if (!fp.getCanonicalPath().startsWith(extractedDirForOBBfiles.getCanonicalPath() + File.separator))
                                     throw new IOException("Zip entry outside the extraction folder: " + entry.mFileName);
                                 // An existing copy is read in chunks into the CRC. A missing file
                                 // leaves the CRC at its initial 0, so it is extracted unless the
                                 // stored CRC is also 0.
                                 if (fp.isFile() ) 
                                 {
                                	extractedFileMissing = false;
                                	try
                                	{
                                		FileInputStream fin = new FileInputStream(filelocationName+ "/" + entry.mFileName);
                                		long numOfByteToRead = fin.available();
                                		long startTime = SystemClock.uptimeMillis();
                                		while( numOfByteToRead > 0 )
                                		{
                                			// Reads at most one buffer's worth: 600000 bytes left
                                			// are read as 262144, 262144, then 75712.
                                			int numRead = (int) ((numOfByteToRead > buf.length) ? buf.length : numOfByteToRead);
                                			fin.read(buf,0,numRead);
                                			crc32.update(buf, 0, numRead);
                                			numOfByteToRead -= numRead;
                                			long now = SystemClock.uptimeMillis();
                                            long timetorecording = now - startTime;
                                            // Chunk speed is bytes per millisecond since the
                                            // previous chunk; the first measured chunk seeds the
                                            // average and later ones are smoothed with
                                            // SMOOTHING_FACTOR.
                                            if(timetorecording > 0)
                                            {
                                            	float currentBytesSpeed = ( (float) numRead / timetorecording);
                                            	if(0 != averageVerifySpeed)
                                            	{
                                            		averageVerifySpeed =  ( SMOOTHING_FACTOR ) * currentBytesSpeed +  (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                                            	}
                                            	else
                                            	{
                                            		averageVerifySpeed = currentBytesSpeed;
                                            	}
                                            }
                                            else
                                            {
                                            	// A chunk that finishes within the same millisecond
                                            	// divides by 0.0000001 instead, giving a very large
                                            	// speed and so a remaining-time estimate near 0 for
                                            	// that chunk.
                                            	averageVerifySpeed = ((float)numRead / 0.0000001f );
                                            }
                                            totalBytesRemaining -= numRead;
                                            // Remaining time is in milliseconds: 1,000,000 bytes
                                            // left at 101 bytes/ms gives 9900.
                                            timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                            // Published values arrive in onProgressUpdate on the
                                            // UI thread.
                                            publishProgress(new DownloadProgressInfo(totalUncompressedLength, totalUncompressedLength - totalBytesRemaining, timeRemaining, averageVerifySpeed));
                                            startTime = now;

                                		}
                                		fin.close();
                                	}
                                	catch(FileNotFoundException e)
                                	{
                                		Log.e("LVLDL","In exception "+e);
                                	}
                                 }
                                 
                                 // A mismatch, including a missing copy, rewrites the file from
                                 // the zip entry stream, creating its parent folders first.
                                 if (entry.mCRC32 != crc32.getValue() ) 
                                 {
                                	fp.getParentFile().mkdirs();
                                	FileOutputStream fop = new FileOutputStream(filelocationName+ "/" + entry.mFileName);
                                	long numRead = 0;
									long startTime = SystemClock.uptimeMillis();
                                	while ((numRead = instream.read(readBuf)) > 0) 
                                	{
                                		fop.write(readBuf, 0, (int) numRead);
                                		long now = SystemClock.uptimeMillis();
                                        long timetorecording = now - startTime;
                                        // Extraction only updates progress for files that had no
                                        // copy, so the bytes of a mismatched existing file are not
                                        // counted twice.
                                        if(extractedFileMissing)
                                        { 
	                                        if(timetorecording > 0)
	                                        {

	                                        	float currentBytesSpeed = ( (float) numRead / timetorecording);
	                                        	if(0 != averageVerifySpeed)
	                                        	{
	                                        		averageVerifySpeed =  ( SMOOTHING_FACTOR ) * currentBytesSpeed +  (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
	                                        	}
	                                        	else
	                                        	{
	                                        		averageVerifySpeed = currentBytesSpeed;
	                                        	}
	                                        }
	                                        else
	                                        {
	                                        	averageVerifySpeed = ((float)numRead / 0.0000001f );
	                                        }
	                                        totalBytesRemaining -= numRead;
	                                        timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
	                                        publishProgress(new DownloadProgressInfo(totalUncompressedLength, totalUncompressedLength - totalBytesRemaining, timeRemaining, averageVerifySpeed));
	                                        startTime = now;
                                        }
                                	}
                                	instream.close();
                                	fop.close();
                                 }
                                 
                             } finally {
                                 if (null != dis) {
                                     dis.close();
                                 }
                             }
                         }
                     }
                 } catch (IOException e) {
                     // Any IO failure ends validation with false.
                     e.printStackTrace();
                     return false;
                 }
             }
             return true;
         }
         
         @Override
         protected void onProgressUpdate(DownloadProgressInfo... values) {
         	// Reuses the download progress display for verification progress.
         	onDownloadProgress( values[0] );
             super.onProgressUpdate(values);
         }

         @Override
         protected void onPostExecute(Boolean result) {
        	 Log.i("XAPK", "in onPostExecute..");
             if (result) 
             {
            	 // Marks success so onResume can start the native activity if the timer cannot.
            	 m_isdataVerified = true;
            	 long timeSinceVerification = SystemClock.uptimeMillis() - verificationStartTime;
            	
            	 // Keeps the verifying screen up for at least 2000 ms from verificationStartTime:
            	 // a 500 ms verification waits 1500 ms more, and a 3000 ms one waits 0.
            	 long timetowaitTofinish = 2000 - timeSinceVerification;
            	 
            	 if(timetowaitTofinish <= 0)
            		 timetowaitTofinish = 0;
            	 
            	 verificationStartTime = SystemClock.uptimeMillis();
            	 
            	 // The TimerTask runs on the Timer's own thread, so view changes go through the
            	 // UI-thread helpers.
            	 final Timer timer = new Timer();
                 timer.schedule(new TimerTask() {

            	 @Override
                 public void run() 
                 { 
            		 setVisibilityOnUiThread(mDashboard, View.VISIBLE);
                     setVisibilityOnUiThread(mCellMessage,View.GONE);
                     mCellmsgPop = View.GONE;
                     // Only starts the native activity while this one is resumed; otherwise
                     // onResume does it, using m_isdataVerified.
                     if(mOnResume)
                     {
                    	 Intent newintent = new Intent(getApplicationContext(), CustomNativeActivity.class);
                         getContentResolver().unregisterContentObserver(observer);
                         observer = null;
                         startActivity(newintent);
                     	 finish();
                     }
            	 }
                 }, timetowaitTofinish );
             } else 
             {
            	 // On failure the dashboard stays visible and the native activity is not started.
            	 setVisibilityOnUiThread(mDashboard, View.VISIBLE);
                 setVisibilityOnUiThread(mCellMessage,View.GONE);
                 mCellmsgPop = View.GONE;
             }
             super.onPostExecute(result);
         }
     };

     
         // The argument is ignored by doInBackground.
         validationTask.execute(new Object());
     
 }

	
}
