/*
 * Shows a track's info without any fetched tags. It removes dialog 3, clears the task and pending
 * track, keeps the track's own title and description, blanks the other fields and shows dialog 2.
 */
package com.brameto.laguarmadamp3offline;

final class TrackInfoErrorRunnable implements Runnable
{
	TrackInfoErrorRunnable(Audio613067 activity, AudioItem item)
	{
		this.owner = activity;
		this.track = item;
	}
	@Override
	public void run()
	{
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrack = null;
		this.owner.trackTitleText = this.track.title;
		this.owner.trackArtistText = "";
		this.owner.trackAlbumText = "";
		this.owner.trackYearText = "";
		this.owner.trackShoutcastText = "";
		this.owner.trackDescriptionText = this.track.description;
		// Reset so the info opens at its top.
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	final Audio613067 owner;
	final AudioItem track;
}
