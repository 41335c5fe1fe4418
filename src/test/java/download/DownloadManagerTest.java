/*
 * Runs DownloadManager's download and upload tasks under Robolectric against an HttpServer on
 * loopback. setUp registers four routes. /file serves BODY whole, and /slow sends the first 64 KiB
 * and then blocks on slowBody until the latch is released. /upload stores a POST body and answers
 * 201, and /refuse answers 500. The manager's listener records progress, completion and error
 * events as strings. waitForEnd runs the main looper so that posted callbacks fire, then looks for
 * the task's final event.
 */
package download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * BODY is 200 KiB of a repeating byte pattern, so a truncated or shifted file will not match
     * it.
     */
    static final byte[] BODY = new byte[200 * 1024];
    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final CountDownLatch slowBody = new CountDownLatch(1);
    private final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
    private HttpServer server;
    private DownloadManager manager;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            // The length is declared up front, and the progress events then report it as the
            // total.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 64 * 1024);
            out.flush();
            // The handler holds back the rest of the body until a test or tearDown counts the
            // latch down. If interrupted, it returns without writing the remainder.
            try {
                slowBody.await();
            } catch (InterruptedException e) {
                return;
            }
            out.write(BODY, 64 * 1024, BODY.length - 64 * 1024);
            exchange.close();
        });
        server.createContext("/upload", exchange -> {
            drain(exchange.getRequestBody(), uploaded);
            // A length of -1 sends the status with no response body. Any method other than POST
            // gets 405.
            exchange.sendResponseHeaders("POST".equals(exchange.getRequestMethod()) ? 201 : 405, -1);
            exchange.close();
        });
        server.createContext("/refuse", exchange -> {
            drain(exchange.getRequestBody(), new ByteArrayOutputStream());
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        manager = new DownloadManager(app);
        manager.listener = new DownloadListener() {
            public void onProgress(int id, int total, int done) { events.add("progress " + id + " " + total); }
            public void onCompleted(int id, File file) { events.add("completed " + id + " " + file.getPath()); }
            public void onError(int id, URL url) { events.add("error " + id + " " + url); }
        };
    }

    /**
     * Copies in 8 KiB chunks until read returns -1, so the whole request body is consumed before
     * the reply.
     */
    static void drain(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a /slow handler that is still blocked finish before the
        // server stops.
        slowBody.countDown();
        server.stop(0);
    }

    private String waitForEnd(int id) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // Robolectric runs tasks posted to the main looper only when it is idled. Each pass
            // therefore delivers pending callbacks before events is scanned.
            shadowOf(Looper.getMainLooper()).idle();
            for (String event : events) {
                // The trailing space keeps id 1 from matching the events of id 10.
                if (event.startsWith("completed " + id + " ") || event.startsWith("error " + id + " ")) {
                    return event;
                }
            }
            Thread.sleep(10);
        }
        // A null result after about five seconds means the task never reported an end.
        return null;
    }

    @Test
    public void downloadSavesTheBodyWithProgressIntoCacheOrTheGivenPath() throws Exception {
        int id = manager.startDownload(new URL(base + "/file"), null);
        String completed = waitForEnd(id);
        // The saved file's path is taken back out of the completion string.
        File saved = new File(completed.substring(("completed " + id + " ").length()));
        // With a null target, the file is placed in the external cache directory.
        assertEquals(app.getExternalCacheDir(), saved.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(saved.toPath()));
        assertTrue(events.contains("progress " + id + " " + BODY.length));

        File target = new File(app.getFilesDir(), "song.bin");
        int second = manager.startDownload(new URL(base + "/file"), target);
        // Ids are handed out in sequence by the manager.
        assertEquals(id + 1, second);
        assertEquals("completed " + second + " " + target.getPath(), waitForEnd(second));
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingOrUnreachableSourceGivesErrorAndNoFile() throws Exception {
        File target = new File(app.getFilesDir(), "missing.bin");
        int id = manager.startDownload(new URL(base + "/none"), target);
        assertEquals("error " + id + " " + base + "/none", waitForEnd(id));
        // A 404 leaves no file at the target path, and a refused connection below does the same.
        assertFalse(target.exists());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/file";
        int next = manager.startDownload(new URL(unreachable), target);
        assertEquals("error " + next + " " + unreachable, waitForEnd(next));
        assertFalse(target.exists());
    }

    @Test
    public void cancelledDownloadSendsNoCompletionAndRemovesTheFile() throws Exception {
        File target = new File(app.getFilesDir(), "slow.bin");
        int id = manager.startDownload(new URL(base + "/slow"), target);
        // Waits until the first 64 KiB have reached the disk, so the cancel lands in the middle of
        // the transfer.
        for (int i = 0; i < 500 && target.length() < 64 * 1024; i++) {
            Thread.sleep(10);
        }
        manager.cancelTask(id);
        // Releasing the rest of the body after the cancel means the task could still complete if
        // the cancel had no effect.
        slowBody.countDown();
        // Null here means neither a completion nor an error was reported.
        assertEquals(null, waitForEnd(id));
        assertFalse(target.exists());
    }

    @Test
    public void downloadOutlivingItsManagerStillSavesAndCallsNobody() throws Exception {
        File target = new File(app.getFilesDir(), "left.bin");
        int id = manager.startDownload(new URL(base + "/file"), target);
        // The tasks map is keyed by the id as a string.
        BaseDownloadTask task = ((Map<String, BaseDownloadTask>) ReflectionHelpers.getField(manager, "tasks")).get(String.valueOf(id));
        ((WeakReference<?>) ReflectionHelpers.getField(task, "ownerRef")).clear(); // as the collector does
        // The test polls the AsyncTask status rather than the events, because no event should
        // arrive.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        // The file is still written in full, yet the listener hears nothing, not even progress.
        assertTrue(events.isEmpty());
    }

    @Test
    public void uploadPostsTheFileAndKeepsItWhateverTheAnswer() throws Exception {
        File source = new File(app.getFilesDir(), "take.wav");
        Files.write(source.toPath(), BODY);
        int id = manager.startUpload(new URL(base + "/upload"), source);
        // A finished upload reports the source file's path as its completion file.
        assertEquals("completed " + id + " " + source.getPath(), waitForEnd(id));
        assertArrayEquals(BODY, uploaded.toByteArray());

        int refused = manager.startUpload(new URL(base + "/refuse"), source);
        assertEquals("error " + refused + " " + base + "/refuse", waitForEnd(refused));
        // The source file stays in place even when the server refuses the upload.
        assertTrue(source.exists());
    }
}
