/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist file, EXPAND builds a fuller playlist from string-array resources, and SAVE writes the
 * current playlist to a private file. Every step records a PlaylistStatus in a field and in shared
 * preferences, so other components can query progress through readStatus and the is* helpers, and
 * every outcome is announced as a local broadcast. The loaded or expanded playlist is kept in a
 * static field that callers read with getCurrentPlaylist. CANCEL is handled on the main thread in
 * onStartCommand, where it flags the loader, expander and service cancelled while a job runs; the
 * worker checks those flags between steps.
 */
package lex.smoothjazzmusic.biz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio44509_PlaylistManager extends IntentService {
	/**
	 * Action names are compared with equals against the incoming intent's action.
	 */
	public final static String ACTION_LOAD = "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.action.EXPAND";
	public final static String ACTION_SAVE = "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.action.SAVE";
	public final static String ACTION_CANCEL = "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.action.CANCEL";
	/**
	 * Extras are read by onHandleIntent and written into the outgoing broadcasts.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "lex.smoothjazzmusic.biz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILENAME = "lex.smoothjazzmusic.biz.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID ="lex.smoothjazzmusic.biz.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = "lex.smoothjazzmusic.biz.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "lex.smoothjazzmusic.biz.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "lex.smoothjazzmusic.biz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "lex.smoothjazzmusic.biz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "lex.smoothjazzmusic.biz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a PlaylistStatus name, as produced by status.name().
	 */
	public final static String EXTRA_STATUS = "lex.smoothjazzmusic.biz.PlaylistManager.extra.STATUS";
	
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    public final static String BROADCAST_PLAYLIST_LOADED = "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.broadcast.ERROR";

    /**
     * Shared-preferences file that carries the status from this service to readStatus callers.
     */
    public final static String PREFERENCES = "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager";    
    public final static String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Static, so it outlives each service instance and is shared with callers in the same process.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy on the main thread touch them while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Only ever set to true here, so it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    
    public Audio44509_PlaylistManager() {
		super("Audio44509_PlaylistManager");
	}
    

	/**
	 * Builds an explicit LOAD intent for this service; the caller still has to start it.
	 */
	static Intent newLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio44509_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
        
        return intent;
    }
    
    /**
     * Matches the start of the ACTION_ and BROADCAST_ names and, without its trailing dot,
     * PREFERENCES.
     */
    public static String getPrefix() {
		return "lex.smoothjazzmusic.biz.Audio44509.PlaylistManager.";
	}
	
    /**
     * Returns a playlist only when loading finished, was not cancelled and passed the age check;
     * otherwise null. STALE, NOT_FOUND and ERROR_LOADING are recorded here, while a cancelled or
     * FAILED load leaves the status the caller set.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	Playlist pl = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if(playlistLoader != null) {
	    	try {
	    		// Age is measured against the time loading started. E.g. with a one-day limit of
	    		// 86,400,000 ms, a file stamped two hours earlier has age 7,200,000 and is used; a
	    		// timestamp later than now gives a negative age and is STALE.
	    		long now = System.currentTimeMillis();
	    		playlistLoader.load(this, fileName);
	            if(!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
	            	long age = now - playlistLoader.timestamp;
	            	if(maxAgeMillis<=0L || (age>=0 && age <= maxAgeMillis)) {
		                pl = new Playlist(playlistLoader,this);
		                setStatus(PlaylistStatus.FRESH);
		                // The audio service gets the playlist before onHandleIntent broadcasts it,
		                // even if a cancel check there later reports the load as cancelled.
		                AudioService.onPlaylistLoaded(pl);
	            	} else {
	                	// playlist too old, don't use it
	                	setStatus(PlaylistStatus.STALE);
	                }
	            }
	         } catch (FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException, so it has to be caught first
	        	// to get its own status.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	         } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	         }
    	 }

        return pl;
    }


	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = caller.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		
		if(prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

    /**
     * Reports the current status name, adding the file name and playlist id only when they are
     * non-null.
     */
    private void broadcastError(String filename,String currentPlaylistId) {
    	Intent outIntent = new Intent();
        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
        	outIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
        	outIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcaster.sendBroadcast(outIntent);
    }


	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}


	/**
	 * A null playlist or a null or empty file name goes straight to ERROR_SAVING plus an error
	 * broadcast. Only a fully written and closed file reaches SAVED, the PLAYLIST_SAVED broadcast
	 * and the early return.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
			            
        if (playlist != null && fileName != null && !"".equals(fileName)) {
        	
    		setStatus(PlaylistStatus.SAVING);
    		
    		// The loader is built from the playlist and used as the writer; onDestroy leaves it
    		// alone while the status is SAVING.
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if(playlistLoader == null) {
    			return;
    		}
    		
            try {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.RUNNING; 
                DataOutputStream s = null;
                
                boolean saved = false;
                
                try {
                	// MODE_PRIVATE replaces any existing file of that name in the app's private
                	// storage.
                	s = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
                	playlistLoader.write(s);
                	playlistLoader.state = Playlist.PlaylistLoader.LoadState.FINISHED;
                	
                	saved = true;
                	
            	} catch (IOException e) {
    	        	// The state is marked FAILED and the exception rethrown, so control skips the
    	        	// success block and ends in ERROR_SAVING.
    	        	playlistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
            		throw e;
            		
    	        } finally {
    	        	// Flush runs before close, and close runs even if flush throws; an IOException
    	        	// from either, even after a full write, also ends in ERROR_SAVING.
    	        	if (s != null) {
    	        		try {
    	        			s.flush();
    	        		} finally {
    	        			s.close();
    	        		}
    	        	}
    	        }
                
                if(saved) {
                	setStatus(PlaylistStatus.SAVED);
                	Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(outIntent);
                	return;
                }           	
            }  catch (IOException e) {
                e.printStackTrace();
            }
        }     
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName,null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if(ed != null) {
				ed.putString(PREFS_KEY_STATUS, status.name());
				ed.commit();
			} 
		}
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	/**
	 * These helpers read the persisted status, so they work from any component without a reference
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper caller) {
		return readStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcast helpers depend on this running before any intent is handled.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A pending or running load is marked cancelled when the service is destroyed, except
		// during a save, so a write in progress is not flagged.
		if(status != PlaylistStatus.SAVING && playlistLoader != null) {
			if(playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING
			|| playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if(playlistExpander != null) {
			if(playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.PENDING
				|| playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING) {
					playlistExpander.cancel();
			}
		}
		        
        super.onDestroy();
    }
    
    /**
     * IntentService calls this on its single worker thread; a null intent is ignored.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
    	if(intent == null) {
			return;
		}
    	
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; newLoadIntent always sends 0, which
			// skips the check.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist pl = null;
			// A null or empty file name is reported as ERROR_LOADING without trying to load.
			if (fileName != null && !"".equals(fileName)) {
				pl = loadPlaylist(fileName, maxAgeMillis);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName,null);
				return;
			}
	        // Cancellation from any of the three sources wins, even if a playlist was loaded, and
	        // is reported as CANCELLED_LOADING.
	        if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName,null);
	        } else {
	        	if (pl != null) {
	        		Intent outIntent = new Intent();
	                outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // The static playlist is set before the broadcast, so receivers can read it
	                // with getCurrentPlaylist.
	                setCurrentPlaylist(pl);
	                outIntent.putExtra(EXTRA_FILENAME, fileName);
	                outIntent.putExtra(EXTRA_PLAYLIST_ID, pl.playlistId);
	                broadcaster.sendBroadcast(outIntent);
	        	} else {
	        		Intent outIntent = new Intent();
	                outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Carries why loading gave nothing: STALE, NOT_FOUND, ERROR_LOADING, or still
	                // LOADING after a cancelled or failed load.
	                outIntent.putExtra(EXTRA_STATUS,status.name());
	                outIntent.putExtra(EXTRA_FILENAME, fileName);
	                broadcaster.sendBroadcast(outIntent);	        		
	        	}
	        }
	    } else if(ACTION_EXPAND.equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	    	
	    	// Expanding needs a playlist set by an earlier LOAD or EXPAND in this process.
	    	Playlist pl = getCurrentPlaylist();
	    	String currentPlaylistId = null;
	    	
	    	if (pl != null) {
	    		currentPlaylistId = pl.playlistId;
	    	} else {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null,null);
	    		return;
	    	}
	    	
	    	// Callers must supply all four array ids; the default 0 is not a valid resource id.
	    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	    	// An empty name turns saving off; a null name with the flag set still reaches
	    	// savePlaylist, which reports ERROR_SAVING.
	    	final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);     	
				
	    	String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			Playlist expandedPl = null;

			// A cancel seen before work starts ends the job without touching resources.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,currentPlaylistId);
				return;
			}
			
	    	if(pl != null) {
		    	Resources res = getResources();
		    	
		    	if(res != null) {
		    		
		    		playlistExpander = new Playlist.PlaylistExpander(pl.playlistId,pl.name);
			    	if(playlistExpander != null) {
				    	files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);						
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						
						// The expander gets the current playlist's source, category, version and
						// options along with its id and name.
						playlistExpander.source = pl.source;
						playlistExpander.category = pl.category;
						playlistExpander.version = pl.version;
						playlistExpander.options = pl.options;
				    	
				    	expandedPl = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
			    	}
		    	}
	    	}
			
			// A cancel that arrives during expansion discards the result rather than publishing
			// it.
			if(playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null,currentPlaylistId);
				return;
			}
			
			if(expandedPl != null) {
		    	setStatus(PlaylistStatus.EXPANDED);

	    		// The service, the broadcast and the current playlist all get the expanded playlist.
	    		AudioService.onPlaylistExpanded(expandedPl);
	    		Intent outIntent = new Intent();
	    		outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    		outIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		setCurrentPlaylist(expandedPl);
	    		outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPl.playlistId);
	    		broadcaster.sendBroadcast(outIntent);
				
	    		// Saving runs after the broadcast, so the status moves from EXPANDED to SAVING and
	    		// then to SAVED or ERROR_SAVING.
	    		if(saveAfterExpanding) {
	    			savePlaylist(expandedPl, fileName);
	    		}           	
            } else {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null,currentPlaylistId);	            	
            }
	    } else if(ACTION_SAVE.equals(action)) {
	    	// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
	    	setStatus(PlaylistStatus.SAVING);
	    	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));    	
	    } else if(ACTION_CANCEL.equals(action)) {
	    	
	    }
	}
    

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
            
            if(playlistLoader != null) {
            	playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            if(playlistExpander != null) {
            	playlistExpander.cancel();            	
            } 
            
            // Asks the service to stop; onDestroy then cancels a loader or expander that is still
            // pending or running.
            stopSelf();
        }
    	        
        return super.onStartCommand(intent,flags,startId);
    }
}
