/*
 * Reads XML game lists into GameOwned objects with an XmlPullParser, one pass per document.
 * parseGameOwnedList and parseGameList run the same event loop over different element names. A
 * game start tag creates a GameOwned, child descriptor and image elements are collected in holder
 * objects and attached when they close, and simple fields go into the game's map. The holder
 * variables act as a state machine that decides which object an ambiguous child such as Code or
 * Name belongs to. Any exception ends parsing and returns the list as it stands.
 */
package com.seldato.services.parsers;

import com.seldato.client.profile.ProfileData.AgeRatingDescriptor;
import com.seldato.client.profile.ProfileData.GameOwned;
import com.seldato.client.profile.ProfileData.ImageLocalized;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class GamesServiceParser {

	/**
	 * Calls next() while the parser is deeper than where it started or the current event carries
	 * the starting tag's name. It returns the first event type for which neither holds. Text
	 * events have no name, so one at the start depth or above ends the loop.
	 */
	private int skipTag(XmlPullParser parser) throws Exception{
		int currentDepth = parser.getDepth();
		String name = parser.getName();
		int eventType;
			
		do{
			eventType = parser.next();
				
		}while(currentDepth < parser.getDepth() || name.equals(parser.getName()));
		
		return eventType;
	}
	
	
    /**
     * Expects a root ArrayOfGameOwned of GameOwned elements, with image children named
     * ImagesLocalized. It returns one GameOwned per closed GameOwned element.
     */
    public ArrayList<GameOwned> parseGameOwnedList(String xmlData)
    {
    	XmlPullParserFactory pullParserFactory;
		XmlPullParser parser;
		
		GameOwned gameObject = null;
		AgeRatingDescriptor ageRatingDescriptorObject = null;
		ImageLocalized imagesLocalizedObject = null;
		ArrayList<GameOwned> gamesList = null;
		HashMap<String, String> gameMap = null;
		
		// These tag names are stored straight into the game's map. contains() compares
		// case-sensitively, unlike the equalsIgnoreCase tests on structural tags, so a field must
		// match this spelling exactly.
		ArrayList<String> gameFields = new ArrayList<String>();
		gameFields.add("AgeRatingSystem");
		gameFields.add("AgeRatingValue");
		gameFields.add("AgeRatingValueUrl");
		gameFields.add("AuthorizedRssChannels");
		gameFields.add("Code");
    	gameFields.add("Id");
    	gameFields.add("Name");
    	gameFields.add("WebUrl");    	
    	gameFields.add("IsOwned");
    	
		
		try
		{
			pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);
			parser = pullParserFactory.newPullParser();
			
			parser.setInput( new StringReader (xmlData));
			
			int eventType = parser.getEventType();
			String name;
			   
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					// On fresh input getEventType returns START_DOCUMENT, so the first pass of the
					// loop creates the list before any tag is seen.
					case XmlPullParser.START_DOCUMENT:
							gamesList = new ArrayList<GameOwned>();
							break;
					case XmlPullParser.START_TAG:
							name = parser.getName();
							
							if (name.equalsIgnoreCase("ArrayOfGameOwned"))
							{
							}
			            	else if (name.equalsIgnoreCase("GameOwned"))
			            	{
			            		// Starting a game drops any open descriptor or image holder, so
			            		// their children cannot carry over to the new game. gameMap
			            		// aliases the new object's map, so field writes land on it.
			            		gameObject = new GameOwned();
								gameMap = gameObject.map;
			            		ageRatingDescriptorObject = null;
			            		imagesLocalizedObject = null;
			                }
			                else if (name.equalsIgnoreCase("AgeRatingDescriptor"))
			                {
			                	ageRatingDescriptorObject = new AgeRatingDescriptor();
			                	imagesLocalizedObject = null;
			                }
			                else if (name.equalsIgnoreCase("ImagesLocalized"))
			                {
			                	ageRatingDescriptorObject = null; 
			                	imagesLocalizedObject = new ImageLocalized();
			                }
			                else if(ageRatingDescriptorObject!=null)
			                {	
			                	// While a descriptor is open, only ImageUrl and Name are taken,
			                	// and any other tag inside it is ignored. This test runs before
			                	// the field list, so a descriptor's Name never reaches the game
			                	// map.
			                	if (name.equalsIgnoreCase("ImageUrl"))
			                	{			                
			                		ageRatingDescriptorObject.imageUrl = parser.nextText();
			                	}
			                	else if (name.equalsIgnoreCase("Name"))
			                	{
			                		ageRatingDescriptorObject.name = parser.nextText();
			                	}			                			                	
			                }
			                else if(imagesLocalizedObject!=null)
			                {	
			                	// An open image holder likewise claims Code, Description and Url.
			                	// For
			                	// <GameOwned><Code>G</Code><ImagesLocalized><Code>en</Code></ImagesLocalized></GameOwned>,
			                	// the map gets Code=G and the image's code gets en.
			                	if (name.equalsIgnoreCase("Code"))
			                	{			                
			                		imagesLocalizedObject.code  = parser.nextText();			                		 
			                	}
			                	else if (name.equalsIgnoreCase("Description"))			                	
			                	{	
			                		imagesLocalizedObject.description = parser.nextText();
			                	}
			                	else if (name.equalsIgnoreCase("Url"))			                	
			                	{			                		 
			                		imagesLocalizedObject.url = parser.nextText();
			                	}			                	
			                }
			                else if (gameFields.contains(name))
			            	{ 
			                	// nextText reads the element's text and leaves the parser on its
			                	// end tag, so the END_TAG branch never sees field tags. A field
			                	// element with child elements makes nextText throw, which ends the
			                	// whole parse. Fields outside any game are dropped because gameMap
			                	// is null then. Reaching a field also closes both holders, so
			                	// later Code or Name tags go to the game.
			                	if(gameMap != null)
			                		gameMap.put(name, parser.nextText());			                		
			                	
			                	ageRatingDescriptorObject = null; 
								imagesLocalizedObject = null;
			            	}   
			        		break;
			            case XmlPullParser.END_TAG:
			            	name = parser.getName();
			            	
			            	if (name.equalsIgnoreCase("ArrayOfGameOwned"))
							{
							}
			            	else if (name.equalsIgnoreCase("GameOwned"))
			            	{
			            		// A game is added only at its end tag. gameObject itself is kept,
			            		// but gameMap is cleared so fields after the game are not written
			            		// into it.
			            		if(gamesList != null && gameObject != null){
			            			gamesList.add(gameObject);
			            		}
			            		
			            		gameMap = null;
			            		ageRatingDescriptorObject = null ;
			            		imagesLocalizedObject = null;
			                }			            	
			            	else if (name.equalsIgnoreCase("AgeRatingDescriptor"))
			                {
			            		// A descriptor joins the game's list only when its own end tag
			            		// arrives. One still open when the game ends is discarded by the
			            		// resets in the GameOwned branch.
			            		if(gameObject != null && ageRatingDescriptorObject != null){
			            			gameObject.ageRatingDescriptor.add(ageRatingDescriptorObject);
			            		}
			            		ageRatingDescriptorObject = null ;
			            		imagesLocalizedObject = null;
			                }		            		
			            	else if (name.equalsIgnoreCase("ImagesLocalized"))
			                {
			            		if(gameObject != null && imagesLocalizedObject != null){
			            			gameObject.imageLocalized.add(imagesLocalizedObject);
			            		}
			            		
			            		ageRatingDescriptorObject = null ;
			            		imagesLocalizedObject = null;
			                }	
			            	else if (name.equalsIgnoreCase("AgeRatingDescriptors"))
			            	{ 
			                	// Closing a container element resets both holders, so the next
			                	// child starts clean.
			                	ageRatingDescriptorObject = null ;
			                	imagesLocalizedObject = null;
			            	}
			            	else if (name.equalsIgnoreCase("ImagesLocalized"))
			            	{ 
			                	ageRatingDescriptorObject = null ;
			                	imagesLocalizedObject = null;
			            	}			            			            		   
			            	 
			    			break;
			            case XmlPullParser.END_DOCUMENT:
			            {
			            	break;
			            }
		            default:break;
				}
				
				eventType = parser.next();
			}	
		}
		catch (Exception e)
		{
		}
        
		// The result is null only if the failure comes before START_DOCUMENT is handled, for
		// example when xmlData is null and the StringReader constructor throws. Otherwise it is at
		// least an empty list.
		return gamesList;
    }
    
    
    
	/**
	 * Same loop as parseGameOwnedList, for a root ArrayOfGame of Game elements whose image
	 * children are named ImageLocalized.
	 */
	public ArrayList<GameOwned> parseGameList(String xmlData)
    {	    	
    	XmlPullParserFactory pullParserFactory;
		XmlPullParser parser;
		
		GameOwned gameObject = null;
		AgeRatingDescriptor ageRatingDescriptorObject = null;
		ImageLocalized imagesLocalizedObject = null;
		ArrayList<GameOwned> gamesList = null;
		HashMap<String, String> gameMap = null;
		
		// Compared with parseGameOwnedList, this list drops IsOwned and adds MobileUrl, State and
		// platformCode. platformCode must keep its lower-case first letter for contains() to
		// match.
		ArrayList<String> gameFields = new ArrayList<String>();
		gameFields.add("AgeRatingSystem");
		gameFields.add("AgeRatingValue");
		gameFields.add("AgeRatingValueUrl");
		gameFields.add("AuthorizedRssChannels");
		gameFields.add("Code");
    	gameFields.add("Id");
    	gameFields.add("Name");
    	gameFields.add("WebUrl");    	
    	gameFields.add("MobileUrl");
    	gameFields.add("State");
    	gameFields.add("platformCode");
		
		try
		{
			pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);
			parser = pullParserFactory.newPullParser();
			
			parser.setInput( new StringReader (xmlData));
			
			int eventType = parser.getEventType();
			String name;
			   
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_DOCUMENT:
							gamesList = new ArrayList<GameOwned>();
							break;
					case XmlPullParser.START_TAG:
							name = parser.getName();
							
							if (name.equalsIgnoreCase("ArrayOfGame"))
							{
							}
			            	else if (name.equalsIgnoreCase("Game"))
			            	{
			            		// As with GameOwned above, each Game start replaces gameObject and
			            		// its map alias and closes any open holder.
			            		gameObject = new GameOwned();
								gameMap = gameObject.map;
			            		ageRatingDescriptorObject = null;
			            		imagesLocalizedObject = null;
			                }
			                else if (name.equalsIgnoreCase("AgeRatingDescriptor"))
			                {
			                	ageRatingDescriptorObject = new AgeRatingDescriptor();
			                	imagesLocalizedObject = null;
			                }
			                else if (name.equalsIgnoreCase("ImageLocalized"))
			                {
			                	// Here only the singular ImageLocalized opens an image holder. An
			                	// ImagesLocalized tag merely resets the holders when it closes.
			                	ageRatingDescriptorObject = null; 
			                	imagesLocalizedObject = new ImageLocalized();
			                }
			                else if(ageRatingDescriptorObject!=null)
			                {	
			                	if (name.equalsIgnoreCase("ImageUrl"))
			                	{			                
			                		ageRatingDescriptorObject.imageUrl = parser.nextText();
			                	}
			                	else if (name.equalsIgnoreCase("Name"))
			                	{
			                		ageRatingDescriptorObject.name = parser.nextText();
			                	}			                			                	
			                }
			                else if(imagesLocalizedObject!=null)
			                {	
			                	if (name.equalsIgnoreCase("Code"))
			                	{			                
			                		imagesLocalizedObject.code  = parser.nextText();			                		 
			                	}
			                	else if (name.equalsIgnoreCase("Description"))			                	
			                	{	
			                		imagesLocalizedObject.description = parser.nextText();
			                	}
			                	else if (name.equalsIgnoreCase("Url"))			                	
			                	{			                		 
			                		imagesLocalizedObject.url = parser.nextText();
			                	}			                	
			                }
			                else if (gameFields.contains(name))
			            	{ 
			                	// Text fields go into the current Game's map exactly as in
			                	// parseGameOwnedList, closing any open holder.
			                	if(gameMap != null)
			                		gameMap.put(name, parser.nextText());			                		
			                	
			                	ageRatingDescriptorObject = null; 
								imagesLocalizedObject = null;
			            	}   
			        		break;
			            case XmlPullParser.END_TAG:
			            	name = parser.getName();
			            	
			            	if (name.equalsIgnoreCase("ArrayOfGame"))
							{
							}
			            	else if (name.equalsIgnoreCase("Game"))
			            	{
			            		// Each completed Game is appended in document order.
			            		if(gamesList != null && gameObject != null){
			            			gamesList.add(gameObject);
			            		}
			            		
			            		gameMap = null;
			            		ageRatingDescriptorObject = null ;
			            		imagesLocalizedObject = null;
			                }			            	
			            	else if (name.equalsIgnoreCase("AgeRatingDescriptor"))
			                {
			            		if(gameObject != null && ageRatingDescriptorObject != null){
			            			gameObject.ageRatingDescriptor.add(ageRatingDescriptorObject);
			            		}
			            		ageRatingDescriptorObject = null ;
			            		imagesLocalizedObject = null;
			                }		            		
			            	else if (name.equalsIgnoreCase("ImageLocalized"))
			                {
			            		// An image holder is attached only on its own closing tag, as with
			            		// descriptors.
			            		if(gameObject != null && imagesLocalizedObject != null){
			            			gameObject.imageLocalized.add(imagesLocalizedObject);
			            		}
			            		
			            		ageRatingDescriptorObject = null ;
			            		imagesLocalizedObject = null;
			                }	
			            	else if (name.equalsIgnoreCase("AgeRatingDescriptors"))
			            	{ 
			                	ageRatingDescriptorObject = null ;
			                	imagesLocalizedObject = null;
			            	}
			            	else if (name.equalsIgnoreCase("ImagesLocalized"))
			            	{ 
			                	ageRatingDescriptorObject = null ;
			                	imagesLocalizedObject = null;
			            	}			            			            		   
			            	 
			    			break;
			            case XmlPullParser.END_DOCUMENT:
			            {
			            	break;
			            }
		            default:break;
				}
				
				eventType = parser.next();
			}	
		}
		catch (Exception e)
		{
		}
        
		// Follows the same return rules as parseGameOwnedList.
		return gamesList;
    }
	
}
