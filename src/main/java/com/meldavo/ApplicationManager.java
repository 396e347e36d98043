package com.meldavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.meldavo.main.EventsListActivity;
import com.meldavo.utils.Utils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * This class manages application configuration file. Allows to load configuration file form assets. 
 * Allows to retrieve values like API Key, server URL, icon etc. on a global level.  
 * 
 */
public class ApplicationManager {

    private String applicationConfigFileName = "app_config.json";
    private static ApplicationManager instance = null;

    public static final String AMAZON_SNS_ARN = "amazon_sns_app_arn";
    public static final String AMAZON_SNS_TOPIC_ARN = "amazon_sns_topic_arn";

    private final String APP_CONFIG_API_KEY = "api_key";
    private final String APP_CONFIG_SERVER_URL_KEY = "server_url";
    private final String APP_CONFIG_FONT_STYLE_KEY = "font_style";
    private final String APP_CONFIG_PUSH_SERVICE_PROVIDER_KEY = "push_service_provider";
    private final String APP_CONFIG_FLURRY_KEY = "flurry_key";
    private final String APP_CONFIG_ACCESS_CONTROL_ENABLED = "access_control_enabled";

    // variables declaration
    private JSONObject appConfiguration;
    private String apiKey;
    private String serverUrl;
    private String fontStyle;
    private String pushServiceProvider;
    private String flurryKey;
    private String amazonSnsArn;
    private String amazonSnsTopicArn;

    /**
     * Constructor for application manager. It takes Context object as parameter. 
     * Context is needed for loading of the configuration file. 
     * @param context Context object of the current application
     */
    public ApplicationManager(Context context) {
        // Any missing key or parse failure is only printed. Every setter after the failing one is
        // skipped, so its getter returns null while earlier values stay set.
        try {

            // The file name is an instance field and is read here before anything else in the
            // constructor, so it always holds "app_config.json" at this point.
            String appConfig = getApplicationConfigJsonFromAssets(applicationConfigFileName, context);
            appConfiguration = new JSONObject(appConfig);

            // getString throws if a key is absent, which stops the remaining lookups. Keys later
            // in this sequence are therefore the first to be lost.
            setApiKey(appConfiguration.getString(APP_CONFIG_API_KEY));
            setServerUrl(appConfiguration.getString(APP_CONFIG_SERVER_URL_KEY));

            setFontStyle(appConfiguration.getString(APP_CONFIG_FONT_STYLE_KEY));

            setPushServiceProvider(appConfiguration.getString(APP_CONFIG_PUSH_SERVICE_PROVIDER_KEY));

            setFlurryKey(appConfiguration.getString(APP_CONFIG_FLURRY_KEY));

            // setting up amazon settings
            setAmazonSnsArn(appConfiguration.getString(AMAZON_SNS_ARN));
            setAmazonSnsTopicArn(appConfiguration.getString(AMAZON_SNS_TOPIC_ARN));
            // settings amazon sns end

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one shared instance. The context passed on the first call is the only one used.
     * Later contexts are ignored.
     */
    public static ApplicationManager getInstance(Context context) {
        //pattern used is called double-checked locking.
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (ApplicationManager.class) {
                if (instance == null) {
                    // The application context is stored rather than the caller's, so the singleton
                    // does not hold on to an activity.
                    instance = new ApplicationManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Method which loads the application JSON configuration file from assets and returns result 
     * as String. 
     * @param filename file name
     * @param context current application context
     * @return configuration file content
     * @throws IOException
     */
    public static String getApplicationConfigJsonFromAssets(String filename, Context context)
            throws IOException {
        AssetManager manager = context.getAssets();
        InputStream input = manager.open(filename);
        // available() is used as the total length of the asset. If it reports less than the whole
        // file, or read() returns fewer bytes, the string comes out cut short.
        byte[] buffer = new byte[input.available()];
        input.read(buffer);
        input.close();

        // Decodes with the platform default charset.
        return new String(buffer);
    }

    /**
     * Gives the resource id only, for callers that need an int rather than a Drawable.
     */
    public static int getApplicationIconInt() {
        int resourceId;
        resourceId = R.drawable.icon;
        return resourceId;
    }

    public static Drawable getApplicationIcon(Context context) {
        int resourceId;
        resourceId = R.drawable.icon;
        return context.getResources().getDrawable(resourceId);
    }

    public static Bitmap getLoadingBackgroundImage(Context context) {
        int resourceId;

        resourceId = R.drawable.loading_background;
        return Utils.getDecodedBitmapFromResources(context, resourceId);
    }

    /**
     * Returns name of the application read from the string resources.
     * @return application name
     */
    public static CharSequence getApplicationName(Context context) {
        return context.getResources().getString(R.string.app_name);
    }

    /**
     * Method saves given parameter to local member variable. 
     * @param apiKey  - API Key for the server authentication
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    /**
     * Method saves given parameter to local member variable.
     * @param serverUrl - server URL for the API calls
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Method saves given parameter to local member variable.
     * @param fontStyle - font style
     */
    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    /**
     * Method saves given parameter to local member variable.
     * @param pushServiceProvider - name of push service provider
     */
    public void setPushServiceProvider(String pushServiceProvider) {
        this.pushServiceProvider = pushServiceProvider;
    }

    /**
     * Method saves given parameter to local member variable.
     * @param flurryKey - Flurry Analytics key
     */
    public void setFlurryKey(String flurryKey) {
        this.flurryKey = flurryKey;
    }

    /**
     * Method saves given parameter to local member variable.
     * @param amazonSnsArn - Amazon SNS application ARN
     */
    public void setAmazonSnsArn(String amazonSnsArn) {
        this.amazonSnsArn = amazonSnsArn;
    }

    /**
     * Method saves given parameter to local member variable.
     * @param amazonSnsTopicArn - Amazon SNS topic ARN
     */
    public void setAmazonSnsTopicArn(String amazonSnsTopicArn) {
        this.amazonSnsTopicArn = amazonSnsTopicArn;
    }

    /**
     * Method returns API Key for the server authentication
     * @return API Key
     */
    public String getApiKey() {
        return this.apiKey;
    }

    /**
     * Method returns server URL for the API calls
     * @return serverURL
     */
    public String getServerUrl() {
        return this.serverUrl;
    }

    /**
     * Method returns font style
     * @return font style
     */
    public String getFontStyle() {
        return this.fontStyle;
    }

    /**
     * Method returns name of the push service provider
     * @return name of the push service provider
     */
    public String getPushServiceProvider() {
        return this.pushServiceProvider;
    }

    /**
     * Method returns Flurry Analytics key
     * @return Flurry key
     */
    public String getFlurryKey() {
        return this.flurryKey;
    }

    /**
     * Method returns Amazon SNS application ARN
     * @return Amazon SNS application ARN
     */
    public String getAmazonSnsArn() {
        return this.amazonSnsArn;
    }

    /**
     * Method returns Amazon SNS topic ARN
     * @return Amazon SNS topic ARN
     */
    public String getAmazonSnsTopicArn() {
        return this.amazonSnsTopicArn;
    }

    public static SharedPreferences getAppSharedPreferences(Context context) {
        // Every caller shares the same private file named "appPreferences". Renaming it loses
        // values that were already stored.
        SharedPreferences preferences = context.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);

        return preferences;
    }

    /**
     * The file name comes from the class's simple name, so renaming EventsListActivity switches to
     * a new, empty preferences file.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(EventsListActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
}
