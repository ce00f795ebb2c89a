/*
 * Checks AudioCacheService end to end under Robolectric. Each test starts the service with action
 * intents, lets ServiceHost run the IntentServices and AsyncTasks those start, and then reads the
 * AudioCache broadcasts and the held cache. A local HttpServer serves the files, so downloads
 * really go over HTTP. The tests read service.cache and service.pendingFileName directly, which
 * works because they share the service's package.
 */
package com.privinor.backgroundmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each job of AudioCacheService, started through its own intents or by binding, with
 * ServiceHost running the services and tasks it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.privinor.backgroundmusic.extra.";
    private static final String BROADCAST = "com.privinor.backgroundmusic.AudioCache.broadcast.";

    /**
     * Field initializers run in declaration order, so the host has already swapped the AsyncTask
     * executor when the service below is created.
     */
    private final ServiceHost host = new ServiceHost();
    private ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    private AudioCacheService service = controller.get();
    private final List<String> statuses = new ArrayList<>();
    private HttpServer server;
    /**
     * The server reads this field on every request, so changing it makes the next download fetch
     * different bytes.
     */
    private byte[] song = "first song".getBytes(StandardCharsets.UTF_8);

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    private static Intent action(String name, String... extras) {
        Intent intent = new Intent("com.privinor.backgroundmusic.AudioCache.action." + name);
        // Extras come as name and value pairs and are always strings; an odd count throws. Boolean
        // extras are added with putExtra afterwards.
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        return intent;
    }

    /** The actions of the broadcasts since the last call, without their prefix. */
    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : host.newBroadcasts())
            actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }

    /** Serves song as audio at /a.mp3, an HTML page at /page.html and 404 elsewhere. */
    private String serve(String path) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port. The server starts once per test and is
            // reused by later calls.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String requested = exchange.getRequestURI().getPath();
                boolean audio = requested.equals("/a.mp3");
                byte[] body = audio ? song : "<html></html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
                // The page gets 200 with an HTML type, so it reaches the content-type check; any
                // other path gets 404 with the same body.
                exchange.sendResponseHeaders(audio || requested.equals("/page.html") ? 200 : 404, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void aBoundClientUsesTheHeldCache() {
        @SuppressWarnings("unchecked")
        AudioCache cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        cache.setListener((fileName, status) -> statuses.add(fileName + " " + status));
        cache.setStatus("http://host/music/a.mp3", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("http://host/music/a.mp3 QUEUED"), statuses);
        // No host.run comes first: the test expects the STATUS_CHANGE broadcast to be sent during
        // setStatus itself.
        Intent change = host.newBroadcasts().get(0);
        assertEquals(BROADCAST + "STATUS_CHANGE", change.getAction());
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/music/a.mp3", change.getStringExtra(EXTRA + "FILE"));

        String path = cache.createFilePath("http://host/music/a.mp3");
        assertEquals(new File(cache.getCacheFolder(), "a.mp3").getPath(), path);
        cache.setPath("http://host/music/a.mp3", path);
        // A path alone is not enough; isCached turns true only after setDownloaded.
        assertFalse(cache.isCached("http://host/music/a.mp3"));
        cache.setDownloaded("http://host/music/a.mp3", true);
        cache.setProgress("http://host/music/a.mp3", 40);
        cache.setItemState("http://host/music/a.mp3", 2, CacheItem.Status.READY);
        assertTrue(cache.isCached("http://host/music/a.mp3"));
        assertEquals("a.mp3", cache.getFileName("http://host/music/a.mp3"));
        CacheItem item = cache.getItem("http://host/music/a.mp3");
        assertEquals(path, item.getPath());
        assertEquals(40, item.getProgress());
        // Setting index 2 also padded indexes 0 and 1 with NONE.
        assertEquals(CacheItem.Status.READY, item.getState(2));

        // An unknown URI reads as NONE with an empty path, and these reads do not add it.
        assertFalse(cache.contains("http://host/b.mp3"));
        assertEquals(CacheItem.Status.NONE, cache.getStatus("http://host/b.mp3"));
        assertEquals("", cache.getFilePath("http://host/b.mp3"));
    }

    @Test
    public void savesTheCacheAndALoadAskedForMeanwhileWaitsForTheSave() {
        AudioCache before = service.cache;
        service.setPath("http://host/a.mp3", "/music/a.mp3");
        service.setDownloaded("http://host/a.mp3", true);
        service.setStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADED);
        // startCommand without host.run queues the saver without running it, so the load arrives
        // while the save is still pending.
        controller.withIntent(action("SAVE_CACHE", "FILENAME", "songs.dat")).startCommand(0, 1);
        controller.withIntent(action("LOAD_CACHE", "FILENAME", "songs.dat")).startCommand(0, 2);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(service).peekNextStartedService().getComponent().getClassName());
        // The load is held in pendingFileName, and the only queued service is the saver.
        assertEquals("songs.dat", service.pendingFileName);

        host.run();
        // SAVED comes before LOADED, so the load ran after the save; the STATUS_CHANGE comes from
        // the setStatus above.
        assertEquals(Arrays.asList("STATUS_CHANGE", "SAVED", "LOADED"), broadcastActions());
        // A load replaces the held cache with a new object rather than filling the old one.
        assertNotSame(before, service.cache);
        assertEquals("/music/a.mp3", service.getFilePath("http://host/a.mp3"));
        assertTrue(service.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus("http://host/a.mp3"));
    }

    @Test
    public void loadsTheDefaultFileAndAnswersErrorForAMissingOrBadOne() throws IOException {
        // Without FILENAME the default file is used, and it does not exist yet in a fresh test, so
        // the load fails.
        host.start(controller, action("LOAD_CACHE"));
        assertEquals(Arrays.asList("ERROR"), broadcastActions());

        // Plain text bytes are not a cache parcel, so rebuilding them fails inside the loader and
        // ERROR comes back.
        Files.write(service.getFileStreamPath("bad.dat").toPath(), "not a cache".getBytes(StandardCharsets.UTF_8));
        host.start(controller, action("LOAD_CACHE", "FILENAME", "bad.dat"));
        assertEquals(Arrays.asList("ERROR"), broadcastActions());

        service.setPath("http://host/a.mp3", "/music/a.mp3");
        // An empty FILENAME also falls back to the default name, as the LOADED extra below shows.
        host.start(controller, action("SAVE_CACHE", "FILENAME", ""));
        host.start(controller, action("LOAD_CACHE"));
        List<Intent> broadcasts = host.newBroadcasts();
        // Index 0 is the reply to the save and index 1 the reply to the load.
        assertEquals(BROADCAST + "LOADED", broadcasts.get(1).getAction());
        assertEquals("com.privinor.backgroundmusic_cache.dat", broadcasts.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/music/a.mp3", service.getFilePath("http://host/a.mp3"));
    }

    @Test
    public void downloadsIntoTheCacheOnceUnlessToldToOverwrite() throws IOException {
        String uri = serve("/a.mp3");
        service.setListener((fileName, status) -> statuses.add(status.name()));
        // AUTOPLAY is a boolean extra, so it is put on separately from the string extras.
        Intent download = action("DOWNLOAD", "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true);
        host.start(controller, download);
        // One start moves the item through QUEUED, DOWNLOADING and DOWNLOADED, and each status is
        // told to the listener.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        List<Intent> broadcasts = host.newBroadcasts();
        // The result is the last broadcast, after the status changes and DOWNLOADING.
        Intent downloaded = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "DOWNLOADED", downloaded.getAction());
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));

        // The same intent again finds the file present, so no fetch happens and the service
        // answers ALREADY_IN_CACHE.
        host.start(controller, download);
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), broadcastActions());

        song = "second song".getBytes(StandardCharsets.UTF_8);
        // putExtra changes the same intent and returns it, so OVERWRITE is now set on download
        // itself.
        host.start(controller, download.putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), broadcastActions());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFailedDownloadGivesErrorWithItsMessage() throws IOException {
        // A 404 and an HTML page must both fail; the page fails only through the content-type
        // check, since its status is 200.
        for (String uri : new String[] {serve("/missing.mp3"), serve("/page.html")}) {
            host.start(controller, action("DOWNLOAD", "FROM_URI", uri));
            assertEquals(CacheItem.Status.ERROR, service.getStatus(uri));
            List<Intent> broadcasts = host.newBroadcasts();
            Intent error = broadcasts.get(broadcasts.size() - 1);
            assertEquals(BROADCAST + "ERROR", error.getAction());
            assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(uri));
            // On failure the part file is removed and no rename happens, so nothing is left at the
            // item's path.
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void deletesACachedFileOrSaysItCannot() throws IOException {
        File file = File.createTempFile("song", ".mp3");
        service.setPath("http://host/a.mp3", file.getPath());
        service.setDownloaded("http://host/a.mp3", true);
        host.start(controller, action("DELETE", "FROM_URI", "http://host/a.mp3"));
        assertEquals(Arrays.asList("STATUS_CHANGE", "DELETED"), broadcastActions());
        assertFalse(file.exists());
        assertFalse(service.isCached("http://host/a.mp3"));
        // After a delete the item is back to READY and no longer downloaded.
        assertEquals(CacheItem.Status.READY, service.getStatus("http://host/a.mp3"));

        // A folder that is not empty cannot be deleted.
        File folder = Files.createTempDirectory("songs").toFile();
        new File(folder, "b.mp3").createNewFile();
        service.setPath("http://host/b.mp3", folder.getPath());
        service.setDownloaded("http://host/b.mp3", true);
        host.start(controller, action("DELETE", "FROM_URI", "http://host/b.mp3"));
        Intent error = host.newBroadcasts().get(0);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        // The message is the app's unable_to_delete_file string formatted with the folder's path.
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the downloaded flag set.
        assertTrue(service.isCached("http://host/b.mp3"));

        // A deletion that ends after the service is destroyed still deletes and says so.
        service.setPath("http://host/c.mp3", file.getPath());
        service.setDownloaded("http://host/c.mp3", true);
        // The first delete removed the temp file, so it is created again for c.mp3 to point at.
        file.createNewFile();
        // The delete is only queued here. destroy comes before host.run lets the AsyncTask run and
        // post its result.
        controller.withIntent(action("DELETE", "FROM_URI", "http://host/c.mp3")).startCommand(0, 1);
        controller.destroy();
        host.run();
        assertEquals(Arrays.asList("DELETED"), broadcastActions());
        assertFalse(file.exists());
    }

    @Test
    public void keepsTheLoadedCacheAcrossRuns() throws IOException {
        // Saving and then loading the default file first starts this run from a known cache on
        // disk.
        host.start(controller, action("SAVE_CACHE"));
        host.start(controller, action("LOAD_CACHE"));
        String uri = serve("/a.mp3");
        host.start(controller, action("DOWNLOAD", "FROM_URI", uri));
        // No SAVE_CACHE follows the download, so this checks that the download survives destroying
        // the service and then loading the default file into a fresh one.
        controller.destroy();
        host.run();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        host.start(controller, action("LOAD_CACHE"));
        assertTrue(service.isCached(uri));
    }
}
