/*
 * Texts wait in mPending until the TextToSpeech engine reports readiness through onInit. onInit
 * then speaks that backlog in order, and later texts are spoken at once with QUEUE_ADD. The lock
 * on mPending guards both the list and isReady, because onInit and addQueue can run on different
 * threads.
 */
package dranofen.infodesk.audio;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import dranofen.infodesk.Settings;

/**
 * Speaks texts (object titles) one after another with TextToSpeech while Settings.isTTS is on.
 * Texts added before the engine is ready wait and are spoken in order once it is.
 */
public class SpeechManager implements TextToSpeech.OnInitListener {
    private static final String TAG = "SpeechManager";
    private final TextToSpeech mTts;
    private final ArrayList<String> mPending = new ArrayList<String>();
    private boolean isReady = false;

    public SpeechManager(Context context) {
        this.mTts = new TextToSpeech(context, this);
    }

    public void onInit(int status) {
        synchronized(this.mPending) {
            this.isReady = status == TextToSpeech.SUCCESS;
            if(this.isReady) {
                this.mTts.setLanguage(Locale.getDefault());
                for(String text : this.mPending) {
                    this.speak(text);
                }
            } else {
                Log.d(TAG, "TextToSpeech init failed: " + status);
            }
            // Cleared after a failed init too, so texts queued before that failure are dropped.
            this.mPending.clear();
        }
    }

    public void addQueue(String text) {
        // While Settings.isTTS is off, texts are discarded rather than queued.
        if(!Settings.isTTS || text == null) {
            return;
        }
        synchronized(this.mPending) {
            if(this.isReady) {
                this.speak(text);
            } else {
                this.mPending.add(text);
            }
        }
    }

    private void speak(String text) {
        // The utterance id is the text's hash, so equal texts share an id.
        this.mTts.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(text.hashCode()));
    }
}
