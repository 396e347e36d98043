package com.meldavo.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;

public class ColorUtils {

	static int DETAIL_VIEW_SECTION_HEADER_BACKGROUND_MAX_ALPHA_STEPS = 4;

	
	public static int darkerColor(int color, float multiplier){
		float[] hsv = new float[3];                                                                                                                              
		Color.colorToHSV(color,hsv);
		hsv[2]*=multiplier;
		return Color.HSVToColor(hsv);
	}
	
	
	/**
	 * Input that does not start with "#" is parsed as a decimal int color value. Weights are Rec.
	 * 709 luma on the raw 0..1 channels with no gamma step. For example, pure white gives luminance = 1.0,
	 * which is above 0.9, so DKGRAY is chosen.
	 */
	public static int getMatchingForegroundColorForBackgroundColor(String hexColor){
		//if hexColor not look like color in hex
		int r,g,b;
		if(!hexColor.startsWith("#")){
			int colorInt = Integer.parseInt(hexColor);

			r = Color.red(colorInt);
			g = Color.green(colorInt);
			b = Color.blue(colorInt);
		}else{
			int color = Color.parseColor(hexColor);
			r = Color.red(color);
			g = Color.green(color);
			b = Color.blue(color);
		}

		float redLuminance = 0.2126f;
		float greenLuminance = 0.7152f;
		float blueLuminance = 0.0722f;

		float r0 = r / 255.0f;
		float g0 = g / 255.0f;
		float b0 = b / 255.0f;

		float luminance = (redLuminance*r0 + greenLuminance*g0 + blueLuminance*b0);

		float darkTextMinLuminance = 0.65f;
		float edgeBandWidth = 0.10f;
		int keyColor;
		// The bands run from the top down: above 0.9 gives dark gray, 0.65 to 0.9 gives black, 0.1
		// to 0.65 gives white, and the rest gives light gray.
		if(luminance > 1- edgeBandWidth){
			keyColor = Color.DKGRAY;
		}else if(luminance > darkTextMinLuminance){
			keyColor = Color.BLACK;
		}else if(luminance > edgeBandWidth){
			keyColor = Color.WHITE;
		}else{
			keyColor = Color.LTGRAY;
		}
		return keyColor;
	}



	/**
	 * parse color of any notation and return pure color
	 * @param color - can be #RRGGBB,0xRRGGBB,RRGGBB,R,G,B,AF
	 * @return parsed color
	 */
	public static int parseColor(String color) {
		int parsedColor = Color.TRANSPARENT;
		if(color == null || color.length() <= 0){
			return parsedColor;
		}
		// Any "#" anywhere sends the string to Color.parseColor, which throws on a bad format.
		// Only the r,g,b,a branch returns TRANSPARENT on a wrong part count.
		if(color.contains("#")){
			parsedColor = Color.parseColor(color);
		}else if(color.startsWith("0x")){
			// "0xRRGGBB" becomes "#RRGGBB". Every "0x" is replaced, not just the prefix.
			color = color.replace("0x","#");
			parsedColor = Color.parseColor(color);
		}else if(color.length() == 6 && !color.contains(",")){ //RRGGBB
			color = "#"+color;
			parsedColor = Color.parseColor(color);
		}else{
			String colorParts [] = color.split(",");
			if(colorParts == null || colorParts.length != 4) return parsedColor;
			int r =  Integer.parseInt(colorParts[0]);
			int g =  Integer.parseInt(colorParts[1]);
			int b =  Integer.parseInt(colorParts[2]);
			// Alpha is a 0..1 fraction scaled to 0..255. For example, "255,0,0,0.5" gives alpha
			// 127.
			float a = Float.parseFloat(colorParts[3]) * 255;
			parsedColor = Color.argb((int) a,r,g,b);
		}
		return parsedColor;
	}
	
	public static int getDetailViewGroupBackgroundAlpha(int groupPosition,int numberOfAdaptersWithoutSectionHeader) {
		int adaptedGroupPosition = groupPosition - numberOfAdaptersWithoutSectionHeader;
		// This cycles through four alpha steps: multipliers of 1.0, 0.8, 0.6 and 0.4 give alpha
		// 255, 204, 153 and 102. A negative adapted position gives a negative remainder, so the
		// alpha goes above 255.
		float alphaMultiplier = 1 - (0.2f) * (adaptedGroupPosition % DETAIL_VIEW_SECTION_HEADER_BACKGROUND_MAX_ALPHA_STEPS);
		int alpha = (int) (255.0f * alphaMultiplier);
		return alpha;
	}
	
	/**
	 * 
	 * returns layered background for MED detail view's group header
	 * @param alpha
	 * @return
	 */
	public static LayerDrawable getDetailViewGroupBackground(int alpha) {
		// White sits underneath, so the translucent event color is shown over white and not over
		// the view behind it.
		ShapeDrawable whiteBackground = new ShapeDrawable(new RectShape());
		whiteBackground.getPaint().setColor(MultiEventsApplication.getAppContext().getResources().getColor(android.R.color.white));
		ShapeDrawable eventColorBackground = new ShapeDrawable(new RectShape());
		eventColorBackground.getPaint().setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		eventColorBackground.getPaint().setAlpha(alpha);
		LayerDrawable groupLayerBackground = new LayerDrawable(new Drawable[]{
				whiteBackground,
				eventColorBackground
		});
		return groupLayerBackground;
	}

	/**
	 * Select color from event font color and change image colorFilter to this color.
	 * If event is null - color Color.White set
	 * @param drawable
	 * @return
	 */
	public static Drawable combinationColorImage(Drawable drawable){
		int color = Color.WHITE;
		if(EventsManager.getInstance().getCurrentEvent() != null){
			color = CurrentEventConfigurationProvider.getEventFontColor();
		}
		// SRC_IN keeps the drawable's shape and paints every opaque pixel in the single chosen
		// color.
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return drawable;
	}
	
	/**
	 * Add color from event font color and change image colorFilter to this color.
	 * If event is null - color Color.White set
	 * @param context
	 * @param resourceId defines the image id
	 * @return
	 */
	public static Drawable combinationColorImage(Context context, int resourceId){
		// The filter uses the event font color only when a current event exists, and white
		// otherwise.
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), Utils.getDecodedBitmapFromResources(context, resourceId));
		int color = Color.WHITE;
		if(EventsManager.getInstance().getCurrentEvent() != null){
			color = CurrentEventConfigurationProvider.getEventFontColor();
		}
		drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	
	public static int getGroupBackgroundAlpha(int groupPosition,int numberOfAdaptersWithoutSectionHeader) {
		int adaptedGroupPosition = groupPosition - numberOfAdaptersWithoutSectionHeader;
		float alphaMultiplier = 1 - (0.2f) * (adaptedGroupPosition % DETAIL_VIEW_SECTION_HEADER_BACKGROUND_MAX_ALPHA_STEPS);
		int alpha = (int) (255.0f * alphaMultiplier);
		return alpha;
	}
	
	public static LayerDrawable getGroupBackground(int alpha) {
		ShapeDrawable whiteBackground = new ShapeDrawable(new RectShape());
		whiteBackground.getPaint().setColor(MultiEventsApplication.getAppContext().getResources().getColor(android.R.color.white));
		ShapeDrawable eventColorBackground = new ShapeDrawable(new RectShape());
		eventColorBackground.getPaint().setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		eventColorBackground.getPaint().setAlpha(alpha);
		LayerDrawable groupLayerBackground = new LayerDrawable(new Drawable[]{
				whiteBackground,
				eventColorBackground
		});
		return groupLayerBackground;
	}
}
