/*
 * Runs the camera file screens end to end on an AppHost built over a temporary card folder. The
 * host opens the home screen for one model and exposes the camera, whose sending can be held,
 * stopped and resumed. Each test puts dated files on the card or in the app's download folders,
 * opens a list through photos(), and taps through cells, dialog menus and confirm buttons. It
 * waits with until(), which alternates host.run with real sleeps, since downloads and deletes run
 * on the app's own threads. setUp empties the app's folders before each test and tearDown closes
 * the host.
 */
package com.philips.GoSure.home.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ntk.nvtkit.NVTKitModel;
import com.ntk.util.Util;
import com.philips.GoSure.AppHost;
import com.philips.GoSure.R;
import com.philips.GoSure.common.support.FileUtils;
import com.melsatra.insta360.export.services.ExportService;
import com.philips.GoSure.home.activity.ConnectErrorActivity;
import com.philips.GoSure.home.activity.GalleryActivity;
import com.philips.GoSure.home.activity.HomeActivity;
import com.philips.GoSure.home.activity.LocalPhotoActivity;
import com.philips.GoSure.home.activity.VideoPlayActivity;
import com.philips.GoSure.home.activity.VideoPlayActivityVR;
import com.philips.GoSure.home.dialog.DownloadProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera's files, from the launcher through the photo screen, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * The card's root; files go under a folder named after the model, and AppHost reads from it.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();
    private AppHost host;
    private HomeActivity home;

    @Before
    public void setUp() {
        // the app's folders are set once per run: emptied for each test
        for (String dir : new String[]{Util.local_movie_path, Util.local_photo_path, FileUtils.VIDEO_DIR}) {
            // mkdirs comes first because listFiles returns null for a folder that does not exist;
            // only the files directly inside are removed.
            new File(dir).mkdirs();
            for (File f : new File(dir).listFiles()) {
                f.delete();
            }
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** A file on the card, dated the given day of November 2023 (one date group each). */
    private File put(String path, int day, int size) throws Exception {
        File f = new File(card.getRoot(), path);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeded with the day, so a file's content is the same on every run and differs between
        // days.
        new Random(day).nextBytes(data);
        Files.write(f.toPath(), data);
        // Noon of that day in the system time zone, so the time-zone offset cannot push it onto a
        // neighbouring day.
        f.setLastModified(LocalDateTime.of(2023, 11, day, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        return f;
    }

    /** Home, once the camera records (the list leaves out that newest file), then a photo tab. */
    private ListView photos(String model, int tab, int list) throws Exception {
        final File normal = new File(card.getRoot(), model + "/NORMAL");
        // Counted before the host starts, so the wait below sees the file the camera adds on
        // connecting.
        final int before = normal.isDirectory() ? normal.list().length : 0;
        host = new AppHost(card.getRoot(), model);
        home = host.home();
        until(() -> normal.list().length > before);
        // The bottom bar's photo button, then the wanted tab; the adapter is set only after the
        // listing loads, hence the wait.
        click(R.id.rb_main_bottom_pice);
        click(tab);
        final ListView view = (ListView) home.findViewById(list);
        until(() -> view.getAdapter() != null);
        return view;
    }

    /** A tap on a control of the home screen (its clicks take one at a time: the app runs between). */
    private void click(int id) {
        home.findViewById(id).performClick();
        // 500 ms of the host's time after each tap, so the app handles one click before the next.
        host.run(500);
    }

    private ListView remote(String model) throws Exception {
        return photos(model, R.id.rb_photo_remote, R.id.lv_remote_list);
    }

    /** The date headers shown, top to bottom. */
    private static List<String> dates(ListView list) {
        List<String> dates = new ArrayList<>();
        // Each position is built fresh with no recycled view; rows holding the date TextView are
        // headers, and the rest are rows of cells.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(R.id.tv_item_pice_date) != null) {
                dates.add(((TextView) v.findViewById(R.id.tv_item_pice_date)).getText().toString());
            }
        }
        return dates;
    }

    /** Taps the first cell of the row under the date header at that position. */
    private static View tap(ListView list, int header) {
        // When each date has one row, header 0 taps position 1 and header 2 taps position 3, the
        // first cell after each date.
        return tap(list, header + 1, 0);
    }

    private static View tap(ListView list, int row, int cell) {
        // The row is built fresh rather than taken from the screen. The click goes through
        // fl_item_container, which is returned so callers can check its selected state.
        View view = ((ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(cell);
        view.findViewById(R.id.fl_item_container).performClick();
        return view.findViewById(R.id.fl_item_container);
    }

    private static void choose(int position) {
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.ls_dialog)).performItemClick(null, position, position);
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.text_confirm).performClick();
    }

    /** Runs the app until the condition holds (a few seconds of real time at most). */
    private void until(BooleanSupplier condition) throws InterruptedException {
        // the app's own threads run in real time, the main looper in the host's
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean()
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            host.run(1000);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static File local(String name) {
        // Single downloads land here; the tests expect the camera's file name with a model prefix
        // in front.
        return new File(Util.local_movie_path, name);
    }

    /** A downloaded file in the app's folder. */
    private static File saved(String dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        // Zero bytes of the given length; only name, place and size matter to these tests.
        Files.write(f.toPath(), new byte[size]);
        return f;
    }

    private ListView downloaded(String model) throws Exception {
        return photos(model, R.id.rb_photo_local, R.id.lv_local_list);
    }

    @Test
    public void browseGroupsTheModelsFilesByDate() throws Exception {
        // The model has three files, in NORMAL, PHOTO and EMGREC; there is also one file under
        // another model and one .TXT. The expected headers are just the three media days, newest
        // first.
        put("ADR820/NORMAL/2023_1115_120000_001.MP4", 15, 10);
        put("ADR820/PHOTO/2023_1116_120000_002.JPG", 16, 10);
        put("ADR820/EMGREC/2023_1117_120000_003.MP4", 17, 10);
        put("ADR730i/NORMAL/2023_1118_120000_004.MP4", 18, 10);
        put("ADR820/NORMAL/2023_1119_120000_005.TXT", 19, 10);
        ListView list = remote("ADR820");
        assertEquals(Arrays.asList("2023/11/17", "2023/11/16", "2023/11/15"), dates(list));
        assertEquals(View.VISIBLE, home.findViewById(R.id.toolbar_right_edit).getVisibility());

        // The urgency tab lists only the EMGREC file, so only its day appears.
        click(R.id.rb_photo_urgency);
        final ListView urgency = (ListView) home.findViewById(R.id.lv_urgency_list);
        until(() -> urgency.getAdapter() != null);
        assertEquals(Arrays.asList("2023/11/17"), dates(urgency));
    }

    @Test
    public void downloadOneSavesItUnderItsLocalName() throws Exception {
        // 300 000 bytes, large enough that the progress dialog is still showing right after the
        // choice.
        File f = put("ADR820/NORMAL/2023_1115_120000_001.MP4", 15, 300000);
        ListView list = remote("ADR820");
        tap(list, 0);
        // Option 0 of the file's menu starts the single download.
        choose(0);
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof DownloadProgressDialog && progress.isShowing());
        until(() -> !progress.isShowing());
        // Compared byte for byte with the camera file, under its prefixed local name.
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(local("ADR_820_" + f.getName()).toPath()));
    }

    /** The same camera file downloaded again: the part left is completed, equal to the camera's. */
    private void downloadAgainCompletes(ListView list, File f, File saved) throws Exception {
        tap(list, 0);
        choose(0);
        // Waits for the final file, then checks that it equals the camera's in full.
        until(saved::exists);
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void cancelStopsTheDownloadWhoseRestALaterOneFetches() throws Exception {
        File f = put("ADR820/NORMAL/2023_1115_120000_001.MP4", 15, 300000);
        ListView list = remote("ADR820");
        // The camera stops sending at 100 000 bytes until goOnSending, so the .tmp part holds
        // exactly that while the dialog is open.
        host.camera.holdSendingAfter(100000);
        tap(list, 0);
        choose(0);
        File saved = local("ADR_820_" + f.getName());
        File part = new File(saved.getPath() + ".tmp");
        until(() -> part.length() == 100000);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.cancel).performClick();
        assertFalse(progress.isShowing());
        // Sending resumes after the cancel. Half a second of real time would let a still-running
        // download grow or finish the part, which the two checks rule out.
        host.camera.goOnSending();
        Thread.sleep(500); // the download's thread, in real time
        assertFalse(saved.exists());
        assertTrue(part.length() < f.length());

        downloadAgainCompletes(list, f, saved);
    }

    @Test
    public void aDownloadTheCameraStopsResumesFromThePart() throws Exception {
        File f = put("ADR820/NORMAL/2023_1115_120000_001.MP4", 15, 300000);
        ListView list = remote("ADR820");
        // Here the camera ends the transfer at 100 000 bytes, so the dialog closes with the .tmp
        // part left and no final file.
        host.camera.stopSendingAfter(100000);
        tap(list, 0);
        choose(0);
        final Dialog first = ShadowDialog.getLatestDialog();
        until(() -> !first.isShowing());
        File saved = local("ADR_820_" + f.getName());
        assertFalse(saved.exists());
        assertEquals(100000, new File(saved.getPath() + ".tmp").length());

        downloadAgainCompletes(list, f, saved);
    }

    @Test
    public void batchDownloadFetchesThePickedFiles() throws Exception {
        File a = put("ADR820/NORMAL/2023_1115_120000_001.MP4", 15, 2000);
        put("ADR820/NORMAL/2023_1116_120000_002.MP4", 16, 2000);
        File c = put("ADR820/PHOTO/2023_1117_120000_003.JPG", 17, 2000);
        ListView list = remote("ADR820");
        // Edit mode makes taps select cells instead of opening the menu.
        click(R.id.toolbar_right_edit);
        // Newest first, the list reads header, c, header, the second file, header, a; tap 0 picks
        // c at position 1 and tap 4 picks a at position 5.
        assertTrue(tap(list, 0).isSelected());
        tap(list, 4);
        click(R.id.rb_main_bottom_load);
        // Batch downloads go to FileUtils.VIDEO_DIR under the camera's name, without the prefix
        // single downloads get.
        until(() -> new File(FileUtils.VIDEO_DIR, a.getName()).exists() && new File(FileUtils.VIDEO_DIR, c.getName()).exists());
        assertArrayEquals(Files.readAllBytes(c.toPath()), Files.readAllBytes(new File(FileUtils.VIDEO_DIR, c.getName()).toPath()));
        assertFalse(new File(FileUtils.VIDEO_DIR, "2023_1116_120000_002.MP4").exists());
    }

    @Test
    public void deleteOneRemovesItFromCameraAndList() throws Exception {
        final File f = put("ADR820/PHOTO/2023_1115_120000_001.JPG", 15, 10);
        put("ADR820/NORMAL/2023_1116_120000_002.MP4", 16, 10);
        final ListView list = remote("ADR820");
        // The list reads header, the video, header, the photo, so header 2 taps the photo. Option
        // 1 is delete, and confirm answers its dialog.
        tap(list, 2);
        choose(1);
        confirm();
        until(() -> !f.exists() && dates(list).equals(Arrays.asList("2023/11/16")));
    }

    @Test
    public void batchDeleteRemovesThePickedFiles() throws Exception {
        final File a = put("ADR820/NORMAL/2023_1115_120000_001.MP4", 15, 10);
        File b = put("ADR820/NORMAL/2023_1116_120000_002.MP4", 16, 10);
        final File c = put("ADR820/PHOTO/2023_1117_120000_003.JPG", 17, 10);
        final ListView list = remote("ADR820");
        click(R.id.toolbar_right_edit);
        // Same layout as the batch download: position 0 picks c and position 4 picks a, leaving b.
        tap(list, 0);
        tap(list, 4);
        click(R.id.rb_main_bottom_delete);
        confirm();
        until(() -> !a.exists() && !c.exists() && dates(list).equals(Arrays.asList("2023/11/16")));
        assertTrue(b.exists());
    }

    @Test
    public void deletingAFileAlreadyGoneKeepsTheList() throws Exception {
        File f = put("ADR820/NORMAL/2023_1115_120000_001.MP4", 15, 10);
        ListView list = remote("ADR820");
        // Removed from the card after the list loaded, so the delete asks the camera for a file it
        // no longer has.
        assertTrue(f.delete());
        tap(list, 0);
        choose(1);
        confirm();
        // Three seconds of host time let the delete run its course; the day stays listed and the
        // dialog is closed.
        host.run(3000);
        assertEquals(Arrays.asList("2023/11/15"), dates(list));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void playA920VideoOpensTheVrPlayer() throws Exception {
        put("ADR920/NORMAL/2023_1115_120000_001.MP4", 15, 10);
        tap(remote("ADR920"), 0);
        // Option 1 plays; for this model the file opens in the VR player with the camera's http
        // URL.
        choose(1);
        VideoPlayActivityVR player = host.waitFor(VideoPlayActivityVR.class);
        Intent intent = player.getIntent();
        assertEquals("http://" + Util.getDeciceIP() + "/ADR920/NORMAL/2023_1115_120000_001.MP4", intent.getStringExtra("url"));
    }

    @Test
    public void downloadedFilesFromTheConnectErrorScreen() throws Exception {
        // There is a prefixed movie and photo, a file without the prefix and a .tmp part. The
        // assertions show one row with its second cell in use, and its first cell opening the
        // movie.
        File movie = saved(Util.local_movie_path, "ADR_820_2023_1115_120000_001.MP4", 3000);
        saved(Util.local_photo_path, "ADR_820_2023_1116_120000_002.JPG", 2000);
        saved(Util.local_movie_path, "other.MP4", 4000);
        saved(Util.local_movie_path, "ADR_820_2023_1117_120000_003.MP4.tmp", 5000);
        host = new AppHost(card.getRoot(), "ADR820");
        host.home();
        // The camera stops serving before the power-off message, so the app lands on the
        // connect-error screen.
        host.camera.stop();
        NVTKitModel.post("6"); // the camera powers off
        host.waitFor(ConnectErrorActivity.class).findViewById(R.id.button_local_photo).performClick();
        ListView list = host.waitFor(LocalPhotoActivity.class).findViewById(R.id.lv_local_list);
        until(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1).getVisibility());
        tap(list, 0, 0);
        choose(0);
        VideoPlayActivity player = host.waitFor(VideoPlayActivity.class);
        assertEquals(movie.getPath(), player.getIntent().getStringExtra("url"));
    }

    @Test
    public void playALocalVideo() throws Exception {
        File movie = saved(Util.local_movie_path, "ADR_820_2023_1115_120000_001.MP4", 3000);
        // A 5000 ms clip, which the length label shows as 00:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The local list's first row holds cells directly, so row 0, cell 0 is tapped.
        tap(downloaded("ADR820"), 0, 0);
        choose(0);
        VideoPlayActivity player = host.waitFor(VideoPlayActivity.class);
        host.run(500);
        assertEquals("00:05", ((TextView) player.findViewById(R.id.textView_length)).getText().toString());
    }

    @Test
    public void viewALocalPhoto() throws Exception {
        // Created empty, then overwritten with a 64 by 36 JPEG, whose width the gallery's
        // ImageView must show.
        File photo = saved(Util.local_photo_path, "ADR_820_2023_1115_120000_001.JPG", 0);
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        tap(downloaded("ADR820"), 0, 0);
        choose(0);
        GalleryActivity gallery = host.waitFor(GalleryActivity.class);
        assertEquals(64, ((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.imageView1)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void deleteOneDownloadedFile() throws Exception {
        File big = saved(Util.local_movie_path, "ADR_820_2023_1115_120000_001.MP4", 3000);
        File small = saved(Util.local_photo_path, "ADR_820_2023_1116_120000_002.JPG", 2000);
        ListView list = downloaded("ADR820");
        // Cell 1 of the first row is the photo; after the delete its cell turns INVISIBLE while
        // the movie stays.
        tap(list, 0, 1);
        choose(1);
        confirm();
        assertFalse(small.exists());
        assertTrue(big.exists());
        assertEquals(View.INVISIBLE, ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1).getVisibility());
    }

    @Test
    public void batchDeleteDownloadedFiles() throws Exception {
        File a = saved(Util.local_movie_path, "ADR_820_2023_1115_120000_001.MP4", 3000);
        File b = saved(Util.local_photo_path, "ADR_820_2023_1116_120000_002.JPG", 2000);
        File c = saved(Util.local_movie_path, "ADR_820_2023_1117_120000_003.MP4", 1000);
        final ListView list = downloaded("ADR820");
        click(R.id.toolbar_right_edit);
        // Row 0 and row 1, cell 0 each, pick a and c here; after the delete one item is left, b.
        tap(list, 0, 0);
        tap(list, 1, 0);
        click(R.id.rb_main_bottom_delete);
        confirm();
        until(() -> list.getAdapter().getCount() == 1);
        assertFalse(a.exists() || c.exists());
        assertTrue(b.exists());
    }

    @Test
    public void exportA920PhotoReachesTheListener() throws Exception {
        saved(Util.local_photo_path, "ADR_920_2023_1115_120000_001.JPG", 2000);
        tap(downloaded("ADR920"), 0, 0);
        choose(2);
        Dialog exporting = ShadowDialog.getLatestDialog();
        assertTrue(exporting.isShowing());
        // The export runs as a service: its start intent is taken from the application, and the
        // service is built and started by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The default uncaught-exception handler is saved and put back after the service run, so
        // any handler set during the export does not stay for later tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        try {
            ExportService service = Robolectric.buildService(ExportService.class, intent).create().startCommand(0, 1).get();
            until(() -> !exporting.isShowing() && shadowOf(service).isStoppedBySelf());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The listener logs under the Export tag; the test expects the exact message onError:999
        // among them.
        assertTrue(ShadowLog.getLogsForTag("Export").stream().anyMatch(l -> l.msg.equals("onError:999")));
    }
}
