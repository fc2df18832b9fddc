/*
 * Wraps an icon and a single text field inflated from a layout, exposing both as public fields.
 * getText, setText and initProperties act as shortcuts onto that field and icon.
 */
package org.cyririo.pardakhtyar.CustomView;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.R;

public class CustomInput1 extends LinearLayout {

    public ImageView ImgIcon;
    public EditText EdtInput;

    public CustomInput1(Context context) {
        super(context);
        initialize();
    }

    public CustomInput1(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Called from both constructors; the children exist only after the inflate call, so it must
     * come before the id lookups.
     */
    private void initialize() {
        Master.LAYOUT_INFLATER.inflate(R.layout.custom_input_1, this, true);

        EdtInput = findViewById(R.id.edt_custom_input_1_input);
        ImgIcon = findViewById(R.id.img_custom_input_1_icon);

    }

    public String getText() {
        return EdtInput.getText().toString();
    }

    public void setText(String Text) {
        EdtInput.setText(Text);
    }

    /**
     * Applies one color to both the typed text and the hint, so the two can differ only through
     * later direct use of EdtInput.
     */
    public void initProperties(String hint, int inputColor, Drawable Icon) {
        EdtInput.setHint(hint);
        EdtInput.setTextColor(inputColor);
        EdtInput.setHintTextColor(inputColor);
        ImgIcon.setImageDrawable(Icon);
    }


}
