/*
 * Collects static helpers: bitmap decoding, parsing of comma lists and phone numbers, keyboard and
 * dp conversions, contact address formatting, and intents that export a contact, share text or
 * write mail. getContactAddress formats the postal text that exportToAddressBook puts into its
 * insert intent, and showMultiEmailsDialog hands the chosen address to sendEmail.
 * setupItemImageUrlWithPlaceHolder draws a placeholder bitmap from text and sets it as the default
 * image of a Volley NetworkImageView before loading the URL.
 */
package com.meldavo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * General helpers used across the app.
 */
public class Utils {

    /**
     * Needs at least two digits, first and last, with spaces, brackets, slashes, dots or hyphens
     * between; a single digit never matches.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9][0-9 ()/.\\-]*[0-9]");

    /** The resource as a bitmap; drawables that are not bitmaps (shapes) are drawn into one. */
    public static Bitmap getDecodedBitmapFromResources(Context context, int resourceId) {
        // decodeResource returns null for drawables that are not bitmap files, which sends them to
        // the drawing path below.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        if (bitmap == null) {
            Drawable drawable = ContextCompat.getDrawable(context, resourceId);
            // Shapes without a size report -1 as intrinsic size; clamping to 1 still gives a valid
            // 1x1 bitmap.
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public static Bitmap getDecodedBitmapFromFile(String path) {
        if (path == null) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /** Splits a comma separated text into trimmed, non-empty segments. */
    public static String[] toSegmentsArray(String commaSeparated) {
        ArrayList<String> segments = new ArrayList<String>();
        if (commaSeparated != null) {
            // For example " a, ,b " yields ["a", "b"]: blank segments are dropped and the rest
            // trimmed.
            for (String segment : commaSeparated.split(",")) {
                if (segment.trim().length() > 0) {
                    segments.add(segment.trim());
                }
            }
        }
        return segments.toArray(new String[segments.size()]);
    }

    public static String getDeviceDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static void showKeyBoard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyBoard(Activity activity, IBinder windowToken) {
        if (activity == null || windowToken == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static int dpToPx(int dp, Context context) {
        // The float result is truncated, e.g. 10 dp at density 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** True while one of the app's activities is in the foreground. */
    public static boolean isAnyActivityVisible(Context context) {
        MultiEventsApplication app = MultiEventsApplication.getInstance();
        return app.isMainActivityVisible() || app.isEventsListActivityVisible() || app.isHomeScreenOverlayActivityVisible();
    }

    /** Id of the integer resource with the given name (R.integer.<name>), 0 when there is none. */
    public static int getResourcesInteger(String name) {
        try {
            // Reflection reads the static field of R.integer by name; any failure, such as no such
            // field or a field that isn't an int, returns 0.
            return R.integer.class.getField(name).getInt(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The first phone number found in the text, or null. */
    public static String getPhoneNumber(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = PHONE_NUMBER.matcher(text);
        if (matcher.find()) {
            // For "+49 (0)30 123-45" the whole text matches and the separators are stripped,
            // giving "+4903012345".
            return matcher.group().replaceAll("[ ()/.\\-]", "");
        }
        return null;
    }

    public static String getContactAddress(ContactDetail contactDetail) {
        StringBuilder address = new StringBuilder();
        // Lines come in the order street, "zip city", country; empty parts leave no blank line.
        appendLine(address, contactDetail.getAddress());
        String zipCity = join(contactDetail.getZip(), contactDetail.getCity(), " ");
        appendLine(address, zipCity);
        appendLine(address, contactDetail.getCountry());
        return address.toString();
    }

    private static String join(String a, String b, String separator) {
        // Either part may be empty; the separator is only added when both are present.
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        return a + separator + b;
    }

    private static void appendLine(StringBuilder builder, String line) {
        // Skips the literal text "null" in any case as well as empty values.
        if (!TextUtils.isEmpty(line) && !line.equalsIgnoreCase("null")) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            builder.append(line.trim());
        }
    }

    /** Opens the contacts app with a new contact filled from the contact details. */
    public static void exportToAddressBook(Activity activity, ContactDetail contactDetail, String name) {
        ArrayList<android.content.ContentValues> data = new ArrayList<android.content.ContentValues>();
        if (contactDetail.getPhones() != null) {
            for (Phone phone : contactDetail.getPhones()) {
                android.content.ContentValues row = new android.content.ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber());
                // A phone type containing "fax" (case-sensitive) becomes a work fax; every other
                // phone, including one with no type, becomes a work number.
                boolean fax = phone.getType() != null && phone.getType().contains("fax");
                row.put(ContactsContract.CommonDataKinds.Phone.TYPE, fax ? ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
                        : ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                data.add(row);
            }
        }
        if (contactDetail.getEmail() != null) {
            for (Email email : contactDetail.getEmail()) {
                android.content.ContentValues row = new android.content.ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Email.ADDRESS, email.getAddress());
                row.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                data.add(row);
            }
        }
        if (contactDetail.getWebSites() != null) {
            for (String site : contactDetail.getWebSites()) {
                android.content.ContentValues row = new android.content.ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Website.URL, site);
                data.add(row);
            }
        }
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, getContactAddress(contactDetail));
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
        // startActivity throws when no app handles the insert intent; that is printed and ignored.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void share(Activity activity, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static void sendEmail(Activity activity, String address, String subject, String body) {
        // The address goes into the mailto URI, so only apps that handle mail receive the intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) {
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Lets the user pick one of the contact's addresses, then writes the mail to it. */
    public static void showMultiEmailsDialog(final Activity activity, ContactDetail contactDetail, final String subject, final String body) {
        // The contact's email list must be non-null; the array keeps list order, so the dialog's
        // index which picks the matching address.
        final String[] addresses = new String[contactDetail.getEmail().size()];
        for (int i = 0; i < addresses.length; i++) {
            addresses[i] = contactDetail.getEmail().get(i).getAddress();
        }
        new AlertDialog.Builder(activity).setItems(addresses, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendEmail(activity, addresses[which], subject, body);
            }
        }).show();
    }

    /** Map floors show their image version (MEG_BB10_IMAGE) rather than the original plan file. */
    public static boolean showMapsImages() {
        // Always true, so callers always take the image version of a floor.
        return true;
    }

    /**
     * Loads the image url into the view; while it loads, or when there is none, the view shows the
     * placeholder text (e.g. initials) drawn at the given text size (dp).
     */
    public static void setupItemImageUrlWithPlaceHolder(ImageLoader imageLoader, NetworkImageView imageView, String placeHolderText, String imageUrl, int textSize) {
        // The placeholder is set before the URL so it is already the default image while the
        // request runs.
        setPlaceHolder(imageView, placeHolderText, textSize);
        if (imageLoader != null) {
            // An empty URL is passed as null, so NetworkImageView shows its default image (the
            // placeholder) and loads nothing.
            imageView.setImageUrl(TextUtils.isEmpty(imageUrl) ? null : imageUrl, imageLoader);
        }
    }

    public static void setupItemImageUrlWithPlaceHolder(ImageLoader imageLoader, NetworkImageView imageView, String placeHolderText, ImageLoader.ImageUrl imageUrl, int textSize) {
        setPlaceHolder(imageView, placeHolderText, textSize);
        if (imageLoader != null) {
            imageView.setImageUrl(imageUrl, imageLoader);
        }
    }

    private static void setPlaceHolder(NetworkImageView imageView, String placeHolderText, int textSize) {
        // Without text the view's default image is left as it was.
        if (TextUtils.isEmpty(placeHolderText)) {
            return;
        }
        Context context = imageView.getContext();
        // The square side is twice the text size, e.g. textSize 20 at density 2 gives an 80 px
        // bitmap with 40 px text.
        int size = dpToPx(textSize * 2, context);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.LTGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(dpToPx(textSize, context));
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so this centres the glyphs vertically: with ascent -30 and descent 8
        // on an 80 px square, y = 40 + 11 = 51.
        float y = size / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(placeHolderText, size / 2f, y, paint);
        imageView.setDefaultImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
    }
}
