/*
 * Fills a LinkData in the background by looking up an account for its email with FriendsService.
 * On a match, it marks the user, stores the found GUID and fetches the user name. isDataReady
 * makes later starts hand back the cached data instead of loading again.
 */
package com.seldato.client.linkFB;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.content.AsyncTaskLoader;

import com.seldato.SharedMethods;
import com.seldato.services.FriendsService;

import java.util.HashMap;

public class LinkLoader extends AsyncTaskLoader<LinkData> {

	boolean isDataReady;

	LinkData mData;

	private Context mContext;

	public LinkLoader(Context context, LinkData data) {
		super(context);
		mContext = context;
		mData = data;
	}

	/**
	 * The data is kept as mData and passed to the framework only while the loader is started.
	 */
	@Override
	public void deliverResult(LinkData data) {
		if (isReset()) {
			if (data != null) {
				onReleaseResources(data);
			}
		}
		mData = data;

		if (isStarted()) {
			super.deliverResult(data);
		}

		if (data != null) {
			onReleaseResources(data);
		}
	}

	@Override
	public LinkData loadInBackground()
	{
		// mData is null after onReset, so a new LinkData is created.
		if (mData == null)
			mData = new LinkData();

		if (SharedMethods.isReachable(mContext) == false)
		{
			return mData;
		}
		else
		{
			SharedPreferences preferences = mContext.getSharedPreferences("UPLAY", Context.MODE_PRIVATE);
			String shareUserToken = preferences.getString("externalUserTokenByte", "");
			String email = mData.getEmail();
			FriendsService friendsService = new FriendsService();
			String externalUserGUID = friendsService.searchAccount(shareUserToken, email);
			// A null GUID means no account, and isUplayUser is left as it was.
			if (externalUserGUID != null) {
				mData.isUplayUser = true;
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("externalUserGUID", externalUserGUID);
				editor.commit();
				HashMap<String, String> userList = friendsService.getUsername(new String[]{externalUserGUID});
				mData.uplayUserName = userList.get(externalUserGUID);
			}
			isDataReady = true;
			return mData;
		}
	}

	@Override
	public void onCanceled(LinkData result) {
		super.onCanceled(result);
		onReleaseResources(result);
	}

	protected void onReleaseResources(LinkData result) {
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (mData != null) {
			mData = null;
		}
	}

	@Override
	protected void onStartLoading() {
		// The first start runs loadInBackground, and later starts deliver the cached mData.
		if (isDataReady) {
			deliverResult(mData);
		} else {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

}
