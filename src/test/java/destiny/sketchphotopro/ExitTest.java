/*
 * Robolectric tests of Exit against a local AppsService. Each test starts the service on a free
 * port and publishes its address in the system property sketchphotopro.url. AsyncTask work runs on
 * one background thread, so open() can wait for the fetch by queuing an empty job behind it.
 * open() then idles the main looper until Picasso has set every grid icon. The tests cover
 * offline, the online listing, tapping a cell, an unreachable or empty service, and the Yes, No
 * and Back actions.
 */
package destiny.sketchphotopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.AppsService;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * A single thread runs AsyncTask work in order, so once an empty job submitted after them
	 * finishes, every earlier task has finished too.
	 */
	private final ExecutorService background = Executors.newSingleThreadExecutor();
	private AppsService service;

	@Before
	public void startService() throws Exception {
		service = serve(new File("stubs/server"));
		// Set before any activity is built, so every AsyncTask of the test executes on background.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@After
	public void stopService() {
		service.stop();
		background.shutdownNow();
		// Cleared so one test's port never carries into the next; serve sets it again each time.
		System.clearProperty("sketchphotopro.url");
	}

	private AppsService serve(File folder) throws Exception {
		// Port 0 lets the system pick a free port, and url() reports the port actually bound.
		AppsService s = new AppsService(folder, 0);
		System.setProperty("sketchphotopro.url", s.url());
		return s;
	}

	/** Opens Exit and waits for its fetch and Picasso's icons. */
	private Exit open() throws Exception {
		Exit exit = Robolectric.buildActivity(Exit.class).setup().get();
		// Waits up to 20 s for any AsyncTask started while the activity was set up; a timeout
		// throws and fails the test.
		background.submit(() -> { }).get(20, TimeUnit.SECONDS);
		GridView grid = exit.findViewById(R.id.gridView2);
		// At most 400 rounds of 20 ms looper time plus 25 ms real sleep, about 18 s of wall time,
		// because Picasso decodes on its own threads and posts results back to the main looper; if
		// icons never load, the loop just ends and the assertions decide.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (iconsLoaded(grid)) {
				break;
			}
			Thread.sleep(25);
		}
		return exit;
	}

	private static boolean iconsLoaded(GridView grid) {
		// Fewer children than adapter items means not every cell is laid out yet; with no adapter
		// the item count is 0, so an empty grid counts as loaded at once.
		if (grid.getChildCount() < items(grid)) {
			return false;
		}
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((ImageView) grid.getChildAt(i).findViewById(R.id.imgcmprod1)).getDrawable() == null) {
				return false;
			}
		}
		return true;
	}

	private static int items(GridView grid) {
		// A grid without an adapter counts as having 0 items instead of throwing.
		return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
	}

	@Test
	public void offlineShowsPanelAndFetchesNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removes the active network, the offline case.
		shadowOf(cm).setActiveNetworkInfo(null);

		Exit exit = open();
		assertEquals(View.VISIBLE, exit.findViewById(R.id.ll_exit).getVisibility());
		assertEquals(View.GONE, exit.findViewById(R.id.gridView2).getVisibility());
		// No POST reached the service, so nothing was fetched while offline.
		assertTrue(service.developers.isEmpty());
	}

	@Test
	public void onlineGridShowsTheDevelopersApps() throws Exception {
		Exit exit = open();

		// Exactly one POST, sent with developername 2.
		assertEquals(Collections.singletonList("2"), service.developers);
		assertEquals(View.GONE, exit.findViewById(R.id.ll_exit).getVisibility());
		GridView grid = exit.findViewById(R.id.gridView2);
		assertEquals(3, grid.getChildCount());
		String[] names = new String[3];
		for (int i = 0; i < 3; i++) {
			names[i] = ((TextView) grid.getChildAt(i).findViewById(R.id.listpname1)).getText().toString();
			assertNotNull(((ImageView) grid.getChildAt(i).findViewById(R.id.imgcmprod1)).getDrawable());
		}
		// The order is the grid's order, and the quoted name checks that the service's escaped
		// double quotes decode back to plain quotes.
		assertEquals(Arrays.asList("Color Pencil", "Cartoon \"Me\"", "Oil Painting"), Arrays.asList(names));
	}

	@Test
	public void tapOpensTheAppsLink() throws Exception {
		Exit exit = open();
		GridView grid = exit.findViewById(R.id.gridView2);
		// Position 1 is the second cell, whose app link the assertions below expect.
		grid.performItemClick(grid.getChildAt(1), 1, 1);

		Intent view = shadowOf(exit).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/apps/cartoon-me", view.getDataString());
	}

	@Test
	public void unreachableOrEmptyServiceLeavesGridEmpty() throws Exception {
		// With the server stopped the fetch cannot connect; the grid must stay empty and Exit must
		// not finish.
		service.stop();
		Exit exit = open();
		assertEquals(0, items((GridView) exit.findViewById(R.id.gridView2)));
		assertFalse(exit.isFinishing());

		File other = temp.newFolder();
		// Only developer 7 is listed, so the request for developer 2 gets {"data":[]} and the grid
		// again has 0 items.
		Files.writeString(new File(other, "apps.tsv").toPath(),
				"7\t21\tPhoto Frames\thttps://example.com/apps/photo-frames\torange.png\n");
		// The field now holds the new server, so stopService stops this one; the first was already
		// stopped above.
		service = serve(other);
		exit = open();
		assertEquals(Collections.singletonList("2"), service.developers);
		assertEquals(0, items((GridView) exit.findViewById(R.id.gridView2)));
		assertFalse(exit.isFinishing());
	}

	@Test
	public void yesClosesTheApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Splash is created first so its ACTION_CLOSE receiver is registered when Yes broadcasts.
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		Exit exit = open();
		exit.findViewById(R.id.btnyes).performClick();
		// Idling delivers the broadcast to Splash's receiver, which calls finish.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("ACTION_CLOSE", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(exit.isFinishing());
		assertTrue(splash.get().isFinishing());
		// Destroying Splash runs its unregisterReceiver; the empty list then shows no receiver
		// stayed registered.
		splash.pause().stop().destroy();
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void noReturnsToSplash() throws Exception {
		Exit exit = open();
		exit.findViewById(R.id.btnno).performClick();

		Intent back = shadowOf(exit).getNextStartedActivity();
		assertEquals(Splash.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP asks Android to bring an existing Splash forward and remove the activities
		// above it rather than create a second Splash.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(exit.isFinishing());
	}

	@Test
	public void backKeepsExit() throws Exception {
		Exit exit = open();
		// Back is called directly; Exit must neither finish nor start anything, leaving Yes or No
		// as the only way out.
		exit.onBackPressed();
		assertFalse(exit.isFinishing());
		assertNull(shadowOf(exit).getNextStartedActivity());
	}
}
