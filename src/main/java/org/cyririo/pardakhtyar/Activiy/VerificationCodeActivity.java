/*
 * Runs a five-box screen for entering a one-time code and checks that code against a server. Digit
 * keys fill the boxes in order through setNumber, and a clear key steps back one box;
 * numberCounter is the shared cursor both use. After the fifth digit, CheckOTP_URL posts the code,
 * saves the parsed success reply to preferences and Master, and opens MainActivity as a fresh
 * task. A 60-second CountDownTimer starts in onCreate and keeps the resend button disabled. The
 * resend button requests a new code and restarts the timer. setFocus grows the Space under the
 * current box with increaseHeight and shrinks the one it leaves with decreaseHeight.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.cyririo.pardakhtyar.CustomView.CustomInfo1;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.PicDownloader;
import org.cyririo.pardakhtyar.R;
import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeActivity extends AppCompatActivity
{
    private String OTP;
    /**
     * Built once in onCreate. It is started there and on each resend, and cancelled in onDestroy.
     */
    private CountDownTimer countDownTimer;
    private LinearLayout mainLayout;
    private TextView txtDigit0,txtDigit1,txtDigit2,txtDigit3,txtDigit4,txtDigit5,txtDigit6,txtDigit7,txtDigit8;
    private TextView txtDigit9,txtClear;
    private Space spaceNumber1,spaceNumber2,spaceNumber3,spaceNumber4,spaceNumber5;
    private CustomInfo1 cINumber1,cINumber2,cINumber3,cINumber4,cINumber5;
    /**
     * One-based index of the box the next digit goes into, kept between 1 and 5 by setNumber and
     * the clear key. It does not move past 5, so after the fifth digit it still points at box 5.
     */
    private int numberCounter = 1;
    private String mobile;
    /**
     * Every digit listener and the clear listener do nothing unless this is true.
     */
    private boolean keyboardEnabled = true;
    private boolean inEnter = true;
    private TextView txtCountDown,txtInfo;
    private Button BtnResendCode;
    private ImageView imgLock;
    /**
     * Filled from the resend reply and again from a successful verification reply; only the
     * verification path writes them to preferences.
     */
    private String MamorId,MamorFullName,MamorMobile,UserId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_code);

        // Image stored under the key "white"; when there is none, imgLock is never looked up and
        // the layout's own image stays.
        Bitmap bitmap = PicDownloader.getImageFromSharedPreferences(this,"white");
        if (bitmap != null)
        {
            imgLock = findViewById(R.id.img_a_verificationCode_lock);
            imgLock.setImageBitmap(bitmap);
        }

        mainLayout = findViewById(R.id.layout_a_verificationCode_main);

        cINumber1 = findViewById(R.id.customInfo1_a_verificationCode_number1);
        cINumber2 = findViewById(R.id.customInfo1_a_verificationCode_number2);
        cINumber3 = findViewById(R.id.customInfo1_a_verificationCode_number3);
        cINumber4 = findViewById(R.id.customInfo1_a_verificationCode_number4);
        cINumber5 = findViewById(R.id.customInfo1_a_verificationCode_number5);

        txtDigit0 = findViewById(R.id.txt_a_verificationCode_digit0);
        txtDigit1 = findViewById(R.id.txt_a_verificationCode_digit1);
        txtDigit2 = findViewById(R.id.txt_a_verificationCode_digit2);
        txtDigit3 = findViewById(R.id.txt_a_verificationCode_digit3);
        txtDigit4 = findViewById(R.id.txt_a_verificationCode_digit4);
        txtDigit5 = findViewById(R.id.txt_a_verificationCode_digit5);
        txtDigit6 = findViewById(R.id.txt_a_verificationCode_digit6);
        txtDigit7 = findViewById(R.id.txt_a_verificationCode_digit7);
        txtDigit8 = findViewById(R.id.txt_a_verificationCode_digit8);
        txtDigit9 = findViewById(R.id.txt_a_verificationCode_digit9);

        spaceNumber1 = findViewById(R.id.space_a_verificationCode_number1);
        spaceNumber2 = findViewById(R.id.space_a_verificationCode_number2);
        spaceNumber3 = findViewById(R.id.space_a_verificationCode_number3);
        spaceNumber4 = findViewById(R.id.space_a_verificationCode_number4);
        spaceNumber5 = findViewById(R.id.space_a_verificationCode_number5);

        txtClear = findViewById(R.id.txt_a_verificationCode_clear);
        txtCountDown = findViewById(R.id.txt_a_verificationCode_countDown);
        txtInfo = findViewById(R.id.txt_a_verificationCode_info);
        BtnResendCode = findViewById(R.id.btn_a_verificationCode_reSendCode);

        // An empty value means no colour was saved, so the layout background is kept. Any other
        // value goes to Color.parseColor, which throws IllegalArgumentException if it cannot parse
        // the text.
        String colorStr = Master.PREFERENCES.getString("color","");
        if (!colorStr.equals(""))
            mainLayout.setBackgroundColor(Color.parseColor(colorStr));

        Lib.setLightFont(mainLayout);

        // The keys show Persian digit characters, but each listener below passes the ASCII digit
        // string to setNumber.
        txtDigit0.setText("۰");
        txtDigit1.setText("۱");
        txtDigit2.setText("۲");
        txtDigit3.setText("۳");
        txtDigit4.setText("۴");
        txtDigit5.setText("۵");
        txtDigit6.setText("۶");
        txtDigit7.setText("۷");
        txtDigit8.setText("۸");
        txtDigit9.setText("۹");

        // Counts down 60000 ms in 1000 ms steps; each tick shows the remaining milliseconds
        // divided by 1000 with integer division, so 42700 ms remaining shows 42.
        countDownTimer = new CountDownTimer(60000,1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                String s = "زمان باقیمانده: " + (millisUntilFinished/1000) + " ثانیه";
                txtCountDown.setText(Lib.persianNumber(s));
            }

            @Override
            public void onFinish()
            {
                // When time runs out the button is enabled, and the countdown and info labels fade
                // out over 350 ms. The button fades in 400 ms later, once those fades have
                // finished.
                BtnResendCode.setEnabled(true);
                ObjectAnimator.ofFloat(txtCountDown,"Alpha",1f,0f).setDuration(350).start();
                ObjectAnimator.ofFloat(txtInfo,"Alpha",1f,0f).setDuration(350).start();

                Master.HANDLER.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ObjectAnimator.ofFloat(BtnResendCode,"Alpha",0f,1f).setDuration(350).start();
                    }
                },400);
            }
        };

        // ارسال مجدد کد تایید
        BtnResendCode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a network only an error message is shown; the button stays enabled and
                // the timer is not restarted.
                if (Lib.isNetworkReachable(VerificationCodeActivity.this))
                {
                    // Disabled until the new countdown finishes, so the timer is not started twice
                    BtnResendCode.setEnabled(false);
                    ObjectAnimator.ofFloat(BtnResendCode, "Alpha", 1f, 0f).setDuration(350).start();

                    // Runs at 400 ms, after the button's 350 ms fade-out. It resets the label to
                    // the full 60 seconds until the timer's own ticks replace it, then fades both
                    // labels back in.
                    Master.HANDLER.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String text = "زمان باقیمانده : 60 ثانیه";
                            txtCountDown.setText(text);
                            ObjectAnimator.ofFloat(txtCountDown, "Alpha", 0f, 1f).setDuration(350).start();
                            ObjectAnimator.ofFloat(txtInfo, "Alpha", 0f, 1f).setDuration(350).start();
                        }
                    }, 400);

                    // Runs at 750 ms, the moment the 400 ms delay plus the 350 ms fade-in ends, so
                    // the timer starts once the labels are fully shown.
                    Master.HANDLER.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            countDownTimer.start();

                            // The mobile number travels as a query parameter on a POST with no
                            // body. It comes from the MOBILE extra, read later in onCreate but
                            // before any click can happen; if that extra was absent, string
                            // concatenation inserts the text null.
                            String url = Master.LOGIN_URL() + "?mobile=" + mobile;

                            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
                            {
                                @Override
                                public void onResponse(String response)
                                {
                                    // An empty reply is ignored and shows nothing.
                                    if (!response.isEmpty())
                                    {
                                        // A reply of 0 in quotes means failure. Any other reply
                                        // has its quotes stripped and is split on commas; for
                                        // example "5,X,Y,9" sets MamorId 5, MamorFullName X,
                                        // MamorMobile Y and UserId 9.
                                        if (response.equals("\"0\""))
                                        {
                                            Lib.bottomErrorMessage(mainLayout,"در روند عملیات خطایی پیش آمده است"
                                                    + "\n" + "لطفا بعدا اقدام نمایید");
                                        }
                                        else
                                        {
                                            String s = response.replace("\"", "");

                                            String[] fields = s.split(",");

                                            // A reply with fewer than four comma-separated fields
                                            // throws ArrayIndexOutOfBoundsException inside this
                                            // listener.
                                            MamorId = fields[0];
                                            MamorFullName = fields[1];
                                            MamorMobile = fields[2];
                                            UserId = fields[3];
                                        }
                                    }
                                }
                            }, new Response.ErrorListener()
                            {
                                @Override
                                public void onErrorResponse(VolleyError error)
                                {
                                    Lib.bottomErrorMessage(mainLayout,"در روند عملیات خطایی پیش آمده است"
                                            + "\n" + "لطفا بعدا اقدام نمایید");
                                    error.printStackTrace();
                                }
                            });
                            // 60-second timeout and zero retries, so a slow reply reaches the
                            // error listener once instead of the request being sent again.
                            request.setRetryPolicy(new DefaultRetryPolicy(60000, 0,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            Master.REQUEST_QUEUE.add(request);
                        }
                    }, 750);
                }
                else
                {
                    Lib.bottomErrorMessage(mainLayout,"خطا در برقراری ارتباط با اینترنت");
                }
            }
        });

        // The first code is taken as already sent, so the countdown starts at once rather than
        // waiting for a resend, with the resend button disabled until it finishes.
        BtnResendCode.setEnabled(false);
        countDownTimer.start();

        // Sets the first highlight after 400 ms; numberCounter is still 1 here, so setFocus(false)
        // only grows the Space under box 1.
        Master.HANDLER.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                setFocus(false);
            }
        },400);

        txtDigit0.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (keyboardEnabled)
                    setNumber("0");
            }
        });

        txtDigit1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (keyboardEnabled)
                    setNumber("1");
            }
        });

        txtDigit2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (keyboardEnabled)
                    setNumber("2");
            }
        });

        txtDigit3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (keyboardEnabled)
                    setNumber("3");
            }
        });

        txtDigit4.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (keyboardEnabled)
                    setNumber("4");
            }
        });

        txtDigit5.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (keyboardEnabled)
                    setNumber("5");
            }
        });

        txtDigit6.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (keyboardEnabled)
                    setNumber("6");
            }
        });

        txtDigit7.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (keyboardEnabled)
                    setNumber("7");
            }
        });

        txtDigit8.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (keyboardEnabled)
                    setNumber("8");
            }
        });

        txtDigit9.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (keyboardEnabled)
                    setNumber("9");
            }
        });

        // The MOBILE extra is optional here; without it mobile stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("MOBILE"))
            {
                mobile = bundle.getString("MOBILE");
            }
        }

        txtClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (keyboardEnabled)
                {
                    // Clear steps back to the last filled box and empties it. For counters 2 to 4
                    // the counter drops by one; for example, after three digits the counter is 4,
                    // so it becomes 3 and box 3 is emptied. At 1 nothing is filled, and box 1 is
                    // just emptied again.
                    switch (numberCounter)
                    {
                        case 1:
                            numberCounter = 1;
                            cINumber1.clearNumber();
                            setFocus(true);
                            break;

                        case 2:
                            numberCounter = 1;
                            cINumber1.clearNumber();
                            setFocus(true);
                            break;

                        case 3:
                            numberCounter = 2;
                            cINumber2.clearNumber();
                            setFocus(true);
                            break;

                        case 4:
                            numberCounter = 3;
                            cINumber3.clearNumber();
                            setFocus(true);
                            break;

                        // Counter 5 is ambiguous because it does not advance past 5. If box 5 is
                        // empty, only four digits were typed, so the cursor steps back to box 4.
                        // Otherwise all five are filled, and only box 5 is emptied while the
                        // counter stays at 5.
                        case 5:
                            if (cINumber5.getValue().isEmpty())
                            {
                                numberCounter = 4;
                                cINumber4.clearNumber();
                                setFocus(true);
                            }
                            else
                            {
                                cINumber5.clearNumber();
                                setFocus(true);
                            }
                            break;
                    }
                }
            }
        });
    }

    /**
     * Moves the grown Space to the current box. isClear gives the direction: false after moving
     * forward, so the Space of box n-1 shrinks; true after stepping back, so the Space of box n+1
     * shrinks. For example, counter 3 after a clear shrinks Space 4 and grows Space 3.
     */
    private void setFocus(boolean isClear)
    {
        switch (numberCounter)
        {
            // Box 1 has no box before it, so moving forward only grows its Space; after a clear,
            // Space 2 shrinks.
            case 1:
                increaseHeight(spaceNumber1);
                inEnter = isClear;
                if (isClear)
                    decreaseHeight(spaceNumber2);
                else
                    inEnter = false;
                break;

            case 2:
                if (isClear)
                    decreaseHeight(spaceNumber3);
                else
                    decreaseHeight(spaceNumber1);

                increaseHeight(spaceNumber2);
                break;

            case 3:
                if (isClear)
                    decreaseHeight(spaceNumber4);
                else
                    decreaseHeight(spaceNumber2);

                increaseHeight(spaceNumber3);
                break;

            case 4:
                if (isClear)
                    decreaseHeight(spaceNumber5);
                else
                    decreaseHeight(spaceNumber3);

                increaseHeight(spaceNumber4);
                break;

            // Box 5 has no box after it, so a clear only grows Space 5. This brings it back after
            // the submit step in setNumber has shrunk it.
            case 5:
                if (!isClear)
                    decreaseHeight(spaceNumber4);

                increaseHeight(spaceNumber5);
                break;
        }
    }

    /**
     * Writes the digit into the box at numberCounter, advances the counter for boxes 1 to 4, and
     * calls setFocus(false) to move the highlight forward.
     */
    private void setNumber(String digit)
    {
        switch (numberCounter)
        {
            case 1:
                cINumber1.setNumber(digit);
                numberCounter++;
                setFocus(false);
                break;

            case 2:
                cINumber2.setNumber(digit);
                numberCounter++;
                setFocus(false);
                break;

            case 3:
                cINumber3.setNumber(digit);
                numberCounter++;
                setFocus(false);
                break;

            case 4:
                cINumber4.setNumber(digit);
                numberCounter++;
                setFocus(false);
                break;

            // The counter stays at 5, so setFocus(false) shrinks Space 4 and grows Space 5 again.
            // After 300 ms Space 5 shrinks, and the five box values are joined in box order; boxes
            // holding 1, 2, 3, 4, 5 give "12345", which is sent for checking.
            case 5:
                cINumber5.setNumber(digit);
                setFocus(false);

                Master.HANDLER.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        decreaseHeight(spaceNumber5);
                        String OTP = cINumber1.getValue() + cINumber2.getValue() + cINumber3.getValue()
                                + cINumber4.getValue() + cINumber5.getValue();
                        OTP = Lib.englishNumber(OTP);

                        CheckOTP_URL(OTP);
                    }
                },300);
                break;
        }
    }

    /**
     * Posts the mobile number and the typed code as a JSON body to Master.Verification_URL(). The
     * reply is a quoted string: its quotes are stripped, then it is compared with two error words,
     * and any other non-empty text is treated as success.
     */
    private void CheckOTP_URL(String randomCode)
    {
        String url = Master.Verification_URL();

        JSONObject params = new JSONObject();
        try
        {
            params.put("Mobile", Lib.englishNumber(mobile));
            params.put("RandomCode", randomCode);

            final String requestBody = params.toString();

            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    // A null or empty reply means the code was rejected, shown as a short toast.
                    if (response != null && response.length() > 0)
                    {
                        String res = response.replace("\"","");
                        if (res.equals("EXCEPTION"))
                            Toast.makeText(VerificationCodeActivity.this,"در روند عملیات خطایی رخ داد",Toast.LENGTH_LONG).show();
                        else if (res.equals("MAMOR_NOT_FOUND"))
                            Toast.makeText(VerificationCodeActivity.this,"شخصی با این تلفن همراه یافت نشد",Toast.LENGTH_LONG).show();
                        else
                        {
                            // A success reply is "id,name,mobile,userId,accessToken,refreshToken",
                            // with spaces trimmed. Fewer than six fields throws here, before
                            // anything is saved.
                            String[] array = res.split(",");
                            // Edits are gathered on one editor and written together by apply() at
                            // the end of this branch.
                            SharedPreferences.Editor editor =  Master.PREFERENCES.edit();

                            MamorId = array[0].trim();
                            MamorFullName = array[1].trim();
                            MamorMobile = array[2].trim();
                            UserId = array[3].trim();

                            // Only MAMOR_ID is passed through Lib.englishNumber; the other values
                            // are stored as trimmed from the reply.
                            editor.putString("MAMOR_ID",Lib.englishNumber(MamorId));
                            editor.putString("MAMOR_FULL_NAME",MamorFullName);
                            editor.putString("MAMOR_MOBILE",MamorMobile);
                            editor.putString("MAMOR_USER_ID",UserId);
                            // The fifth and sixth fields are the tokens OkHttpNetwork sends
                            Master.ACCESS_TOKEN = array[4].trim();
                            // The tokens are kept in the Master static fields as well as in
                            // preferences.
                            Master.REFRESH_TOKEN = array[5].trim();
                            editor.putString("ACCESS_TOKEN",Master.ACCESS_TOKEN);
                            editor.putString("REFRESH_TOKEN",Master.REFRESH_TOKEN);

                            editor.apply();

                            Log.i("TestDebug","MamorId: " + MamorId
                                    + ", MamorFullName: " + MamorFullName
                                    + ", MamorMobile: " + MamorMobile
                                    + ", UserId: " + UserId);

                            // NEW_TASK together with CLEAR_TASK clears the current task, so
                            // MainActivity becomes its root and Back cannot return here; finish()
                            // ends this activity.
                            Intent intent = new Intent(VerificationCodeActivity.this,MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }

                    else
                        Toast.makeText(VerificationCodeActivity.this,"کد فعالسازی واردشده اشتباه است",Toast.LENGTH_SHORT).show();
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    Toast.makeText(VerificationCodeActivity.this,"در روند عملیات خطایی رخ داد",Toast.LENGTH_LONG).show();
                }
            })
            {
                // These overrides make Volley send the JSON string as the body with a JSON content
                // type. Without them, StringRequest builds its body from getParams.
                @Override
                public String getBodyContentType() {return "application/json; charset=utf-8";}

                @Override
                public byte[] getBody() {return requestBody.getBytes();}
            };
            // 10-second timeout and zero retries for the check.
            request.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Master.REQUEST_QUEUE.add(request);
        }
        catch (JSONException e)
        {
            // Reached only if building the JSON body fails, before any request is queued.
            e.printStackTrace();
            Toast.makeText(this,"در روند عملیات خطایی رخ داد2",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Animates the Space height from 10 to 0 pixels over 350 ms, setting the layout params on each
     * frame so the layout is measured again. It always starts from 10, so a Space already at 0
     * jumps up and then shrinks.
     */
    private void decreaseHeight(Space space)
    {
        ValueAnimator animator = ValueAnimator.ofInt(10,0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = space.getLayoutParams();
                params.height = value;
                space.setLayoutParams(params);
            }
        });
        animator.setDuration(350);
        animator.start();
    }

    /**
     * Mirror of decreaseHeight: animates from 0 to 10 pixels over 350 ms, always starting at 0
     * whatever the current height.
     */
    private void increaseHeight(Space space)
    {
        ValueAnimator animator = ValueAnimator.ofInt(0,10);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = space.getLayoutParams();
                params.height = value;
                space.setLayoutParams(params);
            }
        });
        animator.setDuration(350);
        animator.start();
    }

    /**
     * Only calls the default Back behaviour.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling stops onTick and onFinish from updating this activity's views after it is
        // destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }
}
