/*
 * List preference that swaps the platform choice dialog for its own themed Dialog listing the
 * entries as single-choice radio rows. showDialog lets the base class build and show its dialog,
 * dismisses that at once, then builds and shows the custom one. Tapping a row records the index,
 * commits through onDialogClosed and dismisses the dialog. onDialogClosed always passes false to
 * the base class, so the base applies no value. It then checks the change listener itself and
 * stores the entry value at the tapped index.
 */
package net.bradetec.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class CustomListPreference extends ListPreference implements AdapterView.OnItemClickListener {
    private Dialog dialog;
    private CharSequence dialogTitle;
    /**
     * Index into the entry values. It is set to the current value's index when the dialog is
     * prepared and to the tapped row on click, and is -1 when the value is not among the entries.
     */
    private int selectedIndex;

    public CustomListPreference(Context context) {
        super(context);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override // android.preference.ListPreference, android.preference.DialogPreference
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(false);
        // A negative index or missing entry values skip the commit.
        if (positiveResult && this.selectedIndex >= 0 && getEntryValues() != null) {
            String value = getEntryValues()[this.selectedIndex].toString();
            // A listener that returns false vetoes the change and the stored value stays.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        this.selectedIndex = position;
        // Commits before the dialog is dismissed.
        onDialogClosed(true);
        this.dialog.dismiss();
    }

    @Override // android.preference.ListPreference, android.preference.DialogPreference
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if (getEntries() != null && getEntryValues() != null) {
            // Only records the current index; the custom dialog shows the list, so the base
            // builder setup is not run.
            this.selectedIndex = findIndexOfValue(getValue());
        } else {
            super.onPrepareDialogBuilder(builder);
        }
    }

    @Override // android.preference.DialogPreference
    protected void showDialog(Bundle state) {
        // The base class creates and shows its own dialog first; it is dismissed straight away so
        // only the custom dialog stays visible.
        super.showDialog(state);
        if (getDialog() != null) {
            getDialog().dismiss();
        }
        // Stops a second custom dialog from opening while one is showing.
        if (this.dialog == null || !this.dialog.isShowing()) {
            Context context = getContext();
            if (PrefsHelper.getDarkMode(getContext())) {
                this.dialog = new Dialog(getContext(), R.style.Theme_Dialog_Translucent_ThemeDark);
            }
            else {
                this.dialog = new Dialog(getContext(), R.style.Theme_Dialog_Translucent);
            }
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View customView = LayoutInflater.from(context).inflate(R.layout.custom_list_dialog, null);
            this.dialogTitle = getDialogTitle();
            if (this.dialogTitle == null) {
                this.dialogTitle = getTitle();
            }
            ((TextView) customView.findViewById(R.id.customListTitle)).setText(this.dialogTitle);

            // The row layout depends on getUseDarkTheme, while the dialog theme above depends on
            // getDarkMode.
            int radioButtonLayout = PrefsHelper.getUseDarkTheme(context) ? R.layout.radio_btn : R.layout.radio_btn_light;

            ListView listView = (ListView) customView.findViewById(android.R.id.list);
            listView.setAdapter(new ArrayAdapter(getContext(), radioButtonLayout, getEntries()));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setItemChecked(findIndexOfValue(getValue()), true);
            listView.setOnItemClickListener(this);
            this.dialog.setContentView(customView);
            onBindDialogView(customView);
            if (state != null) {
                this.dialog.onRestoreInstanceState(state);
            }
            // The preference is the dismiss listener, so DialogPreference's dismiss handling runs
            // when this dialog closes.
            this.dialog.setOnDismissListener(this);
            this.dialog.setCancelable(true);
            this.dialog.setCanceledOnTouchOutside(true);
            this.dialog.show();
        }
    }
}
