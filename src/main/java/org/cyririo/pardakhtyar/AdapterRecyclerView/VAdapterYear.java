/*
 * Supplies year strings to a second spinner with the same custom row, keeping its selection under
 * the "VLastYearSelected" key. The closed view and the drop-down rows both come from
 * getCustomView. Setting the selected value triggers notifyDataSetChanged, which writes the value
 * to shared preferences.
 */
package org.cyririo.pardakhtyar.AdapterRecyclerView;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.R;

public class VAdapterYear extends ArrayAdapter {

    private ArrayList<String> spinnerItems;
    private int selectedValue;

    SharedPreferences preferences = Master.PREFERENCES;


    public VAdapterYear(Context context, int resource, ArrayList<String> items) {
        super(context, resource, items);
        spinnerItems = items;
    }

    /**
     * Inflates a fresh spinner_item on every call instead of reusing convertView. The label gets
     * Master.MAIN_FONT_LIGHT and the string at position.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        View view = Master.LAYOUT_INFLATER.inflate(R.layout.spinner_item, parent, false);
        TextView label = view.findViewById(R.id.txt_spinner_item_itemTitle);
        label.setTypeface(Master.MAIN_FONT_LIGHT);
        label.setText(spinnerItems.get(position));

        return view;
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

        // Every notify writes the current selectedValue, including notifies that ArrayAdapter
        // raises itself after add or clear; before setSelectedValue runs, that value is 0. apply
        // writes to disk later, but the in-memory value read back by the log is already updated.
        preferences.edit().putInt("VLastYearSelected", selectedValue).apply();
        Log.i("VLastYearSelected", String.valueOf(preferences.getInt("VLastYearSelected", 0)));
    }

    public void setSelectedValue(int selectedValue) {
        this.selectedValue = selectedValue;
        // Logs the "VselectedYear" string preference, falling back to the new value when that key
        // is absent.
        Log.i("devlog22", preferences.getString("VselectedYear", String.valueOf(selectedValue)));

        notifyDataSetChanged();
    }
}
