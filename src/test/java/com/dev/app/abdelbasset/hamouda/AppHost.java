package com.dev.app.abdelbasset.hamouda;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part under Robolectric, which only records started and bound services:
 * each started service runs in one live instance, the screens' binds get that instance's binder,
 * and the media player (the device) plays any source for 30 seconds.
 */
final class AppHost implements AutoCloseable {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private int startId;

	AppHost() {
		// Every source reports a 30000 ms duration and a 0 ms preparation delay, so any uri plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		// Mounted, so code writing to public external folders finds storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Binds with these action intents receive the one live instance's binder.
		bindable(AudioService.class, "com.dev.app.abdelbasset.hamouda.audio.action.START",
				"com.dev.app.abdelbasset.hamouda.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.dev.app.abdelbasset.hamouda.AudioCache.action.START");
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		// One controller per class name; create() runs onCreate once, on first use.
		ServiceController<? extends Service> controller = services.get(cls.getName());
		if (controller == null) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls.getName(), controller);
		}
		return (T) controller.get();
	}

	private void bindable(Class<? extends Service> cls, String... actions) {
		// onBind is called once here, so every bind shares this binder.
		IBinder binder = service(cls).onBind(new Intent());
		for (String action : actions) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
					new ComponentName(app, cls), binder);
		}
	}

	/** Opens a screen from its launcher entry in the manifest, as the launcher does. */
	<T extends Activity> ActivityController<T> open(Class<T> screen) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (info.activityInfo.name.equals(screen.getName())) {
				ActivityController<T> controller = Robolectric.buildActivity(screen,
						launcher.setClassName(app, info.activityInfo.name)).setup();
				screens.add(controller);
				idle();
				return controller;
			}
		}
		throw new AssertionError(screen.getName() + " has no launcher entry");
	}

	/**
	 * Closes the opened screens and ends the services, as when the app goes away. Services and
	 * screens left running would keep their receivers in the process-wide LocalBroadcastManager
	 * and answer the next test's broadcasts; the shared download cache map is dropped too.
	 */
	@Override
	public void close() {
		for (ActivityController<? extends Activity> screen : screens) {
			// Screens that a test already destroyed are skipped.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		// Cleared so a later service() call builds a fresh instance.
		services.clear();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** Runs the main looper and every started service until cond holds; false when time ran out. */
	boolean runUntil(BooleanSupplier cond, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Runs at least once even when millis is 0. The 20 ms real sleep lets background threads
		// make progress.
		do {
			idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	@SuppressWarnings("unchecked")
	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Starts go in order to the single instance, with startId counting up from 1. Idling after
		// each start lets the service's posted work run and start further services.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			try {
				// A component that names no loadable class fails the test.
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
				service(cls);
				services.get(cls.getName()).withIntent(started).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets time pass on the main looper (the player's clock). */
	void passTime(int millis) {
		// Advances the looper clock and runs the delayed messages due in that span, then delivers
		// any starts they made.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	/**
	 * A new process for each test: the statics that the app's services share (the local broadcast
	 * manager with its receivers, the download cache maps) start empty, as on a device. Robolectric
	 * keeps them from test to test; robolectric.properties makes this the tests' application.
	 */
	public static class Process extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			// With the field null, getInstance builds a new manager with no receivers.
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
			ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		}
	}

	/**
	 * The device's managed dialogs: Activity.showDialog prepares the dialog every time it shows it
	 * and removeDialog dismisses it. Robolectric's own shadow prepares a dialog only when it
	 * creates it and forgets it on removeDialog without dismissing it. robolectric.properties puts
	 * this shadow in every test.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected void showDialog(int id) {
			// showDialog(id) behaves as showDialog(id, null), as in the framework.
			reflector(Real.class, activity).showDialog(id, null);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// @Direct calls the framework's own code, bypassing this shadow.
			return reflector(Real.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			reflector(Real.class, activity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(Real.class, activity).removeDialog(id);
		}

		@ForType(Activity.class)
		interface Real {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	static String text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		// Null when the screen has no view with that id.
		return view == null ? null : view.getText().toString();
	}

	/** The texts each row of the screen's list shows, one string a row. */
	static List<String> rows(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Measuring and laying out at 480 by 4000 px makes the list create its rows; only rows
		// that fit in that height are read.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder row = new StringBuilder();
			collect(list.getChildAt(i), row);
			// For example, a row with title "A" and description "B" reads "A | B |".
			rows.add(row.toString().trim());
		}
		return rows;
	}

	private static void collect(View view, StringBuilder out) {
		// Hidden parts of a row, such as an INVISIBLE marker or a GONE cache status, are left out
		// along with their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so they add no separator.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append(" | ");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
