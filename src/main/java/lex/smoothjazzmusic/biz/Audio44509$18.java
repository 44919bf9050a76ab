/*
 * Shows the track-info dialog for an item with only its title and description, leaving artist,
 * album, year and shoutcast blank.
 */
package lex.smoothjazzmusic.biz;

final class Audio44509$18 implements Runnable {
	final Audio44509 audio;
	final AudioItem item;
	
	Audio44509$18(Audio44509 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopTitleBlink();
        
		// updateTrackInfoState runs here before the fields and showingTrackInfo are set, unlike
		// the loaded-info callback, which calls it after.
		audio.updateTrackInfoState();
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfoToViews();
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
	
}
//end of class Audio44509$18
