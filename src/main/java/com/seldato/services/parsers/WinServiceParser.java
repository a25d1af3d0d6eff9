/*
 * Converts XML responses about rewards and achievements into lists of HashMaps, and each method
 * runs its own pull-parser loop over a StringReader. parseRedeemReward and parseSecureUrl wrap the
 * text of every int or string element in a one-entry map. parseWinResult rebuilds each Achievement
 * or Reward record with nested lists of platforms, localized images and download specifications.
 * The methods share no state. Only IOException and XmlPullParserException are caught, so runtime
 * exceptions such as a NullPointerException reach the caller.
 */
package com.seldato.services.parsers;

import com.seldato.tools.LogUplay;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WinServiceParser {

    public WinServiceParser() {

    }

    /**
     * Example: <int>3</int> yields [{Units=3}], and several int elements give one map each, in
     * document order. The values are strings even though the map type allows Object.
     */
    public ArrayList<HashMap<String, Object>> parseRedeemReward(String rawXml) {
        ArrayList<HashMap<String, Object>> listItems = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(rawXml));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        listItems = new ArrayList();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xpp.getName();
                        if (name.equalsIgnoreCase("int")) {
                            HashMap item = new HashMap();
                            item.put("Units", xpp.nextText());
                            listItems.add(item);
                        }
                        break;
                }

                eventType = xpp.next();
            }
        } catch (IOException | XmlPullParserException ex) {
        }
        // After a read or parse error, the maps collected so far are still logged and returned.
        // The result is null only if the parser could not be set up.
        LogUplay.d("WinServiceParser", "parseRedeemReward end at  " + listItems);
        return listItems;
    }

    /**
     * Same pattern for string elements: each one's text becomes a map with the key Url, so
     * <string>x</string> gives [{Url=x}].
     */
    public ArrayList<HashMap<String, Object>> parseSecureUrl(String rawXml) {
        ArrayList<HashMap<String, Object>> listItems = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(rawXml));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        listItems = new ArrayList();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xpp.getName();
                        if (name.equalsIgnoreCase("string")) {
                            HashMap item = new HashMap();
                            item.put("Url", xpp.nextText());
                            listItems.add(item);
                        }
                        break;
                }

                eventType = xpp.next();
            }
        } catch (IOException | XmlPullParserException ex) {
        }
        LogUplay.d("WinServiceParser", "parseGetCounts end at  " + listItems);
        return listItems;
    }

    /**
     * Returned map values are strings, except under Platforms, ImagesLocalized and
     * DownloadSpecifications, where each value is a list of string maps. The flags isPlatform,
     * isImageLoc and isDownloadSpec send each listed text to the map open in that section, checked
     * in that order. Text outside those sections goes to the record map.
     */
    public ArrayList<HashMap<String, Object>> parseWinResult(String rawXml) {
        ArrayList<HashMap<String, Object>> listItems = null;
        HashMap item = null;
        HashMap platform = null;
        HashMap imageLoc = null;
        HashMap ds = null;
        ArrayList platforms = null;
        ArrayList images = null;
        ArrayList downloads = null;
        ArrayList allKeys = new ArrayList();
        boolean isPlatform = false;
        boolean isImageLoc = false;
        boolean isDownloadSpec = false;

        allKeys.add("Name");
        allKeys.add("Code");
        allKeys.add("Description");
        allKeys.add("GameCode");
        allKeys.add("PlatformCode");
        allKeys.add("Completed");
        allKeys.add("Purchased");
        allKeys.add("Value");
        allKeys.add("Url");
        allKeys.add("SpecificKey");
        allKeys.add("PlatformShared");
        allKeys.add("RewardTypeName");
        allKeys.add("Localisation");

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(rawXml));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        listItems = new ArrayList();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xpp.getName();

                        if (name.equalsIgnoreCase("Achievement") || name.equalsIgnoreCase("Reward")) {
                            item = new HashMap();
                        }
                        else if (name.equalsIgnoreCase("Platforms")) {
                            // Each container start creates the list that its entries are added to,
                            // so entry elements are expected inside their container.
                            isPlatform = true;
                            platforms = new ArrayList();
                        }
                        else if (name.equalsIgnoreCase("RewardPlatformDataContract") || name.equalsIgnoreCase("AchievementPlatform")) {
                            platform = new HashMap();
                        }
                        else if (name.equalsIgnoreCase("ImagesLocalized")) {
                            images = new ArrayList();
                            isImageLoc = true;
                        }
                        else if (name.equalsIgnoreCase("ImageLocalized")) {
                            imageLoc = new HashMap();
                        }
                        else if (name.equalsIgnoreCase("DownloadSpecifications")) {
                            downloads = new ArrayList();
                            isDownloadSpec = true;
                        }
                        else if (name.equalsIgnoreCase("RewardDownloadSpecification")) {
                            ds = new HashMap();
                        }
                        else if (item != null && allKeys.contains(name)) {
                            String text = xpp.nextText();
                            if (isPlatform) {
                                platform.put(name, text);
                            } else if(isImageLoc) {
                                imageLoc.put(name, text);
                            } else if(isDownloadSpec) {
                                ds.put(name, text);
                            } else {
                                item.put(name, text);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String aTag = xpp.getName();
                        if ((aTag.equalsIgnoreCase("Achievement") || aTag.equalsIgnoreCase("Reward")) && item != null) {
                            // item is not reset here; the next Achievement or Reward start
                            // replaces it.
                            listItems.add(item);
                        }
                        else if(aTag.equalsIgnoreCase("ImagesLocalized")) {
                            // Closing a container clears its flag, so later texts go back to the
                            // record, stores the list on the record under the container's name,
                            // and drops the reference so the next container starts fresh.
                            isImageLoc = false;
                            item.put("ImagesLocalized", images);
                            images = null;
                        }
                        else if(aTag.equalsIgnoreCase("Platforms")) {
                            isPlatform = false;
                            item.put("Platforms", platforms);
                            platforms = null;
                        }
                        else if(aTag.equalsIgnoreCase("ImageLocalized")) {
                            // Closing an entry appends its map to the open container list and
                            // drops the reference.
                            images.add(imageLoc);
                            imageLoc = null;
                        }
                        else if(aTag.equalsIgnoreCase("RewardPlatformDataContract") || aTag.equalsIgnoreCase("AchievementPlatform")) {
                            platforms.add(platform);
                            platform = null;
                        }
                        else if(aTag.equalsIgnoreCase("DownloadSpecifications")) {
                            item.put("DownloadSpecifications", downloads);
                            downloads = null;
                            isDownloadSpec = false;
                        }
                        else if(aTag.equalsIgnoreCase("RewardDownloadSpecification")) {
                            downloads.add(ds);
                            ds = null;
                        }
                        break;
                }

                eventType = xpp.next();
            }
        } catch (IOException | XmlPullParserException ex) {
        }
        return listItems;
    }
}
