package com.lanbevel.GetFonts;

import static com.lanbevel.GetFonts.GetFontsLauncher.openAndWait;
import static com.lanbevel.GetFonts.GetFontsLauncher.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableRow;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import fontserver.FontServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the absolute path the activity lists, and the tests create and remove it on the host
     * file system.
     */
    private static final File FONTS = new File("/system/fonts");
    /**
     * ALPHA is written to both a.ttf and c.ttf, so the three fonts yield only two distinct SHA-1
     * hashes.
     */
    private static final byte[] ALPHA = "alpha font".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] BETA = "beta font".getBytes(StandardCharsets.US_ASCII);

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private HttpServer server;

    /** a.ttf and c.ttf share their bytes; b.ttf differs. No font server answers unless a test starts one. */
    @Before
    public void layFonts() throws IOException {
        // Clearing the folder first means files left by an earlier test can't add rows.
        deleteFonts();
        FONTS.mkdirs();
        Files.write(new File(FONTS, "a.ttf").toPath(), ALPHA);
        Files.write(new File(FONTS, "b.ttf").toPath(), BETA);
        Files.write(new File(FONTS, "c.ttf").toPath(), ALPHA);
        // Binding port 0 takes a free port and closing it leaves nothing listening there, so
        // requests fail with ConnectException unless a test starts a server.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
    }

    @After
    public void stopServer() {
        // server stays null in tests that keep the closed default port.
        if (server != null) server.stop(0);
    }

    /**
     * Files are deleted before the folder because File.delete fails on a non-empty directory; only
     * direct children are removed.
     */
    private static void deleteFonts() {
        File[] files = FONTS.listFiles();
        if (files != null) for (File f : files) f.delete();
        FONTS.delete();
    }

    /**
     * System properties outlive a test in the same JVM, which is why layFonts sets them again
     * before every test.
     */
    private void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private void startFontServer(File store) throws IOException {
        // Port 0 lets the OS choose a free port, and the proxy then follows whatever port was
        // chosen.
        server = FontServer.start(0, store);
        proxyTo(server.getAddress().getPort());
    }

    private static String sha1(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the 20-byte digest gives the 40
        // characters the table shows.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The four cells of the row whose first cell names the font. */
    private static String[] row(MainActivity activity, String font) {
        for (int r = 0; r < activity.tableLayout.getChildCount(); r++) {
            TableRow row = (TableRow) activity.tableLayout.getChildAt(r);
            // The activity writes each name cell with a trailing space, so "a.ttf" matches the
            // cell text "a.ttf ".
            if (text(row.getChildAt(0)).equals(font + " ")) {
                return new String[]{text(row.getChildAt(0)), text(row.getChildAt(1)), text(row.getChildAt(2)), text(row.getChildAt(3))};
            }
        }
        throw new AssertionError("no row for " + font);
    }

    @Test
    public void opensTheScreenWithEveryColumnAndTheLogShown() throws Exception {
        MainActivity activity = openAndWait();
        for (int id : new int[]{R.id.checkBoxFontName, R.id.checkBoxFontHash, R.id.checkBoxPresent,
                R.id.checkBoxSent, R.id.checkBoxTechnicalLog}) {
            assertTrue(((CheckBox) activity.findViewById(id)).isChecked());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.technicalLog).getVisibility());
        assertTrue(activity.findViewById(R.id.copyClipboard).isClickable());
        // There is one row per font file, with no header row.
        assertEquals(3, activity.tableLayout.getChildCount());
    }

    @Test
    public void tablesEachFontWithItsSha1AndGroupsEqualBytes() throws Exception {
        MainActivity activity = openAndWait();
        String alpha = sha1(ALPHA), beta = sha1(BETA);
        assertEquals(40, alpha.length());
        String[] a = row(activity, "a.ttf"), b = row(activity, "b.ttf"), c = row(activity, "c.ttf");
        assertEquals(alpha + " ", a[1]);
        assertEquals(beta + " ", b[1]);
        assertEquals(alpha + " ", c[1]);
        // With no server answering, the present and sent columns keep their "-" placeholder.
        assertEquals("-", a[2]);
        assertEquals("-", a[3]);
        // obj is keyed by hash, so three fonts group into two entries, and the ALPHA entry lists
        // the rows of a.ttf and c.ttf.
        assertEquals(2, activity.obj.size());
        assertEquals(2, activity.obj.get(alpha).PresentId.size());
        assertEquals(1, activity.obj.get(beta).SentId.size());
        // Row 0 gets an opaque white ColorDrawable while row 1 has no background at all.
        assertEquals(0xffffffff, ((ColorDrawable) activity.tableLayout.getChildAt(0).getBackground()).getColor());
        assertEquals(null, activity.tableLayout.getChildAt(1).getBackground());
        assertTrue(activity.LogList.contains("Fonts found: 3"));
        assertTrue(activity.LogList.contains("b.ttf : " + beta));
    }

    @Test
    public void aFolderThatCannotBeListedGivesNoRows() throws Exception {
        // With the folder gone the listing fails, so the activity logs "Error onCreate" and adds
        // no rows.
        deleteFonts();
        MainActivity activity = openAndWait();
        assertEquals(0, activity.tableLayout.getChildCount());
        assertTrue(activity.LogList.contains("Error onCreate"));
    }

    @Test
    public void showsTheLogAndWritesItToLogHtml() throws Exception {
        MainActivity activity = openAndWait();
        File logFile = new File(activity.getExternalFilesDir(null), "log.html");
        String written = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("Finished archiving fonts"));
        // The file holds the log as it stood at the last write, and later entries only append to
        // LogList, so the file is a prefix of it.
        assertTrue(activity.LogList.startsWith(written));
        assertTrue(text(activity.findViewById(R.id.technicalLog)).contains("Fonts found: 3"));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(logFile.getAbsolutePath()));

        // One more entry: the next tick of the timer rewrites the view and the file.
        activity.ShowLog("green", "Test", "one more entry");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.timeLogUpdate));
        assertTrue(text(activity.findViewById(R.id.technicalLog)).contains("Test: one more entry"));
        assertTrue(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).contains("one more entry"));

        // The refresh's own entry, "Updated the log file" or the error of a write that fails, is no
        // change: later ticks leave the log as it is.
        String settled = activity.LogList;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.timeLogUpdate * 3));
        assertEquals(settled, activity.LogList);
        // Replacing log.html with a directory of the same name makes the next write throw
        // IOException.
        assertTrue(logFile.delete() && logFile.mkdir());
        activity.ShowLog("green", "Test", "an entry that can't be written");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.timeLogUpdate));
        settled = activity.LogList;
        // The error entry is stored as HTML, with the message in a red font.
        assertTrue(settled.contains("showLog: </font><font size='6' COLOR='#E50000'>Error IOException"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.timeLogUpdate * 3));
        assertEquals(settled, activity.LogList);
    }

    @Test
    public void archivesEveryFontIntoMyFile1Zip() throws Exception {
        MainActivity activity = openAndWait();
        File zip = new File(activity.getExternalFilesDir(null), "myFile1.zip");
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
        }
        assertEquals(3, entries.size());
        assertEquals("alpha font", entries.get("c.ttf"));
        assertEquals("beta font", entries.get("b.ttf"));
        assertEquals("Archiving progress: 3/3", text(activity.findViewById(R.id.archivingProgress)));
        assertTrue(activity.LogList.contains("The file was created successfully"));
        // The zip's media scan may be recorded by a worker thread after the log shows the end, so
        // this polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && !ShadowMediaScannerConnection.getSavedPaths().contains(zip.getAbsolutePath()); i++) {
            Thread.sleep(20);
        }
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(zip.getAbsolutePath()));
    }

    @Test
    public void showsWhetherTheServerHoldsEachHash() throws Exception {
        File store = temp.newFolder();
        // Storing ALPHA under its hash makes checkhashes answer true for a.ttf and c.ttf and false
        // for b.ttf.
        Files.write(new File(store, sha1(ALPHA)).toPath(), ALPHA);
        startFontServer(store);
        MainActivity activity = openAndWait();
        assertEquals("true", row(activity, "a.ttf")[2]);
        assertEquals("true", row(activity, "c.ttf")[2]);
        assertEquals("false", row(activity, "b.ttf")[2]);
        assertEquals("-", row(activity, "a.ttf")[3]);
    }

    @Test
    public void uploadsTheFontsTheServerLacks() throws Exception {
        File store = temp.newFolder();
        startFontServer(store);
        MainActivity activity = openAndWait();
        // The empty store lacks both hashes, so two uploads happen, one per distinct hash. All
        // three rows still read "successfully" because a.ttf and c.ttf share the ALPHA upload,
        // which gives 2/2.
        assertEquals("successfully", row(activity, "a.ttf")[3]);
        assertEquals("successfully", row(activity, "c.ttf")[3]);
        assertEquals("successfully", row(activity, "b.ttf")[3]);
        assertEquals("Sending progress: 2/2", text(activity.findViewById(R.id.sendingProgress)));
        assertEquals("beta font", new String(Files.readAllBytes(new File(store, sha1(BETA)).toPath()), StandardCharsets.US_ASCII));
        assertTrue(new File(store, sha1(ALPHA)).isFile());
        assertFalse(activity.LogList.contains("Error"));
    }

    @Test
    public void logsTheErrorWhenNoServerListens() throws Exception {
        MainActivity activity = openAndWait();
        // No server was started, so the request goes to the closed port chosen in layFonts.
        assertTrue(activity.LogList.contains("Error IOException: java.net.ConnectException"));
        assertEquals("Sending progress: 0/0", text(activity.findViewById(R.id.sendingProgress)));
        assertEquals("-", row(activity, "a.ttf")[2]);
    }

    /** A server that answers each path with a fixed body, for the answers the stand-in never gives. */
    private void serve(String checkhashes, String upload) throws IOException {
        // A raw HttpServer can give answers that FontServer never gives, such as a wrong checksum
        // or a body that is not JSON.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        Map<String, String> answers = Map.of("/fonts/checkhashes", checkhashes, "/fonts/upload", upload);
        server.createContext("/", exchange -> {
            // The request body is read in full before the reply is sent.
            exchange.getRequestBody().readAllBytes();
            byte[] body = answers.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        proxyTo(server.getAddress().getPort());
    }

    @Test
    public void marksAnUploadWhoseChecksumDiffers() throws Exception {
        // Only BETA is reported missing, and the upload answers with checksum "0", which can't
        // equal BETA's SHA-1. So only b.ttf is sent and flagged, a.ttf stays "-", and progress
        // reads 1/1.
        serve("{\"success\":true,\"data\":{\"" + sha1(BETA) + "\":false}}", "{\"success\":true,\"checksum\":\"0\"}");
        MainActivity activity = openAndWait();
        assertEquals("checksum does not match", row(activity, "b.ttf")[3]);
        assertEquals("-", row(activity, "a.ttf")[3]);
        assertEquals("Sending progress: 1/1", text(activity.findViewById(R.id.sendingProgress)));
    }

    @Test
    public void logsAnAnswerThatIsNotJson() throws Exception {
        // A checkhashes reply that is not JSON fails to parse, so no presence value is set and
        // nothing is queued to send, which gives 0/0.
        serve("not json", "");
        MainActivity activity = openAndWait();
        assertTrue(activity.LogList.contains("JSON parsing error"));
        assertEquals("-", row(activity, "b.ttf")[2]);
        assertEquals("Sending progress: 0/0", text(activity.findViewById(R.id.sendingProgress)));
    }

    @Test
    public void eachCheckBoxHidesAndShowsItsPart() throws Exception {
        MainActivity activity = openAndWait();
        int[] boxes = {R.id.checkBoxFontName, R.id.checkBoxFontHash, R.id.checkBoxPresent, R.id.checkBoxSent};
        // The checkbox at index i collapses and restores table column i, and a second click undoes
        // the first.
        for (int column = 0; column < boxes.length; column++) {
            View box = activity.findViewById(boxes[column]);
            box.performClick();
            assertTrue(activity.tableLayout.isColumnCollapsed(column));
            box.performClick();
            assertFalse(activity.tableLayout.isColumnCollapsed(column));
        }
        View log = activity.findViewById(R.id.technicalLog);
        activity.findViewById(R.id.checkBoxTechnicalLog).performClick();
        assertEquals(View.GONE, log.getVisibility());
        activity.findViewById(R.id.checkBoxTechnicalLog).performClick();
        assertEquals(View.VISIBLE, log.getVisibility());
    }

    @Test
    public void copiesTheRawHtmlLog() throws Exception {
        MainActivity activity = openAndWait();
        activity.findViewById(R.id.copyClipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard receives LogList itself, HTML tags included, not the rendered text of the
        // view.
        assertEquals(activity.LogList, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
