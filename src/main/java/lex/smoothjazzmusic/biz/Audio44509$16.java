/*
 * Receives the outcome of a track-info fetch for one AudioItem: the two listed location codes
 * store their result URI on the activity, and finished metadata is passed to showTrackInfo.
 */
package lex.smoothjazzmusic.biz;

final class Audio44509$16 implements FetchTrackInfoTask.LoadListener {
	final Audio44509 audio;
	final AudioItem item;
	
	Audio44509$16(Audio44509 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLocationResolved(String result, int resultCode) {
		// Any other result code leaves lastBadStatusPageUri untouched.
		if (resultCode == -3 || resultCode == -1) {
			audio.lastBadStatusPageUri = result;
		}
	}
	
	@Override
	public final void onLoadComplete(TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}
	
}
//end of class Audio44509$16
