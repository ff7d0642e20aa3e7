/*
 * Stand-in for the phone (its launcher, activity stack and touch screen), running the app on
 * Robolectric, its host here. It opens the manifest's launcher activity, then reads one action a
 * line from standard input: back, tap N (grid cell N), yes, no (the buttons so named), offline,
 * online (the network for the next screen that opens), quit. After each it waits for the app's
 * background work and prints what the app asked of the phone and the screen. Start: see README.md.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	private final ExecutorService background = Executors.newSingleThreadExecutor();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private Application app;
	private int broadcasts;

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String action = "launch";
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		while (true) {
			System.out.println("== " + action);
			answer();
			if (stack.isEmpty()) {
				System.out.println("the app has ended");
				return;
			}
			print(screen(), "  ");
			if ((action = in.readLine()) == null || action.trim().equals("quit")) {
				return;
			}
			String[] word = action.trim().split("\\s+");
			if (word[0].equals("back")) {
				// Calls onBackPressed directly instead of dispatching a Back key event as a phone
				// does.
				top().onBackPressed();
			} else if (word[0].equals("tap") && word.length > 1) {
				AdapterView<?> grid = find(screen(), AdapterView.class, null);
				int n = Integer.parseInt(word[1]) - 1;
				if (grid != null && n >= 0 && n < grid.getChildCount()) {
					grid.performItemClick(grid.getChildAt(n), n, grid.getItemIdAtPosition(n));
				} else {
					System.out.println("no cell " + word[1]);
				}
			} else if (word[0].equals("offline")) {
				shadowOf(cm).setActiveNetworkInfo(null);
			} else if (word[0].equals("online")) {
				shadowOf(cm).setActiveNetworkInfo(network);
			} else {
				TextView button = find(screen(), TextView.class, word[0]);
				if (button != null) {
					button.performClick();
				} else {
					System.out.println("nothing to do for: " + action);
				}
			}
		}
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	private View screen() {
		return top().findViewById(android.R.id.content);
	}

	/** Does the phone's part for what the app asked since the last action, until it asks nothing more. */
	private void answer() throws Exception {
		for (boolean asked = true; asked;) {
			settle();
			asked = false;
			for (List<Intent> sent = shadowOf(app).getBroadcastIntents(); broadcasts < sent.size(); asked = true) {
				System.out.println("  broadcast sent: " + sent.get(broadcasts++).getAction());
			}
			for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
				for (Intent i; (i = shadowOf(c.get()).getNextStartedActivity()) != null; asked = true) {
					System.out.println("  activity started: " + i.getAction() + " " + (i.getComponent() == null ? "" : i.getComponent().getShortClassName())
							+ " data=" + i.getDataString() + " flags=0x" + Integer.toHexString(i.getFlags()));
					start(i);
				}
			}
			for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
				if (c.get().isFinishing()) {
					System.out.println("  activity finished: " + c.get().getLocalClassName());
					close(c);
					asked = true;
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws Exception {
		// Intents for other packages, and implicit ones such as a web link's ACTION_VIEW, are only
		// reported here; Android would resolve them to a matching app, such as a browser, and
		// start it.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
			System.out.println("  (an outside link: not opened here)");
			return;
		}
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// Only the activities above an existing instance are finished, and that instance is kept
		// without onNewIntent; Android, for a standard launch mode without
		// FLAG_ACTIVITY_SINGLE_TOP, also finishes and recreates the target.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (ActivityController<? extends Activity> c : stack) {
				if (c.get().getClass() == type) {
					for (int above = stack.size() - 1; stack.get(above) != c; above--) {
						stack.get(above).get().finish();
					}
					return;
				}
			}
		}
		// Every other start pushes a new instance onto one list; unlike Android, other flags,
		// launch modes and tasks are ignored, and the activity below is stopped before the new one
		// is created rather than after it shows.
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		stack.add(Robolectric.buildActivity(type, intent).setup());
	}

	private void close(ActivityController<? extends Activity> c) {
		boolean wasTop = c == stack.get(stack.size() - 1);
		stack.remove(c);
		if (wasTop) {
			c.pause().stop();
			if (!stack.isEmpty()) {
				stack.get(stack.size() - 1).restart().resume();
			}
		}
		c.destroy();
	}

	/** Waits for AsyncTask and for Picasso's icons, running the main looper meanwhile. */
	private void settle() throws Exception {
		background.submit(() -> { }).get(30, TimeUnit.SECONDS);
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (stack.isEmpty() || find(screen(), ImageView.class, "") == null) {
				return;
			}
			Thread.sleep(25);
		}
	}

	/** The first shown view of that type; for a TextView, with that text; for an ImageView, with no image yet. */
	private static <T extends View> T find(View v, Class<T> type, String text) {
		if (!v.isShown()) {
			return null;
		}
		if (type.isInstance(v) && (text == null || (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text))
				|| (v instanceof ImageView && ((ImageView) v).getDrawable() == null))) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void print(View v, String indent) {
		if (!v.isShown()) {
			return;
		}
		String line = v.getClass().getSimpleName() + (v.getId() > 0 ? " " + v.getResources().getResourceEntryName(v.getId()) : "");
		if (v instanceof TextView) {
			line += " \"" + ((TextView) v).getText() + "\"";
		} else if (v instanceof ImageView) {
			line += ((ImageView) v).getDrawable() == null ? " (no image)" : " (image shown)";
		} else if (v instanceof AdapterView) {
			line += " with " + ((AdapterView<?>) v).getCount() + " cells";
		}
		if (v.getParent() instanceof AdapterView) {
			line = "cell " + (((ViewGroup) v.getParent()).indexOfChild(v) + 1);
		} else if (indent.length() == 2) {
			line = "screen: " + top().getLocalClassName() + " \"" + top().getTitle() + "\"";
		}
		if (v.getId() > 0 || v instanceof TextView || v instanceof ImageView || v.getParent() instanceof AdapterView || indent.length() == 2) {
			System.out.println(indent + line);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			print(((ViewGroup) v).getChildAt(i), indent + "  ");
		}
	}
}
