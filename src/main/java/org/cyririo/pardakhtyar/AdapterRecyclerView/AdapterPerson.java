/*
 * Shows people as rows of list_item_person and, when built with source 2, hands a tapped person to
 * the screen that is picking one. Each bind fills fourteen TextViews, writing "-" for an optional
 * field that is empty or holds the literal text "null". A tap first offers the person to
 * PersonPicker.dispatch, falls back to writing GhabzEditActivity's static fields, and then
 * dismisses BtsSearchPerson's dialog. The list is held by reference, and setItems does not notify
 * the view.
 */
package org.cyririo.pardakhtyar.AdapterRecyclerView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.cyririo.pardakhtyar.Activiy.GhabzEditActivity;
import org.cyririo.pardakhtyar.BottomSheet.BtsSearchPerson;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Model.PersonListViewModel;
import org.cyririo.pardakhtyar.PersonPicker;
import org.cyririo.pardakhtyar.R;

public class AdapterPerson extends RecyclerView.Adapter<AdapterPerson.ViewHolder> {

    private ArrayList<PersonListViewModel> PersonList = new ArrayList<>();

    /**
     * Selects the click behaviour: only the value 2 gives rows a tap action, and any other value
     * leaves taps doing nothing.
     */
    private int Source;

    public AdapterPerson(ArrayList<PersonListViewModel> list , int source) {
        PersonList = list;
        Source=source;
    }

    /**
     * Replaces the list reference without notifying, so callers must trigger a refresh themselves.
     */
    public void setItems(ArrayList<PersonListViewModel> list) {
        PersonList = list;
    }

    @Override
    public AdapterPerson.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_person, parent, false);
        return new AdapterPerson.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AdapterPerson.ViewHolder holder, int position) {
        final PersonListViewModel person = PersonList.get(position);

        // Set TextViews
        holder.TxtPersonId.setText(Lib.persianNumber(String.valueOf(person.PersonId)));
        // Avoids a doubled space. "Ali " and "Rezaei" are joined with no separator into "Ali
        // Rezaei", while "Ali" and "Rezaei" get one space added between them. A name ending with a
        // space and a family starting with one keep both spaces, giving two.
        if (person.Name.endsWith(" ") || person.Family.startsWith(" ")){
            holder.TxtPersonFullName.setText(person.Name + person.Family); // Person Name And Family
        }else {
            holder.TxtPersonFullName.setText(person.Name + " " + person.Family); // Person Name And Family
        }

        // The text "null" is matched as well as the empty string, so a missing value that arrived
        // as that word also shows "-". Each field below follows the same rule. Every such field
        // must be a non-null string, since isEmpty is called on it directly.
        if (person.NationalCode.isEmpty() || person.NationalCode.equals("null")) {
            holder.TxtNationalCode.setText("-");
        } else {
            holder.TxtNationalCode.setText(person.NationalCode);
        }
        if (person.FatherName.isEmpty() || person.FatherName.equals("null")) {
            holder.TxtFatherName.setText("-");
        } else {
            holder.TxtFatherName.setText(person.FatherName);
        }
        if (person.Job.isEmpty() || person.Job.equals("null")) {
            holder.TxtJob.setText("-");
        } else {
            holder.TxtJob.setText(person.Job);
        }
        if (person.Tell.isEmpty() || person.Tell.equals("null")) {
            holder.TxtTell.setText("-");
        } else {
            holder.TxtTell.setText(person.Tell);
        }
        if (person.Mobile.isEmpty() || person.Mobile.equals("null")) {
            holder.TxtMobile.setText("-");
        } else {
            holder.TxtMobile.setText(person.Mobile);
        }
        if (person.Mobile2.isEmpty() || person.Mobile2.equals("null")) {
            holder.TxtMobile2.setText("-");
        } else {
            holder.TxtMobile2.setText(person.Mobile2);
        }
        if (person.HomeTell.isEmpty() || person.HomeTell.equals("null")) {
            holder.TxtHomeTell.setText("-");
        } else {
            holder.TxtHomeTell.setText(person.HomeTell);
        }
        if (person.OfficeTell.isEmpty() || person.OfficeTell.equals("null")) {
            holder.TxtOfficeTell.setText("-");
        } else {
            holder.TxtOfficeTell.setText(person.OfficeTell);
        }
        if (person.Fax.isEmpty() || person.Fax.equals("null")) {
            holder.TxtFax.setText("-");
        } else {
            holder.TxtFax.setText(person.Fax);
        }
        if (person.Address.isEmpty() || person.Address.equals("null")) {
            holder.TxtAddress.setText("-");
        } else {
            holder.TxtAddress.setText(person.Address);
        }
        if (person.HomeAddr.isEmpty() || person.HomeAddr.equals("null")) {
            holder.TxtHomeAddr.setText("-");
        } else {
            holder.TxtHomeAddr.setText(person.HomeAddr);
        }
        if (person.OfficeAddr.isEmpty() || person.OfficeAddr.equals("null")) {
            holder.TxtOfficeAddr.setText("-");
        } else {
            holder.TxtOfficeAddr.setText(person.OfficeAddr);
        }

        // Handle MainLAyout Click
        holder.MainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selected person goes to the registered PersonPicker target, or else into
                // static fields and a static TextView of GhabzEditActivity, so that screen must
                // already exist when a row is tapped.
                if (Source == 2) {
                    // Set the Selected Person to Ghabz
                    if (!PersonPicker.dispatch(person.PersonId, person.Name + " " + person.Family, person.Mobile)) {
                    GhabzEditActivity.PersonId = person.PersonId;
                    GhabzEditActivity.PersonFullName = person.Name + " " + person.Family;
                    GhabzEditActivity.TxtPersonFullName.setText(person.Name + " " + person.Family);
                    GhabzEditActivity.PersonMobile = person.Mobile;
                    GhabzEditActivity.Ehdakonandeh = person.Name + " " + person.Family;
                    }

                    // The dialog is closed on both paths, so BtsSearchPerson.Dialog must be
                    // non-null whenever a row in a source-2 list is tapped.
                    BtsSearchPerson.Dialog.dismiss();

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return PersonList.size();
    }

    /**
     * Holds the row's views, looked up once for each created holder, so binds only set text and
     * the listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout MainLayout;
        TextView TxtPersonId, TxtPersonFullName, TxtNationalCode,
                TxtFatherName, TxtJob, TxtTell, TxtMobile, TxtMobile2,
                TxtHomeTell, TxtOfficeTell, TxtFax, TxtAddress, TxtHomeAddr, TxtOfficeAddr;

        public ViewHolder(View view) {
            super(view);
            MainLayout = view.findViewById(R.id.layout_lItem_main);

            TxtPersonId = view.findViewById(R.id.txt_lItem_personId);
            TxtPersonFullName = view.findViewById(R.id.txt_lItem_personFullName);
            TxtNationalCode = view.findViewById(R.id.txt_lItem_nationalCode);
            TxtFatherName = view.findViewById(R.id.txt_lItem_fatherName);
            TxtJob = view.findViewById(R.id.txt_lItem_job);
            TxtTell = view.findViewById(R.id.txt_lItem_tell);
            TxtMobile = view.findViewById(R.id.txt_lItem_mobile);
            TxtMobile2 = view.findViewById(R.id.txt_lItem_mobile2);
            TxtHomeTell = view.findViewById(R.id.txt_lItem_homeTell);
            TxtOfficeTell = view.findViewById(R.id.txt_lItem_officeTell);
            TxtFax = view.findViewById(R.id.txt_lItem_fax);
            TxtAddress = view.findViewById(R.id.txt_lItem_address);
            TxtHomeAddr = view.findViewById(R.id.txt_lItem_homeAddr);
            TxtOfficeAddr = view.findViewById(R.id.txt_lItem_officeAddr);
        }
    }
}
