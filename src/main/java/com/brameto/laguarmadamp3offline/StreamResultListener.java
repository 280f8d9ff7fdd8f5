/*
 * Passes a stream info lookup's outcome to the activity: a result goes to onTrackInfoLoaded with
 * its track, and some error responses are stored on the activity.
 */
package com.brameto.laguarmadamp3offline;

final class StreamResultListener implements StreamInfoTask.ResultListener
{
	StreamResultListener(Audio613067 activity, AudioItem item)
	{
		this.owner = activity;
		this.track = item;
	}
	@Override
	public void onError(String response, int code)
	{
		// Only these error codes keep the response
		if (code == -3 || code == -1)
			this.owner.lastBadHtml = response;
	}

	@Override
	public void onResult(StreamMetadata metadata)
	{
		this.owner.onTrackInfoLoaded(this.track, metadata);
	}

	final Audio613067 owner;
	final AudioItem track;
}
