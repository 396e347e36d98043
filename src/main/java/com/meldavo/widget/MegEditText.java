/*
 * Uses the shared MegFont typeface like MegButton and adds an optional listener that receives this
 * field and its current text when the back key is released while the keyboard may be open, before
 * the IME handles the key.
 */
package com.meldavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/** An EditText in the app's custom font that reports the back key closing the keyboard. */
public class MegEditText extends EditText {

	private EditTextImeBackListener onImeBackListener;

	public MegEditText(Context context) {
		super(context);
		init();
	}

	public MegEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MegEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (!isInEditMode()) {
			setTypeface(MegFont.get(getContext()), getTypeface() != null ? getTypeface().getStyle() : 0);
		}
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		this.onImeBackListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up is reported, so one back press calls the listener once; the event still
		// goes to super and isn't consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onImeBackListener != null) {
			onImeBackListener.onImeBack(this, getText().toString());
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
