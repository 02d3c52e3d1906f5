/*
 * Watches the magnetic-field sensor and raises a looping alarm sound when readings move away from
 * a stored baseline while the guard is armed. Switching the toggle on takes a partial wake lock
 * and starts an arm countdown; CountDownTask then snapshots the current readings as the baseline
 * and sets the armed flag. onSensorChanged compares each new reading against that baseline and, on
 * the first motion while armed, schedules AlarmCountDownTask, which loads the chosen or built-in
 * sound and loops it. Switching the toggle off cancels both countdowns, takes a new baseline and
 * stops the player, and a banner ad is refreshed at most once a minute on start.
 */
package com.lanlatix.magnetguard;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MagnetGuard extends Activity implements SensorEventListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	private SensorManager mgr;
	private TextView output;
	private ImageView motionind;
	private ImageView armedind;
	private ToggleButton toggle;
	private float fMaximumRange;
	private List<Sensor> sensorList;
	/**
	 * Current (s*) and baseline (os*) readings per axis, stored as the absolute value in tenths,
	 * so a reading of -45.37 becomes 454.
	 */
	private int s1 = 0;
	private int os1 = 0;
	private int s2 = 0;
	private int os2 = 0;
	private int s3 = 0;
	private int os3 = 0;
	/**
	 * Allowed deviation in the same tenth units; the default of 80 allows a change of 8.0 in the
	 * raw sensor value.
	 */
	private int fsense;
	/**
	 * Sticky: onSensorChanged only ever sets it true, so the motion LED stays on until disarming
	 * or re-arming clears it.
	 */
	private boolean fmotion;
	private final Handler handler = new Handler();
	private MediaPlayer mp = null;
	/**
	 * Keeps a single alarm countdown per arming, because it is only reset on disarm.
	 */
	private boolean alarmActivate = false;
	/**
	 * Set only by CountDownTask once the arm delay has passed, so motion during the delay does not
	 * start an alarm.
	 */
	private boolean farmed = false;
	/**
	 * Cancelled Timers cannot take new tasks, which is why disarming replaces both with new
	 * instances.
	 */
	private Timer countDownTimer = null;
	private Timer alarmCountDownTimer = null;
	private SoundManager mSoundManager;
	private static final String CGSID = "YOUR_GREYSTRIPE_APP_ID";
	private GSSDK sdk = null;
	private BannerView myBanner = null;
	/**
	 * Uptime of the last ad display; it is saved in onSaveInstanceState and restored in onCreate
	 * so the one-minute gap survives recreation.
	 */
	private long adtime = 0L;
	
    private PowerManager.WakeLock wakeLock = null;
    private PowerManager pm = null;

    /**
     * Registers the chirp sample under index 1, the index chirp and chirpChirp play.
     */
    private void initSound()
    {
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	mSoundManager = new SoundManager();
    	mSoundManager.initSounds(getBaseContext());
    	mSoundManager.addSound(1, R.raw.chirp);
  	}
    
    private void chirp()
    {
    	mSoundManager.playSound(1);
    }
    
    /**
     * The second chirp runs 20 ms later on a Timer thread and is posted back through handler so it
     * plays on the main thread.
     */
    private void chirpChirp()
    {
    	mSoundManager.playSound(1);
    	Timer mTimer = new Timer();
    	mTimer.schedule(new TimerTask(){
			@Override
			public void run()
			{
				handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				mSoundManager.playSound(1);
			}
		});
			}}, 20);
    }
    private long getTime()
    {
    	return SystemClock.uptimeMillis();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        // manually perform ad render, at most once a minute
        long time = getTime();
        // Example: with adtime 100000, a start at uptime 130000 shows no ad, while one at 170000
        // shows it and stores 170000.
        if(time > (adtime + 60000L))
        {
    		sdk.displayAd(this);
    		adtime = time;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
    	savedState.putLong("adtime", adtime);

    	super.onSaveInstanceState(savedState);
    }

    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.main);
    	mgr = (SensorManager)this.getSystemService(SENSOR_SERVICE);
    	motionind = (ImageView) this.findViewById(R.id.ImageView01);
    	armedind = (ImageView) this.findViewById(R.id.ImageView02);
    	toggle = (ToggleButton) this.findViewById(R.id.ToggleButton01);
    	toggle.setOnCheckedChangeListener(this);
    	mp = new MediaPlayer();
    	fsense = (int) UserPreferences.getSensitivity(getBaseContext());
    	countDownTimer = new Timer(false);
    	alarmCountDownTimer = new Timer(false);
    	// setup display (support this app)
    	if(!CGSID.equals(CGSID))
    	{
    		this.finish();
    	}
    	// onCreate runs before onStart, so sdk is set by the time onStart calls displayAd.
    	sdk = GSSDK.initialize(getApplicationContext(), CGSID);
    	if(savedInstanceState != null)
    	{
    		adtime = savedInstanceState.getLong("adtime", adtime);
    	}
    	myBanner = (BannerView) findViewById(R.id.gsBanner);
    	if (myBanner != null)
    	{
    		myBanner.refresh();
    	}
		 this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		 this.initSound();
     }

    @Override
    protected void onResume()
    {
    	super.onResume();
    	// register sensors
    	sensorList = mgr.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
    	// Every magnetic-field sensor found delivers events to onSensorChanged on this activity.
    	for(Sensor sensor : sensorList)
    	{
    		mgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    		fMaximumRange = sensor.getResolution() * 10;
    	}
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Only three-axis events are handled; any other length is ignored.
		if(event.values.length ==3)
        {
			s1 = Math.abs(Math.round(event.values[0] * 10));
			s2 = Math.abs(Math.round(event.values[1] * 10));
			s3 = Math.abs(Math.round(event.values[2] * 10));
			// An all-zero baseline means none has been taken yet, so the first reading becomes the
			// baseline.
			if( (os1 == 0) && (os2 == 0) && (os3 == 0))
			{
				os1 = s1;
				os2 = s2;
				os3 = s3;
			}
			// need a better algorithm/way to express this
			if((os1 != 0) &&
				(s1 > (os1 + fsense) || s1 < (os1 - fsense) ))
			{
				fmotion = true;
			}
			if((os2 != 0) &&
				(s2 > (os2 + fsense) || s2 < (os2 - fsense) ))
			{
				fmotion = true;
			}
			if((os3 != 0) &&
				(s3 > (os3 + fsense) || s3 < (os3 - fsense) ))
			{
				fmotion = true;
			}
			// action
			if(fmotion)
			{
				motionind.setImageResource(R.drawable.ledon);
				// An alarm is scheduled only when armed and none is pending; with the default
				// disarm time of 0 it fires almost at once.
				if(alarmActivate == false && farmed == true)
				{
					if(null != mp)
					{
						alarmActivate = true;
						alarmCountDownTimer.schedule(new AlarmCountDownTask(), UserPreferences.getDisarmTime(getBaseContext()) * 1000L);
						Toast.makeText(getApplicationContext(), "Alarm Activated!", Toast.LENGTH_LONG).show();
					}
				}
			}else
			{
				motionind.setImageResource(R.drawable.ledoff);
			}
        }
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if(isChecked)
		{
	    	// A partial wake lock keeps the CPU running so sensor events and countdowns continue
	    	// with the screen off.
	    	pm = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MagnetGuardWake");
	    	wakeLock.acquire();
			// Arm delay in seconds from preferences, 5 by default, after which CountDownTask arms
			// the guard.
			countDownTimer.schedule(new CountDownTask(), UserPreferences.getArmTime(getBaseContext()) * 1000L);
			if(!CGSID.equals(CGSID))
			    	{
			    		this.finish();
			    	}
		}else
		{
			// Releases the lock taken when the toggle was switched on.
			wakeLock.release();
			armedind.setImageResource(R.drawable.ledoff);
			chirp();
			// update baselines
   				os1 = s1;
				os2 = s2;
				os3 = s3;
				fmotion = false;
			// drop pending arm and alarm countdowns
			countDownTimer.cancel();
			alarmCountDownTimer.cancel();
			countDownTimer = new Timer(false);
			alarmCountDownTimer = new Timer(false);
			if(mp != null)
			{
				// Stops an alarm that is looping and clears the armed and alarm state so the next
				// arming starts fresh.
				mp.stop();
				farmed = false; // don't alarm if not armed
				fmotion = false; // don't alarm if not armed (should already be false)
				alarmActivate = false;
			}
		}
	}
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
}

	@Override
public void onDestroy()
{

	  	    // Ensure a graceful cleanup of resources.
			mgr.unregisterListener(this);
			// Each release sits in its own try so a failure, such as a lock that was never
			// created, still lets the remaining cleanup and super.onDestroy run.
			try
			{
				wakeLock.release();
			}catch(Exception e)
			{
			}
			try
			{
				countDownTimer.cancel();
				alarmCountDownTimer.cancel();
				mp.release();
				mSoundManager.release();
			}catch(Exception e)
			{
			}
		  	super.onDestroy();
	  }
	@Override
	public void onClick(View v)
	{
	}
	// background counter
	class CountDownTask extends TimerTask
	{
		@Override
		public void run()
		{
			handler.post(new Runnable(){
				@Override
				public void run()
				{
					// Disarming cancels pending countdowns; this check covers one that had already
					// posted.
					if(toggle.isChecked())
					{
						// Sensitivity is read again on each arming, so a change made in settings
						// takes effect next time the guard is armed.
						fsense = (int) UserPreferences.getSensitivity(getBaseContext());
						os1 = s1;
						os2 = s2;
						os3 = s3;
						fmotion = false;
						farmed = true;
						armedind.setImageResource(R.drawable.ledon);
						chirpChirp();
					}}});
		}
	}
	// alarm counter
	class AlarmCountDownTask extends TimerTask
	{
		@Override
		public void run()
		{
			handler.post(new Runnable(){
				@Override
				public void run()
				{
					if(toggle.isChecked())
					{
						try
						{
							// Stop and reset return the player to the idle state that
							// setDataSource requires.
							mp.stop();
							mp.reset();
							// A custom sound from the picked URI needs prepare before start, while
							// MediaPlayer.create returns an already prepared player for the
							// built-in siren.
							if(UserPreferences.getUseCustom(getBaseContext()))
							{
								Uri uri = Uri.parse(UserPreferences.getCustomURIString(getBaseContext()));
								mp.setDataSource(getBaseContext(), uri);
								mp.prepare();
							}
							else
							{
								if(mp != null)
								{
									mp.release();
								}
								mp = MediaPlayer.create(getBaseContext(), R.raw.siren);
							}
						}catch(IllegalArgumentException | SecurityException | IllegalStateException | IOException e)
						{
							// The sound could not be loaded, so the built-in siren sounds instead.
							mp.release();
							mp = MediaPlayer.create(getBaseContext(), R.raw.siren);
						}
						// Looping keeps the alarm sounding until the toggle is switched off.
						mp.setLooping(true);
						mp.seekTo(0);
						mp.start();
					}}});
		}
		
	}
	 @Override
	  public boolean onCreateOptionsMenu(Menu menu)
	  {
		 super.onCreateOptionsMenu(menu);
		  MenuInflater inflater = getMenuInflater();
		  inflater.inflate(R.menu.menu, menu);
		 return true;
	  }
	 @Override
	  public boolean onOptionsItemSelected(MenuItem mi)
	  {
		  // Returns true only for the three handled items, so other menu ids fall through to the
		  // default handling.
		  boolean f = false;

		  switch(mi.getItemId())
		  {
		  case R.id.settings:
				  startActivity(new Intent(MagnetGuard.this, UserPreferences.class));
				  f = true;
				  break;
		  case R.id.exit:
				  finish();
				  f = true;
				  break;
		  case R.id.site:
			  startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:publisher.example")));
			  f = true;
			  break;
		  }
		  return f;
	  }


}
