/*
 * Persists a cache on an IntentService worker thread. The AUDIO_CACHE extra, rebuilt from the
 * intent through AudioCacheMap's CREATOR, is written into a Parcel, and the marshalled bytes
 * replace the private FILENAME file. The reply always carries FILENAME, so a receiver can tell
 * which save it answers.
 */
package com.privinor.backgroundmusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;

/**
 * Writes the AUDIO_CACHE extra, as its parcel, to the FILENAME file in the app's files folder on a
 * background thread, then broadcasts SAVED, or ERROR when it cannot.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {

        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.privinor.backgroundmusic.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.privinor.backgroundmusic.extra.AUDIO_CACHE");
        Intent outIntent = new Intent();
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream stream = openFileOutput(fileName, MODE_PRIVATE)) {
            // These bytes are the ones AudioCacheLoader unmarshalls, so both sides must keep the
            // same Parcel layout.
            cache.writeToParcel(parcel, 0);
            stream.write(parcel.marshall());
            outIntent.setAction("com.privinor.backgroundmusic.AudioCacheSaver.broadcast.SAVED");
        } catch (Exception e) {
            outIntent.setAction("com.privinor.backgroundmusic.AudioCacheSaver.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        outIntent.putExtra("com.privinor.backgroundmusic.extra.FILENAME", fileName);
        sendBroadcast(outIntent);
    }
}
