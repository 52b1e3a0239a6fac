/*
 * Robolectric tests of the payment screens against the test backend: adding and changing a card,
 * promo codes from the drawer and for a booking, and a cook's payout details. Each test logs in a
 * fresh user and drives screens through ScreenTest helpers such as start, click, type, follow and
 * popup. It then reads the backend's maps under the backend's lock to check what was stored. The
 * private helpers press dialog buttons, fill the card form, look for an open message popup and
 * read the stored card's data. Only paidCardIsPostedThenChangedWithPut sets Braintree.tokenizer,
 * to one that returns a nonce by card brand; the first card test does not set it and expects no
 * nonce to come back.
 */
package hr.valviro.appetit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.CardBuilder;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import hr.valviro.appetit.activities.AddChangeCardActivity;
import hr.valviro.appetit.activities.PayoutDetails;
import hr.valviro.appetit.activities.Profile;
import hr.valviro.appetit.activities.PromotionalCode;
import hr.valviro.appetit.other.AppetitProgressDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment card (billing stand-in unpaid, or paid by the test), promo codes, payout details. */
public class PaymentTest extends ScreenTest {

    /**
     * Clicks a view in the most recently shown dialog, then runs the main looper. The click's
     * effects, such as the next popup or the screen finishing, are then in place for the next
     * assertion.
     */
    private void dialogClick(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean popupShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog counts only while it is showing and only if it has the
            // tv_dialog_description view, which marks the app's message popups.
            if (dialog.isShowing() && dialog.findViewById(R.id.tv_dialog_description) != null) {
                return true;
            }
        }
        return false;
    }

    /** Fills the card form as a person would: number, CVV, month and year from the spinners. */
    private void fillCard(AddChangeCardActivity screen, String number) {
        // Month index 3 reads back as "Mar" in the first test. Year index 2 is the third entry of
        // the year list. Idling at the end lets the spinners' selection callbacks run.
        type(screen, R.id.et_add_card_credit_card, number);
        type(screen, R.id.et_add_card_cvv, "123");
        ((Spinner) screen.findViewById(R.id.spinner_expiration_month)).setSelection(3);
        ((Spinner) screen.findViewById(R.id.spinner_expiration_year)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the cardData object of this user's stored card, or null when the backend holds no
     * card for the user.
     */
    private JsonObject storedCard() {
        synchronized (backend) {
            JsonObject card = backend.cards.get(me());
            return card == null ? null : card.getAsJsonObject("cardData");
        }
    }

    @Test
    public void cardGateStaysClosedWhileBillingAnswersUnpaid() throws Exception {
        logInNewUser("guest@appetit.test");
        Profile profile = start(Profile.class);
        waitShown(profile, R.id.tv_profile_add_card);
        click(profile, R.id.btn_profile_add_card);
        final AddChangeCardActivity screen = follow(profile, AddChangeCardActivity.class);

        // Done on the empty form must stop at the required-fields popup. The popup is dismissed so
        // later checks see a fresh dialog.
        click(screen, R.id.btn_add_card_done);
        assertEquals(app.getString(R.string.input_fields_required), popup());
        ShadowDialog.getLatestDialog().dismiss();

        fillCard(screen, "4111111111111111");
        assertEquals("Mar", text(screen, R.id.tv_add_card_expiration_month));
        click(screen, R.id.btn_add_card_done);
        // A client token recorded for this user shows that the screen got as far as asking for
        // tokenization.
        waitUntil("a client token", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (backend) {
                    return backend.clientTokens.containsValue(me());
                }
            }
        });
        // Twenty rounds of idling with 20 ms sleeps, about 400 ms in all, give background work
        // time to post back to the main thread. Without them the negative checks below could pass
        // only because nothing had run yet.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // No nonce came back: nothing posted, no card stored or cached, no popup.
        assertNull(storedCard());
        assertEquals("failed", pref("cacheCreditCard"));
        assertFalse(popupShowing());
    }

    @Test
    public void paidCardIsPostedThenChangedWithPut() throws Exception {
        // Visa numbers start with 4, so 4111… tokenizes to the visa nonce and 5555… to the
        // mastercard one. The backend then reports the brand in card_type.
        Braintree.tokenizer = new Braintree.Tokenizer() {
            @Override
            public String nonceFor(CardBuilder card) {
                return card.getCardNumber().startsWith("4") ? "fake-valid-visa-nonce" : "fake-valid-mastercard-nonce";
            }
        };
        logInNewUser("payer@appetit.test");
        Profile profile = start(Profile.class);
        waitShown(profile, R.id.tv_profile_add_card);
        click(profile, R.id.btn_profile_add_card);
        AddChangeCardActivity screen = follow(profile, AddChangeCardActivity.class);
        fillCard(screen, "4111111111111111");
        click(screen, R.id.btn_add_card_done);
        assertEquals(app.getString(R.string.card_added), popup());
        dialogClick(R.id.btn_dialog_ok);
        // OK on the success popup finishes the add-card screen.
        assertTrue(screen.isFinishing());
        // The token is kept to prove later that the PUT reuses the same payment method.
        String token = storedCard().get("payment_method_token").getAsString();
        assertEquals("Visa", storedCard().get("card_type").getAsString());
        // The cached card holds the masked number: the first six and last four digits, with the
        // six digits between them starred.
        assertTrue(pref("cacheCreditCard").contains("411111******1111"));

        profile = start(Profile.class);
        waitShown(profile, R.id.profile_card_holder);
        assertEquals("Visa", text(profile, R.id.tv_profile_card_name));
        // substring(9) of the mask gives "***1111": three stars and the last four digits, which is
        // what the card row shows.
        assertEquals("411111******1111".substring(9), text(profile, R.id.tv_profile_card_mask));

        // Changing the card: the masked number clears on a tap; the new card goes with PUT, which keeps the method's token.
        click(profile, R.id.btn_profile_add_card);
        // The cached card shows first; the fetched one, held back by the backend's lock till then, fills the fields again
        // (and renews the month list).
        final Spinner month;
        final Object cachedMonths;
        synchronized (backend) {
            screen = follow(profile, AddChangeCardActivity.class);
            assertEquals("411111******1111", text(screen, R.id.et_add_card_credit_card));
            month = (Spinner) screen.findViewById(R.id.spinner_expiration_month);
            // The adapter object is remembered, so its replacement by the fetched card's month
            // list can be detected by identity.
            cachedMonths = month.getAdapter();
        }
        waitUntil("the fetched card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return month.getAdapter() != cachedMonths;
            }
        });
        click(screen, R.id.et_add_card_credit_card);
        assertEquals("", text(screen, R.id.et_add_card_credit_card));
        fillCard(screen, "5555555555554444");
        click(screen, R.id.btn_add_card_done);
        assertEquals(app.getString(R.string.card_added), popup());
        assertEquals("MasterCard", storedCard().get("card_type").getAsString());
        assertEquals(token, storedCard().get("payment_method_token").getAsString());

        // The card removed elsewhere: the empty answer clears the cached card, which the next visit would show first.
        synchronized (backend) {
            backend.cards.remove(me());
        }
        waitShown(start(Profile.class), R.id.tv_profile_add_card);
        assertEquals("failed", pref("cacheCreditCard"));
    }

    @Test
    public void promoCodeFromDrawerAndForBooking() throws Exception {
        logInNewUser("saver@appetit.test");
        Profile profile = start(Profile.class);
        // Position 3 of the drawer list opens the promo code screen.
        RecyclerView drawer = (RecyclerView) profile.findViewById(R.id.drawer_list);
        drawer.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The drawer starts the screen once it has closed, 230 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(230));
        PromotionalCode screen = follow(profile, PromotionalCode.class);

        // Three saves in turn: empty input, an unknown code whose popup names it, and a known code
        // typed in lower case.
        click(screen, R.id.btn_promotional_code_save);
        assertEquals(app.getString(R.string.please_enter_code), popup());
        ShadowDialog.getLatestDialog().dismiss();
        type(screen, R.id.et_promotional_code, "NOPE");
        click(screen, R.id.btn_promotional_code_save);
        assertEquals("There is no promo code NOPE.", popup());
        ShadowDialog.getLatestDialog().dismiss();
        type(screen, R.id.et_promotional_code, "welcome10");
        click(screen, R.id.btn_promotional_code_save);
        assertEquals("10% off your first booking.", popup());
        synchronized (backend) {
            // The backend stores the code upper-cased, so the lower-case input was accepted.
            assertEquals("WELCOME10", backend.users.get(me()).get("promo_code").getAsString());
        }

        // BookingRequest asks for a code with a result: the active one shows, a new one replaces it after a confirm.
        screen = start(PromotionalCode.class, new Intent(app, PromotionalCode.class).putExtra("extra_result", true));
        // With extra_result the screen returns the code to its caller. Because a code is already
        // active, saving a new one first asks for confirmation before replacing it.
        waitShown(screen, R.id.tv_promotional_code_description);
        assertEquals("WELCOME10", text(screen, R.id.et_promotional_code));
        type(screen, R.id.et_promotional_code, "FRIENDS20");
        click(screen, R.id.btn_promotional_code_save);
        assertEquals(app.getString(R.string.promo_code_active_exist), popup());
        dialogClick(R.id.btn_dialog_positive);
        assertEquals("20% off one booking, from a friend who cooks.", popup());
        dialogClick(R.id.btn_dialog_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("FRIENDS20", result.getStringExtra("result_promo"));
        // The discount comes back as a fraction, 0.2 for 20%, and is compared within 0.001.
        assertEquals(0.2, result.getDoubleExtra("result_promo_discount", 0), 0.001);
        assertEquals("20% off one booking, from a friend who cooks.", result.getStringExtra("result_promo_description"));
    }

    @Test
    public void payoutDetailsArePostedFirstThenPut() throws Exception {
        logInNewUser("cook@appetit.test");
        // A cook request approved by staff turns this user into a cook.
        api("POST", "v1/cook-request", session, "address", "Ilica 1", "postal_code", "10000", "phone", "123456");
        api("POST", "v1/cook-request/" + me(), staff, "status", "approved", "rate", "5");
        // The profile stores the cook flag from GET /me; the cook tab reads it the next time the profile opens.
        start(Profile.class);
        waitUntil("the cook flag", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pref("isCook").equals("1");
            }
        });
        Profile profile = start(Profile.class);
        click(profile, R.id.btn_profile_edit_payout_details);
        final PayoutDetails screen = follow(profile, PayoutDetails.class);
        // as a person would, wait for the fetch to end (its progress closes): only then does the screen know nothing is stored
        waitUntil("the fetched details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null from AppetitProgressDialog.getDefault is taken to mean the progress
                // dialog has closed.
                return AppetitProgressDialog.getDefault(screen) == null;
            }
        });

        // The first save sends the empty form and has no asserted outcome. The loop then types
        // each value into the field at the same index.
        click(screen, R.id.btn_payout_details_save);
        int[] fields = {R.id.et_payout_details_first_name, R.id.et_payout_details_last_name, R.id.et_payout_details_address,
                R.id.et_payout_details_city, R.id.et_payout_details_state, R.id.et_payout_details_iban, R.id.et_payout_details_swift};
        String[] values = {"Ana", "Kovac", "Ilica 1", "Zagreb", "Croatia", "HR1210010051863000160", "PBZGHR2X"};
        for (int i = 0; i < fields.length; i++) {
            type(screen, fields[i], values[i]);
        }
        click(screen, R.id.btn_payout_details_save);
        assertEquals("Your payout details have been saved.", popup());
        dialogClick(R.id.btn_dialog_ok);
        assertTrue(screen.isFinishing());

        // Reopened, the screen shows the stored details. Changing only the IBAN and saving must
        // update the record rather than create one, so fields such as last_name stay as they were.
        click(profile, R.id.btn_profile_edit_payout_details);
        final PayoutDetails again = follow(profile, PayoutDetails.class);
        waitUntil("the stored details", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(again, R.id.et_payout_details_iban).equals("HR1210010051863000160");
            }
        });
        assertEquals("PBZGHR2X", text(again, R.id.et_payout_details_swift));
        type(again, R.id.et_payout_details_iban, "HR2323600001101234565");
        click(again, R.id.btn_payout_details_save);
        assertEquals("Your payout details have been updated.", popup());
        synchronized (backend) {
            assertEquals("HR2323600001101234565", backend.payouts.get(me()).get("IBAN").getAsString());
            assertEquals("Kovac", backend.payouts.get(me()).get("last_name").getAsString());
        }
    }
}
