/*
 * Robolectric tests that drive the MagnetGuard activity with a fake magnetometer, its toggle
 * button, its options menu and the UserPreferences screen, then check the LEDs, chirps, toasts,
 * siren player, wake lock and ad log. setUp writes the preferences, registers the sensor and sets
 * media info before it builds the activity, and it sets the player's strict state mode only after
 * the activity exists. The helpers send readings, wait for the activity's timer threads, and read
 * the private fields mSoundManager, mSoundPool and mp by reflection, so renaming those fields
 * breaks these tests.
 */
package com.lanlatix.magnetguard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.greystripe.android.sdk.BannerView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MagnetGuardTest
{
	/**
	 * Robolectric's application context: preferences, the sensor manager and the activities under
	 * test all use it, so a preference written here is what the activity reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private Sensor sensor;
	private ActivityController<MagnetGuard> controller;
	private MagnetGuard activity;

	@Before
	public void setUp()
	{
		// Arm and disarm times of zero are written before the activity is built, so arming
		// completes within one runTimers call.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("PREF_ARMTIME", "0").putString("PREF_DISARMTIME", "0").commit();
		// Without a registered magnetic-field sensor the activity would find no sensor to listen
		// to, and read() would reach no listener.
		sensor = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		// Every data source, whether a resource or a URI, reports a length of 1000 ms and no
		// preparation delay, so the player can be given any source and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Checks that the manifest's launcher entry is MagnetGuard and not another activity.
		assertEquals(MagnetGuard.class.getName(), launch.getComponent().getClassName());
		// The clock moves two minutes on before the first start; the ad test expects that first
		// start to log exactly one ad.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		controller = Robolectric.buildActivity(MagnetGuard.class, launch).setup();
		activity = controller.get();
		// as on a phone, a call in the wrong state errs the player
		shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
	}

	/**
	 * Sends one event carrying the given values to every listener of the registered sensor;
	 * readings are x, y, z, and the tests expect an event with fewer than three values to be
	 * ignored.
	 */
	private void read(float... values)
	{
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
			.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
	}

	/** Lets the timer threads post, then runs what they posted on the main thread. */
	private static void runTimers() throws InterruptedException
	{
		// The arm and disarm timers run on real threads, so advancing the shadow clock does not
		// fire them; three rounds of 200 ms of real sleep, each followed by idling the main
		// looper, give them about 600 ms to post and then run their posted work.
		for (int i = 0; i < 3; i++)
		{
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private int led(int id)
	{
		// Compares resource ids rather than drawables: the result is the id the ImageView's
		// drawable was created from, such as R.drawable.ledon.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * setChecked fires the button's checked-change listener only when the state actually changes,
	 * so calling toggle(true) while already on does nothing.
	 */
	private void toggle(boolean on)
	{
		((ToggleButton) activity.findViewById(R.id.ToggleButton01)).setChecked(on);
	}

	private int chirps()
	{
		// Counts plays of R.raw.chirp in the activity's SoundPool; the count is cumulative over
		// the whole test.
		Object soundManager = ReflectionHelpers.getField(activity, "mSoundManager");
		SoundPool pool = ReflectionHelpers.getField(soundManager, "mSoundPool");
		return shadowOf(pool).getResourcePlaybacks(R.raw.chirp).size();
	}

	private MediaPlayer player()
	{
		return ReflectionHelpers.getField(activity, "mp");
	}

	/**
	 * The first reading sets the baseline; arming then completes, and a 10 change in x trips the
	 * alarm at the default sensitivity.
	 */
	private void armAndTrip() throws InterruptedException
	{
		read(40, 30, 20);
		toggle(true);
		runTimers();
		read(50, 30, 20);
		runTimers();
	}

	/** The launcher activity shows its views; one ad a minute, across a recreation. */
	@Test
	public void launchShowsViewsAndAtMostOneAdAMinute()
	{
		assertTrue(activity.findViewById(R.id.ImageView01) instanceof ImageView);
		assertTrue(activity.findViewById(R.id.ImageView02) instanceof ImageView);
		assertTrue(activity.findViewById(R.id.ToggleButton01) instanceof ToggleButton);
		assertTrue(activity.findViewById(R.id.gsBanner) instanceof BannerView);
		// The GSSDK stub logs once under this tag for each ad request, so the log count equals the
		// number of ads shown.
		assertEquals(1, ShadowLog.getLogsForTag("GSSDK").size());
		controller.stop().start();
		// recreate() makes a new activity instance, so a count still at 1 shows that the
		// one-minute limit outlives the instance.
		controller.recreate();
		assertEquals(1, ShadowLog.getLogsForTag("GSSDK").size());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		controller.stop().start();
		assertEquals(2, ShadowLog.getLogsForTag("GSSDK").size());
	}

	/** The first reading is the baseline; a move beyond the sensitivity latches the motion LED. */
	@Test
	public void motionLedLatches()
	{
		// With the default sensitivity of 80, changing every axis by 7 leaves the LED off, while a
		// change of 9 in z alone lights it.
		read(40, 30, 20);
		read(47, 23, 27);
		assertEquals(R.drawable.ledoff, led(R.id.ImageView01));
		// Compared with the previous reading (47, 23, 27), no axis moved more than 7; the LED
		// still lights, which shows readings are measured against the first reading, not the last.
		read(40, 30, 29);
		assertEquals(R.drawable.ledon, led(R.id.ImageView01));
		// Going back to the baseline leaves the LED on, and no toast appears because nothing is
		// armed.
		read(40, 30, 20);
		assertEquals(R.drawable.ledon, led(R.id.ImageView01));
		assertNull(ShadowToast.getLatestToast());
	}

	/** Arming holds a wake lock, and once the arm time has run lights the armed LED with two chirps. */
	@Test
	public void armLightsLedAndChirpsTwice() throws InterruptedException
	{
		toggle(true);
		// The wake lock is held as soon as the button is turned on, before the arm timer has run.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		runTimers();
		assertEquals(R.drawable.ledon, led(R.id.ImageView02));
		assertEquals(2, chirps());
	}

	/** Motion while armed toasts, then the siren plays, looping. */
	@Test
	public void motionWhileArmedSoundsSiren() throws InterruptedException
	{
		armAndTrip();
		assertEquals("Alarm Activated!", ShadowToast.getTextOfLatestToast());
		assertTrue(player().isPlaying());
		assertTrue(player().isLooping());
		assertEquals(R.raw.siren, shadowOf(player()).getSourceResId());
	}

	/** With the custom sound on, the picked sound plays instead of the siren; one that fails to load falls back to it. */
	@Test
	public void customSoundPlaysInsteadOfSiren() throws InterruptedException
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putBoolean("PREF_USECUSTOM", true).putString("customUri", "content://media/audio/7").commit();
		armAndTrip();
		assertTrue(player().isPlaying());
		assertEquals(Uri.parse("content://media/audio/7"), shadowOf(player()).getSourceUri());
		toggle(false);
		// From here on, setting this URI as the player's source throws IOException; the player
		// then falls back to the siren.
		ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse("content://media/audio/7")), new IOException());
		toggle(true);
		runTimers();
		read(60, 30, 20);
		runTimers();
		assertTrue(player().isPlaying());
		assertEquals(R.raw.siren, shadowOf(player()).getSourceResId());
	}

	/** Disarming releases the lock, darkens the armed LED, chirps, stops the siren; motion then sounds nothing. */
	@Test
	public void disarmStopsSirenAndStaysQuiet() throws InterruptedException
	{
		armAndTrip();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		toggle(false);
		assertFalse(lock.isHeld());
		assertEquals(R.drawable.ledoff, led(R.id.ImageView02));
		// Three chirps: two from arming and one from disarming.
		assertEquals(3, chirps());
		assertFalse(player().isPlaying());
		// Clears the "Alarm Activated!" toast, so the later assertNull checks only toasts raised
		// after disarming.
		ShadowToast.reset();
		read(30, 30, 20);
		runTimers();
		assertNull(ShadowToast.getLatestToast());
		assertFalse(player().isPlaying());
	}

	/** Destroying after use releases the lock and the sensor; destroying unused throws nothing. */
	@Test
	public void destroyCleansUp() throws InterruptedException
	{
		armAndTrip();
		controller.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).hasListener(activity));
		// A fresh activity that was never armed and never read a value must also be destroyed
		// without an exception.
		Robolectric.buildActivity(MagnetGuard.class).setup().pause().stop().destroy();
	}

	/** Events without three values are ignored; motion before the arm time has run, or after an early disarm, sounds nothing; nor does a grace delay that a disarm cut short. */
	@Test
	public void ignoredReadingsEarlyMotionAndEarlyDisarm() throws InterruptedException
	{
		read(40, 30, 20);
		read(90);
		assertEquals(R.drawable.ledoff, led(R.id.ImageView01));
		toggle(true);
		// Motion arrives before the arm timer has run, so only the motion LED lights.
		read(50, 30, 20);
		assertEquals(R.drawable.ledon, led(R.id.ImageView01));
		// Disarming before the arm timer posts must cancel the pending arm, so the armed LED stays
		// off after the timers run.
		toggle(false);
		runTimers();
		assertEquals(R.drawable.ledoff, led(R.id.ImageView02));
		read(60, 30, 20);
		runTimers();
		assertNull(ShadowToast.getLatestToast());
		// A disarm time of 5 s delays the siren after a trip; disarming and re-arming during that
		// delay must cancel it, so no siren is playing even after the full 5 s have passed.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_DISARMTIME", "5").commit();
		toggle(true);
		runTimers();
		read(70, 30, 20);
		toggle(false);
		toggle(true);
		Thread.sleep(5000);
		runTimers();
		assertFalse(player().isPlaying());
	}

	/** The menu opens the settings, exits, or views the publisher's market page. */
	@Test
	public void optionsMenu()
	{
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("Settings", menu.getItem(0).getTitle());
		assertEquals("Exit", menu.getItem(1).getTitle());
		assertEquals("Site", menu.getItem(2).getTitle());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
		assertEquals(UserPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.site);
		Intent site = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(Uri.parse("market://search?q=pub:publisher.example"), site.getData());
		// Exit is clicked last, because it finishes the activity.
		shadowOf(activity).clickMenuItem(R.id.exit);
		assertTrue(activity.isFinishing());
	}

	private UserPreferences openSettings()
	{
		shadowOf(activity).clickMenuItem(R.id.settings);
		// Builds the settings screen from the intent that the menu click started; it shares the
		// default preferences with MagnetGuard.
		return Robolectric.buildActivity(UserPreferences.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	/** The settings' choices are what the getters give, and MagnetGuard senses with them on its next start. */
	@Test
	public void settingsChoicesReachGetters()
	{
		// Clearing the preferences makes the getters return their defaults.
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		assertEquals(5, UserPreferences.getArmTime(context));
		assertEquals(0, UserPreferences.getDisarmTime(context));
		assertEquals(80, UserPreferences.getSensitivity(context));
		assertFalse(UserPreferences.getUseCustom(context));
		// setValueIndex stores the chosen entry's value in the preferences, so the getters read
		// indexes 3, 2 and 0 as 30, 10 and 20.
		UserPreferences settings = openSettings();
		((ListPreference) settings.findPreference("PREF_ARMTIME")).setValueIndex(3);
		((ListPreference) settings.findPreference("PREF_DISARMTIME")).setValueIndex(2);
		ListPreference sense = (ListPreference) settings.findPreference("PREF_SENSE");
		assertEquals("High", sense.getEntries()[0]);
		sense.setValueIndex(0);
		((CheckBoxPreference) settings.findPreference("PREF_USECUSTOM")).setChecked(true);
		assertEquals(30, UserPreferences.getArmTime(context));
		assertEquals(10, UserPreferences.getDisarmTime(context));
		assertEquals(20, UserPreferences.getSensitivity(context));
		assertTrue(UserPreferences.getUseCustom(context));
		// A newly built activity reads the High sensitivity of 20 when it starts: a change of 3 in
		// y lights its LED, whereas a change of 7 did not at the default.
		activity = Robolectric.buildActivity(MagnetGuard.class).setup().get();
		read(40, 30, 20);
		read(40, 33, 20);
		assertEquals(R.drawable.ledon, led(R.id.ImageView01));
	}

	/** Choose sound asks for an audio file; a pick is stored and toasted, a cancel keeps it. */
	@Test
	public void pickSound()
	{
		UserPreferences settings = openSettings();
		ListView list = settings.getListView();
		// Position 4 is the fifth row of the preference list, the sound picker.
		list.performItemClick(null, 4, 4);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("audio/*", pick.intent.getType());
		assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
		assertEquals(1, pick.requestCode);
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/audio/7")));
		assertEquals("content://media/audio/7", UserPreferences.getCustomURIString(context));
		assertEquals("Selected.", ShadowToast.getTextOfLatestToast());
		// A cancel delivers null data, and the stored URI must stay as it was.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals("content://media/audio/7", UserPreferences.getCustomURIString(context));
	}
}
