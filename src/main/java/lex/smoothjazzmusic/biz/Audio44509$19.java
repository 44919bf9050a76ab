/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package lex.smoothjazzmusic.biz;

import android.widget.Toast;

final class Audio44509$19 implements Runnable {
	final Audio44509 audio;
	
	Audio44509$19(Audio44509 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
        		audio, 
        		R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG
        ).show();
	}
	
}
//end of class Audio44509$19
