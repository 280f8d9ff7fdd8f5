/*
 * Removes the owner screen's dialog with id 3, then shows a long toast saying the track info could
 * not be got.
 */
package com.brameto.laguarmadamp3offline;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable
{
	TrackInfoUnavailableRunnable(Audio613067 activity)
	{
		this.owner = activity;
	}
	@Override
	public void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio613067 owner;
}
