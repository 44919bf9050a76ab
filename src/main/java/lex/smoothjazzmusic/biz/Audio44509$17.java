/*
 * Fills the track-info fields of the activity once info arrives for an item: it closes dialog 3,
 * stops the title blink, copies artist, album and year or blanks them when info is null, then
 * refreshes the views and shows dialog 2.
 */
package lex.smoothjazzmusic.biz;

final class Audio44509$17 implements InfoCallback {
	final Audio44509 audio;
	final AudioItem item;
	
	Audio44509$17(Audio44509 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.stopTitleBlink();
		
		// Title and description always come from the item, not from the loaded info.
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		// All fields are assigned before the views are refreshed from them.
		audio.applyTrackInfoToViews();
		
		audio.showingTrackInfo = true;
		
		audio.updateTrackInfoState();
		
		audio.showDialog(2);
	}
	
}
//end of class Audio44509$17
