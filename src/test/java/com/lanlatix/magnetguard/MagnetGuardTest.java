package com.lanlatix.magnetguard;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.greystripe.android.sdk.BannerView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MagnetGuardTest
{
	private static int ads()
	{
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GSSDK"))
		{
			n++;
		}
		return n;
	}

	/** Job 1: the launcher activity shows its views; one ad a minute, across a recreation. */
	@Test
	public void launchShowsViewsAndAtMostOneAdAMinute()
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MagnetGuard.class.getName(), launch.getComponent().getClassName());
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		ActivityController<MagnetGuard> controller = Robolectric.buildActivity(MagnetGuard.class, launch).setup();
		MagnetGuard activity = controller.get();
		assertTrue(activity.findViewById(R.id.ImageView01) instanceof ImageView);
		assertTrue(activity.findViewById(R.id.ImageView02) instanceof ImageView);
		assertTrue(activity.findViewById(R.id.ToggleButton01) instanceof ToggleButton);
		assertTrue(activity.findViewById(R.id.gsBanner) instanceof BannerView);
		assertEquals(1, ads());
		controller.stop().start();
		assertEquals(1, ads());
		controller.recreate();
		assertEquals(1, ads());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		controller.stop().start();
		assertEquals(2, ads());
	}
}
