/*
 * Stand-in for the Greystripe ad SDK, which no registry serves: an ad service is not rebuilt.
 * It shows no ads; it only logs when MagnetGuard asks for one.
 */
package com.greystripe.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GSSDK
{
	private final String appId;

	private GSSDK(String appId)
	{
		this.appId = appId;
	}

	public static GSSDK initialize(Context context, String appId)
	{
		return new GSSDK(appId);
	}

	public void displayAd(Activity activity)
	{
		Log.i("GSSDK", "displayAd " + appId + " on " + activity.getLocalClassName());
	}
}
