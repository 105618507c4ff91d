/*
 * Text watcher base that runs the subclass's formatText after each edit and, when the result
 * differs, replaces the whole text with it.
 */
package com.welrinix.ifterminal;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class SimpleTextFormatter implements TextWatcher {
	
	boolean _formatting;
	
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

	/**
	 * Must not return null, since its result is compared with equals; it also runs during the
	 * nested callbacks, where its result is ignored.
	 */
	protected abstract String formatText(String text);
	
	@Override
	public final void afterTextChanged(Editable s) {
		String before=s.toString();
		String formatted=formatText(before);
		if (!_formatting && !formatted.equals(before)) {
			_formatting = true;
			// The flag keeps the edits below from being formatted again
			// when they trigger this callback.
			s.clear();
			s.append(formatted);
			_formatting = false;
		}		
	}	
}
