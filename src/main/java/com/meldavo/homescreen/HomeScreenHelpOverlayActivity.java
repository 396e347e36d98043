/*
 * Displays a tutorial overlay on top of the home screen. It tints and fills its views from the
 * current event's configuration and localized tip strings, then fades the tip views in one after
 * another. It tells the application it is visible in onCreate and clears that flag in onStop. A
 * shared-preferences boolean under KEY_HOME_HELP_DISPLAYED records that the help was shown. That
 * flag is written true on resume if still unset, and again on any registered click or on back,
 * both of which then finish the activity.
 */
package com.meldavo.homescreen;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.widget.CenterLockHorizontalScrollview;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;

/**
 * Shows tutorial infos over the home screen.
 */
public class HomeScreenHelpOverlayActivity extends Activity implements View.OnClickListener{
  
  /**
   * Preferences key read in onResume (default false) and set to true by setHelpDisplayed.
   */
  public final static String KEY_HOME_HELP_DISPLAYED = "homeHelpDisplayed";
  /**
   * Stays null when the app type is "KMnew" or when building the shortcut strip throws.
   */
  HomeScreenAdapter adapter;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.home_screen_help_overlay_activity);
    
    // Set before the rest of setup runs; onStop resets it to false.
    MultiEventsApplication.getInstance().setHomeScreenOverlayActivityVisible(true);
    
    configureHomeScreenShortcuts();
    
    ImageView cancel_button = (ImageView)findViewById(R.id.cancel_button);
    cancel_button.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
    
    ImageView search_icon = (ImageView)findViewById(R.id.search_icon);
    search_icon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor());
	
    // Every view given this listener dismisses the overlay through onClick, so a tap on the
    // overlay, title, search or gallery areas closes it.
    findViewById(R.id.home_screen_overlay).setOnClickListener(this);
    View homeTitle = findViewById(R.id.home_title);
    homeTitle.setOnClickListener(this);
    ImageView homeScreenEventLogo = (ImageView) homeTitle.findViewById(R.id.homeScreenEventLogo);
    homeScreenEventLogo.setImageBitmap(CurrentEventConfigurationProvider.getHomeScreenEventImage());
    
    findViewById(R.id.drawer_help_overlay).setOnClickListener(this);
    findViewById(R.id.search_help_overlay).setOnClickListener(this);
    findViewById(R.id.searchButton).setOnClickListener(this);
    findViewById(R.id.gallery_help_overlay).setOnClickListener(this);
    findViewById(R.id.searchLeftBox).setOnClickListener(this);
    
    MegTextView help_menu_1 = (MegTextView)findViewById(R.id.help_menu_1);
    help_menu_1.setText(LocalizationManager.getString("home_screen_help_menu_button_tip1"));
    
    MegTextView help_menu_2 = (MegTextView)findViewById(R.id.help_menu_2);
    help_menu_2.setText(LocalizationManager.getString("home_screen_help_menu_button_tip2"));
      
    MegTextView help_search_1 = (MegTextView)findViewById(R.id.help_search_1);
    help_search_1.setText(LocalizationManager.getString("home_screen_help_search_bar_tip1"));
    
    MegTextView help_search_2 = (MegTextView)findViewById(R.id.help_search_2);
    help_search_2.setText(LocalizationManager.getString("home_screen_help_search_bar_tip2"));
    
    MegTextView help_gallery_1 = (MegTextView)findViewById(R.id.help_gallery_1);
    help_gallery_1.setText(LocalizationManager.getString("home_screen_help_actions_toolbar_tip1"));
    
    MegTextView help_gallery_2 = (MegTextView)findViewById(R.id.help_gallery_2);
    help_gallery_2.setText(LocalizationManager.getString("home_screen_help_actions_toolbar_tip2"));
    
    // ObjectAnimator and View.setAlpha need Honeycomb, so on older devices the tips keep the alpha
    // given in the layout and nothing fades.
    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      addAnimations();
    
  }
  
  /**
   * For app type "KMnew" (case ignored) the gallery strip is made INVISIBLE, so it keeps its space
   * but shows nothing. Otherwise it is filled from the home JSON and centred. Any exception is
   * printed and swallowed, and the strip's visibility then stays as the layout or earlier steps
   * left it.
   */
  private void configureHomeScreenShortcuts()
  {
    if(EventsManager.getInstance().getAppType().equalsIgnoreCase("KMnew")){
      View galleryLayout = findViewById(R.id.gallery_layout);
      galleryLayout.setVisibility(View.INVISIBLE);
    }else{
      try
      {
        ArrayList<MenuShortcutItem> homeScreenMenuItems = CurrentEventConfigurationProvider.getHomeJson();
        adapter = new HomeScreenAdapter(this, homeScreenMenuItems, false);
        View galleryLayout = findViewById(R.id.gallery_layout);
        galleryLayout.setVisibility(View.VISIBLE);

        CenterLockHorizontalScrollview centerLockHorizontalScrollview = (CenterLockHorizontalScrollview) findViewById(R.id.scrollView);
        centerLockHorizontalScrollview.setAdapter(adapter);
        // Integer division picks the middle item: 5 items centre on index 2, 4 items also on index
        // 2, and 0 items on index 0.
        centerLockHorizontalScrollview.setCenter(adapter.getCount() / 2); 
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Fades ten hint views in strictly one after another at 100 ms each, so the whole sequence lasts
   * about one second.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void addAnimations(){
    
    View drawerIcon = findViewById(R.id.drawerIcon);
    // All ten views are hidden up front, because an animator that has not started yet does not
    // apply its 0 start value. Without this, later views would show at full opacity until their
    // turn came.
    drawerIcon.setAlpha(0.0f);
    View iconOverlayArrow = findViewById(R.id.iconOverlayArrow);
    iconOverlayArrow.setAlpha(0.0f);
    View help_menu_1 = findViewById(R.id.help_menu_1);
    help_menu_1.setAlpha(0.0f);
    View help_menu_2 = findViewById(R.id.help_menu_2);
    help_menu_2.setAlpha(0.0f);
    View help_search_1 = findViewById(R.id.help_search_1);
    help_search_1.setAlpha(0.0f);
    View help_search_2 = findViewById(R.id.help_search_2);
    help_search_2.setAlpha(0.0f);
    View searchOverlayArrow = findViewById(R.id.searchOverlayArrow);
    searchOverlayArrow.setAlpha(0.0f);
    View galleryOverlayArrow = findViewById(R.id.galleryOverlayArrow);
    galleryOverlayArrow.setAlpha(0.0f);
    View help_gallery_1 = findViewById(R.id.help_gallery_1);
    help_gallery_1.setAlpha(0.0f);
    View help_gallery_2 = findViewById(R.id.help_gallery_2);
    help_gallery_2.setAlpha(0.0f);
    
    ObjectAnimator oa1 = ObjectAnimator.ofFloat(findViewById(R.id.drawerIcon), "alpha", 0.0f, 1.0f);
    ObjectAnimator oa2 = ObjectAnimator.ofFloat(findViewById(R.id.iconOverlayArrow), "alpha", 0.0f, 1.0f);
    ObjectAnimator oa3 = ObjectAnimator.ofFloat(findViewById(R.id.help_menu_1), "alpha", 0.0f, 1.0f);
    ObjectAnimator oa4 = ObjectAnimator.ofFloat(findViewById(R.id.help_menu_2), "alpha", 0.0f, 1.0f);
    ObjectAnimator oa5 = ObjectAnimator.ofFloat(findViewById(R.id.help_search_1), "alpha", 0.0f, 1.0f);
    ObjectAnimator oa6 = ObjectAnimator.ofFloat(findViewById(R.id.help_search_2), "alpha", 0.0f, 1.0f);
    ObjectAnimator oa7 = ObjectAnimator.ofFloat(findViewById(R.id.searchOverlayArrow), "alpha", 0.0f, 1.0f);
    ObjectAnimator oa8 = ObjectAnimator.ofFloat(findViewById(R.id.galleryOverlayArrow), "alpha", 0.0f, 1.0f);
    ObjectAnimator oa9 = ObjectAnimator.ofFloat(findViewById(R.id.help_gallery_1), "alpha", 0.0f, 1.0f);
    ObjectAnimator oa10 = ObjectAnimator.ofFloat(findViewById(R.id.help_gallery_2), "alpha", 0.0f, 1.0f);
    
    oa1.setDuration(100);
    oa2.setDuration(100);
    oa3.setDuration(100);
    oa4.setDuration(100);
    oa5.setDuration(100);
    oa6.setDuration(100);
    oa7.setDuration(100);
    oa8.setDuration(100);
    oa9.setDuration(100);
    oa10.setDuration(100);
    
    AnimatorSet animationSet = new AnimatorSet();
    // Each play(x).after(y) starts x when y ends, which chains oa1 through oa10 in order, with oa1
    // starting immediately.
    animationSet.play(oa1);
    animationSet.play(oa2).after(oa1);
    animationSet.play(oa3).after(oa2);
    animationSet.play(oa4).after(oa3);
    animationSet.play(oa5).after(oa4);
    animationSet.play(oa6).after(oa5);
    animationSet.play(oa7).after(oa6);
    animationSet.play(oa8).after(oa7);
    animationSet.play(oa9).after(oa8);
    animationSet.play(oa10).after(oa9);
    
    animationSet.start();
  }
  
  @Override
  protected void onResume()
  {
    // The flag is set on the first resume whether or not the user interacts, so the overlay counts
    // as shown once it has appeared.
    boolean display = ApplicationManager.getAppSharedPreferences(this).getBoolean(KEY_HOME_HELP_DISPLAYED, false);
    if(!display)
    {
      setHelpDisplayed();
    }
    
    super.onResume();
  }
  
  private void setHelpDisplayed()
  {
    // commit() writes synchronously, so the flag is already stored when the click and back
    // handlers finish the activity right after.
    ApplicationManager.getAppSharedPreferences(getApplicationContext()).edit().putBoolean(KEY_HOME_HELP_DISPLAYED, true).commit();
  }

  @Override
  public void onClick(View v)
  {
    // Any click on a registered view records the flag and closes the overlay; the clicked view
    // itself is not checked.
    setHelpDisplayed();
    super.finish();
  }
  
  @Override
  public void onBackPressed()
  {
    // Back press behaves exactly like a tap: it records the flag and finishes.
    setHelpDisplayed();
    super.finish();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    
    // Cleared in onStop rather than onDestroy, so the application sees the overlay as not visible
    // as soon as it leaves the screen.
    MultiEventsApplication.getInstance().setHomeScreenOverlayActivityVisible(false);
  }

}
