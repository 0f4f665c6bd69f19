package dranofen.infodesk.mini_browser.audio;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.map.IDObject;

import net.travelnotes.dranofen.R;

/**
 * Plays the local files of a playlist of map objects one after another in the floating panel of
 * TNAudioPlayerService. Files already in MainActivity.trackManager.mPlayed are skipped.
 */
public class TNAudioPlayer implements MediaPlayer.OnCompletionListener {
    private final static String LOG_TAG = "TNAudioPlayer";
    private final TNAudioPlayerService mService;
    private final MediaPlayer mMediaPlayer;
    private final LinkedHashMap<String, IDObject> mPlaylist = new LinkedHashMap<>();
    private final TextView mTitle;

    public TNAudioPlayer(TNAudioPlayerService service) {
        this.mService = service;
        this.mMediaPlayer = new MediaPlayer();
        this.mMediaPlayer.setOnCompletionListener(this);
        this.mTitle = (TextView) service.mView.findViewById(R.id.tv_player_title);
        service.mView.findViewById(R.id.b_player_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlaylist.clear();
                mMediaPlayer.reset();
                mService.HidePlayerPanel();
            }
        });
    }

    /**
     * Queues the objects whose local file exists and has not been played yet. Returns true when
     * the queue has something and nothing plays now, so the caller starts it with playNext.
     */
    public boolean SetPlaylist(HashMap<String, IDObject> playlist) {
        for (Map.Entry<String, IDObject> e : playlist.entrySet()) {
            String path = e.getValue().filepath;
            if (path != null && new File(path).isFile() && !MainActivity.trackManager.mPlayed.contains(path)) {
                mPlaylist.put(e.getKey(), e.getValue());
            }
        }
        return !mPlaylist.isEmpty() && !isFilePlaying();
    }

    /** Plays the next queued object; an empty queue hides the panel. */
    public void playNext() {
        Iterator<IDObject> it = mPlaylist.values().iterator();
        if (!it.hasNext()) {
            mService.HidePlayerPanel();
            return;
        }
        IDObject tno = it.next();
        it.remove();
        mService.PlayFile(tno.filepath);
        if (!tno.title.isEmpty()) {
            mTitle.setText(tno.title);
        }
    }

    public boolean isFilePlaying() {
        return mMediaPlayer.isPlaying();
    }

    public void PlayFile(String fileURI) {
        mTitle.setText(new File(fileURI).getName());
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(fileURI);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            Log.d(LOG_TAG, "PlayFile " + fileURI + ": " + e);
            playNext();
        }
    }

    /** Stops and frees the media player; the service ends. */
    public void release() {
        mMediaPlayer.release();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playNext();
    }
}
