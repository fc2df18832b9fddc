/*
 * Provides a bottom sheet for reporting a submission's progress: a title, a message and either a
 * progress bar or a result icon. Callers show the fragment and then drive it through the setters,
 * since the views are looked up only in onCreateDialog and stay null until then; the state methods
 * switch between the progress bar and an error, success or warning drawable.
 */
package org.cyririo.pardakhtyar.BottomSheet;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import org.cyririo.pardakhtyar.R;

public class BtsSubmit extends BottomSheetDialogFragment {

    /**
     * Public view references filled in onCreateDialog; calling any setter before that throws
     * NullPointerException.
     */
    public BottomSheetDialog BtsDialog;
    public ImageView ImgBts;
    public TextView TxtMessage, TxtBtsTitle;
    public ProgressBar PrgLoading;

    public int source = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BtsDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.bottomsheet_submit, null);
        BtsDialog.setContentView(view);
        TxtBtsTitle = view.findViewById(R.id.txt_btsSubmit_title);
        ImgBts = view.findViewById(R.id.img_btsSubmit);
        PrgLoading = view.findViewById(R.id.prgBar_btsSubmit_loading);
        TxtMessage = view.findViewById(R.id.txt_btsSubmit_message);
        return BtsDialog;
    }

    public void setBtsTitle(String Message) {
        TxtBtsTitle.setText(Message);
    }

    public void setBtsMessage(String Message) {
        TxtMessage.setText(Message);
    }

    /**
     * Hides the icon without clearing it, so a later result state swaps the drawable and shows it
     * again.
     */
    public void setStateLoading() {
        ImgBts.setVisibility(View.INVISIBLE);
        PrgLoading.setVisibility(View.VISIBLE);
    }

    public void setStateError() {
        PrgLoading.setVisibility(View.INVISIBLE);
        // getResources needs the fragment to be attached, so the result states work only while it
        // is added.
        ImgBts.setImageDrawable(getResources().getDrawable(R.drawable.error));
        ImgBts.setVisibility(View.VISIBLE);
    }

    public void setStateSuccess() {
        PrgLoading.setVisibility(View.INVISIBLE);
        ImgBts.setImageDrawable(getResources().getDrawable(R.drawable.tick));
        ImgBts.setVisibility(View.VISIBLE);
    }

    public void setStateWarning() {
        PrgLoading.setVisibility(View.INVISIBLE);
        ImgBts.setImageDrawable(getResources().getDrawable(R.drawable.warning));
        ImgBts.setVisibility(View.VISIBLE);
    }
}
