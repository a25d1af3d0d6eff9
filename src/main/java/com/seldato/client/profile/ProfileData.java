/*
 * Gathers the data behind the profile screens: global stats and user data as lists of string maps,
 * owned games with localized images and age ratings, win action and reward lists as object maps,
 * per-platform counts, an error flag and an avatar URL. Each lookup method walks its list in order
 * and returns the first match. Most return null when nothing matches, while getGameFullName
 * returns "".
 */
package com.seldato.client.profile;

import com.seldato.general.UplayData;
import com.seldato.tools.LogUplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProfileData {

	/**
	 * Pairs an image code with its URL; getImageLocalizedUrl looks entries up by code.
	 */
	public static class ImageLocalized {
		public ImageLocalized() {
		}

		public ImageLocalized(String code, String description, String url) {
			this.code = code;
			this.description = description;
			this.url = url;
		}

		public String code;
		public String description;
		public String url;
	}

	public static class AgeRatingDescriptor {
		public AgeRatingDescriptor() {
		}

		public AgeRatingDescriptor(String imageUrl, String name) {
			this.imageUrl = imageUrl;
			this.name = name;
		}

		public String imageUrl;
		public String name;
	}

	public static class GameOwned {
		public HashMap<String, String> map = new HashMap<String, String>();
		public ArrayList<AgeRatingDescriptor> ageRatingDescriptor = new ArrayList<AgeRatingDescriptor>();
		public ArrayList<ImageLocalized> imageLocalized = new ArrayList<ImageLocalized>();

		/**
		 * Returns the URL of the first entry whose code equals the argument, or null when the list
		 * or code is null or nothing matches.
		 */
		public String getImageLocalizedUrl(String code) {

			if (imageLocalized == null || code == null)
				return null;

			for (ImageLocalized il : imageLocalized) {
				if (code.equals(il.code)) {
					return il.url;
				}
			}
			return null;
		}

		/**
		 * Empties the map and lists in place, keeping the same instances.
		 */
		public void clear() {
			map.clear();
			ageRatingDescriptor.clear();
			imageLocalized.clear();
		}
	}

	/**
	 * One platform's count, kept as a string and parsed only when summed.
	 */
	public static class Count {

		public Count(String count, String platform) {
			this.count = count;
			this.platform = platform;
		}

		public String count;
		public String platform;
	}

	public static class AllCounts {
		public ArrayList<Count> actions = new ArrayList<Count>();
		public ArrayList<Count> actionsCompleted = new ArrayList<Count>();
		public ArrayList<Count> gamesOwned = new ArrayList<Count>();
		public ArrayList<Count> rewards = new ArrayList<Count>();
		public ArrayList<Count> rewardsPurchased = new ArrayList<Count>();

		public int countActions;
		public int countActionsCompleted;
		public int countGamesOwned;
		public int countRewards;
		public int countRewardsPurchased;

		/**
		 * Empties the lists but leaves the int totals as they were until countAll runs again.
		 */
		public void clear() {
			actions.clear();
			actionsCompleted.clear();
			gamesOwned.clear();
			rewards.clear();
			rewardsPurchased.clear();
		}

		/**
		 * Totals are not kept up to date automatically; call this after filling or changing the
		 * lists.
		 */
		public void countAll() {
			countActions = countSum(actions);
			countActionsCompleted = countSum(actionsCompleted);
			countGamesOwned = countSum(gamesOwned);
			countRewards = countSum(rewards);
			countRewardsPurchased = countSum(rewardsPurchased);
		}

		/**
		 * Unparsable or null count strings are skipped; example: "3", "x", "4" sum to 7, and a
		 * null list gives 0.
		 */
		public int countSum(List<Count> counts) {

			int count = 0;

			if (counts != null) {

				for (Count c : counts) {
					try {
						count += Integer.parseInt(c.count);
					} catch (Exception ignoredException) {
					}
				}
			}

			return count;
		}
	}

	String mAvatarUrl;
	String mAccountBalance;
	public List<HashMap<String, String>> mGlobalStats;
	public List<HashMap<String, String>> mUserData;
	public List<GameOwned> mGameOwnedList;
	public List<HashMap<String, Object>> mWinActionList;
	public List<HashMap<String, Object>> mWinRewardList;
	public AllCounts mAllCounts;
	boolean mError;

	public ProfileData() {
	}

	/**
	 * Matches on the "UserId" key only.
	 */
	public HashMap<String, String> getGlobalStats(String id) {

		if (mGlobalStats == null || id == null)
			return null;

		for (HashMap<String, String> map : mGlobalStats) {
			String uid = map.get("UserId");
			if (uid != null && uid.equals(id))
				return map;
		}

		return null;
	}

	/**
	 * Prefers "Id" and uses "UserId" only when "Id" is absent; example: a map with Id "5" and
	 * UserId "7" matches "5" but not "7".
	 */
	public HashMap<String, String> getUserData(String id) {

		if (mUserData == null || id == null)
			return null;

		for (HashMap<String, String> map : mUserData) {
			String uid = map.get("Id");
			if (uid == null) {
				uid = map.get("UserId");
			}
			if (uid != null && uid.equals(id))
				return map;
		}

		return null;
	}

	/**
	 * Same scan as the two methods above, with the key chosen by the caller.
	 */
	public static HashMap<String, String> getMapDataForUser(
			List<HashMap<String, String>> listDataSource, String key, String id) {

		if (listDataSource == null || key == null || id == null)
			return null;

		for (HashMap<String, String> map : listDataSource) {
			String uid = map.get(key);
			if (uid != null && uid.equals(id))
				return map;
		}

		return null;
	}

	/**
	 * gameOwnedList must not be null, since its size is logged before the loop; the search ends at
	 * the first game whose "Id" matches.
	 */
	public String getLastGameImageUrl(String lastGameId,
			List<GameOwned> gameOwnedList) {
		LogUplay.e("size of", " " + gameOwnedList.size());
		for (GameOwned go : gameOwnedList) {

			HashMap<String, String> map = go.map;

			if (map == null) {
				continue;
			}

			String id = map.get("Id");

			if (lastGameId != null && lastGameId.equals(id)) {
				String iconImageUrl = null;
				UplayData uData = UplayData.INSTANCE;

				String thumbnail = go.getImageLocalizedUrl("mobileThumbnail");
				if (thumbnail != null)
					iconImageUrl = uData.iconImageUrlString + thumbnail;
				return iconImageUrl;
			}
		}
		return null;
	}

	/**
	 * Every map must hold non-null Name, Description, Value and GameCode, since toString is called
	 * on each. An item matches when its GameCode starts with gameCode (for example "AC" matches
	 * "AC2") and its Name equals itemname. The loop stops at the first match even if it has no
	 * usable image.
	 */
	public String getRewardImageUrl(String gameCode, String itemname,
			List<HashMap<String, Object>> listDataSource) {

		String imageUrlString = null;

		for (HashMap<String, Object> map : listDataSource) {

			String currentItemName = map.get("Name").toString();
			map.get("Description").toString();
			map.get("Value").toString();
			String codeGame = map.get("GameCode").toString();

			if (codeGame.startsWith(gameCode)
					&& itemname.equals(currentItemName)) {

				// Unchecked cast: "ImagesLocalized" must hold an ArrayList of string maps.
				ArrayList<HashMap<String, String>> listImages = (ArrayList<HashMap<String, String>>) map
						.get("ImagesLocalized");

				if (listImages != null) {
					String code;
					String url;

					// only the first "iPhone" image counts
					for (HashMap<String, String> imagesLocalizedMap : listImages) {
						code = imagesLocalizedMap.get("Code");

						if (code != null && code.equals("iPhone")) {
							url = imagesLocalizedMap.get("Url");
							if (url != null) {
								imageUrlString = url;
							}
							break;
						}
					}
				}
				break;
			}
		}
		return imageUrlString;
	}

	/**
	 * Same matching and image rules as getRewardImageUrl, applied to the action list.
	 */
	public String getActionImageUrl(String gameCode, String itemname,
			List<HashMap<String, Object>> listDataSource) {

		String imageUrlString = null;

		for (HashMap<String, Object> map : listDataSource) {

			String currentItemName = map.get("Name").toString();
			map.get("Description").toString();
			map.get("Value").toString();
			String codeGame = map.get("GameCode").toString();

			if (codeGame.startsWith(gameCode)
					&& itemname.equals(currentItemName)) {

				ArrayList<HashMap<String, String>> listImages = (ArrayList<HashMap<String, String>>) map
						.get("ImagesLocalized");

				if (listImages != null) {
					String code;
					String url;

					// only the first "iPhone" image counts
					for (HashMap<String, String> imagesLocalizedMap : listImages) {
						code = imagesLocalizedMap.get("Code");

						if (code != null && code.equals("iPhone")) {
							url = imagesLocalizedMap.get("Url");
							if (url != null) {
								imageUrlString = url;
							}
							break;
						}
					}
				}
				break;
			}
		}
		return imageUrlString;
	}

	/**
	 * A game matches only when both "Code" and "platformCode" are equal; a null platformCode never
	 * matches.
	 */
	public String getGameFullName(String code, String platformCode) {

		if (mGameOwnedList == null || code == null)
			return "";
		
		for (GameOwned go : mGameOwnedList) {

			HashMap<String, String> map = go.map;

			if (map == null) {
				continue;
			}

			String mapCode = map.get("Code");
			String mapPlatformCode = map.get("platformCode");

			if ((mapCode != null) && (mapCode.equals(code)) 
					&& (mapPlatformCode != null) && mapPlatformCode.equals(platformCode)) {
				String s = map.get("Name");
				// A match without a "Name" does not end the search; later games are still checked.
				if (s != null)
					return s;
			}
		}

		return "";
	}

	/**
	 * Set and cleared by callers; hasError only reports the flag.
	 */
	public void setError() {
		mError = true;
	}

	public void clearError() {
		mError = false;
	}

	public boolean hasError() {
		return mError;
	}

	public String getAvatar() {
		return mAvatarUrl;
	}

	public void setAvatar(String avatarUrl) {
		mAvatarUrl = avatarUrl;
	}

}
