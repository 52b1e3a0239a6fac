/*
 * Starts the app's launcher screen and checks that its three sign-in buttons are shown. It then
 * inflates each layout file found in the resource source folder inside a freshly themed host, and
 * collects every failure so that one run reports them all.
 */
package hr.valviro.appetit;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import hr.valviro.appetit.activities.SplashConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The build's whole: the manifest's launcher opens, and every layout of the app inflates under its theme. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherIsSplashConnectWithLoginAndRegister() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the launcher activity from the merged manifest, so the assertion follows the
        // manifest rather than a hard-coded class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashConnect.class.getName(), launch.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashConnect.class, launch).setup().get();
        for (int id : new int[]{R.id.btn_splash_connect_login_with_email, R.id.btn_splash_connect_login_with_facebook,
                R.id.btn_splash_connect_register_with_email}) {
            assertTrue(splash.findViewById(id).isShown());
        }
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        List<String> failed = new ArrayList<>();
        // The path is relative to the working directory, and File.list returns null when the
        // folder is missing.
        String[] files = new File("src/main/res/layout").list();
        for (String file : files) {
            String name = file.replace(".xml", "");
            // Reflection turns the file name into its generated id. A file with no matching field
            // throws a checked exception and fails the test outright.
            int id = R.layout.class.getField(name).getInt(null);
            // a host per layout: the drawer fragment's id may stand in one activity only once
            ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
            // The theme is set before setup runs onCreate, because AppCompat views need an
            // AppCompat theme when they are inflated.
            controller.get().setTheme(R.style.AppTheme);
            AppCompatActivity host = controller.setup().get();
            try {
                LayoutInflater.from(host).inflate(id, new FrameLayout(host), name.equals("layout_google_map"));
            } catch (RuntimeException e) {
                // Failures are collected rather than thrown, so the message below names every
                // broken layout together with its exception.
                failed.add(name + ": " + e);
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
        // Without a floor, an empty listing would leave failed empty and the test would pass.
        assertTrue(files.length > 80);
    }
}
