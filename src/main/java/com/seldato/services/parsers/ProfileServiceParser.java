/*
 * Turns XML responses from profile-related services into plain Java collections, and each method
 * runs its own pull-parser loop over a StringReader. Most methods build one HashMap per record
 * element, fill it from the text of listed child tags, and append it to a list when the record's
 * end tag arrives. parseAllCounts fills a ProfileData.AllCounts object instead. The methods share
 * no state beyond two tag-name constants, so they can be called in any order. Any exception is
 * caught and swallowed, so callers get whatever was collected before it, or null if parsing never
 * began.
 */
package com.seldato.services.parsers;

import com.seldato.client.profile.ProfileData;
import com.seldato.tools.LogUplay;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProfileServiceParser {

    /**
     * Name of one shared-user record: its start tag opens a new map in parseShareUserResult, and
     * its end tag appends that map.
     */
    final String TAG_SHARE_USER = "ExternalAccountInfoClient";
    /**
     * Wrapper around the shared-user records. It is matched only so that it is neither skipped nor
     * treated as a record.
     */
    final String TAG_ARRAY = "ArrayOfExternalAccountInfoClient";

    public ProfileServiceParser() {

    }

    /**
     * Reads User records into maps of the listed keys, and also pulls a Quote out of a nested
     * Profile section. Three int flags act as booleans. inProfile is set inside Profile,
     * inProfileData inside its UserProfileData, and expectValue after a text node reading exactly
     * Quote. With expectValue set, the next Value tag's text is stored under the key Quote.
     */
    public ArrayList<HashMap<String, String>> parseUserResult(String rawXml) {

        ArrayList<HashMap<String, String>> listItems = null;
        HashMap item = null;
        // Tag names whose text is copied into the current map. contains uses equals, so these
        // matches are case-sensitive, while record tags are compared ignoring case.
        ArrayList allKeys = new ArrayList();
        int inProfile = 0;
        int inProfileData = 0;
        int expectValue = 0;

        allKeys.add("BirthDate");
        allKeys.add("CountryCode");
        allKeys.add("Email");
        allKeys.add("FirstName");
        allKeys.add("LastName");
        allKeys.add("Gender");
        allKeys.add("Id");
        allKeys.add("UserName");
        allKeys.add("OptInThirdParty");
        allKeys.add("OptInUbisoft");
        allKeys.add("IsUplayUser");
        allKeys.add("IsInvalidUbiAccount");
        allKeys.add("PreferredLanguage");
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(rawXml));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        // The parser reports START_DOCUMENT first, so the list exists before any
                        // record is added.
                        listItems = new ArrayList();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xpp.getName();

                        // Inside a profile no tag is skipped, so the loop descends into every
                        // nested element while it looks for UserProfileData and the Value that
                        // follows a Quote marker.
                        if(inProfile != 0) {
                            if(inProfileData == 0 && name.equalsIgnoreCase("UserProfileData")) {
                                inProfileData = 1;
                            }

                            // Example: inside UserProfileData, a text node Quote followed by
                            // <Value>Hello</Value> stores Quote=Hello in the current user map.
                            if(expectValue != 0 && name.equalsIgnoreCase("Value")) {
                                item.put("Quote", xpp.nextText());
                                expectValue = 0;
                            }
                        } else if (name.equalsIgnoreCase("Profile")) {
                            inProfile = 1;
                        } else if (name.equalsIgnoreCase("User")) {
                            // Each User start replaces the current map. Listed fields seen before
                            // the first User are dropped because item is still null.
                            item = new HashMap();
                        } else if (allKeys.contains(name)) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag. If it fails, skipTag runs from the parser's current position,
                            // and continue handles the event it returns without another next().
                            try {
                                String text = xpp.nextText();
                                if (item != null) {
                                    item.put(name, text);
                                }
                            } catch (Exception exception) {
                                eventType = skipTag(xpp);
                                continue;
                            }
                        } else {
                            // Any other tag outside a profile is passed over together with its
                            // subtree. Only content reached through User, Profile or listed keys
                            // is inspected.
                            eventType = skipTag(xpp);
                            continue;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String aTag = xpp.getName();

                        if(inProfile != 0) {
                            // Leaving Profile clears both flags, so a later Value is not read as a
                            // quote.
                            if(aTag.equalsIgnoreCase("Profile")) {
                                inProfile = 0;
                                inProfileData = 0;
                            } else if(aTag.equalsIgnoreCase("UserProfileData")) {
                                inProfileData = 0;
                            }

                        }else if (aTag.equalsIgnoreCase("User") && item != null) {
                            // A user map is appended only when its end tag is seen outside a
                            // Profile section.
                            listItems.add(item);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        String aText = xpp.getText();
                        // A "Quote" text inside the profile data marks the next Value tag as the quote
                        if(inProfileData != 0 && aText.equals("Quote")) {
                            expectValue = 1;
                        }
                        break;
                }

                eventType = xpp.next();
            }
        } catch (Exception ex) {
        }
        return listItems;
    }

    /**
     * Collects one map per shared-account record, holding only its UserId and Quote texts. Every
     * element other than the wrapper, records and those two keys is skipped with its subtree.
     * Example: a record containing <UserId>7</UserId><Quote>Hi</Quote> yields {UserId=7,
     * Quote=Hi}.
     */
    public ArrayList<HashMap<String, String>> parseShareUserResult(String rawXml) {
        ArrayList<HashMap<String, String>> listItems = null;
        HashMap item = null;
        ArrayList allKeys = new ArrayList();

        allKeys.add("UserId");
        allKeys.add("Quote");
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

                        // The empty branch lets the wrapper through, so the loop steps into its
                        // children.
                        if (name.equalsIgnoreCase(this.TAG_ARRAY)) {
                        } else if (name.equalsIgnoreCase(this.TAG_SHARE_USER)) {
                            item = new HashMap();
                        } else if (allKeys.contains(name)) {
                            try {
                                String text = xpp.nextText();
                                if (item != null) {
                                    item.put(name, text);
                                }
                            } catch (Exception exception) {
                                eventType = skipTag(xpp);
                                continue;
                            }
                        } else {
                            eventType = skipTag(xpp);
                            continue;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String aTag = xpp.getName();
                        if (aTag.equalsIgnoreCase(this.TAG_ARRAY)) {
                            break;
                        }
                        if (aTag.equalsIgnoreCase(this.TAG_SHARE_USER) && item != null) {
                            listItems.add(item);
                            break;
                        }

                        break;
                }

                eventType = xpp.next();
            }
        } catch (Exception ex) {
        }
        return listItems;
    }

    /**
     * Builds one map per UserHistory element. Unknown tags are not skipped here, so listed names
     * are picked up at any depth inside a record, and a repeated tag overwrites the earlier value.
     */
    public ArrayList<HashMap<String, String>> parseUnitHistory(String rawXml) {
        ArrayList<HashMap<String, String>> listItems = null;
        HashMap item = null;
        ArrayList allKeys = new ArrayList();
        allKeys.add("Code");
        allKeys.add("Date");
        allKeys.add("Description");
        allKeys.add("GameCode");
        allKeys.add("GameName");
        allKeys.add("Name");
        allKeys.add("PlatformCode");
        allKeys.add("PlatformName");
        allKeys.add("Type");
        allKeys.add("Value");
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

                        if (name.equalsIgnoreCase("UserHistory")) {
                            item = new HashMap();
                        } else if (item != null && allKeys.contains(name)) {
                                item.put(name, xpp.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String aTag = xpp.getName();

                        if (aTag.equalsIgnoreCase("UserHistory") && item != null) {
                            listItems.add(item);
                        }
                        break;
                }

                eventType = xpp.next();
            }
        } catch (Exception ex) {
        }
        return listItems;
    }

    /**
     * Returns one map per int element anywhere in the document, with its text under Units. For
     * example, <int>42</int> gives [{Units=42}].
     */
    public ArrayList<HashMap<String, String>> parseGetCounts(String rawXml) {
        ArrayList<HashMap<String, String>> listItems = null;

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
        } catch (Exception ex) {
        }
        return listItems;
    }

    /**
     * Passes no user id and checkUser false, so every record gets IsUser=false.
     */
    public ArrayList<HashMap<String, String>> parseGlobalStats(String rawXml) {
        return parseGlobalStats(rawXml, null, false);
    }

    /**
     * Reads one map per UserGlobalStatsClient record. Listed keys inside LastActionCompleted get
     * the prefix ACT_, those inside LastRewardBought get REW_, and others have no prefix. So a
     * Date inside LastActionCompleted is stored as ACT_Date, while a top-level Date stays Date.
     */
    public ArrayList<HashMap<String, String>> parseGlobalStats(String rawXml, String userId, boolean checkUser) {
        ArrayList<HashMap<String, String>> listItems = null;
        HashMap<String, String> item = null;
        ArrayList allKeys = new ArrayList();
        boolean inLastActionCompleted = false;
        boolean inLastRewardBought = false;

        allKeys.add("CreatedDate");
        allKeys.add("PlatformCode");
        allKeys.add("GameCode");
        allKeys.add("Name");
        allKeys.add("Code");
        allKeys.add("Date");
        LogUplay.d("ProfileServiceParser", "Start document" + rawXml);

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

                        if (name.equalsIgnoreCase("ArrayOfUserGlobalStatsClient")) {
                        } else if (name.equalsIgnoreCase("UserId")) {
                            if (item != null) {
                                String text = xpp.nextText();
                                item.put(name, text);
                                boolean isUser = checkUser && userId != null && text.equals(userId);
                                item.put("IsUser", isUser ? "true" : "false");
                            }
                        }
                        else if (name.equalsIgnoreCase("UserGlobalStatsClient")) {
                            item = new HashMap();
                        } else if (name.equalsIgnoreCase("LastActionCompleted")) {
                            inLastActionCompleted = true;
                        } else if (name.equalsIgnoreCase("LastRewardBought")) {
                            inLastRewardBought = true;
                        } else if (item != null && allKeys.contains(name)) {
                            String prefix = "";
                            // If both flags are set, ACT_ wins because it is tested first.
                            if(inLastActionCompleted) {
                                prefix = "ACT_";
                            } else if(inLastRewardBought) {
                                prefix = "REW_";
                            }
                            item.put(prefix + name, xpp.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String aTag = xpp.getName();
                        if (aTag.equalsIgnoreCase("ArrayOfUserGlobalStatsClient")) {
                        } else if (aTag.equalsIgnoreCase("UserGlobalStatsClient")) {
                            listItems.add(item);
                            // Clearing item means keys between records are ignored until the next
                            // record opens.
                            item = null;
                        } else if (aTag.equalsIgnoreCase("LastActionCompleted")) {
                            inLastActionCompleted = false;
                        } else if (aTag.equalsIgnoreCase("LastRewardBought")) {
                            inLastRewardBought = false;
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception ex) {
        }
        return listItems;
    }

    /**
     * Adds one ProfileData.Count per CountPerPlatform to the list picked by the most recent
     * section tag: Actions, ActionsCompleted, GamesOwned, Rewards or RewardsPurchased. list refers
     * to that same field object of counts, so appending through it fills counts directly.
     */
    public ProfileData.AllCounts parseAllCounts(String rawXml) {
        // Defaults for a CountPerPlatform that lacks a Count or PlatformCode child. They are reset
        // at each CountPerPlatform start, so values never carry over between entries.
        String countValue = "0";
        String platform = "Ubisoft";
        ProfileData.AllCounts counts = null;
        ArrayList<ProfileData.Count> list = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(rawXml));
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        counts = new ProfileData.AllCounts();
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xpp.getName();

                        if (name.equalsIgnoreCase("AllCountsPerPlatform")) {
                        } else if (name.equalsIgnoreCase("Actions")) {
                            list = counts.actions;
                        }
                        else if (name.equalsIgnoreCase("ActionsCompleted")) {
                            list = counts.actionsCompleted;
                        }
                        else if (name.equalsIgnoreCase("GamesOwned")) {
                            list = counts.gamesOwned;
                        }
                        else if (name.equalsIgnoreCase("Rewards")) {
                            list = counts.rewards;
                        }
                        else if (name.equalsIgnoreCase("RewardsPurchased")) {
                            list = counts.rewardsPurchased;
                        }
                        else if (name.equalsIgnoreCase("CountPerPlatform")) {
                            countValue = "0";
                            platform = "Ubisoft";
                        }
                        else if (name.equalsIgnoreCase("Count")) {
                            // Example:
                            // <Rewards><CountPerPlatform><Count>5</Count></CountPerPlatform></Rewards>
                            // adds a Count built from 5 and the default platform to
                            // counts.rewards.
                            countValue = xpp.nextText();
                        } else if (name.equalsIgnoreCase("PlatformCode")) {
                            platform = xpp.nextText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String aTag = xpp.getName();

                        if (aTag.equalsIgnoreCase("AllCountsPerPlatform")) {
                        } else if (aTag.equalsIgnoreCase("CountPerPlatform") && list != null) {
                            list.add(new ProfileData.Count(countValue, platform));
                        }
                        break;
                }

                eventType = xpp.next();
            }
        } catch (Exception ex) {
        }
        // counts is null only if the parser could not be set up.
        return counts;
    }

    // Advances past the current element and returns the event reached.
    private int skipTag(XmlPullParser xpp) throws Exception {
        // skipTag keeps reading while the parser is deeper than the starting element, is on a
        // tag with the same name, or is on text directly inside the element. That passes the
        // element's children and its own end tag.
        int depth = xpp.getDepth();
        String name = xpp.getName();

        int result;
        try {
            do {
                // Example: starting on <Foo> in <Foo><Bar>x</Bar></Foo><Baz/>, the Bar events are
                // deeper and Foo's end tag shares its name. The loop therefore stops on Baz's
                // start tag and returns START_TAG.
                result = xpp.next();

                // Text nodes have no name, so only the depth tests apply to them. A following
                // sibling with the skipped element's name is passed over too, and whitespace after
                // the end tag sits one level up, so it ends the loop as a returned TEXT.
                if (depth < xpp.getDepth() || name.equals(xpp.getName())
                        || (result == XmlPullParser.TEXT && depth == xpp.getDepth())) {
                    continue;
                }
                break;
            } while (true);

            return result;
        } catch (Exception ex) {
            throw ex;
        }
    }

}
