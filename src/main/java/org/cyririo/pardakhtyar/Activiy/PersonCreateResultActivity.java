/*
 * Shows the result of creating a person. It reads the optional PersonId and PersonFullName extras
 * from the launching intent and shows the id with a label. Its button opens MainActivity. Back is
 * ignored, so that button is the way off this screen.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.R;

public class PersonCreateResultActivity extends AppCompatActivity {
    /**
     * Stays 0 when the intent has no PersonId extra, and 0 leaves the id text view as the layout
     * defines it.
     */
    public long PersonId = 0;
    public String PersonFullName;

    TextView TxtPersonId;
    Button BtnGoHome;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_create_result);

        TxtPersonId = findViewById(R.id.edt_personId);
        BtnGoHome = findViewById(R.id.btn_go_home);

        Bundle extras = getIntent().getExtras();
        // Either key may be missing, so each is read only when present and the field keeps its
        // default otherwise.
        if (extras != null) {
            if (extras.containsKey("PersonId")){
                PersonId = extras.getLong("PersonId");
            }
            if (extras.containsKey("PersonFullName")){
                PersonFullName = extras.getString("PersonFullName");
            }
        }

        if (PersonId != 0){
            // The id's decimal string, for example "125", passes through Lib.persianNumber before
            // it is appended to the label.
            TxtPersonId.setText("کد نیکوکار: " + Lib.persianNumber (String.valueOf(PersonId)));
        }

        BtnGoHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new MainActivity is started and this screen is finished, so Back from the main
                // screen does not return to it.
                Intent intent = new Intent(PersonCreateResultActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Overridden without calling super, so the system Back action does nothing here and the screen
     * can only be left through BtnGoHome.
     */
    @Override
    public void onBackPressed() {
        return;
    }
}
