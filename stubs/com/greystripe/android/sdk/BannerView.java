/*
 * Stand-in for the Greystripe ad SDK's banner, which no registry serves: an empty view that the
 * layout inflates, showing no ads.
 */
package com.greystripe.android.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BannerView extends View
{
	public BannerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void refresh()
	{
	}
}
