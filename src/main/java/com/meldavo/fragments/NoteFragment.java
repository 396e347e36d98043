/*
 * Edits the note of one item, identified by an alias and a uuid. newNotesEditor puts the layout,
 * title, uuid and alias name into the parameters bundle. onViewCreated loads the note from the
 * FavoritesAndNotesManager singleton into an EditText and wires Save and Delete. Both buttons
 * change the manager's in-memory notes and then call close, which writes the notes to disk,
 * refreshes the shortcuts bar and pops this fragment.
 */
package com.meldavo.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.favorites.FavoritesAndNotesManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

/**
 * Shows and edits the note of one item. Save stores the text (an empty text removes the note),
 * Delete removes it; both write the notes to disk and go back.
 */
public class NoteFragment extends BaseFragment {

    /**
     * These are parameter keys. The alias is stored as its enum name, and getAlias turns it back
     * into the constant.
     */
    private static final String KEY_UUID = "uuid";
    private static final String KEY_ALIAS = "alias";

    public static BaseFragment newNotesEditor(FragmentActivity activity, int layoutRes, String uuid, String title,
                                              DatabaseEntityAliases alias) {
        NoteFragment fragment = new NoteFragment();
        fragment.setLayout(layoutRes);
        fragment.getParameters().putInt("layout", layoutRes);
        fragment.setTitle(title);
        fragment.getParameters().putString(KEY_UUID, uuid);
        // alias must not be null, because name() is called on it here.
        fragment.getParameters().putString(KEY_ALIAS, alias.name());
        return fragment;
    }

    private DatabaseEntityAliases getAlias() {
        // valueOf turns the name written by newNotesEditor back into the constant. A string that
        // is not a constant name would throw IllegalArgumentException.
        return DatabaseEntityAliases.valueOf(getParameters().getString(KEY_ALIAS));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String uuid = getParameters().getString(KEY_UUID);
        final FavoritesAndNotesManager manager = FavoritesAndNotesManager.getInstance(getActivity());
        ((TextView) view.findViewById(R.id.note_title)).setText(getTitle());
        final EditText noteText = (EditText) view.findViewById(R.id.note_text);
        noteText.setHint(LocalizationManager.getString("add_a_note"));
        // The stored note is loaded only on first creation. After a restore the EditText keeps its
        // restored text, so an unsaved edit is not overwritten.
        if (savedInstanceState == null) {
            noteText.setText(manager.getNoteForItem(getAlias(), uuid));
        }
        Button save = (Button) view.findViewById(R.id.note_save);
        save.setText(LocalizationManager.getString("save"));
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String note = noteText.getText().toString();
                // Text made only of whitespace counts as empty and removes the note. Any other
                // text is saved as typed, without trimming.
                if (TextUtils.isEmpty(note.trim())) {
                    manager.removeNoteForItem(getAlias(), uuid);
                } else {
                    manager.addNoteForItem(getAlias(), uuid, note);
                }
                close(noteText);
            }
        });
        Button delete = (Button) view.findViewById(R.id.note_delete);
        delete.setText(LocalizationManager.getString("delete"));
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete removes the note whatever the EditText currently holds.
                manager.removeNoteForItem(getAlias(), uuid);
                close(noteText);
            }
        });
    }

    /**
     * The notes are written to disk before the shortcuts bar is refreshed, so the refresh sees the
     * change. The keyboard is hidden with the focused view's window token while that view is still
     * attached, and only after that is the fragment removed from the stack.
     */
    private void close(View focused) {
        FavoritesAndNotesManager.getInstance(getActivity()).storeFavoritesAndNotesToDisk();
        MainActivity.refreshShortcutsBarFavoritesAndNotes(getActivity());
        Utils.hideKeyBoard(getActivity(), focused.getWindowToken());
        FragmentUtils.removeLastFragmentFromStack(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is always the notes section title, whatever setTitle was given.
        getActivity().setTitle(LocalizationManager.getString("menu_section_your_event_notes"));
    }
}
