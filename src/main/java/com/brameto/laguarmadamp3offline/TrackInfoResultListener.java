/*
 * Shows a track's fetched tags. It removes dialog 3, drops the task and pending track, fills
 * artist, album and year, and shows dialog 2 scrolled to its top.
 */
package com.brameto.laguarmadamp3offline;

final class TrackInfoResultListener implements InfoListener
{
	TrackInfoResultListener(Audio613067 activity, AudioItem item)
	{
		this.owner = activity;
		this.track = item;
	}
	@Override
	public void onInfo(TrackDetails details)
	{
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackTitleText = this.track.title;
		// readDetails gives null only when all three tags are missing. Otherwise any single tag
		// may still be null and is copied as it is.
		if (details != null)
		{
			this.owner.trackArtistText = details.artist;
			this.owner.trackAlbumText = details.album;
			this.owner.trackYearText = details.year;
		}
		else
		{
			this.owner.trackArtistText = "";
			this.owner.trackAlbumText = "";
			this.owner.trackYearText = "";
		}
		this.owner.trackShoutcastText = "";
		this.owner.trackDescriptionText = this.track.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.pendingTrack = null;
		this.owner.showDialog(2);
	}

	final Audio613067 owner;
	final AudioItem track;
}
