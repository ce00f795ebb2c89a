/*
 * Restores a saved cache on an IntentService worker thread. The whole FILENAME file is read into
 * bytes, unmarshalled into a Parcel and rebuilt through AudioCacheMap.CREATOR, and the result goes
 * out as a LOADED or ERROR broadcast. FILENAME is echoed in the reply either way, so a receiver
 * can tell which load it answers.
 */
package com.privinor.backgroundmusic;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Reads the FILENAME file that AudioCacheSaver wrote back into an AudioCacheMap on a background
 * thread, then broadcasts LOADED with it, or ERROR when the file is missing or cannot be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {

        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.privinor.backgroundmusic.extra.FILENAME");
        Intent outIntent = new Intent();
        Parcel parcel = Parcel.obtain();
        try (FileInputStream stream = openFileInput(fileName)) {
            // The array is sized from the file's channel size, so one readFully call takes the
            // whole file.
            byte[] data = new byte[(int) stream.getChannel().size()];
            new DataInputStream(stream).readFully(data);
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, and without this rewind
            // createFromParcel would start reading there.
            parcel.setDataPosition(0);
            AudioCacheMap cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            outIntent.setAction("com.privinor.backgroundmusic.AudioCacheLoader.broadcast.LOADED");
            outIntent.putExtra("com.privinor.backgroundmusic.extra.AUDIO_CACHE", cache);
        } catch (Throwable e) {
            // A file that is not a cache's parcel can fail in any way, with an Error too.
            outIntent.setAction("com.privinor.backgroundmusic.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        outIntent.putExtra("com.privinor.backgroundmusic.extra.FILENAME", fileName);
        sendBroadcast(outIntent);
    }
}
