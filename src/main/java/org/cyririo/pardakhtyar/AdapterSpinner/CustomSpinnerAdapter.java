/*
 * Shows strings in a spinner where each row has a checkbox beside its text, and the checkbox
 * appears only while the owner has marked the spinner as opened with setSpinnerOpened. Both
 * getView and getDropDownView build rows through the same private getCustomView.
 */
package org.cyririo.pardakhtyar.AdapterSpinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.cyririo.pardakhtyar.R;

public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    private List<String> items;
    private LayoutInflater inflater;
    private boolean isSpinnerOpened;

    public CustomSpinnerAdapter(Context context, List<String> items) {
        // Resource id 0 is passed because every row is inflated by getCustomView, not by the
        // superclass.
        super(context, 0, items);
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Only stores the flag; rows already on screen change only when they are next built.
     */
    public void setSpinnerOpened(boolean isSpinnerOpened){
        this.isSpinnerOpened = isSpinnerOpened;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        View view = inflater.inflate(R.layout.spinner_item_checkbox, parent, false);

        CheckBox checkBox = view.findViewById(R.id.checkBox);
        TextView textView = view.findViewById(R.id.textView);
        textView.setText(items.get(position));

        // GONE rather than INVISIBLE, so a row without the checkbox gives it no space.
        checkBox.setVisibility(isSpinnerOpened ? View.VISIBLE : View.GONE);

        return view;
    }
}
