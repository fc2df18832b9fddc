/*
 * Supplies spinner rows for a list of strings, drawing both the closed spinner and its drop-down
 * with the same bold layout through getCustomView. Callers report the chosen value with
 * setSelectedValue, which refreshes the adapter; the overridden notifyDataSetChanged then writes
 * that value to Master.PREFERENCES under "LastBabatSelected".
 */
package org.cyririo.pardakhtyar.AdapterSpinner;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.R;

public class AdapterBabat extends ArrayAdapter {

    SharedPreferences preferences = Master.PREFERENCES;
    /**
     * The same list object handed to the superclass, so getCustomView reads the rows the adapter
     * holds.
     */
    private ArrayList<String> spinnerItems;

    private int selectedValue;

    public AdapterBabat(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);
        spinnerItems = objects;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        final View myView = Master.LAYOUT_INFLATER.inflate(R.layout.spinner_item_bold, parent, false);

        final TextView txt = myView.findViewById(R.id.txt_spinner_item_itemTitle);

        txt.setTypeface(Master.MAIN_FONT_LIGHT);

        txt.setText(spinnerItems.get(position));
        return myView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return getCustomView(position, convertView, parent);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Runs on every refresh, not only from setSelectedValue, so ArrayAdapter calls such as add
        // or clear (with the default notify-on-change) also store the current value, which is 0
        // until a value is set.
        preferences.edit().putInt("LastBabatSelected", selectedValue).apply();


    }

    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
        notifyDataSetChanged();
    }

}
