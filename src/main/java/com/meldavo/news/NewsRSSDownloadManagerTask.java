/*
 * Refreshes stored event news from an RSS feed in the background. It reads the feed URL from the
 * More-tab row titled "news_feed" and records it in event preferences, wiping all stored news when
 * the URL changes. It then downloads the feed to a temporary file, reads its declared encoding,
 * and parses it with SAX through NewsRSSParser into itemlist. Finally it inserts or updates each
 * item in the event news table, keyed by guid. Any exception stops the remaining steps and is only
 * printed; onPostExecute adds nothing.
 */
package com.meldavo.news;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class NewsRSSDownloadManagerTask extends AsyncTask<Void, Void, Void>
{
	Context context;

	public NewsRSSDownloadManagerTask(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Recreated at the start of each run and filled by the parser; it stays reachable after the
	 * task finishes.
	 */
	public ArrayList<NewsRSSItem> itemlist = null;
	/**
	 * Used both as the More-tab title to look up and as the preference key for the last seen feed
	 * URL.
	 */
	public final static String RRS_FEED = "news_feed";

	@Override
	protected Void doInBackground(Void... params)
	{
		try 
		{
			itemlist = new ArrayList<NewsRSSItem>();
			String rssNewsUrl = getRSSNewsUrl();
			
			// With no URL configured, nothing is saved or downloaded and existing news rows are
			// left as they are.
			if(!TextUtils.isEmpty(rssNewsUrl))
			{
				saveRSSNewsUrlToPreferences(rssNewsUrl);
				retrieveRSSFeed(rssNewsUrl, itemlist);
				saveRSSFeedInDatabase(itemlist);
			}	
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	protected void onPostExecute(Void result) 
    {
        super.onPostExecute(result);
        
    }
	
	protected void onProgressUpdate(Void... values) 
	{
        super.onProgressUpdate(values);
    }
	
	//=============HELPER METHODS
	private String getRSSNewsUrl()
	{
		String rssNewsUrl = null;
		Cursor moreCursor = 
				DBQueriesProvider.getMoreTabQuery(context, EntityColumns.TITLE, RRS_FEED, null, true, true).toCursor(context);
		
		if (moreCursor != null && moreCursor.getCount() > 0) 
		{
			if(moreCursor.moveToFirst())
			{
				ContentValues cv = new ContentValues();
				moreCursor.moveToFirst();
				DatabaseUtils.copyCursorToContentValues(moreCursor, cv);
				// Only the VALUE column of the first matching row is used as the feed URL.
				rssNewsUrl = cv.getAsString(EntityColumns.MORE_TAB.VALUE);
			}	
		 }
		// The cursor is closed whether or not it had rows.
		if (moreCursor != null)
		{
			moreCursor.close();
		}
		
		return rssNewsUrl;
	}
	
	private void saveRSSNewsUrlToPreferences(String rssNewsUrl)
	{
		String savedNewsRssFeedUrl = EventsManager.getEventSharedPreferences(context).getString(RRS_FEED, null);
		
		//Delete all news if RSS news feed is changed in More Settings
		if(rssNewsUrl != null && !rssNewsUrl.equals(savedNewsRssFeedUrl))
		{
			Uri deleteUri = DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS);
			context.getContentResolver().delete(deleteUri, null, null);
		}
		
		SharedPreferences.Editor editor = EventsManager.getEventSharedPreferences(context).edit();
		editor.putString(RRS_FEED, rssNewsUrl);
		editor.commit();
	}

	private void retrieveRSSFeed(String url, ArrayList<NewsRSSItem> itemlist)
	{
		try 
		{
			if(url != null)
			{
				NewsRSSParser theRssHandler = new NewsRSSParser(itemlist);
				URL rssUrl = new URL(url);
				SAXParserFactory spf = SAXParserFactory.newInstance();
	            SAXParser sp = spf.newSAXParser();
	            XMLReader xmlReader = sp.getXMLReader();
	            // keep the remote feed from pulling in external entities
	            try
	            {
	            	// Failure to set either feature is printed and parsing still goes ahead.
	            	xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            	xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	            }
	            catch (Exception e)
	            {
	            	e.printStackTrace();
	            }
	            xmlReader.setContentHandler(theRssHandler);	            
	            
	            // The whole feed is written to a file in the app's private "temp" directory so its
	            // encoding declaration can be read before parsing.
	            File tempFile = File.createTempFile("rss", "xml", context.getDir("temp", 0));
	            FileUtils.copyInputStreamToFile(rssUrl.openStream(), tempFile);
	            String xmlEncoding = getXmlEncodingFromFIle(tempFile);
	            
	            InputSource is = new InputSource(new FileInputStream(tempFile));
	            // A declaration starting with "iso-8859-1" in any case is normalized to
	            // "ISO-8859-1". Any other value, including null when none was found, is passed
	            // through as is.
	            if(xmlEncoding != null && xmlEncoding.toLowerCase().startsWith("iso-8859-1"))
	            {
	            	is.setEncoding("ISO-8859-1");
	            }
	            else
	            {
	            	is.setEncoding(xmlEncoding);
	            }
	            xmlReader.parse(is);
	            if(tempFile != null)
	            {
	            	com.meldavo.utils.FileUtils.deleteFile(tempFile);
	            }
			}	
        }
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private String getXmlEncodingFromFIle(File xmlFile)
	{
		// Scans lines until the first one containing "encoding" and returns the text between the
		// next two double quotes, or null if no line matches or reading fails.
		String xmlEncoding = null;
		BufferedReader bufferedReader;
		try 
		{
			bufferedReader = new BufferedReader(new FileReader(xmlFile));
			String str = null;
			while ((str = bufferedReader.readLine()) != null) 
			{
				if(str.contains("encoding"))
				{
					// For <?xml version="1.0" encoding="UTF-8"?>, startPos lands just after the
					// quote following "encoding" and endPos on the closing quote, giving "UTF-8".
					int startPos = str.indexOf("\"", str.indexOf("encoding"))+1;
					int endPos = str.indexOf("\"", startPos+1);
					xmlEncoding = str.substring(startPos, endPos);
					break;
				}
			}
			bufferedReader.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return xmlEncoding;
	}
	
	private void saveRSSFeedInDatabase(ArrayList<NewsRSSItem> itemlist)
	{
		try 
		{
			// Each item is looked up by guid: no row means insert, an existing row means update,
			// and a null cursor skips the item.
			for (int i = 0; i < itemlist.size(); i++) 
			{
				NewsRSSItem rssItem = itemlist.get(i);
				String guid = rssItem.getGuid(); 
				ContentValues cv = getContentValuesForRssItem(rssItem);
				
				Cursor newsCursor = DBQueriesProvider.getEventNewsFirstRowQuery(guid).toCursor(context);
				if(newsCursor != null)
				{
					if(newsCursor.getCount() == 0)	
					{
						insertRssNewsInDatabase(cv);
					}
					else
					{
						updateRssNewsInDatabase(cv, guid);
					}
					newsCursor.close();
				}	
		    }
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private ContentValues getContentValuesForRssItem(NewsRSSItem rssItem)
	{
		ContentValues cv = new ContentValues();
		cv.put(EntityColumns.EVENT_NEWS.UUID, rssItem.getGuid());					
		cv.put(EntityColumns.EVENT_NEWS.TITLE,rssItem.getTitle());
		cv.put(EntityColumns.EVENT_NEWS.DESCRIPTION, rssItem.getDescription());
		cv.put(EntityColumns.EVENT_NEWS.LINK, rssItem.getLink());
		cv.put(EntityColumns.EVENT_NEWS.PUB_DATE, rssItem.getPubDate());
		cv.put(EntityColumns.EVENT_NEWS.ENCLOSURE_URL, rssItem.getEnclosing_url());
		cv.put(EntityColumns.EVENT_NEWS.IMAGE_URL, rssItem.getImage_url());
		
		return cv;
	}
	
	private void updateRssNewsInDatabase(ContentValues cv, String guid)
	{
		Uri uri = DatabaseUtils.getContentUri(
				DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS);
		
		// The guid is quoted with sqlEscapeString before it is placed in the where clause;
		// String.valueOf turns a null guid into "null".
		context.getContentResolver().update(uri, 
				cv, EntityColumns.UUID + "=" + android.database.DatabaseUtils.sqlEscapeString(String.valueOf(guid)), null);
	}
	
	private void insertRssNewsInDatabase(ContentValues cv)
	{
		// Only new rows are marked unread; updates leave READ untouched, so an item already read
		// stays read when the feed is refetched.
		cv.put(EntityColumns.EVENT_NEWS.READ, false);
		
		Uri uri = DatabaseUtils.getContentUri(
				DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS);
		
		context.getContentResolver().insert(uri, cv);
	}
}
