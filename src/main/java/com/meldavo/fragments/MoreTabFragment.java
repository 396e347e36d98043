/*
 * Shows one More-tab row: setValues copies the row's description, phone, web site and e-mail out
 * of a ContentValues into the fragment's parameters bundle, and onViewCreated reads them back from
 * there. setValues therefore has to run before the view is created. The description is rendered as
 * HTML, and each contact value gets a button that is hidden when the value is empty. The phone
 * button opens the dialer, the web site goes through FragmentLauncher.handleMeglink, and the
 * e-mail goes to Utils.sendEmail.
 */
package com.meldavo.fragments;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.Utils;

/**
 * A More-tab row shown as it is: its text, and buttons for its phone, web site and e-mail when it
 * has them.
 */
public class MoreTabFragment extends BaseFragment {

    public MoreTabFragment() {
        super();
        setLayout(R.layout.more_tab_fragment);
    }

    @Override
    public void setValues(String name, ContentValues value) {
        setTitle(name);
        // The values go into the parameters bundle that onViewCreated reads later. A column
        // missing from value is stored as null, and bind later hides that button.
        Bundle parameters = getParameters();
        parameters.putString(EntityColumns.MORE_TAB.DESCRIPTION, value.getAsString(EntityColumns.MORE_TAB.DESCRIPTION));
        parameters.putString(EntityColumns.MORE_TAB.PHONE, value.getAsString(EntityColumns.MORE_TAB.PHONE));
        parameters.putString(EntityColumns.MORE_TAB.WEBSITE, value.getAsString(EntityColumns.MORE_TAB.WEBSITE));
        parameters.putString(EntityColumns.MORE_TAB.EMAIL, value.getAsString(EntityColumns.MORE_TAB.EMAIL));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String description = getParameters().getString(EntityColumns.MORE_TAB.DESCRIPTION);
        TextView text = (TextView) view.findViewById(R.id.more_tab_description);
        // A null or empty description shows an empty text instead of being passed to
        // Html.fromHtml.
        text.setText(TextUtils.isEmpty(description) ? "" : Html.fromHtml(description));

        final String phone = getParameters().getString(EntityColumns.MORE_TAB.PHONE);
        bind((Button) view.findViewById(R.id.more_tab_phone), phone, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ACTION_DIAL only fills in the number in the dialer and does not place a
                    // call. If starting the activity fails, for example because no app handles it,
                    // the stack trace is printed and nothing else happens.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        final String website = getParameters().getString(EntityColumns.MORE_TAB.WEBSITE);
        bind((Button) view.findViewById(R.id.more_tab_website), website, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = website.startsWith("http") ? website : "http://" + website;
                FragmentLauncher.handleMeglink(getActivity(), getTitle(), url, 0, null);
            }
        });
        final String email = getParameters().getString(EntityColumns.MORE_TAB.EMAIL);
        bind((Button) view.findViewById(R.id.more_tab_email), email, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.sendEmail(getActivity(), email, getTitle(), null);
            }
        });
    }

    /**
     * For a null or empty value the button is set to GONE, so it takes no space, and it gets no
     * listener. The click handlers above therefore only ever run with a non-empty value, which the
     * button also shows as its label.
     */
    private static void bind(Button button, String value, View.OnClickListener listener) {
        if (TextUtils.isEmpty(value)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(value);
            button.setOnClickListener(listener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity title is only replaced when setValues supplied a non-empty name.
        if (!TextUtils.isEmpty(getTitle())) {
            getActivity().setTitle(getTitle());
        }
    }
}
