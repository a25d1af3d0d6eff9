package com.seldato.general.tos;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.general.UplayData;
import com.seldato.services.TOSService;
import com.seldato.tools.LogUplay;

public class TOSLoader extends AsyncTaskLoader<String> {
	private Context mContext;
	String mTos;

	public TOSLoader(Context context) {
		super(context);
		this.mContext = context;
	}

	@Override
	public void deliverResult(String data) {
		if (isReset()) {
			// An async query came in while the loader is stopped. We
			// don't need the result.
			if (data != null) {
				onReleaseResources(data);
			}
		}
		// The result is kept so that onStartLoading can deliver it again without a new fetch.
		mTos = data;

		if (isStarted()) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(data);
		}
	}

	@Override
	public String loadInBackground() {
		// With no network nothing is fetched and the cached value is returned, which stays null
		// until a load has succeeded.
		if (!SharedMethods.isReachable(mContext))
			return mTos;
		
		UplayData data = UplayData.INSTANCE;
		SharedPreferences settings = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
		String user = settings.getString("userGUID", "");
	
		TOSService service = new TOSService();
		// Runs on the loader's worker thread. Only the terms-of-use text is returned; the privacy
		// policy content is not passed on.
		LegalOptins lp = service.getLegalOptins();
		if (lp == null)
			return null;
		LogUplay.d("loppp o"," ddd " + lp.getTermOfUseContent());
		return lp.getTermOfUseContent();
	}

	/**
	 * Handles a request to cancel a load.
	 */
	@Override
	public void onCanceled(String data) {
		super.onCanceled(data);

		// At this point we can release the resources associated with 'data'
		// if needed.
		onReleaseResources(data);
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		if (mTos != null) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mTos);
		} else {
			// The data is not currently available, start a load.
			forceLoad();
		}
	}
	
	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}
	
	protected void onReleaseResources(String data) {
		// For a simple String there is nothing to do.

	}


}
