/*
 * Holds one advertisement record, built either from explicit values or from a JSON object. The
 * JSON constructor reads scalar fields through jsonGetStr and jsonGetInt, which fall back to null
 * or 0 instead of throwing. It then reads the block under the platform key from
 * UplayData.getAndroidTag() into an AdsLink, keeping only images whose locale key is the device
 * language, "default" or "en". Both filled-in constructors finish by mapping the ButtonType text
 * to ButtonTypeId, and isShopAds and isShopEvent classify the record by AdType.
 */
package com.seldato.client.shop;

import com.seldato.general.UplayData;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class Ads
{
	public String	type;
	public String	AdType;
	public int		version;
	public String	TrackingTag;
	public int		StartDate;
	public int		EndDate;
	public String	ButtonType;
	public AdsLink	Android;
	/**
	 * Numeric form of ButtonType, set only by parseButtonTypeId; it stays 0, equal to
	 * TYPE_ID_NO_LINK, when ButtonType is null or is neither "ExternalLink" nor "ShopLink".
	 */
	public int		ButtonTypeId;

	static public final String	TYPE_ADS_SHOP			= "Shop";
	static public final String	TYPE_ADS_EVENT			= "Event";
	static public final String	TYPE_EXTERNAL_LINK		= "ExternalLink";
	static public final int		TYPE_ID_EXTERNAL_LINK	= 1;
	static public final String	TYPE_SHOP_LINK			= "ShopLink";
	static public final int		TYPE_ID_SHOP_LINK		= 2;
	static public final String	TYPE_NO_LINK			= "NoLink";
	static public final int		TYPE_ID_NO_LINK			= 0;
	static public final int		TYPE_ID_SHOP			= 3;
	static public final int		ADS_LIMIT						= 190;

	/**
	 * The parsers create an instance only once a first image URL matches, so a returned AdsLink
	 * has ButtonLink set and at least one Image entry.
	 */
	static public class AdsLink
	{
		public String				ButtonLink;

		/** Key is locale (language) */
		public HashMap<String, String>	Image = new HashMap<String, String>();

		public void clear() {
			this.Image.clear();
		}
	}

	public Ads()
	{

	}

	public Ads(String type, String adType, int version, String trackingTag,
			int startDate, int endDate, String buttonType)
	{
		super();
		this.type = type;
		AdType = adType;
		this.version = version;
		TrackingTag = trackingTag;
		StartDate = startDate;
		EndDate = endDate;
		ButtonType = buttonType;
		this.parseButtonTypeId();
	}

	/**
	 * With a null argument every field keeps its Java default: null strings, zero ints and a
	 * ButtonTypeId of 0.
	 */
	public Ads(JSONObject jsonObj)
	{
		if (jsonObj != null)
		{
			this.AdType = jsonGetStr(jsonObj, "AdType");
			this.version = jsonGetInt(jsonObj, "version");
			this.TrackingTag = jsonGetStr(jsonObj, "TrackingTag");
			this.StartDate = jsonGetInt(jsonObj, "StartDate");
			this.EndDate = jsonGetInt(jsonObj, "EndDate");
			this.ButtonType = jsonGetStr(jsonObj, "ButtonType");
			this.Android = parseAdsLinkIOS(jsonObj, UplayData.getAndroidTag());
			this.parseButtonTypeId();
		}
	}

	/**
	 * @return true if this is a "shop ads"
	 */
	public boolean isShopAds()
	{
		return TYPE_ADS_SHOP.equals(this.AdType);
	}

	/**
	 * @return true if this is an "event"
	 */
	public boolean isShopEvent()
	{
		return TYPE_ADS_EVENT.equals(this.AdType);
	}

	/**
	 * @return always true; the start-end date is not checked
	 */
	public boolean isDateValid()
	{
		return true;
	}

	/**
	 * Returns 0 when the object is null, the key is absent or JSON null, or getInt throws, so a
	 * returned 0 cannot be told apart from a stored zero.
	 */
	static public int jsonGetInt(JSONObject jsonObj, String key)
	{
		int i = 0;
		try
		{
			if ((jsonObj != null) && (jsonObj.isNull(key) == false))
			{
				i = jsonObj.getInt(key);
			}
		}
		catch (Exception e)
		{

		}
		return i;
	}

	/**
	 * Returns null for a null object, an absent or JSON-null key, or when getString throws;
	 * callers treat null as "not provided".
	 */
	static public String jsonGetStr(JSONObject jsonObj, String key)
	{
		String s = null;
		try
		{
			if ((jsonObj != null) && (jsonObj.isNull(key) == false))
			{
				s = jsonObj.getString(key);
			}
		}
		catch (Exception e)
		{

		}
		return s;
	}

	/**
	 * Two-level lookup in which Image maps a locale to an object that maps screen-size tags to
	 * URLs, and only the entry matching getScreenSizeTag() is stored for each accepted locale. An
	 * exception stops parsing but returns whatever was collected so far, or null if nothing was.
	 */
	private AdsLink parseAdsLinkAndroid(JSONObject jsonObj, String platform)
	{
		AdsLink adslink = null;
		final String language = UplayData.INSTANCE.getDeviceLanguage2();
		Iterator<String> iter1, iter2;
		try
		{
			// get throws when the platform key is missing, and the catch below turns that into a
			// null or partial result.
			JSONObject jsonObjAndroid = (JSONObject) jsonObj.get(platform);
			String buttonLink = jsonGetStr(jsonObjAndroid, "ButtonLink");
			JSONObject jsonObjImage;
			if (buttonLink != null)
			{
				jsonObjImage = (JSONObject) jsonObjAndroid.get("Image");
				if (jsonObjImage != null)
				{
					for (iter1 = jsonObjImage.keys(); iter1.hasNext();)
					{
						String locale = iter1.next();
						// Only three locale keys are kept. Example: with device language "fr" and
						// keys fr, de and en, the map ends up holding fr and en.
						if ((locale != null)
								&& (locale.equals(language)
										|| locale.equals("default") || locale
										.equals("en")))
						{
							String device = UplayData.getScreenSizeTag();
							JSONObject jsonObjLocale = (JSONObject) jsonObjImage
									.get(locale);
							if (jsonObjLocale != null)
							{
								for (iter2 = jsonObjLocale.keys(); iter2
										.hasNext();)
								{
									String deviceTemp = iter2.next();
									if ((deviceTemp != null)
											&& deviceTemp.equals(device))
									{
										String imageLink = jsonGetStr(
												jsonObjLocale, deviceTemp);
										if (imageLink != null)
										{
											if (adslink == null)
											{
												adslink = new AdsLink();
												adslink.ButtonLink = buttonLink;
											}
											adslink.Image.put(locale, imageLink);
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{

		}
		return adslink;
	}

	/**
	 * Flat lookup in which Image maps each accepted locale directly to a URL string. Non-string
	 * values read as null through jsonGetStr and are skipped.
	 */
	private AdsLink parseAdsLinkIOS(JSONObject jsonObj, String platform)
	{
		AdsLink adslink = null;
		Iterator<String> iter;
		try
		{
			final String language = UplayData.INSTANCE.getDeviceLanguage2();
			JSONObject jsonObjAndroid = (JSONObject) jsonObj.get(platform);
			String buttonLink = jsonGetStr(jsonObjAndroid, "ButtonLink");
			JSONObject jsonObjImage;
			if (buttonLink != null)
			{
				jsonObjImage = (JSONObject) jsonObjAndroid.get("Image");
				if (jsonObjImage != null)
				{
					for (iter = jsonObjImage.keys(); iter.hasNext();)
					{
						String locale = iter.next();
						if ((locale != null)
								&& (locale.equals(language)
										|| locale.equals("default") || locale
										.equals("en")))
						{
							String imageLink = jsonGetStr(jsonObjImage, locale);
							if (imageLink != null)
							{
								if (adslink == null)
								{
									adslink = new AdsLink();
									adslink.ButtonLink = buttonLink;
								}
								adslink.Image.put(locale, imageLink);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return adslink;
	}

	/**
	 * An unrecognised or null ButtonType leaves ButtonTypeId at its current value, which is 0
	 * after construction.
	 */
	void parseButtonTypeId()
	{
		if (this.ButtonType != null)
		{
			if (this.ButtonType.equals(TYPE_EXTERNAL_LINK))
			{
				this.ButtonTypeId = TYPE_ID_EXTERNAL_LINK;
			}
			else if (this.ButtonType.equals(TYPE_SHOP_LINK))
			{
				this.ButtonTypeId = TYPE_ID_SHOP_LINK;
			}
		}
	}
}
