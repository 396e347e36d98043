package com.meldavo.widget;

/** Told when the back key closes the soft keyboard of a MegEditText. */
public interface EditTextImeBackListener {
	/**
	 * Called only on the back key's release, with the field's text at that moment.
	 */
	void onImeBack(MegEditText editText, String text);
}
