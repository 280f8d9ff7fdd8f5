package com.brameto.laguarmadamp3offline;

final class Audio613067$18 implements Runnable
{
	Audio613067$18(Audio613067 activity, AudioItem item)
	{
		this.owner = activity;
		this.track = item;
	}
	@Override
	public void run()
	{
		this.owner.removeDialog(3);
		Audio613067.access$5300(this.owner);
		Audio613067.access$5500(this.owner);
		this.owner.trackTitleText = this.track.title;
		this.owner.trackArtistText = "";
		this.owner.trackAlbumText = "";
		this.owner.trackYearText = "";
		this.owner.trackShoutcastText = "";
		this.owner.trackDescriptionText = this.track.description;
		Audio613067.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	final Audio613067 owner;
	final AudioItem track;
}
