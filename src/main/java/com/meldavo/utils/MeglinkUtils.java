package com.meldavo.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class MeglinkUtils {

    public static Hashtable<String, String> getMegLinkParameters(String megLink)
    {
        Hashtable<String, String> parameters = new Hashtable<String, String>();
        
        int startParameterIndex = megLink.indexOf('?');
        if(startParameterIndex == -1)
            return null;
       
        String parts[] = megLink.substring(startParameterIndex + 1).split("&");
        
        for(String part : parts)
        {
            // A part without '=' gets an empty value, as "origin=" does; a
            // repeated key keeps the last value, and a value containing '=' is cut at the first '='.
            String[] value = part.split("=", -1);
            parameters.put(value[0], value.length > 1 ? value[1] : "");
        }
        
        return parameters;
    }
    
    public static String getMegLinkWithoutParameters(String megLink)
    {
        if(TextUtils.isEmpty(megLink))
            return megLink;
        
        int startParameterIndex = megLink.indexOf('?');
        if(startParameterIndex == -1)
            return megLink;
        
        return megLink.substring(0, startParameterIndex);
    }
        
    
    /**
     * The EventIdentifier of the acount, not the event identifier id.
     * @param meglink the meglink from where is desired the extraction of the eventIdentifier
     * @return the event Identifier
     */
    public static String getEventIdentifierFromMeglink(String meglink)
    {
        //From: meglink://host.example/events/SampleEvent/home_screen/collection
        //The Final Event Identifier SampleEvent should be extracted
        
        meglink = constructMeglinkWithEventIdentifier(meglink);
        //From: meglink://events/SampleEvent/home_screen/collection
        
        /* Remove meg- scheme */
        if(meglink.startsWith("meg-"))
        	meglink = meglink.replace(meglink.substring(0, meglink.indexOf("/") + 2), "");
        /* Remove MEGLINK scheme startsWtih meglink:// */
        if(meglink.startsWith("meglink"))
        	meglink = meglink.replace(meglink.substring(0, meglink.indexOf("/") + 2), "");
        /* Remove events/ */
        if(meglink.contains("events"))
        	meglink = meglink.replace("events/", "");
        
        //From: SampleEvent/home_screen/collection
        StringTokenizer st = new StringTokenizer(meglink, "/");
        
        String eventIdentifier = st.nextToken();
        //Final: SampleEvent
        return eventIdentifier;
    }

    public static String constructMeglinkWithEventIdentifier(String meglink)
    {
        if(!meglink.startsWith("meglink") && !meglink.startsWith("meg-")) //missing scheme
            meglink = "meglink://".concat(meglink);
        
        //meglink = "meglink://" + "events/SampleEvent/home_screen/collection"
        //final: meglink://events/SampleEvent/home_screen/collection
        
        if(meglink.startsWith("meg-") && !meglink.contains("meglink"))
            meglink = meglink.replace(meglink.substring(0, meglink.indexOf("/") + 2), "meglink://");
        
        if(meglink.startsWith("meg-") && meglink.contains("meglink"))
            meglink = meglink.replace(meglink.substring(0, meglink.indexOf("/") + 2), "");
        
      //Missing event identifier, use current event if exists, or use first event in list
        if((meglink.startsWith("meglink://") && !meglink.contains("meglink://events")) 
           ||
           (meglink.startsWith("meg-")  && !meglink.contains("meglink://events")))
        {
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            
            String fromEventIdentifier;
            if(currentEvent != null)
                fromEventIdentifier = currentEvent.getIdentifier();
            else
                fromEventIdentifier = EventsManager.getInstance().getEvents().get(0).getIdentifier();
            
            meglink = meglink.replace("meglink://", "meglink://events/" + fromEventIdentifier + "/");
        }
        return meglink;
    }
    
    public static DatabaseEntityHelper.DatabaseEntityAliases getDatabaseEntityAliasFromDetailViewMeglink(String meglink)
    {
        DatabaseEntityHelper.DatabaseEntityAliases alias = null;
        // Drops one trailing slash. An empty string throws here, outside the try.
        if(meglink.substring(meglink.length() - 1, meglink.length()).equals("/"))
        {
            meglink = meglink.substring(0, meglink.length() - 1);
        }
        
        try
        {
            //meglink://events/dev/session/4E158FDD-5955-4EDE-B350-AB017B67CC67
            //Final: session
            String uuidfromMeglink = meglink.substring(meglink.lastIndexOf("/"), meglink.length());
            meglink = meglink.replace(uuidfromMeglink, "");
            String databaseAliasFromMeglink = meglink.substring(meglink.lastIndexOf("/") + 1, meglink.length());
            alias = DatabaseEntityHelper.resolveToDatabaseEntity(databaseAliasFromMeglink);
        } 
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return alias;
    }
    
    public static String getUuidFromDetailViewMeglink(String meglink)
    {
        String uuid = "";
        try
        {
            // Returns the text after the last slash. With no slash, lastIndexOf gives -1 and the
            // whole string comes back, and a trailing slash gives an empty string.
            uuid = meglink.substring(meglink.lastIndexOf("/") + 1, meglink.length());
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return uuid;
    }
    /*
     * Meglink: networking/%screen%?eventIdentifier=%event_identifier%&oauth_token=%oauth_token%&service=%service%
     * Reconstruct:  meglink://events/%event_identifier%/networking/%screen%?eventIdentifier=%event_identifier%&redirectScreen=%screen%&service=%service%&oauth_token=%oauth_token%&oauth_verifier=%oauth_verifier%&redirectMeglink=%redirectMeglink%
     */
    public static String reconstructMeglinkWithParametersFromUri(Uri uri)
    {
        String final_meglink_link = "";
        // Values are taken as Uri decoded them. Absent ones become the text null through
        // String.format, so a missing oauth_verifier yields oauth_verifier=null.
        String eventIdentifier = uri.getQueryParameter("eventIdentifier");
        String service = uri.getQueryParameter("service");
        String redirectScreen = uri.getQueryParameter("redirectScreen");
        
        String oauth_token = uri.getQueryParameter("oauth_token");
        String oauth_verifier = uri.getQueryParameter("oauth_verifier");
        
        String redirectMeglink = uri.getQueryParameter("redirectMeglink");
        
        // The events segment is used only when a current event exists, and its identifier comes
        // from the Uri, not from the current event.
        if (EventsManager.getInstance().getCurrentEvent() != null)
        {
            final_meglink_link = String.format("meglink://events/%s/networking/%s", eventIdentifier, redirectScreen);
        }
        else
        {
            final_meglink_link = "meglink://networking/" + redirectScreen;
        }

        return String.format("%s?eventIdentifier=%s&redirectScreen=%s&service=%s&oauth_token=%s&oauth_verifier=%s&redirectMeglink=%s", final_meglink_link, eventIdentifier, redirectScreen, service, oauth_token, oauth_verifier, redirectMeglink);
    }

}
