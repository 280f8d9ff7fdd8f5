package com.brameto.laguarmadamp3offline;

final class Audio613067$17 implements InfoListener
{
	Audio613067$17(Audio613067 activity, AudioItem item)
	{
		this.owner = activity;
		this.track = item;
	}
	@Override
	public void onInfo(TrackDetails details)
	{
		this.owner.removeDialog(3);
		Audio613067.access$5300(this.owner);
		this.owner.trackTitleText = this.track.title;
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
		Audio613067.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio613067.access$5500(this.owner);
		this.owner.showDialog(2);
	}

	final Audio613067 owner;
	final AudioItem track;
}
