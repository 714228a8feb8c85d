/*
 * Robolectric tests that write status files into the WhatsApp/Media/.Statuses folder under
 * shadowed external storage, start MainActivity and drive its image and video pages through
 * clicks, refreshes and layout passes. Files must be written before start() to be listed at
 * launch; files written later appear only after refresh(). The helpers chain: page finds a grid
 * fragment, cell lays out its RecyclerView so view holders exist, and check and refresh act on
 * those views. Save and share tests read back copied files, toasts, media-scanner paths and
 * started intents recorded by Robolectric's shadows.
 */
package com.valletec.whatsappstatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatusAppTest {
    /**
     * Folder the activities read statuses from, rebuilt in setUp from the current external storage
     * root so it matches the string-built path in ImageViewActivity and Video.
     */
    private File statuses;
    /**
     * Shared 8x8 bitmap registered as the frame of every non-JPEG status; the video-grid test
     * compares cells against it with sameAs.
     */
    private final Bitmap frame = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() {
        statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
    }

    /** Writes a status file, a real JPEG for .jpg names, modified at the given time. */
    private File status(String name, long modified) throws IOException {
        // The folder does not exist until a status is written, which
        // missingFolderKeepsInfoTextAndEmptyGrids relies on by writing none.
        statuses.mkdirs();
        File file = new File(statuses, name);
        // The check is case-sensitive, so upper.JPG takes the else branch and gets text bytes and
        // a frame instead of a JPEG.
        if (name.endsWith("jpg")) {
            // A real 4x4 JPEG is written, so the file is a genuine image for decoding and for
            // byte-for-byte save comparisons.
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", file);
        } else {
            // Other files hold their own name as bytes, so each one differs and a copy can be
            // matched byte for byte; the registered frame lets a metadata retriever return a
            // thumbnail for this path.
            Files.write(file.toPath(), name.getBytes());
            ShadowMediaMetadataRetriever.addFrame(file.getPath(), 10000, frame);
        }
        // The modification time decides the order: newer times are listed first, so 3000 comes
        // before 1000.
        file.setLastModified(modified);
        return file;
    }

    private MainActivity start() {
        // setup() runs create, start and resume; the idle that follows drains main-looper work,
        // such as the pager's fragment transactions, before the pages are looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first fragment of the given type; with two pages and the ViewPager's default
     * offscreen limit of one, both pages exist after start().
     */
    private static <T extends Fragment> T page(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        // Fails the test and names the page type that was never created.
        throw new AssertionError(type + " not shown");
    }

    private static List<Fragment> grids(MainActivity activity) {
        return Arrays.asList(page(activity, BlankFragment.class), page(activity, VideoFragment.class));
    }

    private static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static Bitmap shownBitmap(View parent) {
        return ((BitmapDrawable) ((ImageView) parent.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    private static RecyclerView grid(Fragment fragment) {
        return view(fragment, R.id.rec1);
    }

    private static List<String> names(Fragment fragment) {
        List<String> names = new ArrayList<>();
        RecyclerView.Adapter adapter = grid(fragment).getAdapter();
        // The two pages use different adapter classes, so the models are taken from whichever one
        // the grid holds; any other adapter type fails the cast.
        List<Model> models = adapter instanceof BlankFragment.CardAdapter
                ? ((BlankFragment.CardAdapter) adapter).getItems()
                : ((VideoFragment.CardAdapter2) adapter).getItems();
        for (Model model : models) {
            names.add(model.getProduct_name());
        }
        return names;
    }

    /**
     * RecyclerView creates and binds cells only during layout, so the grid is measured and laid
     * out at exactly 960 wide and the given height; a short height keeps only a few cells
     * attached.
     */
    private static RecyclerView layOut(RecyclerView grid, int height) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 960, height);
        return grid;
    }

    private static View cell(Fragment fragment, int position) {
        // A 1600-pixel-high layout is expected to hold every cell of the small grids these tests
        // build; a position outside the laid-out cells gives a null holder and a
        // NullPointerException.
        return layOut(grid(fragment), 1600).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void check(Fragment fragment, int position) {
        // Clicking the checkbox toggles it and runs its listener, the same path as a user tap, so
        // clicking one cell twice unchecks it.
        cell(fragment, position).findViewById(R.id.checkBox2).performClick();
    }

    private static void refresh(Fragment fragment) {
        SwipeRefreshLayout swipe = view(fragment, R.id.swipe);
        // Refreshing is set first, so the assertFalse below proves that the listener itself turned
        // the spinner off.
        swipe.setRefreshing(true);
        // setRefreshing does not call the listener, so the private mListener field is read by
        // reflection and invoked as a pull-to-refresh gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void startShowsBothGridsAndAsksForStorage() throws IOException {
        status("a.jpg", 1000);
        status("b.mp4", 2000);
        MainActivity activity = start();

        assertEquals(Arrays.asList("a.jpg"), names(page(activity, BlankFragment.class)));
        assertEquals(Arrays.asList("b.mp4"), names(page(activity, VideoFragment.class)));
        PagerAdapter pages = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        assertEquals("Images", pages.getPageTitle(0));
        assertEquals("Videos", pages.getPageTitle(1));
        // Robolectric grants no permissions by default, so MainActivity's check fails and the
        // activity shadow records the request made in onCreate.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void imageGridListsJpgsNewestFirstWithPictureAndName() throws IOException {
        // With times 1000 to 5000, only lowercase .jpg names are expected: notes.txt and upper.JPG
        // drop out although they are newest, clip.mp4 belongs to the video page, and new.jpg
        // (3000) comes before old.jpg (1000).
        status("old.jpg", 1000);
        status("new.jpg", 3000);
        status("clip.mp4", 2000);
        status("notes.txt", 4000);
        status("upper.JPG", 5000);
        BlankFragment images = page(start(), BlankFragment.class);

        assertEquals(Arrays.asList("new.jpg", "old.jpg"), names(images));
        assertEquals(3, ((GridLayoutManager) grid(images).getLayoutManager()).getSpanCount());
        View first = cell(images, 0);
        assertEquals("new.jpg", ((TextView) first.findViewById(R.id.textView4)).getText().toString());
        Bitmap shown = shownBitmap(first);
        // getCreatedFromPath shows that the cell's bitmap was decoded straight from new.jpg's path
        // in the status folder.
        assertEquals(new File(statuses, "new.jpg").getPath(), shadowOf(shown).getCreatedFromPath());
        // R.id.textView, the info text, is expected to be hidden once at least one file is listed.
        assertEquals(View.GONE, view(images, R.id.textView).getVisibility());
    }

    @Test
    public void videoGridListsMp4sNewestFirstWithTheirFrames() throws IOException {
        status("old.mp4", 1000);
        status("new.mp4", 3000);
        // pic.jpg is expected only on the image page, which leaves the two mp4 files, newest
        // first.
        status("pic.jpg", 2000);
        VideoFragment videos = page(start(), VideoFragment.class);

        assertEquals(Arrays.asList("new.mp4", "old.mp4"), names(videos));
        View first = cell(videos, 0);
        assertEquals("new.mp4", ((TextView) first.findViewById(R.id.textView4)).getText().toString());
        Bitmap shown = shownBitmap(first);
        // sameAs compares pixels, so the cell must show the frame that status() registered for
        // new.mp4.
        assertTrue(frame.sameAs(shown));
        assertEquals(View.GONE, view(videos, R.id.textView).getVisibility());
    }

    @Test
    public void missingFolderKeepsInfoTextAndEmptyGrids() {
        MainActivity activity = start();
        for (Fragment fragment : grids(activity)) {
            refresh(fragment);
            assertEquals(View.VISIBLE, view(fragment, R.id.textView).getVisibility());
            // A grid that never received an adapter counts as empty, so either way of showing no
            // files passes.
            assertEquals(0, grid(fragment).getAdapter() == null ? 0 : grid(fragment).getAdapter().getItemCount());
        }
    }

    @Test
    public void refreshListsFilesAddedAfterStart() throws IOException {
        status("a.jpg", 1000);
        status("a.mp4", 1000);
        MainActivity activity = start();
        status("b.jpg", 2000);
        status("b.mp4", 2000);

        String[][] expected = {{"b.jpg", "a.jpg"}, {"b.mp4", "a.mp4"}};
        List<Fragment> pages = grids(activity);
        for (int i = 0; i < 2; i++) {
            Fragment fragment = pages.get(i);
            check(fragment, 0);
            refresh(fragment);
            assertEquals(Arrays.asList(expected[i]), names(fragment));
            assertEquals("Status Updated", ShadowToast.getTextOfLatestToast());
            // the rebuilt items are unchecked, so the bar hides and counting starts again
            assertEquals(View.GONE, view(fragment, R.id.ll).getVisibility());
            check(fragment, 0);
            assertEquals("1", ((TextView) view(fragment, R.id.count)).getText().toString());
        }
    }

    @Test
    public void checkedBoxesDriveTheBarAndCloseClearsThem() throws IOException {
        status("a.jpg", 1000);
        status("b.jpg", 2000);
        status("a.mp4", 1000);
        status("b.mp4", 2000);
        MainActivity activity = start();

        for (Fragment fragment : grids(activity)) {
            View bar = view(fragment, R.id.ll);
            check(fragment, 0);
            check(fragment, 1);
            assertEquals(View.VISIBLE, bar.getVisibility());
            // R.id.viewn is the mark drawn over a checked cell.
            assertEquals(View.VISIBLE, cell(fragment, 0).findViewById(R.id.viewn).getVisibility());
            assertEquals("2", ((TextView) view(fragment, R.id.count)).getText().toString());
            check(fragment, 0);
            assertEquals("1", ((TextView) view(fragment, R.id.count)).getText().toString());
            check(fragment, 1);
            assertEquals(View.GONE, bar.getVisibility());

            check(fragment, 1);
            view(fragment, R.id.close).performClick();
            assertEquals(View.GONE, bar.getVisibility());
            check(fragment, 0);
            assertEquals("1", ((TextView) view(fragment, R.id.count)).getText().toString());
            // The grid is still laid out from the last cell() call, so holder 1 exists without
            // another layout pass.
            RecyclerView.ViewHolder second = grid(fragment).findViewHolderForAdapterPosition(1);
            assertFalse(((CheckBox) second.itemView.findViewById(R.id.checkBox2)).isChecked());
        }
    }

    @Test
    public void aReusedVideoCellShowsTheMarkOnlyForACheckedItem() throws IOException {
        for (int i = 0; i < 18; i++) {
            status(i + ".mp4", 1000 + i);
        }
        RecyclerView grid = layOut(grid(page(start(), VideoFragment.class)), 240);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkBox2).performClick();
        for (int step = 0; step < 3; step++) {
            grid.scrollBy(0, 120);
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Every cell on screen after each scroll is expected to show viewn INVISIBLE, so a
                // reused holder must have its mark reset when it is bound to an unchecked item.
                assertEquals(View.INVISIBLE, grid.getChildAt(i).findViewById(R.id.viewn).getVisibility());
            }
        }
    }

    @Test
    public void saveCopiesCheckedImagesToPictures() throws IOException {
        File a = status("a.jpg", 1000);
        status("b.jpg", 2000);
        BlankFragment images = page(start(), BlankFragment.class);
        // Newest first, so position 1 is a.jpg (1000) rather than b.jpg (2000), and only a.jpg
        // should be copied.
        check(images, 1);
        view(images, R.id.send).performClick();

        // Saved copies go to Pictures, named with the prefix Status before the original name.
        File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Statusa.jpg");
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(saved.toPath()));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Pictures/Statusb.jpg").exists());
        assertEquals("saved succesfully in Pictures", ShadowToast.getTextOfLatestToast());
        // The copy is expected to be passed to MediaScannerConnection, whose shadow records each
        // scanned path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.toString()));
    }

    @Test
    public void saveCopiesCheckedVideosToVideo() throws IOException {
        File clip = status("clip.mp4", 1000);
        VideoFragment videos = page(start(), VideoFragment.class);
        check(videos, 0);
        view(videos, R.id.send).performClick();

        // Videos use the Video folder with the same Status prefix.
        File saved = new File(Environment.getExternalStorageDirectory(), "Video/Statusclip.mp4");
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(saved.toPath()));
        assertEquals("saved succesfully in Video", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.toString()));
    }

    @Test
    public void saveOfARemovedFileShowsTheErrorAndSavesTheRest() throws IOException {
        // gone.jpg (2000) is position 0 and kept.jpg (1000) is position 1; both are checked and
        // then gone.jpg is deleted, so the save must report one failure and still copy the other
        // file.
        File gone = status("gone.jpg", 2000);
        status("kept.jpg", 1000);
        BlankFragment images = page(start(), BlankFragment.class);
        check(images, 0);
        check(images, 1);
        gone.delete();
        view(images, R.id.send).performClick();

        // one error toast for the removed file, then the saved toast for the other
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("saved succesfully in Pictures", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Pictures/Statuskept.jpg").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Pictures/Statusgone.jpg").exists());
    }

    @Test
    public void shareOpensAChooserWithTheCheckedFiles() throws IOException {
        status("a.jpg", 1000);
        status("b.jpg", 2000);
        status("a.mp4", 1000);
        MainActivity activity = start();
        String[][] expected = {{"image/jpg", "a.jpg"}, {"video/mp4", "a.mp4"}};
        List<Fragment> pages = grids(activity);
        for (int i = 0; i < 2; i++) {
            Fragment fragment = pages.get(i);
            // Position 1 of the image page is a.jpg (1000, behind b.jpg at 2000); the video page
            // has only a.mp4, at position 0.
            check(fragment, fragment instanceof BlankFragment ? 1 : 0);
            view(fragment, R.id.share).performClick();

            // The share button is expected to start a chooser that wraps ACTION_SEND_MULTIPLE with
            // a read-permission grant and content URIs rather than file paths.
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
            assertEquals(expected[i][0], send.getType());
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(1, streams.size());
            assertEquals("content", streams.get(0).getScheme());
            // the provider serves the checked file to the receiving app
            try (Cursor shared = activity.getContentResolver().query(streams.get(0), null, null, null, null)) {
                assertTrue(shared.moveToFirst());
                assertEquals(expected[i][1], shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                // SIZE must equal the length of the file in the status folder, so the URI resolves
                // to that very file.
                assertEquals(new File(statuses, expected[i][1]).length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
    }

    @Test
    public void eachGridLoadsItsBanner() {
        MainActivity activity = start();
        for (Fragment fragment : grids(activity)) {
            assertTrue(view(fragment, R.id.adView).getTag() instanceof AdRequest);
        }
    }

    @Test
    public void markDrawsTheWatermarkTenPixelsInFromTheBottomRight() {
        BlankFragment images = page(start(), BlankFragment.class);
        Bitmap marked = images.mark(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));

        assertEquals(1080, marked.getWidth());
        assertEquals(1920, marked.getHeight());
        assertTrue(shadowOf(marked).getDescription().endsWith("drawable/watermark scaled to 200 x 50 with filter true at (870,1860)"));
    }

    @Test
    public void tappingAnImageOpensItInTheViewer() throws IOException {
        File image = status("a.jpg", 1000);
        MainActivity activity = start();
        cell(page(activity, BlankFragment.class), 0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), intent.getComponent().getClassName());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        Bitmap shown = shownBitmap(viewer.getWindow().getDecorView());
        assertEquals(image.getPath(), shadowOf(shown).getCreatedFromPath());
    }

    @Test
    public void tappingAVideoPlaysIt() throws IOException {
        File clip = status("clip.mp4", 1000);
        MainActivity activity = start();
        cell(page(activity, VideoFragment.class), 0).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Video.class.getName(), intent.getComponent().getClassName());
        // Built from the tapped intent; isPlaying is true because onCreate calls start() right
        // after setting the path.
        Video player = Robolectric.buildActivity(Video.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
    }
}
