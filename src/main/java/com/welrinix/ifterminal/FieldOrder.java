/*
 * Links a fixed sequence of text fields so that the keyboard's Next action moves focus along it,
 * and picks an initial field to focus. The constructor registers this object as the editor-action
 * listener of each field. focusFirstEmpty and onEditorAction both walk the array in the order it
 * was given. isShown decides visibility by climbing the view tree.
 */
package com.welrinix.ifterminal;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public final class FieldOrder implements TextView.OnEditorActionListener {

    TextView[] _fields;

    /**
     * Construct with ordered list of fields.
     * 
     * @param fields
     */
    public FieldOrder(TextView... fields) {
        _fields = fields;
        for (TextView field : fields) {
            field.setOnEditorActionListener(this);
        }
    }

    /**
     * Focuses the first empty field, or the last shown field if all are filled.
     * 
     * @param excluded fields that should not have focus set
     */
    public void focusFirstEmpty(TextView... excluded) {
        // The loop visits every field. defaultView ends as the last shown, non-excluded field, and
        // firstEmpty as the first such field with no text. Example: for A filled, B empty but
        // hidden, and C empty, C gets focus. If C were filled, C still gets focus as the last
        // shown field. If no field is shown, focus is not requested.
        TextView firstEmpty = null;
        TextView defaultView = null;
        for (TextView field : _fields) {
            if (!ArrayUtils.contains(excluded, field) && isShown(field)) {
                defaultView = field;
                if (firstEmpty == null && StringUtils.isEmpty(field.getText())) {
                    firstEmpty = field;
                }
            }
        }

        if (firstEmpty != null) {
            firstEmpty.requestFocus();
        } else if (defaultView != null) {
            defaultView.requestFocus();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // EditorInfo.IME_ACTION_NEXT moves to the next field
        if (EditorInfo.IME_ACTION_NEXT == actionId) {
            // The loop stops before the last index so that i + 1 stays in range. Next on the last
            // field, or on a field not in the list, returns false and leaves the editor's default
            // handling in place.
            int penultimateLength = _fields.length - 1;
            for (int i = 0; i < penultimateLength; i++) {
                if (_fields[i] == v) {
                    _fields[i + 1].requestFocus();
                    return true;
                }
            }
        }
        return false;
    }

    boolean isShown(final View view) {
        View current = view;
        // Climbs from the view through its ancestors, and any one that is not VISIBLE makes it
        // hidden. The climb ends as shown at the first FrameLayout, at a view with no parent, or
        // at a parent that is not a View. Ancestors above a FrameLayout are therefore not checked.
        while (true) {
            if (current.getVisibility() != View.VISIBLE) {
                return false;
            }

            if (current instanceof FrameLayout) {
                return true;
            }

            ViewParent parent = current.getParent();
            if (parent == null) {
                return true;
            }

            if (!(parent instanceof View)) {
                return true;
            }

            current = (View)parent;
        }
    }
}
