package com.belmenia;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Managed dialogs as Android runs them: a new dialog is created (so an AlertDialog has its
 * buttons) before onPrepareDialog, and it is prepared again on every show. Robolectric's own
 * shadow prepares only once, before the dialog exists. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class AndroidDialogs extends ShadowActivity {

    @RealObject
    Activity _activity;

    @Implementation
    @SuppressWarnings("unchecked")
    protected boolean showDialog(int id, Bundle args) {
        try {
            // ShadowActivity's private map is reused, so a dialog created once is shown again on
            // later calls.
            Field field = ShadowActivity.class.getDeclaredField("dialogForId");
            field.setAccessible(true);
            Map<Integer, Dialog> dialogs = (Map<Integer, Dialog>) field.get(this);
            Dialog dialog = dialogs.get(id);
            if (dialog == null) {
                Method create = Activity.class.getDeclaredMethod("onCreateDialog", int.class, Bundle.class);
                create.setAccessible(true);
                dialog = (Dialog) create.invoke(_activity, id, args);
                if (dialog == null) {
                    // No dialog for this id: nothing is shown and false returned, as
                    // Activity.showDialog does.
                    return false;
                }
                // Runs the dialog's onCreate, so an AlertDialog's buttons exist when
                // onPrepareDialog reads them.
                Method dispatchOnCreate = Dialog.class.getDeclaredMethod("dispatchOnCreate", Bundle.class);
                dispatchOnCreate.setAccessible(true);
                dispatchOnCreate.invoke(dialog, (Bundle) null);
                dialogs.put(id, dialog);
            }
            // Prepared on every show, not only the first.
            Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
            prepare.setAccessible(true);
            prepare.invoke(_activity, id, dialog, args);
            dialog.show();
            return true;
        } catch (ReflectiveOperationException e) {
            // A missing field or method fails the test at once.
            throw new IllegalStateException(e);
        }
    }
}
