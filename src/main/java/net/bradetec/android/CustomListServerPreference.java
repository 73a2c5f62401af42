/*
 * List preference whose showDialog is empty, so clicking it opens no dialog at all.
 */
package net.bradetec.android;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class CustomListServerPreference extends ListPreference {
    public CustomListServerPreference(Context context) {
        super(context);
    }

    public CustomListServerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override // android.preference.DialogPreference
    protected void showDialog(Bundle state) {
    }
}
