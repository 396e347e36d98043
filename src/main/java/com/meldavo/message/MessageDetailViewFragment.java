/*
 * Shows one stored message, found by the uuid at the end of its meglink. The one-argument
 * constructor keeps the meglink in the fragment parameters. onViewCreated reads it back, loads the
 * message through MessageManager, marks it read, fills the views and wires the link button.
 */
package com.meldavo.message;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.DateTimeUtils;

/**
 * One received message (meglink .../message/&lt;uuid&gt;): its text, date and link. Showing it
 * marks it read; the link button opens the message's link.
 */
public class MessageDetailViewFragment extends BaseFragment {

    private static final String KEY_MEGLINK = "meglink";

    public MessageDetailViewFragment() {
        super();
        setLayout(R.layout.message_detail_fragment);
    }

    public MessageDetailViewFragment(String meglink) {
        this();
        getParameters().putString(KEY_MEGLINK, meglink);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String meglink = getParameters().getString(KEY_MEGLINK);
        // Takes the text after the last slash, e.g. ".../message/abc" gives "abc"; with no slash,
        // lastIndexOf is -1 and the whole string is used.
        String uuid = meglink.substring(meglink.lastIndexOf("/") + 1);
        final Message message = MessageManager.getInstance(getActivity()).getMessage(uuid);
        // An unknown uuid leaves the layout as inflated, with nothing marked read.
        if (message == null) {
            return;
        }
        // Marking read also notifies the inbox observer and sends the messages-updated broadcast,
        // so the inbox row stops being bold.
        MessageManager.getInstance(getActivity()).markMessageAsRead(uuid);
        ((TextView) view.findViewById(R.id.message_title)).setText(
                getTitle() != null ? getTitle() : ApplicationManager.getApplicationName(getActivity()));
        ((TextView) view.findViewById(R.id.message_date)).setText(
                DateTimeUtils.getMediumFormattedDate(getActivity(), message.getTimestamp()));
        ((TextView) view.findViewById(R.id.message_text)).setText(message.getContent());
        Button link = (Button) view.findViewById(R.id.message_link);
        // isEmpty is true for both null and "", so either one hides the button.
        if (TextUtils.isEmpty(message.getLink())) {
            link.setVisibility(View.GONE);
        } else {
            link.setText(LocalizationManager.getString("view"));
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentLauncher.handleMeglink(getActivity(), getTitle(), message.getLink(), 0, null);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getTitle() != null ? getTitle() : LocalizationManager.getString("menu_section_messages_inbox"));
    }
}
