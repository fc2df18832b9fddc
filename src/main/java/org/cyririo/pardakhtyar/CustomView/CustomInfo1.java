/*
 * Shows one value on a flipping card. setNumber and clearNumber each rotate the inner layout about
 * its X axis and swap the cover picture and the text halfway through. getValue reads back whatever
 * text is showing at that moment. The two flip methods build the same two-step animation and
 * differ only in the drawable and text applied at the midpoint, so the shown content changes 175
 * ms after the call, not at once.
 */
package org.cyririo.pardakhtyar.CustomView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.R;

public class CustomInfo1 extends RelativeLayout {

    /**
     * Root of the inflated layout; the flip animations rotate this child view, not the CustomInfo1
     * itself.
     */
    private RelativeLayout mainLayout;
    private TextView txtNumber;
    private ImageView imgCover;

    public CustomInfo1(Context context) {
        super(context);
        initialize();
    }

    public CustomInfo1(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Both constructors route here; inflating with attachToRoot true adds the layout as a child of
     * this view, so the findViewById calls that follow resolve against it.
     */
    private void initialize() {
        Master.LAYOUT_INFLATER.inflate(R.layout.custom_info_1, this, true);

        mainLayout = findViewById(R.id.layout_custom_info_1_main);
        txtNumber = findViewById(R.id.txt_custom_info_1_number);
        imgCover = findViewById(R.id.img_custom_info_1_cover);
    }

    public void setNumber(final String Number) {

        // The first half turns from 180 to 270 degrees, where the card is edge-on, and the second
        // from 270 to 360; at 175 ms each the whole flip takes 350 ms.
        ObjectAnimator objAnimator1 = ObjectAnimator.ofFloat(mainLayout, "RotationX", 180f, 270f).setDuration(175);
        ObjectAnimator objAnimator2 = ObjectAnimator.ofFloat(mainLayout, "RotationX", 270f, 360f).setDuration(175);
        objAnimator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                imgCover.setImageDrawable(getResources().getDrawable(R.drawable.custom_background_5));
                txtNumber.setText(Lib.persianNumber(Number));
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(objAnimator1, objAnimator2);
        set.start();
    }

    /**
     * Same 350 ms flip as setNumber, but at the midpoint it applies the other cover drawable and
     * empties the text, after which getValue returns an empty string.
     */
    public void clearNumber() {

        ObjectAnimator objAnimator1 = ObjectAnimator.ofFloat(mainLayout, "RotationX", 180f, 270f).setDuration(175);
        ObjectAnimator objAnimator2 = ObjectAnimator.ofFloat(mainLayout, "RotationX", 270f, 360f).setDuration(175);
        objAnimator1.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                imgCover.setImageDrawable(getResources().getDrawable(R.drawable.custom_background_4));
                txtNumber.setText("");
            }
        });

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(objAnimator1, objAnimator2);
        set.start();
    }

    /**
     * Returns the text as displayed, which after setNumber is the string Lib.persianNumber
     * produced, not necessarily the argument that was passed in.
     */
    public String getValue() {
        return txtNumber.getText().toString();
    }

}
