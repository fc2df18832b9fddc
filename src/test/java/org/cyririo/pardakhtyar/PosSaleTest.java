/*
 * Robolectric tests of card sales through a PosTerminal stub and a signed-in BackendServer stub. A
 * bill is submitted, the screen goes to the background while the terminal answers, and the tests
 * check what the server stores and whether the receipt file is written. charge and pay drive
 * GhabzEditActivity through its static fields. Further cases cover a rebuilt screen, a
 * confirmation retried after it failed, a refused sale and a quick bill for a new payer.
 */
package org.cyririo.pardakhtyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.cyririo.pardakhtyar.Activiy.ForceGhabzEditActivity;
import org.cyririo.pardakhtyar.Activiy.GhabzEditActivity;
import org.cyririo.pardakhtyar.Activiy.GhabzPayMethodActivity;
import org.cyririo.pardakhtyar.stub.BackendServer;
import org.cyririo.pardakhtyar.stub.PosTerminal;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PosSaleTest {
    private BackendServer backend;
    /**
     * Receipt output file; setUp deletes it, so its existence proves the current test printed.
     */
    private final File receipt = new File(Environment.getExternalStorageDirectory(), "pic0.bmp");

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.signedIn();
        // the receipt header picture, as PicDownloader stores it after the licence
        PicDownloader.saveImageToSharedPreferences(RuntimeEnvironment.getApplication(), "print", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888));
        receipt.delete();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Brings the same screen back to the front after the terminal's answer.
     */
    static void pay(boolean approve) throws Exception {
        charge(approve).restart().resume();
    }

    /** A bill submitted on GhabzEditActivity, answered by the terminal while the screen is stopped. */
    static ActivityController<GhabzEditActivity> charge(boolean approve) throws Exception {
        ActivityController<GhabzEditActivity> controller = Robolectric.buildActivity(GhabzEditActivity.class).setup();
        GhabzEditActivity activity = controller.get();
        // Waits for the four account types before choosing position 2.
        TestBackend.waitFor(() -> GhabzEditActivity.HesabTypeSpinner.getCount() == 4);
        GhabzEditActivity.HesabTypeSpinner.setSelection(2);
        // The payer fields are static, so they are set directly instead of through the person
        // search.
        GhabzEditActivity.PersonId = 1;
        GhabzEditActivity.Ehdakonandeh = "مریم احمدی";
        activity.EdtGhabzAmount.setText("2500000");
        activity.EdtBabat.setText("نذری");
        activity.BtnSubmit.performClick();
        // Stopping first matches the terminal being in front when it answers.
        controller.pause().stop();
        Intent sale = PosTerminal.answerSale(approve);
        // The sale request carries the amount as entered, in the AM extra.
        assertEquals("2500000", sale.getStringExtra("AM"));
        return controller;
    }

    @Test
    public void approvedSaleSavesTheBillAsChargedAndWritesTheReceipt() throws Exception {
        pay(true);
        TestBackend.waitFor(receipt::exists);
        JSONObject cash = backend.cashes.get(0);
        assertEquals(2500000, cash.getLong("Amount"));
        // Account type position 2 is saved as HesabId 7.
        assertEquals(7, cash.getInt("HesabId"));
        assertEquals("مریم احمدی", cash.getString("Ehdakonandeh"));
    }

    @Test
    public void aScreenRebuiltDuringThePaymentSavesTheBillAsChargedAndPrintsWithoutAHeaderPicture() throws Exception {
        Master.PREFERENCES.edit().remove("print").commit();
        // Destroyed instead of resumed, so a new GhabzEditActivity has to pick up the approved
        // sale. With the print picture removed, the receipt still has to be written.
        charge(true).destroy();
        Robolectric.buildActivity(GhabzEditActivity.class).setup();
        TestBackend.waitFor(receipt::exists);
        JSONObject cash = backend.cashes.get(0);
        assertEquals(2500000, cash.getLong("Amount"));
        assertEquals(7, cash.getInt("HesabId"));
    }

    @Test
    public void aChargedCardWhoseConfirmationFailedIsConfirmedAgainWithoutASecondCharge() throws Exception {
        Intent bill = new Intent(RuntimeEnvironment.getApplication(), GhabzPayMethodActivity.class).putExtra("CashId", 1L)
                .putExtra("CashNo", 1L).putExtra("Amount", 2500000L).putExtra("Ehdakonandeh", "مریم احمدی").putExtra("Babat", "نذری");
        ActivityController<GhabzPayMethodActivity> controller = Robolectric.buildActivity(GhabzPayMethodActivity.class, bill).setup();
        controller.get().findViewById(R.id.btn_pay_card).performClick();
        controller.pause().stop();
        PosTerminal.answerSale(true);
        // Keeps the RRN of the approved sale to match against the bill later.
        String rrn = Master.LastTransactionRRN;
        controller.restart().resume();
        // bill 1 is not on the server yet, so this confirmation fails
        Thread.sleep(300);
        // Lets the failing confirmation finish before the bill is created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Creates the bill on the server only now, so the next press can confirm it.
        new OkHttpNetwork().performRequest(new JsonObjectRequest(Request.Method.POST, Master.CreateNewCash_URL(),
                new JSONObject().put("HesabId", 4).put("Amount", 2500000).put("CashStateId", 1), r -> { }, e -> { }));
        controller.get().findViewById(R.id.btn_pay_card).performClick();
        // The test takes a null from answerSale as no second sale reaching the terminal, so the
        // card is not charged twice.
        assertNull(PosTerminal.answerSale(true));
        // The retried confirmation attaches the first sale's RRN to the bill.
        TestBackend.waitFor(() -> backend.cashes.get(0).optString("Rrn").equals(rrn));
    }

    @Test
    public void refusedSaleSavesNothing() throws Exception {
        pay(false);
        Thread.sleep(300);
        // Idles for a second so any late saving or printing would have happened before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(backend.cashes.isEmpty());
        assertFalse(receipt.exists());
        assertFalse(GhabzEditActivity.GoToPay);
    }

    @Test
    public void quickBillForAnUnknownMobileRegistersThePayer() throws Exception {
        // The default account type and purpose are stored before the quick screen is built.
        Master.PREFERENCES.edit().putInt("Def_HesabTypeId", 7).putString("Def_Babat", "نذری").commit();
        ActivityController<ForceGhabzEditActivity> controller = Robolectric.buildActivity(ForceGhabzEditActivity.class).setup();
        ForceGhabzEditActivity activity = controller.get();
        ForceGhabzEditActivity.BabatSpinner.setSelection(1);
        activity.EdtPhoneNumber.setText("09129990000");
        activity.EdtGhabzAmount.setText("2000000");
        // Runs pending main-thread work after typing, before the submit.
        shadowOf(Looper.getMainLooper()).idle();
        activity.BtnSubmit.performClick();
        // Waits for the static GoToPay flag before the screen is destroyed.
        TestBackend.waitFor(() -> ForceGhabzEditActivity.GoToPay);
        // the screen is rebuilt while the terminal is in front
        controller.pause().stop().destroy();
        PosTerminal.answerSale(true);
        Robolectric.buildActivity(ForceGhabzEditActivity.class).setup();
        TestBackend.waitFor(() -> !backend.cashes.isEmpty());
        JSONObject payer = backend.persons.get(backend.persons.size() - 1);
        assertEquals("09129990000", payer.getString("Mobile"));
        // The saved bill uses the id of the payer just registered for the unknown mobile.
        assertEquals(payer.getLong("PersonId"), backend.cashes.get(0).getLong("PersonId"));
        assertEquals(2000000, backend.cashes.get(0).getLong("Amount"));
    }
}
