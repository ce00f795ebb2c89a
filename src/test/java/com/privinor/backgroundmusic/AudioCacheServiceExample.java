/*
 * Drives AudioCacheService from the command line. Each word of the intents property becomes one
 * start intent, or a restart for STOP. ServiceHost runs whatever that starts, and then the new
 * AudioCache broadcasts are printed. A last destroy and run let any work still going finish once
 * the words run out.
 */
package com.privinor.backgroundmusic;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: runs AudioCacheService under Robolectric, which stands in for Android. Each word of
 * the system property "intents" is an action with its extras, such as
 * DOWNLOAD,FROM_URI=http://127.0.0.1:8000/a.mp3,AUTOPLAY=true; the word STOP destroys the service
 * and creates a new one. Every AudioCache broadcast that comes out is printed in order.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {

    @Test
    public void run() {
        ServiceHost host = new ServiceHost();
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // A missing or blank property splits into one empty word, which the next check skips.
        for (String word : System.getProperty("intents", "").trim().split("\\s+")) {
            if (word.isEmpty())
                continue;
            System.out.println("> " + word);
            String[] parts = word.split(",");
            if (parts[0].equals("STOP")) {
                controller.destroy();
                // Running the host after destroy lets work the old service started finish and
                // report before the new service exists.
                host.run();
                controller = Robolectric.buildService(AudioCacheService.class).create();
            } else {
                Intent intent = new Intent("com.privinor.backgroundmusic.AudioCache.action." + parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    // Each extra is NAME=value with no comma inside it; a part without = makes
                    // substring throw.
                    String name = "com.privinor.backgroundmusic.extra." + parts[i].substring(0, parts[i].indexOf('='));
                    String value = parts[i].substring(parts[i].indexOf('=') + 1);
                    // Only the literal words true and false become boolean extras; numbers and
                    // everything else stay strings.
                    if (value.equals("true") || value.equals("false"))
                        intent.putExtra(name, Boolean.parseBoolean(value));
                    else
                        intent.putExtra(name, value);
                }
                host.start(controller, intent);
            }
            for (Intent broadcast : host.newBroadcasts())
                System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
        }
        controller.destroy();
        host.run();
        for (Intent broadcast : host.newBroadcasts())
            System.out.println(broadcast.getAction() + " " + broadcast.getExtras());
    }
}
