package com.NorreVio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's showDialog keeps its own list, which a rotation loses and removeDialog does not
 * dismiss; this gives Activity its real managed dialogs back. robolectric.properties applies it to
 * every test, so that all of them share one sandbox.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Direct.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Direct.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Direct.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Direct {
        @org.robolectric.util.reflector.Direct
        boolean showDialog(int id, Bundle args);

        @org.robolectric.util.reflector.Direct
        void dismissDialog(int id);

        @org.robolectric.util.reflector.Direct
        void removeDialog(int id);
    }
}
