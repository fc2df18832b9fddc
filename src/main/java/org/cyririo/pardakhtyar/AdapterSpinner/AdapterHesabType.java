/*
 * Feeds a spinner from HesabListViewModel objects, showing each one's HesabTypeName in both the
 * closed view and the drop-down via getCustomView. The selected id is kept in selectedItemId and
 * written to the default shared preferences under "VselectedItemId" each time the adapter is
 * refreshed, which setSelectedItemId triggers.
 */
package org.cyririo.pardakhtyar.AdapterSpinner;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.Model.HesabListViewModel;
import org.cyririo.pardakhtyar.R;

public class AdapterHesabType extends ArrayAdapter {

    /**
     * Static, so each new instance replaces the list seen by every other instance and by outside
     * readers with its own constructor argument.
     */
    public static ArrayList<HesabListViewModel> items = new ArrayList<HesabListViewModel>();
    /**
     * Also static; the most recent constructor's context decides which default preferences every
     * instance writes to.
     */
    private static SharedPreferences preferences;
    /**
     * -1 until setSelectedItemId is called, and that is the value stored if the adapter is
     * refreshed first.
     */
    private int selectedItemId = -1;

    public AdapterHesabType(Context context, int textViewResourceId, ArrayList<HesabListViewModel> objects) {
        super(context, textViewResourceId, objects);
        items = objects;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        final View myView = Master.LAYOUT_INFLATER.inflate(R.layout.spinner_item, parent, false);

        final TextView txt = myView.findViewById(R.id.txt_spinner_item_itemTitle);

        txt.setTypeface(Master.MAIN_FONT_LIGHT);

        HesabListViewModel item = (HesabListViewModel) getItem(position);

        // A null list entry gives a null item; the row then keeps the layout's own text.
        if (item != null) {
            txt.setText(item.HesabTypeName);
        }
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
        preferences.edit().putInt("VselectedItemId", selectedItemId).apply();
    }

    public int getSelectedItemId() {
        return selectedItemId;
    }

    public void setSelectedItemId(int selectedItemId) {
        this.selectedItemId = selectedItemId;
        notifyDataSetChanged();
    }


}
