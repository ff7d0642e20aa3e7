/*
 * Robolectric checks that the manifest's launcher intent resolves to Splash and that Splash stays
 * open once launched, and that Back starts Exit without finishing Splash.
 */
package destiny.sketchphotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void launcherOpensSplash() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A null here, when no activity carries the MAIN/LAUNCHER filter, makes the next line
		// throw.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Splash.class.getName(), launch.getComponent().getClassName());

		Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
		assertFalse(splash.isFinishing());
	}

	@Test
	public void backOpensExit() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		splash.onBackPressed();

		Intent started = shadowOf(splash).getNextStartedActivity();
		assertEquals(Exit.class.getName(), started.getComponent().getClassName());
		// Splash stays underneath Exit, which is what lets Exit's No return to it.
		assertFalse(splash.isFinishing());
	}
}
