/*
 * Carries a user's profile for display: names, quote, balance, action/reward/game counts as
 * strings, last action, reward and game details, and avatar and icon URLs. It can be written to
 * and rebuilt from a Parcel. writeToParcel and the Parcel constructor read and write the same
 * fields in the same order, so any new field must go in both at the same place. The no-arg
 * constructor starts text fields empty and counts at "0", and setDataFromHash fills id, names and
 * last game date from a map.
 */
package com.seldato.client.profile;

import android.os.Parcel;
import android.os.Parcelable;

import com.seldato.tools.Utils;

import java.util.HashMap;

public class Profile implements Parcelable {

	/**
	 * Only stored, read and parcelled within this class.
	 */
	int mStep;
	private String mUserId;
	String mQuote, mAccountBalance;
	private String mUserName;
	private String mNameOnPlatform;
	String actName, actDesc, rewName, rewDesc;
	/**
	 * Counts are kept as strings and start at "0".
	 */
	String sAct, sRew, sGame;
	String mLastGameId, mLastGameName, mLastGameDate, mLastGameUrl;
	String mAvatarUrl, actIconUrl, rewIconUrl;
	private String actPlatformCode;
	private String actGameCode;
	private String rewPlatformCode;
	private String rewGameCode;

	/**
	 * mUserId, the last-game fields, the URLs and mNameOnPlatform are left null here.
	 */
	public Profile() {
		mStep = 0;
		setUserName("");
		mQuote = "";
		mAccountBalance = "";
		actPlatformCode = "";
		actGameCode = "";
		actName = "";
		actDesc = "";
		rewPlatformCode = "";
		rewGameCode = "";
		rewName = "";
		rewDesc = "";
		sAct = "0";
		sRew = "0";
		sGame = "0";
	}

	/**
	 * Reads must follow writeToParcel's order exactly; mNameOnPlatform is not parcelled, so after
	 * this constructor getNameOnPlatform falls back to the user name.
	 */
	public Profile(Parcel in) {
		mStep = in.readInt();
		mUserId = in.readString();
		setUserName(in.readString());
		mQuote = in.readString();
		mAccountBalance = in.readString();
		sAct = in.readString();
		sRew = in.readString();
		sGame = in.readString();
		actPlatformCode = in.readString();
		actGameCode = in.readString();
		actName = in.readString();
		actDesc = in.readString();
		rewPlatformCode = in.readString();
		rewGameCode = in.readString();
		rewName = in.readString();
		rewDesc = in.readString();
		mLastGameId = in.readString();
		mLastGameName = in.readString();
		mLastGameDate = in.readString();
		mLastGameUrl = in.readString();
		mAvatarUrl = in.readString();
		actIconUrl = in.readString();
		rewIconUrl = in.readString();
	}

	/**
	 * Both mUserName and mNameOnPlatform come from "nameOnPlatform"; the map must hold
	 * "lastModified", since toString is called on it.
	 */
	public void setDataFromHash(HashMap<String, Object> map) {
		if (map == null)
			return;

		mUserId = (String) map.get("pid");
		setUserName((String) map.get("nameOnPlatform"));
		setNameOnPlatform((String) map.get("nameOnPlatform"));
		setLastGameDate(map.get("lastModified").toString());
	}

	public int getStep() {
		return mStep;
	}

	public void setStep(int step) {
		mStep = step;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	/**
	 * Falls back to the user name when Utils.isStrEmpty reports the platform name empty.
	 */
	public String getNameOnPlatform() {
		return Utils.isStrEmpty(mNameOnPlatform) ? getUserName()
				: mNameOnPlatform;
	}

	public void setNameOnPlatform(String nameOnPlatform) {
		mNameOnPlatform = nameOnPlatform;
	}

	public String getQuote() {
		return mQuote;
	}

	public void setQuote(String quote) {
		mQuote = quote;
	}

	public String getActionCounts() {
		return sAct;
	}

	public void setActionCounts(String actionCounts) {
		sAct = actionCounts;
	}

	public String getRewardCounts() {
		return sRew;
	}

	public void setRewardCounts(String rewardCounts) {
		sRew = rewardCounts;
	}

	public String getGamesCounts() {
		return sGame;
	}

	public void setGamesCounts(String gamesCounts) {
		sGame = gamesCounts;
	}

	public String getActPlatformCode() {
		return actPlatformCode;
	}

	public void setActPlatformCode(String actPlatformCode) {
		this.actPlatformCode = actPlatformCode;
	}

	public String getActGameCode() {
		return actGameCode;
	}

	public void setActGameCode(String actGameCode) {
		this.actGameCode = actGameCode;
	}

	public String getLastActionName() {
		return actName;
	}

	public void setLastActionName(String actName) {
		this.actName = actName;
	}

	public String getLastActionDesc() {
		return actDesc;
	}

	public void setLastActionDesc(String actDesc) {
		this.actDesc = actDesc;
	}

	public String getRewPlatformCode() {
		return rewPlatformCode;
	}

	public void setRewPlatformCode(String rewPlatformCode) {
		this.rewPlatformCode = rewPlatformCode;
	}

	public String getRewGameCode() {
		return rewGameCode;
	}

	public void setRewGameCode(String rewGameCode) {
		this.rewGameCode = rewGameCode;
	}

	public String getLastRewardName() {
		return rewName;
	}

	public void setLastRewardName(String rewName) {
		this.rewName = rewName;
	}

	public String getLastRewardDesc() {
		return rewDesc;
	}

	public void setLastRewardDesc(String rewDesc) {
		this.rewDesc = rewDesc;
	}

	public String getLastGameId() {
		return mLastGameId;
	}

	public void setLastGameId(String lastGameId) {
		mLastGameId = lastGameId;
	}

	public String getLastGameName() {
		return mLastGameName;
	}

	public void setLastGameName(String lastGameName) {
		mLastGameName = lastGameName;
	}

	public String getLastGameDate() {
		return mLastGameDate;
	}

	public void setLastGameDate(String lastGameDate) {
		mLastGameDate = lastGameDate;
	}

	public String getLastGameUrl() {
		return mLastGameUrl;
	}

	public void setLastGameUrl(String lastGameUrl) {
		mLastGameUrl = lastGameUrl;
	}

	public String getAvatar() {
		return mAvatarUrl;
	}

	public void setAvatar(String avatarUrl) {
		mAvatarUrl = avatarUrl;
	}

	public String getLastActionIconUrl() {
		return actIconUrl;
	}

	public void setLastActionIconUrl(String actIconUrl) {
		this.actIconUrl = actIconUrl;
	}

	public String getLastRewardIconUrl() {
		return rewIconUrl;
	}

	public void setLastRewardIconUrl(String rewIconUrl) {
		this.rewIconUrl = rewIconUrl;
	}

	public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
		public Profile createFromParcel(Parcel in) {
			// A null parcel yields null instead of a Profile.
			return in == null ? null : new Profile(in);
		}

		public Profile[] newArray(int size) {
			return new Profile[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so 0.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order here defines the parcel layout; the getters used for some fields return those
		// fields unchanged.
		dest.writeInt(mStep);
		dest.writeString(getUserId());
		dest.writeString(getUserName());
		dest.writeString(mQuote);
		// The balance has no accessor in this class but still travels in the parcel.
		dest.writeString(mAccountBalance);
		dest.writeString(sAct);
		dest.writeString(sRew);
		dest.writeString(sGame);
		dest.writeString(getActPlatformCode());
		dest.writeString(getActGameCode());
		dest.writeString(actName);
		dest.writeString(actDesc);
		dest.writeString(getRewPlatformCode());
		dest.writeString(getRewGameCode());
		dest.writeString(rewName);
		dest.writeString(rewDesc);
		dest.writeString(mLastGameId);
		dest.writeString(mLastGameName);
		dest.writeString(mLastGameDate);
		dest.writeString(mLastGameUrl);
		dest.writeString(mAvatarUrl);
		dest.writeString(actIconUrl);
		dest.writeString(rewIconUrl);
	}

}
