/*
 * Renders PostNameViewModel entries in a spinner by showing each entry's PostNameText, inflating a
 * new spinner_item row with the light font for both the closed view and the drop-down list.
 */
package org.cyririo.pardakhtyar.AdapterSpinner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.Model.PostNameViewModel;
import org.cyririo.pardakhtyar.R;

public class AdapterPostName extends ArrayAdapter {

    /**
     * Replaced in the constructor by the caller's list, the same list the superclass holds.
     */
    private ArrayList<PostNameViewModel> items = new ArrayList<>();

    public AdapterPostName(Context context, int textViewResourceId, ArrayList<PostNameViewModel> objects) {
        super(context, textViewResourceId, objects);
        items = objects;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        final View myView = Master.LAYOUT_INFLATER.inflate(R.layout.spinner_item, parent, false);
        final TextView txt = myView.findViewById(R.id.txt_spinner_item_itemTitle);
        txt.setTypeface(Master.MAIN_FONT_LIGHT);
        // Reads the field list directly rather than through getItem, so the position must lie
        // inside that list's bounds.
        txt.setText(items.get(position).PostNameText);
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
}
