/*
 * Runs LaunchRun through JUnit outside a build tool, prints each failure's trace, and exits with 0
 * on success or 1 otherwise.
 */
package hr.valviro.appetit;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: runs LaunchRun under Robolectric, then exits (Robolectric leaves threads behind). */
public class LaunchMain {

    public static void main(String[] args) {
        // Preinstrumented jars are turned off unless the caller has already set the property.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(LaunchRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
