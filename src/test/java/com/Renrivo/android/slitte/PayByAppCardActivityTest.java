/*
 * Checks the pay-by-app card after a real login against the local backend server. logIn opens a
 * session and waits for the account data event, card builds the activity with the create action,
 * and decode reads the QR code back out of the shown bitmap with ZXing. The first test checks that
 * the code holds the person's ID and a timestamp from the server's clock, and that pausing
 * finishes the card. The second checks that a login without a private account closes the card
 * without drawing a code. start runs before each test, so every test begins from fresh login state
 * with no accounts and a running server.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.slitte.events.OnAccountDataLoaded;
import com.Renrivo.android.slitte.manager.AccountManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.LoginTestSupport;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.stubs.BackendServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The pay-by-app card, as the home-screen shortcut opens it (action INTENT_PBA_CREATE). */
@RunWith(RobolectricTestRunner.class)
public class PayByAppCardActivityTest {

    /** How far the stand-in time server's clock runs ahead (time.json). */
    private static final long SERVER_AHEAD = 5_400_000;

    /**
     * Started fresh for each test by start and stopped by stop; the login token and the card's
     * data come from it.
     */
    private BackendServer server;
    /**
     * Set by the event handler once account data has arrived, and polled by logIn; JUnit makes a
     * new instance per test, so it starts false each time.
     */
    private boolean accountsLoaded;

    @Before
    public void start() throws Exception {
        // Resets login state as a new process would, then drops stored accounts so none from an
        // earlier test can satisfy this test's account load.
        LoginTestSupport.newProcess();
        AccountManager.getInstance().clearAccounts();
        server = AppRunner.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The event bus delivers this only while logIn has the test registered.
     */
    @Subscribe
    public void onAccountDataLoaded(OnAccountDataLoaded event) {
        accountsLoaded = true;
    }

    private void logIn(String user, String password) throws Exception {
        // Registering before the session opens means the account-loaded event can't be missed;
        // unregistering in finally leaves the bus clean even when the wait fails.
        EventBus.getInstance().register(this);
        try {
            // The server issues a web token for the user and password, and opening the session
            // with it starts the account load that ends in the event above.
            LoginManager.Companion.getInstance().openTobitSession(LoginTestSupport.webToken(server, user, password));
            AppRunner.idleUntil(() -> accountsLoaded);
        } finally {
            EventBus.getInstance().unregister(this);
        }
    }

    /**
     * Builds the card as the shortcut does: the create action plus an explicit class, and setup
     * drives it through create, start and resume.
     */
    private static ActivityController<PayByAppCardActivity> card() {
        Intent intent = new Intent(PayByAppCardActivity.INTENT_PBA_CREATE)
                .setClass(RuntimeEnvironment.getApplication(), PayByAppCardActivity.class);
        return Robolectric.buildActivity(PayByAppCardActivity.class, intent).setup();
    }

    /**
     * Copies the bitmap into ARGB ints row by row (stride equals the width) for ZXing to binarize
     * and read; if no QR code is found, decode throws and the test fails.
     */
    private static String decode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void showsAQrCodeOfThePersonAndTheServersTimeWithTheUsersNameAndClosesWhenLeft() throws Exception {
        logIn("anna.berg@example.com", "Lindenweg-17");

        // before and after bracket the card's start, so the code's timestamp must fall in that
        // window shifted by SERVER_AHEAD; for example, before 1,000 and after 1,200 allow only
        // 5,401,000 to 5,401,200.
        long before = System.currentTimeMillis();
        ActivityController<PayByAppCardActivity> controller = card();
        PayByAppCardActivity card = controller.get();
        ImageView qr = card.findViewById(R.id.ivQRCodeWidget);
        // The QR image arrives after setup, so wait until the image view holds a drawable.
        AppRunner.idleUntil(() -> qr.getDrawable() != null);
        long after = System.currentTimeMillis();

        assertEquals("Anna Berg", ((TextView) card.findViewById(R.id.tvQRCodeUserName)).getText().toString());
        // The QR text is a JSON object with PersonID and Timestamp.
        JsonObject value = JsonParser.parseString(decode(((BitmapDrawable) qr.getDrawable()).getBitmap())).getAsJsonObject();
        assertEquals("131-48210", value.get("PersonID").getAsString());
        long timestamp = value.get("Timestamp").getAsLong();
        // A device-clock timestamp would fall below the window, so passing shows the card used the
        // server's time.
        assertTrue(timestamp >= before + SERVER_AHEAD && timestamp <= after + SERVER_AHEAD);
        assertFalse(card.isFinishing());

        // Leaving the card finishes it, so it never stays behind in the back stack.
        controller.pause();
        assertTrue(card.isFinishing());
    }

    @Test
    public void withoutAPrivateAccountTheCardClosesAtOnce() throws Exception {
        logIn("store-screens", "Screens-2026");

        // For this login the card finishes during setup and never sets a QR image.
        PayByAppCardActivity card = card().get();

        assertTrue(card.isFinishing());
        assertNull(((ImageView) card.findViewById(R.id.ivQRCodeWidget)).getDrawable());
    }
}
