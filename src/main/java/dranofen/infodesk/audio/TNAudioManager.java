package dranofen.infodesk.audio;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Vibrator;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import dranofen.infodesk.MainActivity;
import dranofen.infodesk.Settings;
import dranofen.infodesk.utils.Utilities;

/**
 * Records audio notes from the microphone into Settings.local_audio_dir, plays audio files and
 * vibrates. One recording and one playback at a time.
 */
public class TNAudioManager {
    private static final String TAG = "TNAudioManager";
    /** The objects row of the current recording; MainActivity.StartRecording fills it. */
    public ContentValues cv_record;
    public boolean isRecording = false;
    private final Context context;
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private File mAudioFile;
    private String mDate = "";

    public TNAudioManager(Context context) {
        this.context = context;
    }

    /** The date part (yyMMddhhmmss) of the next recording's file name. */
    public void setDate(String date) {
        this.mDate = date;
    }

    /**
     * Records into the given file name, or, with null, into "<lat>_<lng>h<date>.<audio_format>"
     * at MainActivity.cur_location. If the recorder cannot start, isRecording stays false.
     */
    public void StartRecording(String filename) {
        if(filename == null) {
            filename = Utilities.getFileName(String.valueOf(MainActivity.cur_location.getLatitude()), String.valueOf(MainActivity.cur_location.getLongitude()), this.mDate, "." + Settings.audio_format);
        }

        this.mAudioFile = new File(Settings.local_audio_dir, filename);
        this.mRecorder = new MediaRecorder();
        this.mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        if("3gp".equals(Settings.audio_format)) {
            this.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            this.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        } else {
            this.mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            this.mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        }

        this.mRecorder.setOutputFile(this.mAudioFile.getAbsolutePath());
        try {
            this.mRecorder.prepare();
            this.mRecorder.start();
            this.isRecording = true;
        } catch (IOException e) {
            Log.d(TAG, "StartRecording: " + e.getMessage());
            this.mRecorder.release();
            this.mRecorder = null;
        }
    }

    /** Stops and releases the recorder; a second call does nothing. */
    public void StopRecording() {
        if(this.mRecorder != null) {
            try {
                this.mRecorder.stop();
            } catch (RuntimeException e) {
                // stop() right after start() has no data to write
                Log.d(TAG, "StopRecording: " + e.getMessage());
            }
            this.mRecorder.release();
            this.mRecorder = null;
        }
        this.isRecording = false;
    }

    public File getAudioFile() {
        return this.mAudioFile;
    }

    /** Returns the size in bytes of the finished recording. */
    public long FinalizeRecord() {
        return this.mAudioFile.length();
    }

    /** Plays an audio file from its path, stopping the file that is playing. */
    public void playFile(String path) {
        this.stopPlaying();
        this.mPlayer = new MediaPlayer();
        this.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                TNAudioManager.this.stopPlaying();
            }
        });
        try {
            this.mPlayer.setDataSource(path);
            this.mPlayer.prepare();
            this.mPlayer.start();
        } catch (IOException e) {
            Log.d(TAG, "playFile: " + e.getMessage());
            this.stopPlaying();
        }
    }

    public boolean IsFilePlaying() {
        return this.mPlayer != null && this.mPlayer.isPlaying();
    }

    private void stopPlaying() {
        if(this.mPlayer != null) {
            this.mPlayer.release();
            this.mPlayer = null;
        }
    }

    public void Vibrate() {
        Vibrator vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
        if(vibrator != null) {
            vibrator.vibrate(500L);
        }
    }
}
