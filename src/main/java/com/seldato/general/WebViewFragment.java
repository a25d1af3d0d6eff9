/*
 * Shows web pages in a retained fragment whose WebView survives activity recreation. A blocking
 * progress dialog and a background timeout task track each page load. A page start shows the
 * dialog and starts a TimeoutHandler that polls the progress written by the chrome client, and a
 * page finish or a new start cancels it. Load errors retry once when the network is reachable and
 * otherwise show an error dialog. Reaching one specific login URL finishes the host activity
 * instead of loading it. setUrl must be called before onActivityCreated for the first page to
 * load.
 */
package com.seldato.general;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.seldato.SharedMethods;
import com.uplaysdklib.R;

public class WebViewFragment extends SherlockFragment {
    private ProgressDialog progressDialog;
    /**
     * True only between onCreateView and onDestroyView; getWebView and loadUrl do nothing outside
     * that window.
     */
    private boolean mIsWebViewAvailable;
    private String mUrl;
    /**
     * Written on the UI thread by the chrome client and read by TimeoutHandler's background loop;
     * 100 means the page is fully loaded.
     */
    private int mConnectProgress;
    private WebView mWebView;
    public boolean isUserSelectionEnable = true;
    /**
     * Counts consecutive load errors for the single-retry rule in onReceivedError, and is reset to
     * 0 once an error is reported.
     */
    private int mReloadCount;

    private void dismissProgress() {
        // Relies on onCreateView having created the dialog.
        if(progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void dismissWebView() {
        try {
            Activity activity = getActivity();
            // Closing the host activity is how the fragment leaves after the login URL; any
            // exception is ignored.
            if(activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        } catch (Exception e) {}
    }

    private void showError(int strId) {
        showError(getString(strId));
    }

    private void showError(String strMessage) {
        try {
            Activity activity = getActivity();
            // Only shows the dialog while the activity is alive; the OK button just closes it.
            if(activity != null && !activity.isFinishing()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setPositiveButton(R.string.Button_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setTitle(getString(R.string.Title_Error))
                .setMessage(strMessage);
                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        } catch (Exception e) {}               
    }

    void destroyWebView() {
        if (mWebView != null) {
            // Loading is stopped and the clients are detached before destroy, so no callback
            // reaches this fragment afterwards; the field is nulled so later lifecycle methods
            // skip the view.
            mWebView.stopLoading();
            mWebView.clearCache(true);
            mWebView.destroyDrawingCache();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }

    public WebView getWebView() {
        WebView webView = null;
        if(mIsWebViewAvailable) {
            webView = mWebView;
        }
        return webView;
    }

    public void loadUrl(String url) {
        // Outside the view's lifetime the call is dropped and mUrl keeps its old value.
        if(mIsWebViewAvailable) {
            WebView webView = getWebView();
            mUrl = url;
            webView.loadUrl(url);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh start loads the URL from setUrl; a non-empty saved state instead restores the
        // back history saved in onSaveInstanceState.
        if(savedInstanceState == null || savedInstanceState.isEmpty()) {
            if (mWebView != null) {
                mWebView.loadUrl(mUrl);
            }
        }
        else {
            if (mWebView != null) {
                mWebView.restoreState(savedInstanceState);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it mWebView, across activity recreation; onCreateView
        // therefore reuses the existing WebView instead of building a new one.
        setRetainInstance(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Built once per fragment instance; if there is no activity and no WebView yet, null is
        // returned as the view.
        if(activity != null && mWebView == null) {
            mWebView = new WebView(activity);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.setLayoutParams(params);
            mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            mWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    boolean status = false;
                    // Back moves through the page history while there is one; returning false
                    // otherwise lets the activity handle back.
                    if (mWebView != null && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                        mWebView.goBack();
                        status = true;
                    }
                    return status;
                }
            });

            // isUserSelectionEnable must be set before the first onCreateView to have effect;
            // consuming long clicks keeps the text selection menu from opening on newer releases.
            if(!isUserSelectionEnable && (Integer.parseInt(Build.VERSION.SDK) > Build.VERSION_CODES.HONEYCOMB)){         
                mWebView.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
                mWebView.setLongClickable(false);
            } 

            mWebView.setWebViewClient(new WebViewClient() {

                private TimeoutHandler mTimeoutHandler;

                // Each client holds at most one timeout task, so it is cancelled before a new one
                // starts and when a page ends; the progress dialog is dismissed at the same time.
                private void cancelHandler() {
                    if (mTimeoutHandler != null) {
                        mTimeoutHandler.cancel(true);
                        mTimeoutHandler.clearFragment();
                        mTimeoutHandler = null;
                    }
                    dismissProgress();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    cancelHandler();
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    cancelHandler();
                    // The login URL ends the screen instead of loading; any other page shows the
                    // dialog and starts a fresh timeout task.
                    if(url.equals("http://portal.vendor.example/?p=login")) {
                        cancelHandler();
                        dismissWebView();
                    }
                    else {
                        super.onPageStarted(view, url, favicon);
                        if(!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        mTimeoutHandler = new TimeoutHandler(WebViewFragment.this);
                        mTimeoutHandler.execute();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    boolean status = SharedMethods.isReachable(getActivity());
                    mReloadCount++;
                    // Trace: on a first error while reachable, the count is 1, so the page reloads
                    // once. A second error gives 2 and shows the parsing error. When unreachable,
                    // the first error already shows the network error. Either report resets the
                    // count to 0.
                    if(mReloadCount < 2 && status && mWebView != null) {
                        mWebView.reload();
                    }
                    else {
                        if(mReloadCount <= 2) {
                            showError(status ? R.string.ip_ParsingErrorMessage : R.string.ip_NetworkErrorMessage);
                        }
                        mReloadCount = 0;
                        cancelHandler();
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The login URL closes the activity; every other URL is loaded in this same
                    // view, and returning true stops the WebView from also handling it.
                    if(url.equals("http://portal.vendor.example/?p=login")) {
                        cancelHandler();
                        dismissWebView();
                    }
                    else {
                        view.loadUrl(url);
                    }
                    return true;
                }
                
            });


            mWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int pNewProgress) {
                    // The progress feeds TimeoutHandler's polling loop, and the dialog reads the
                    // loading text followed by the percentage, such as 45%.
                    mConnectProgress = pNewProgress;
                    progressDialog.setMessage(getString(R.string.ip_Loading) + " " + mConnectProgress + "%");
                    super.onProgressChanged(view, pNewProgress);
                }

            });
        }
        mIsWebViewAvailable = true;
        mConnectProgress = 0;
        // The dialog is rebuilt with each view and cannot be cancelled by the user, so only page
        // events or the timeout close it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMax(100);
        progressDialog.setMessage(getString(R.string.ip_Loading));
        return mWebView;
    }

    @Override
    public void onDestroy() {
        // The dialog is dropped before destroyWebView stops the view.
        progressDialog = null;
        destroyWebView();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Marks the view unavailable before dismissing, so a dialog tied to a departing activity
        // is not left showing.
        mIsWebViewAvailable = false;
        dismissProgress();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (mWebView != null) {
            // Forwards the pause and resume to the WebView so its page processing follows the
            // fragment's lifecycle.
            mWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }   
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            // Saves the page history that onActivityCreated restores.
            mWebView.saveState(outState);
        }
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Static so it keeps no hidden reference to the fragment; the explicit one is cleared by
     * clearFragment when the task is cancelled.
     */
    private static class TimeoutHandler extends AsyncTask<Void, Void, String> {

        private static final String PAGE_LOADED = "PAGE_LOADED";
        private static final String CONNECTION_TIMEOUT = "CONNECTION_TIMEOUT";
        /**
         * 80000 ms, so a page still below 100% after 80 seconds counts as timed out.
         */
        private static final long CONNECTION_TIMEOUT_UNIT = 80000;

        private long startTime;

        private long currentTime;

        private WebViewFragment fragment;

        public TimeoutHandler(WebViewFragment pFragment) {
            fragment = pFragment;
        }

        public void clearFragment() {
            fragment = null;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = PAGE_LOADED;

            // Poll the load progress until the page completes or the timeout expires
            do {
                currentTime = System.currentTimeMillis();
                // Checks the deadline before sleeping, then polls every 100 ms until the progress
                // reaches 100.
                if ((fragment.mConnectProgress < 100) && (currentTime - startTime) > CONNECTION_TIMEOUT_UNIT) {
                    result = CONNECTION_TIMEOUT;
                    return result;
                }
                if(fragment.mConnectProgress < 100) {
                    try {
                        Thread.sleep(100);
                    } catch(InterruptedException e) {}
                }
            }
            while(fragment.mConnectProgress < 100);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread only when the task was not cancelled, because AsyncTask skips
            // onPostExecute for cancelled tasks; it stops the load and shows the parsing error.
            if (result.equals(CONNECTION_TIMEOUT)) {
                try {
                    if(fragment != null && fragment.mWebView != null) {
                        fragment.mWebView.stopLoading();
                        fragment.showError(R.string.ip_ParsingErrorMessage);
                    }
                } catch (Exception e) {}
            }
            else if (result.equals(PAGE_LOADED)) {

            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts the clock and resets the progress on the UI thread before the background loop
            // reads them.
            startTime = System.currentTimeMillis();
            fragment.mConnectProgress = 0;
        }
    }


    private class InnerWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
