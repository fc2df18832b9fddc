/*
 * Binds a list of bill models to rows of list_item_a_myghabz and opens the detail screen for a
 * tapped row. Each row shows the bill's state, payer, amount, phone numbers and address. The
 * adapter keeps the caller's list by reference, so the list given to the constructor or setItems
 * is what getItemCount and onBindViewHolder read. Every bind rewrites each text and the pay
 * layouts' visibility, so a recycled row carries nothing over from its previous item.
 */
package org.cyririo.pardakhtyar.AdapterRecyclerView;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.cyririo.pardakhtyar.Activiy.GhabzDetailActivity;
import org.cyririo.pardakhtyar.Activiy.MyGhabzActivity;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.Model.GhabzListVeiwModel;
import org.cyririo.pardakhtyar.R;

public class AdapterGhabzList extends RecyclerView.Adapter<AdapterGhabzList.ViewHolder> {

    private ArrayList<GhabzListVeiwModel> GhabzList = new ArrayList<>();
    public Context context;

    public AdapterGhabzList(ArrayList<GhabzListVeiwModel> list) {
        GhabzList = list;
    }

    /**
     * Only swaps the list reference and does not notify the RecyclerView, so the caller must call
     * a notify method afterward or the rows keep showing the old data.
     */
    public void setItems(ArrayList<GhabzListVeiwModel> list) {
        GhabzList = list;
    }

    @Override
    public AdapterGhabzList.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_a_myghabz, parent, false);
        return new AdapterGhabzList.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterGhabzList.ViewHolder holder, int position) {
        final GhabzListVeiwModel ghabz = GhabzList.get(position);

        // Set TextViews
        holder.TxtGhabzStateName.setText(ghabz.GhabzStateName);
        holder.TxtEhdakonandeh.setText(ghabz.Ehdakonandeh);
        // The numeric Amount becomes a string, then Lib.formatAmount and Lib.persianNumber are
        // applied in that order.
        holder.TxtAmount.setText(Lib.persianNumber(Lib.formatAmount(String.valueOf(ghabz.Amount))));

        // Mobile and Tell share one TextView. Both present gives "mobile, tell", one present gives
        // just that one, and neither gives empty text; for example, Mobile "0912" with Tell "null"
        // shows only the mobile.
        if (ghabz.Mobile != null && !ghabz.Mobile.isEmpty()) {
            if (ghabz.Tell != null && !ghabz.Tell.isEmpty() && !ghabz.Tell.equals("null")) {
                holder.TxtMobile.setText(Lib.persianNumber(ghabz.Mobile) + ", " + Lib.persianNumber(ghabz.Tell));
            } else {
                holder.TxtMobile.setText(Lib.persianNumber(ghabz.Mobile));
            }
        } else {
            // Both branches screen out the literal text "null" in Tell.
            if (ghabz.Tell != null && !ghabz.Tell.isEmpty() && !ghabz.Tell.equals("null")) {
                holder.TxtMobile.setText(Lib.persianNumber(ghabz.Tell));
            } else {
                holder.TxtMobile.setText("");
            }
        }

        // A null or empty address clears the text so a recycled row shows no stale address.
        if (ghabz.Address != null && !ghabz.Address.isEmpty()) {
            holder.TxtAddress.setText(Lib.persianNumber(ghabz.Address));
        } else {
            holder.TxtAddress.setText("");
        }

        // Both pay layouts are hidden on every bind.
        holder.LayoutPayGhabz.setVisibility(View.INVISIBLE);
        holder.LayoutGroupPay.setVisibility(View.INVISIBLE);

        holder.LayoutGhabzDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Master.MASTER_CONTEXT, GhabzDetailActivity.class);
                // The listener is replaced on every bind, so a tap always sends the GhabzId of the
                // item last bound to this holder, under the extra key "EshterakGhabzId".
                intent.putExtra("EshterakGhabzId", ghabz.GhabzId);
                // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a context
                // that is not an Activity, and Master.MASTER_CONTEXT is used here instead of the
                // row's view context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The static flag is raised before the activity starts, so any check of it in
                // MyGhabzActivity already sees true.
                MyGhabzActivity.GoingToGhabzDetailActivity = true;
                Master.MASTER_CONTEXT.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return GhabzList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout MainLayout, LayoutGhabzDetail, LayoutGroupPay, LayoutPayGhabz;
        TextView TxtMonthTypeName, TxtGhabzTypeName, TxtGhabzStateName, TxtEhdakonandeh,
                TxtAmount, TxtMobile, TxtAddress;

        public ViewHolder(View view) {
            super(view);
            MainLayout = view.findViewById(R.id.layout_list_item_a_myGhabz_main);

            TxtGhabzStateName = view.findViewById(R.id.txt_ghabzStateName);
            TxtEhdakonandeh = view.findViewById(R.id.txt_ehdakonandeh);
            TxtAmount = view.findViewById(R.id.txt_ghabzAmount);
            TxtMobile = view.findViewById(R.id.txt_mobile);
            TxtAddress = view.findViewById(R.id.txt_address);

            LayoutGhabzDetail = view.findViewById(R.id.layout_lItem_ghabzDetail);
            LayoutPayGhabz = view.findViewById(R.id.layout_lItem_payGhabz);
            LayoutGroupPay = view.findViewById(R.id.layout_lItem_groupPay);
        }
    }
}
