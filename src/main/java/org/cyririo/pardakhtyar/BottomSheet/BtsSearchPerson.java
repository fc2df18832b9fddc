/*
 * Presents a bottom sheet that searches people on the server and lists the results. onCreateDialog
 * inflates the layout, starts a search with the current query text right away, stretches the sheet
 * to screen height when it shows, and lets the search icon repeat the search.
 * Get_Persons_From_Server sends one Volley GET request, parses each JSON object into a
 * PersonListViewModel in PersonList, and hands that list with source to an AdapterPerson; failures
 * show a message instead. The most recently created dialog is kept in the static Dialog field.
 */
package org.cyririo.pardakhtyar.BottomSheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import org.cyririo.pardakhtyar.AdapterRecyclerView.AdapterPerson;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.Model.PersonListViewModel;
import org.cyririo.pardakhtyar.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BtsSearchPerson extends BottomSheetDialogFragment {

    /**
     * Static and overwritten by each onCreateDialog, so it refers to the last dialog created by
     * any instance.
     */
    public static Dialog Dialog;
    private ImageView ImgBtsSearchPerson;
    private EditText EdtSearchPerson;
    private RecyclerView RecyclerView;
    private TextView TxtMessage;
    private ProgressBar PrgLoading;
    /**
     * Accumulates parsed rows; only the search icon's handler empties it, so the first search
     * starts from this initially empty list.
     */
    private ArrayList<PersonListViewModel> PersonList = new ArrayList<>();

    /**
     * Passed unchanged to AdapterPerson when results arrive, so it must be set before a response
     * comes back.
     */
    public int source = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.bottomsheet_search_person, null);
        dialog.setContentView(view);

        EdtSearchPerson = view.findViewById(R.id.edt_bts_searchEshterak);
        ImgBtsSearchPerson = view.findViewById(R.id.img_bts_searchEshterak);
        RecyclerView = view.findViewById(R.id.recyclerView_bts_searchEshterak);
        PrgLoading = view.findViewById(R.id.prgBar_bts_searchEshterak_loading);
        TxtMessage = view.findViewById(R.id.txt_bts_searchEshterak_message);

        RecyclerView.setLayoutManager(new LinearLayoutManager(Master.MASTER_CONTEXT));
        RecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Searches at once with the field's current text, so the sheet opens already loading
        // results.
        Get_Persons_From_Server();

        // When shown, sets the sheet container's height to the display height in pixels and
        // expands it, so the list gets the whole screen instead of the collapsed peek height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int screenHeight = displayMetrics.heightPixels;

                // If the sheet has no layout params the height is left as it was, but the sheet is
                // still expanded.
                if (layoutParams != null) {
                    layoutParams.height = screenHeight;
                }

                bottomSheet.setLayoutParams(layoutParams);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        ImgBtsSearchPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is cleared here instead of inside the fetch, and the fetch cancels any
                // earlier search still unanswered, so each search replaces the old rows rather
                // than adding to them.
                PersonList.clear();
                RecyclerView.setAdapter(null);
                Get_Persons_From_Server();
            }
        });

        Dialog = dialog;
        return dialog;
    }


    /**
     * Resets the message and progress bar, then either reports no connection or sends the search;
     * results and errors arrive later on Volley's callbacks, which update the views in place.
     */
    private void Get_Persons_From_Server() {
        // Set Views For Normal State
        TxtMessage.setVisibility(View.INVISIBLE);
        PrgLoading.setVisibility(View.INVISIBLE);

        if (Lib.isNetworkReachable(Master.MASTER_CONTEXT)) {
            // Set Views For Loading State
            PrgLoading.setVisibility(View.VISIBLE);
            // Detaches the current list so old rows are not shown while the new search loads.
            RecyclerView.setAdapter(null);


            // The query text is URL-encoded so spaces and non-ASCII letters survive, and only page
            // 1 is requested; a query of ali reza gives ?searchQuery=ali%20reza&currentPage=1.
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                    Master.Search_Person_URL() +
                            "?searchQuery=" + Uri.encode(EdtSearchPerson.getText().toString()) +
                            "&currentPage=" + 1, null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray jsonArray) {

                            // An empty array only hides the progress bar; no message is shown and
                            // the list area stays empty.
                            if (jsonArray.length() != 0) {
                                try {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        // getLong and getString throw JSONException when a key is
                                        // missing, which sends the whole response to the error
                                        // branch below.
                                        long PersonId = jsonObject.getLong("PersonId");
                                        // Only Name, Family and NationalCode pass through
                                        // Lib.persianNumber; the other fields are stored as
                                        // received.
                                        String Name = Lib.persianNumber(jsonObject.getString("Name"));
                                        String Family = Lib.persianNumber(jsonObject.getString("Family"));
                                        String NationalCode = Lib.persianNumber(jsonObject.getString("NationalCode"));
                                        String FatherName = jsonObject.getString("FatherName");
                                        String Job = jsonObject.getString("Job");
                                        String Tell = jsonObject.getString("Tell");
                                        String Mobile = jsonObject.getString("Mobile");
                                        String Mobile2 = jsonObject.getString("Mobile2");
                                        String HomeTell = jsonObject.getString("HomeTell");
                                        String OfficeTell = jsonObject.getString("OfficeTell");
                                        String Fax = jsonObject.getString("Fax");
                                        String Address = jsonObject.getString("Address");
                                        String HomeAddr = jsonObject.getString("HomeAddr");
                                        String OfficeAddr = jsonObject.getString("OfficeAddr");


                                        PersonList.add(new PersonListViewModel(PersonId,
                                                Name, Family, NationalCode,
                                                FatherName, Job, Tell, Mobile,
                                                Mobile2, HomeTell, OfficeTell,
                                                Fax, Address, HomeAddr, OfficeAddr));
                                    }
                                    PrgLoading.setVisibility(View.INVISIBLE);
                                    // A new AdapterPerson is built over PersonList for each
                                    // response rather than updating an existing one.
                                    RecyclerView.setAdapter(new AdapterPerson(PersonList, source));
                                } catch (JSONException e) {
                                    // Set Views For Error State
                                    PrgLoading.setVisibility(View.INVISIBLE);
                                    TxtMessage.setText("خطایی رخ داد");
                                    TxtMessage.setVisibility(View.VISIBLE);
                                    e.printStackTrace();
                                }
                            } else PrgLoading.setVisibility(View.INVISIBLE);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Set Views For Error State
                    PrgLoading.setVisibility(View.INVISIBLE);
                    TxtMessage.setText("خطایی رخ داد");
                    TxtMessage.setVisibility(View.VISIBLE);
                    error.printStackTrace();
                }
            });
            Master.REQUEST_QUEUE.cancelAll(this);
            // The fragment is the tag, so cancelAll(this) just above matches only requests this
            // instance added.
            jsonArrayRequest.setTag(this);
            Master.REQUEST_QUEUE.add(jsonArrayRequest);

        } else {
            //connection Error Occurred
            TxtMessage.setText("خطا! اتصال اینترنت برقرار نیست");
            // GONE here, unlike INVISIBLE elsewhere, removes the progress bar from the layout
            // while the offline message shows.
            PrgLoading.setVisibility(View.GONE);
            TxtMessage.setVisibility(View.VISIBLE);
        }
    }
}
