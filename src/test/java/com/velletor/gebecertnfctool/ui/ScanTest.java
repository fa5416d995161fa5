/*
 * Drives MainActivity, the scanner screen, with tag intents from TagStandIn and replies from
 * ServerStandIn or a local recording server. A tag is prepared with NdefWriter so that its one
 * record reads "***", the hex id, a colon and a time. Each scan is delivered through newIntent on
 * an ActivityController. In scan-only mode the screen just shows the id and the time. Otherwise it
 * sends a check, writes a new time to the tag and shows a success, error or not-found panel. Setup
 * reports NFC as present and on and grants fine location.
 */
package com.velletor.gebecertnfctool.ui;

import static com.velletor.gebecertnfctool.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.velletor.gebecertnfctool.R;
import com.velletor.gebecertnfctool.TestSupport;
import com.velletor.gebecertnfctool.utils.Constants;
import com.velletor.gebecertnfctool.writer.NdefWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import standin.ServerStandIn;
import standin.TagStandIn;

/** Scanning tags with the scanner screen, against the server and tag stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * HEX is the Utils.toHex form of these seven bytes, one uppercase pair each: 0x04 gives "04",
     * 0xA1 gives "A1", and so on up to "F6".
     */
    private static final byte[] ID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
    private static final String HEX = "04A1B2C3D4E5F6";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(mApp)).setEnabled(true);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Glide's singleton is dropped, so the next test starts with a new one.
        Glide.tearDown();
    }

    @Test
    public void scanOnlyShowsTheIdAndTimeAndSendsNothing() throws Exception {
        List<JsonObject> sent = new CopyOnWriteArrayList<>();
        // The recorder takes over Constants.URL, so any request the scanner made would land in
        // sent.
        HttpServer recorder = recordingServer(sent);
        TagStandIn tag = writtenTag("1700000000000");

        ActivityController<MainActivity> scanner = scanner();
        ((SwitchCompat) scanner.get().findViewById(R.id.mOnlyScanSwitch)).setChecked(true);
        scanner.newIntent(tag.scanIntent());
        // In scan-only mode the id and the tag's time appear at once, with no wait on the looper.
        assertEquals("ID: " + HEX + "\n1700000000000", text(scanner.get(), R.id.text));

        ActivityController<MainActivity> blank = scanner();
        ((SwitchCompat) blank.get().findViewById(R.id.mOnlyScanSwitch)).setChecked(true);
        blank.newIntent(new TagStandIn(ID).scanIntent());
        // A tag with no message shows only the id line.
        assertEquals("ID: " + HEX, text(blank.get(), R.id.text));

        // The sleep and the looper run give a stray request time to reach the recorder before it
        // is stopped and checked.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        recorder.stop(0);
        assertTrue(sent.isEmpty());
        // The payload is unchanged, so scan-only mode writes nothing to the tag.
        assertEquals("***" + HEX + ":1700000000000", payload(tag));
    }

    @Test
    public void checkWritesTheNewTimeConfirmsItAndOpensTheProduct() throws Exception {
        // The threads alive now are set aside, so started() later finds only those the scanner
        // made.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        TagStandIn tag = writtenTag("1700000000000");
        ActivityController<MainActivity> scanner = scanner();
        MainActivity activity = scanner.get();
        scanner.newIntent(tag.scanIntent());
        waitFor(() -> visible(activity, R.id.mSuccessLayout));
        assertEquals("该产品已验证 1 次", text(activity, R.id.mOpenedText));
        assertTrue(text(activity, R.id.mOpenedDate).startsWith("首次验证："));
        assertTrue(payload(tag).startsWith("***" + HEX + ":"));
        // The id prefix stays but the time differs, so the check wrote a new time to the tag.
        assertNotEquals("***" + HEX + ":1700000000000", payload(tag));

        // Within 3 s of the last scan, a scan is dropped: scan-only mode would show it at once.
        SwitchCompat scanOnly = activity.findViewById(R.id.mOnlyScanSwitch);
        scanOnly.setChecked(true);
        scanner.newIntent(tag.scanIntent());
        // The text field stays empty, so the scan was dropped rather than shown.
        assertEquals("", text(activity, R.id.text));
        scanOnly.setChecked(false);

        // The product screen starts some time after the success panel appears, so this polls for
        // the start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        // The extras carry the server's image and video answers unchanged, as JSON array text.
        assertEquals("[\"/media/product.png\"]", product.getStringExtra(Constants.IMAGE_URL));
        assertEquals("[\"/media/product.mp4\"]", product.getStringExtra(Constants.VIDEO_URL));
        assertFalse(visible(activity, R.id.mSuccessLayout));
        // The scan lock's and the result's timers end once they have fired.
        assertEnded(started(before, thread -> thread.getName().startsWith("Timer-")));

        // Later, the same tag passes with the time now on it.
        scanner.newIntent(tag.scanIntent());
        waitFor(() -> visible(activity, R.id.mSuccessLayout));
        assertEquals("该产品已验证 2 次", text(activity, R.id.mOpenedText));
        activity.findViewById(R.id.mCloseSuccessButton).performClick();
        assertFalse(visible(activity, R.id.mSuccessLayout));

        // All four requests went through one queue, which stops with the screen.
        List<Thread> dispatchers = started(before, thread -> thread instanceof NetworkDispatcher);
        // Volley's default RequestQueue runs four NetworkDispatcher threads, so exactly four new
        // ones mean that a single queue served all the checks.
        assertEquals(4, dispatchers.size());
        // Destroying the screen has to stop the queue, and assertEnded then sees each dispatcher
        // end.
        scanner.pause().stop().destroy();
        assertEnded(dispatchers);
    }

    @Test
    public void tagTakenAwayDuringTheWriteSaysTheCheckFailed() throws Exception {
        TagStandIn tag = new TagStandIn(ID) {
            @Override
            public int ndefWrite(int handle, NdefMessage message) {
                // The first time is written; then the tag leaves the field, an I/O error.
                return getMessage() == null ? super.ndefWrite(handle, message) : -1;
            }
        };
        // The tag is still empty here, so this first write succeeds and sets up the later failure.
        assertTrue(new NdefWriter(mApp).createNFCMessage(HEX, "1700000000000", tag.scanIntent()));
        scanner().newIntent(tag.scanIntent());
        // The scanner's own write fails, so the check is reported as failed in a toast rather than
        // in a panel.
        waitFor(() -> "检测产品的操作失败。请再试一次。".equals(ShadowToast.getTextOfLatestToast()));
        // The failed write leaves the earlier payload in place.
        assertEquals("***" + HEX + ":1700000000000", payload(tag));
    }

    @Test
    public void staleAndUnknownTagsShowTheirPanelsUntilClosed() throws Exception {
        TagStandIn tag = writtenTag("1700000000000");
        // Both tags share the id and the time, as a copy of one tag would.
        TagStandIn copy = writtenTag("1700000000000");
        ActivityController<MainActivity> checked = scanner();
        checked.newIntent(tag.scanIntent());
        // Checking the first tag writes it a new time, so the copy is left with the old one.
        waitFor(() -> visible(checked.get(), R.id.mSuccessLayout));

        ActivityController<MainActivity> stale = scanner();
        stale.newIntent(copy.scanIntent());
        // The copy's old time is answered with the error panel, and the copy is not rewritten.
        waitFor(() -> visible(stale.get(), R.id.mErrorLayout));
        assertEquals("***" + HEX + ":1700000000000", payload(copy));
        stale.get().findViewById(R.id.mCloseErrorButton).performClick();
        assertFalse(visible(stale.get(), R.id.mErrorLayout));

        ActivityController<MainActivity> unknown = scanner();
        // An id of 01 02 03 04 with no message gets the not-found panel.
        unknown.newIntent(new TagStandIn(new byte[]{1, 2, 3, 4}).scanIntent());
        waitFor(() -> visible(unknown.get(), R.id.mNotFoundLayout));
        unknown.get().findViewById(R.id.mCloseNotFoundButton).performClick();
        assertFalse(visible(unknown.get(), R.id.mNotFoundLayout));
    }

    @Test
    public void blankRegisteredTagIsFormattedWithTheTimeAndConfirmed() throws Exception {
        // This tag has the known id but holds no message at all.
        TagStandIn tag = new TagStandIn(ID);
        ActivityController<MainActivity> scanner = scanner();
        long before = System.currentTimeMillis();
        scanner.newIntent(tag.scanIntent());
        waitFor(() -> visible(scanner.get(), R.id.mSuccessLayout));
        // The time is read after the "***", id and colon prefix. It must lie between the clock
        // read before the scan and the clock after the success panel, so the screen writes the
        // current time in milliseconds.
        long written = Long.parseLong(payload(tag).substring(("***" + HEX + ":").length()));
        assertTrue(written >= before && written <= System.currentTimeMillis());
    }

    @Test
    public void unreachableServerGivesTheNetworkErrorToast() throws Exception {
        // With the server stopped before the scan, the request cannot connect.
        mServer.stop();
        scanner().newIntent(writtenTag("1700000000000").scanIntent());
        waitFor(() -> "网络错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutNfcTheScannerClosesAndWithNfcOffTheSettingsOpen() {
        shadowOf(NfcAdapter.getDefaultAdapter(mApp)).setEnabled(false);
        MainActivity off = scanner().get();
        assertEquals("您需要启用NFC", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(off).getNextStartedActivity().getAction());

        ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        // Only create() runs, and the screen is already finishing by its end.
        MainActivity none = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("该设备不支持NFC。", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());
    }

    @Test
    public void locationIsAskedForAndTheLastFixIsSent() throws Exception {
        List<JsonObject> sent = new CopyOnWriteArrayList<>();
        recordingServer(sent);
        // Denying location makes the screen ask for it during setup.
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity asking = scanner().get();
        assertEquals(114, shadowOf(asking).getLastRequestedPermission().requestCode);
        // Here onNewIntent is called directly rather than through the controller.
        asking.onNewIntent(writtenTag("1700000000000").scanIntent());
        waitFor(() -> visible(asking, R.id.mNotFoundLayout));
        // Without the permission, the longitude sent is 0 and the latitude is still a number.
        assertEquals(0, sent.get(0).get("longitude").getAsInt());
        assertTrue(sent.get(0).get("latitude").getAsJsonPrimitive().isNumber());

        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(13.405);
        fix.setLatitude(52.52);
        // The screen sends the last known GPS fix, so these values should come back in the second
        // request.
        shadowOf(mApp.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainActivity located = scanner().get();
        located.onNewIntent(writtenTag("1700000000000").scanIntent());
        waitFor(() -> sent.size() == 2);
        // Gson's getAsString gives a number's text, so the coordinates arrive exactly as set.
        assertEquals("13.405", sent.get(1).get("longitude").getAsString());
        assertEquals("52.52", sent.get(1).get("latitude").getAsString());
    }

    private ActivityController<MainActivity> scanner() {
        // setup() creates, starts and resumes the screen; the username extra is the one the home
        // screen passes on.
        Intent intent = new Intent(mApp, MainActivity.class).putExtra("username", "li@example.com");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A tag as it leaves the factory: the app's own writer puts a time on a blank tag. */
    private TagStandIn writtenTag(String time) {
        TagStandIn tag = new TagStandIn(ID);
        // Asserting the write stops a failed preparation from passing later as a failure of the
        // scanner.
        assertTrue(new NdefWriter(mApp).createNFCMessage(HEX, time, tag.scanIntent()));
        return tag;
    }

    private static List<Thread> started(Set<Thread> before, Predicate<Thread> kind) {
        // Diffs the live threads against the earlier snapshot and keeps those that match kind.
        Set<Thread> now = new HashSet<>(Thread.getAllStackTraces().keySet());
        now.removeAll(before);
        return now.stream().filter(kind).collect(Collectors.toList());
    }

    private static void assertEnded(List<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            // Waits up to a second for each thread, and the thread's name labels any failure.
            thread.join(1000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    private static String payload(TagStandIn tag) {
        // Reads the first record's payload as UTF-8, as NdefMessageParser does.
        return new String(tag.getMessage().getRecords()[0].getPayload(), StandardCharsets.UTF_8);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A server that keeps what the scanner sends and answers that the product is not found. */
    private static HttpServer recordingServer(List<JsonObject> sent) throws Exception {
        // Port 0 takes any free port, which is read back below for Constants.URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request body is parsed as one JSON object and kept, in the order the requests
            // arrive.
            sent.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject());
            byte[] answer = "{\"not_found\":\"no such tag\"}".getBytes(StandardCharsets.UTF_8);
            // Passing the exact length sends a fixed-length reply rather than a chunked one.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        Constants.URL = "http://127.0.0.1:" + server.getAddress().getPort();
        return server;
    }
}
