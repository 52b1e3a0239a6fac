/*
 * Opens each information screen the way a user reaches it: a link on the splash or registration
 * screen, a drawer row, or the tips intent. It then checks the text the screen ends up showing.
 * Each test starts its entry screen and acts on it. It picks up the started activity with follow,
 * then polls with waitUntil until the views are shown before asserting. Tabs inside a screen are
 * reached through fragment, which idles the main looper first. shown wraps a view lookup into the
 * polling condition that waitUntil takes.
 */
package hr.valviro.appetit;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;

import java.util.concurrent.Callable;

import hr.valviro.appetit.activities.AppetitRules;
import hr.valviro.appetit.activities.CookingTips;
import hr.valviro.appetit.activities.CookingTipsDetails;
import hr.valviro.appetit.activities.Help;
import hr.valviro.appetit.activities.MainActivity;
import hr.valviro.appetit.activities.PrivacyPolicy;
import hr.valviro.appetit.activities.RegisterAccountPicture;
import hr.valviro.appetit.activities.SplashConnect;
import hr.valviro.appetit.activities.TermsOfService;
import hr.valviro.appetit.fragments.HelpContactTab;
import hr.valviro.appetit.fragments.HelpFaqTab;
import hr.valviro.appetit.fragments.RulesCooksTab;
import hr.valviro.appetit.fragments.RulesUsersTab;
import hr.valviro.appetit.helper.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Terms, privacy policy, rules, help and cooking tips, each from its starter. */
public class InfoTest extends ScreenTest {

    @Test
    public void termsOfServiceFromSplash() throws Exception {
        SplashConnect splash = start(SplashConnect.class);
        click(splash, R.id.tv_register_account_terms_of_service);
        // follow gives the activity the click started. Its text is read only once the view is
        // shown, so the assertion does not race the screen's set-up.
        final TermsOfService terms = follow(splash, TermsOfService.class);
        waitUntil("the terms", shown(terms, R.id.tv_terms_of_service));
        assertTrue(text(terms, R.id.tv_terms_of_service).startsWith("Terms of use"));
    }

    @Test
    public void privacyPolicyFromRegistration() throws Exception {
        // This registration step is started with a first name, last name, email and password as
        // intent extras.
        RegisterAccountPicture register = start(RegisterAccountPicture.class, new Intent(app, RegisterAccountPicture.class)
                .putExtra("firstName", "Ana").putExtra("lastName", "Tester").putExtra("email", "ana@appetit.test")
                .putExtra("password", "secret"));
        click(register, R.id.tv_register_account_privacy_policy);
        PrivacyPolicy policy = follow(register, PrivacyPolicy.class);
        // The privacy policy screen uses the same text view id as the terms screen, so the same id
        // is read with a different expected heading.
        waitUntil("the privacy policy", shown(policy, R.id.tv_terms_of_service));
        assertTrue(text(policy, R.id.tv_terms_of_service).startsWith("Privacy policy"));
    }

    @Test
    public void rulesFromDrawerShowUsersAndCooksTabs() throws Exception {
        // The drawer screens in this and the next tests are opened by a logged-in user.
        logIn(registerUser("ana@appetit.test", "secret", "Ana"), "ana@appetit.test");
        // drawerRow, given a started main screen and 4, yields the intent the rules screen is
        // started with.
        AppetitRules rules = start(AppetitRules.class, StaffTest.drawerRow(start(MainActivity.class), 4));
        final RulesUsersTab users = fragment(rules, RulesUsersTab.class);
        final RulesCooksTab cooks = fragment(rules, RulesCooksTab.class);
        // Both tabs must be shown before asserting, so the condition checks the users tab's text
        // and the cooks tab's rule view together.
        waitUntil("both rules", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return users.getUserRulesText().isShown() && cooks.getView().findViewById(R.id.tv_rules_cook).isShown();
            }
        });
        assertTrue(users.getUserRulesText().getText().toString().startsWith("Rules for guests"));
        assertTrue(((TextView) cooks.getView().findViewById(R.id.tv_rules_cook)).getText().toString().startsWith("Rules for cooks"));
        // The guests' rules are also kept in preferences under cacheRulesUsersTab, and the stored
        // text must contain the guest_rules key.
        assertTrue(pref("cacheRulesUsersTab").contains("guest_rules"));
    }

    @Test
    public void helpFromDrawerMailsCallsAndListsFaq() throws Exception {
        logIn(registerUser("ana@appetit.test", "secret", "Ana"), "ana@appetit.test");
        // The package manager reports telephony, so the help screen's call path sees a device that
        // can dial.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // an FAQ cached by an earlier visit shows first; the fetched one replaces it
        Prefs.save(app, "cacheFaqResponse", "{\"help\":{\"faqs\":[{\"category_name\":\"Old\",\"items\":[]}]}}");
        // Row 5 of the drawer gives the help screen's intent.
        Help help = start(Help.class, StaffTest.drawerRow(start(MainActivity.class), 5));
        final View contact = fragment(help, HelpContactTab.class).getView();
        final RecyclerView faq = (RecyclerView) fragment(help, HelpFaqTab.class).getView().findViewById(R.id.recycler_view);
        waitUntil("contact and FAQ", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The seeded value losing its Old category shows that the fetched FAQ has been
                // stored over it.
                return contact.findViewById(R.id.help_contact_holder).isShown() && !pref("cacheFaqResponse").contains("Old");
            }
        });
        assertTrue(((TextView) contact.findViewById(R.id.tv_help_description)).getText().toString().startsWith("Questions about a booking"));

        contact.findViewById(R.id.btn_help_send_email).performClick();
        // The email button starts a chooser, so the mail intent is unwrapped from its EXTRA_INTENT
        // before the action and recipient are checked.
        Intent chooser = shadowOf(help).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("help@appetit.test", mail.getData().getSchemeSpecificPart());

        contact.findViewById(R.id.btn_help_call).performClick();
        // Started intents come back in order, so this next one is the dial intent started after
        // the chooser.
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().endsWith("123456789"));

        // Counted after the fetched FAQ has replaced the seeded one.
        assertEquals(2, faq.getAdapter().getItemCount());
    }

    @Test
    public void cookingTipsListOpensDetails() throws Exception {
        logIn(registerUser("ana@appetit.test", "secret", "Ana"), "ana@appetit.test");
        // The Bali drawer has no cooking tips row; the Zagreb row starts the screen with CookingTips.newInstance.
        final CookingTips tips = start(CookingTips.class, CookingTips.newInstance(app, 5));
        final RecyclerView list = (RecyclerView) tips.findViewById(R.id.rv_cooking_tips);
        waitUntil("the tips", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A created child is required as well as an adapter, because getChildAt(1) below
                // needs rows the RecyclerView has actually laid out.
                return list.isShown() && list.getAdapter() != null && list.getChildCount() > 0;
            }
        });
        assertEquals(3, list.getAdapter().getItemCount());
        // Tapping the second row must open that tip's details; the title and description checks
        // tie the detail screen to position 1.
        list.getChildAt(1).performClick();
        CookingTipsDetails details = follow(tips, CookingTipsDetails.class);
        assertEquals("Keep it fresh", text(details, R.id.tv_cooking_tips_title));
        assertTrue(text(details, R.id.tv_cooking_tips_description).startsWith("Buy fresh ingredients"));
    }

    /**
     * Returns the first attached fragment of the type. Idling the main looper first runs any
     * pending fragment transactions, so the screen's tabs are in the manager. When none matches,
     * it throws an AssertionError that names the type and the screen.
     */
    static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + screen.getClass().getSimpleName());
    }

    /**
     * Builds a waitUntil condition that looks the view up again on each call, so it follows
     * visibility changes. An id that is absent from the layout gives null and a
     * NullPointerException.
     */
    static Callable<Boolean> shown(final Activity screen, final int id) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.findViewById(id).isShown();
            }
        };
    }
}
