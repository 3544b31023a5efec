package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * STAND-IN for the Android system's part under Robolectric (the app's host here): it starts the
 * screens the app asks for (startActivity / startActivityForResult, FLAG_ACTIVITY_CLEAR_TOP
 * included), runs the main thread's queue, destroys finished screens, hands their results back
 * to the screen that asked and resumes the one below. Intents for other apps (browser, store)
 * are kept in {@link #external}, not opened.
 */
public class Host {
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Screen caller;
		int requestCode;
		boolean stopped;
	}

	private final List<Screen> stack = new ArrayList<>();
	/** Any screen: Robolectric lists the started intents of all screens through each of them. */
	private Activity anyScreen;
	public final List<Intent> external = new ArrayList<>();

	/** Launches a screen of the app as the launcher would. */
	public Activity start(Class<? extends Activity> activityClass) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
		intent.setAction(Intent.ACTION_MAIN);
		open(intent, null, -1);
		return current();
	}

	/** The screen on top, or null when none is open. */
	public Activity current() {
		return stack.isEmpty() ? null : top().controller.get();
	}

	/** The open screens, the top one last. */
	public List<Activity> screens() {
		List<Activity> screens = new ArrayList<>();
		for (Screen screen : stack) {
			screens.add(screen.controller.get());
		}
		return screens;
	}

	/** Runs the host until the condition holds; fails after the timeout. */
	public void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what + "; on screen: " + current());
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the host until the given screen is on top, and returns it. */
	public <T extends Activity> T waitForScreen(Class<T> activityClass) {
		waitFor(activityClass.getSimpleName(), () -> activityClass.isInstance(current()) && !current().isFinishing());
		return activityClass.cast(current());
	}

	/** One round: the main thread's queue, then started and finished screens. */
	public void step() {
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult started;
		while (anyScreen != null && (started = shadowOf(anyScreen).getNextStartedActivityForResult()) != null) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Intent intent = started.intent;
			ComponentName component = intent.getComponent();
			if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				external.add(intent);
				continue;
			}
			open(intent, stack.isEmpty() ? null : top(), started.requestCode);
			shadowOf(Looper.getMainLooper()).idle();
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && stack.get(i).controller.get().isFinishing()) {
				close(stack.get(i), true);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, Screen caller, int requestCode) {
		Class<? extends Activity> activityClass;
		try {
			activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// This stub always destroys the found screen and starts a new instance. Android does that
		// only without FLAG_ACTIVITY_SINGLE_TOP; with that flag it keeps the existing instance and
		// calls onNewIntent on it.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (activityClass.isInstance(stack.get(i).controller.get())) {
					while (stack.size() > i) {
						close(top(), false);
					}
					break;
				}
			}
		}
		Screen below = stack.isEmpty() ? null : top();
		if (below != null && !below.stopped) {
			below.controller.pause();
		}
		Screen screen = new Screen();
		screen.caller = caller;
		screen.requestCode = requestCode;
		screen.controller = Robolectric.buildActivity(activityClass, intent);
		stack.add(screen);
		anyScreen = screen.controller.get();
		screen.controller.setup();
		if (below != null && !below.stopped) {
			below.controller.stop();
			below.stopped = true;
		}
	}

	/** Destroys a screen; a finished one hands its result back and the one below comes back. */
	private void close(Screen screen, boolean finished) {
		boolean wasTop = screen == top();
		if (!screen.stopped) {
			screen.controller.pause().stop();
		}
		screen.controller.destroy();
		stack.remove(screen);
		if (finished && screen.requestCode >= 0 && stack.contains(screen.caller)) {
			shadowOf(screen.caller.controller.get()).callOnActivityResult(screen.requestCode,
					shadowOf(screen.controller.get()).getResultCode(), shadowOf(screen.controller.get()).getResultIntent());
		}
		if (wasTop && finished && !stack.isEmpty() && top().stopped) {
			top().stopped = false;
			top().controller.restart().resume();
		}
	}

	private Screen top() {
		return stack.get(stack.size() - 1);
	}
}
