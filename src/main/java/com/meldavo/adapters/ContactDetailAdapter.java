/*
 * Shows a record's contact details as a flat list of non-clickable rows, each made of an icon and
 * a value. The caller sets the meglink and the entity kind with setMeglink and
 * setContactDetailElements, then calls initContactDetails with a cursor. That call reads a
 * ContactDetail suited to the entity and adds one row for each non-empty address, phone, fax,
 * e-mail, website or social handle, in the order the chosen key list gives. The rows are kept in
 * elements, which backs getCount, getItem and getView instead of the cursor.
 */
package com.meldavo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.Email;
import com.meldavo.database.Phone;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

import java.util.Vector;

public class ContactDetailAdapter extends MegCursorAdapter {

    /**
     * The rows shown; getCount, getItem and getView read this list, not the inherited cursor.
     */
    protected Vector<ContactDetailItem> elements = new Vector<>();
    Context context;
    /**
     * Which kinds of detail to show and in what order. It stays null until
     * setContactDetailElements runs, and initContactDetails iterates it, so that call must come
     * first.
     */
    private KeyValue[] contactElements;

    public ContactDetailAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                                int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int position) {
        return elements.elementAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    //Disabling individual items
    @Override
    public boolean isEnabled(int positon) {
        // Every row is disabled, so no row reacts to clicks.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call, and the view passed in is not reused.
        view = li.inflate(R.layout.detail_view_contact_details_section_item, null);

        ContactDetailItem element = elements.elementAt(position);

        ImageView iv = (ImageView) view.findViewById(R.id.icon);
        // element.icon is applied first, then replaced below by the icon chosen from the row's
        // type, since both lookups return the same R.id.icon view.
        iv.setImageResource(element.icon);

        TextView tv = (TextView) view.findViewById(R.id.value);

        if (tv != null) {
            tv.setText(element.value);
        }

        int iconImage = 0;

        // Each type maps to a drawable; NONE falls to default and leaves iconImage at 0.
        switch (element.type) {
            case EMAIL:
                iconImage = R.drawable.action_email;
                break;

            case FAX:
                iconImage = R.drawable.menu_icons_fax_normal;
                break;

            case PHONE:
                iconImage = R.drawable.action_call;
                break;

            case WEBSITE:
                iconImage = R.drawable.action_website;
                break;

            case ADDRESS:
                    iconImage = R.drawable.action_location_dark;
                    break;

            case XING:
                iconImage = R.drawable.action_xing_dark;
                break;

            case LINKEDIN:
                iconImage = R.drawable.action_linkedin_dark;
                break;

            case TWITTER:
                iconImage = R.drawable.action_twitter_dark;
                break;

            default:
                break;

        }

        ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);

        if (ivIcon != null) {
            ivIcon.setImageResource(iconImage);
        }

        return view;
    }

    /**
     * Stored in the inherited field that addKeyValueType reads, so it must be set before
     * initContactDetails for rows to get their entity and UUID.
     */
    public void setMeglink(String meglink) {
        this.meglink = meglink;
    }

    /**
     * MORE_TAB shows phone, e-mail and website. ATTENDEES adds Twitter, Xing and LinkedIn. Any
     * other entity gets address, phone, fax, e-mail and website. The array order is the order in
     * which rows appear.
     */
    public void setContactDetailElements(DatabaseEntityAliases entity) {
        if (entity.name().equalsIgnoreCase(DatabaseEntityAliases.MORE_TAB.name())) {
            contactElements = new ContactDetailAdapter.KeyValue[]{
                    KeyValue.PHONE,
                    KeyValue.EMAIL,
                    KeyValue.WEBSITE
            };
        } else if (entity.name().equalsIgnoreCase(DatabaseEntityAliases.ATTENDEES.name())) {
            contactElements = new ContactDetailAdapter.KeyValue[]{
                    KeyValue.PHONE,
                    KeyValue.EMAIL,
                    KeyValue.WEBSITE,
                    KeyValue.TWITTER,
                    KeyValue.XING,
                    KeyValue.LINKEDIN
            };
        } else {
            contactElements = new ContactDetailAdapter.KeyValue[]{
                    KeyValue.ADDRESS,
                    KeyValue.PHONE,
                    KeyValue.FAX,
                    KeyValue.EMAIL,
                    KeyValue.WEBSITE
            };
        }
    }

    public void initContactDetails(Cursor cursor, DatabaseEntityAliases entity) {
        // A null or closed cursor leaves the current rows untouched; otherwise the list is rebuilt
        // from scratch.
        if (cursor != null && !cursor.isClosed()) {
            elements.clear();

            ContactDetail contactDetail;

            // The same entity test as in setContactDetailElements picks which reader parses the
            // cursor, matching the key list chosen there.
            if (entity.name().equalsIgnoreCase(DatabaseEntityAliases.MORE_TAB.name())) {
                contactDetail = ContactDetail.getMoreTabContactDetailsFromCursor(cursor);
            } else if (entity.name().equalsIgnoreCase(DatabaseEntityAliases.ATTENDEES.name())) {
                contactDetail = ContactDetail.getAttendeeContactDetailsFromCursor(cursor);
            } else {
                contactDetail = ContactDetail.getContactDetailsFromCursor(cursor);
            }

            // If no ContactDetail is read, the list stays empty after the clear above.
            if (contactDetail != null) {
                // Rows are added one key at a time, so with ATTENDEES, for example, all phones
                // come before any e-mail.
                for (KeyValue keyType : contactElements) {

                    switch (keyType) {
                        case ADDRESS:
                            String address = Utils.getContactAddress(contactDetail);
                            if (!TextUtils.isEmpty(address)) {
                                addKeyValueType(address, KeyValue.ADDRESS);
                            }
                            break;

                        case EMAIL:
                            if (contactDetail.getEmail() != null) {
                                for (Email email : contactDetail.getEmail()) {
                                    addKeyValueType(email.getAddress(), KeyValue.EMAIL);
                                }
                            }
                            break;

                        case FAX:
                            if (contactDetail.getPhones() != null) {
                                for (Phone phone : contactDetail.getPhones()) {
                                    // The match is case-sensitive: a phone of type "work fax" is
                                    // listed as a fax, while one of type "Fax" is listed as a
                                    // phone.
                                    if (phone.getType() != null && phone.getType().contains("fax")) {
                                        //Add Fax
                                        addKeyValueType(phone.getNumber(), KeyValue.FAX);
                                    }
                                }
                            }
                            break;

                        case PHONE:
                            if (contactDetail.getPhones() != null) {
                                for (Phone phone : contactDetail.getPhones()) {
                                    // This is the exact complement of the fax test, including
                                    // phones with no type, so each number lands in only one of the
                                    // two groups.
                                    if (phone.getType() == null || !phone.getType().contains("fax")) {
                                        //Add Phone number if it is not fax
                                        addKeyValueType(phone.getNumber(), KeyValue.PHONE);
                                    }
                                }
                            }
                            break;

                        case WEBSITE:
                            if (contactDetail.getWebSites() != null) {
                                for (String website : contactDetail.getWebSites()) {
                                    addKeyValueType(website, KeyValue.WEBSITE);
                                }
                            }
                            break;

                        case XING:
                            String xing = contactDetail.getXing();
                            if (!TextUtils.isEmpty(xing)) {
                                addKeyValueType(xing, KeyValue.XING);
                            }
                            break;

                        case LINKEDIN:
                            String linkedin = contactDetail.getLinkedin();
                            if (!TextUtils.isEmpty(linkedin)) {
                                addKeyValueType(linkedin, KeyValue.LINKEDIN);
                            }
                            break;

                        case TWITTER:
                            String twitter = contactDetail.getTwitter();
                            if (!TextUtils.isEmpty(twitter)) {
                                addKeyValueType(twitter, KeyValue.TWITTER);
                            }
                            break;

                    }
                }
            }
        }
    }

    /**
     * The entity and UUID are parsed from the meglink again for each row. Empty values are dropped
     * here, so callers can pass null or "" without checking first.
     */
    private void addKeyValueType(String value, ContactDetailAdapter.KeyValue type) {
        ContactDetailAdapter.ContactDetailItem keyValue = new ContactDetailAdapter.ContactDetailItem();

        keyValue.value = value;
        keyValue.entity = MeglinkUtils.getDatabaseEntityAliasFromDetailViewMeglink(meglink);
        keyValue.uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        keyValue.type = type;

        if (!TextUtils.isEmpty(keyValue.value)) {
            addElement(keyValue);
        }
    }

    private void addElement(ContactDetailAdapter.ContactDetailItem keyValueElement) {
        this.elements.add(keyValueElement);

        // Called once per added row, so a contact with five values triggers five refreshes.
        notifyDataSetChanged();
    }

    /**
     * One displayed row; entity and uuid identify the record that the meglink points at.
     * addKeyValueType leaves icon at 0.
     */
    public static class ContactDetailItem {
        public DatabaseEntityAliases entity;
        public int icon;
        public String value;
        public String uuid;
        public KeyValue type;
    }

    /**
     * NONE matches no case in getView's switch or in initContactDetails.
     */
    public enum KeyValue {
        NONE,
        ADDRESS,
        EMAIL,
        WEBSITE,
        PHONE,
        FAX,
        TWITTER,
        XING,
        LINKEDIN
    }
}
