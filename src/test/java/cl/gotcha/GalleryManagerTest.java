package cl.gotcha;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reaches the gallery as a user does, through the settings row, with files written to the default
 * save folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryManagerTest {

    private File folder;
    private GalleryManager gallery;
    private RecyclerView grid;

    @Before
    public void setUp() {
        // This is the folder the settings show as the default when no tree has been picked.
        folder = new File(Environment.getExternalStorageDirectory(), "gotcha");
        folder.mkdirs();
        // Thumbnails decode at once instead of on a worker thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * A real 800×600 JPEG, so it decodes into a thumbnail. It is static so the thumbnail tests can
     * reuse it.
     */
    static File image(File folder, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(folder, name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private File file(String name) throws IOException {
        File file = new File(folder, name);
        // An empty file. createNewFile returns false if the name already exists, which would leave
        // the folder in an unexpected state.
        assertTrue(file.createNewFile());
        return file;
    }

    private void open() {
        SettingsActivity settings = SettingsActivityTest.openSettings();
        SettingsActivityTest.tap(settings, "gallery");
        // The gallery is opened with the intent the settings row actually sends, not one built
        // here.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        gallery = Robolectric.buildActivity(GalleryManager.class, intent).setup().get();
        grid = (RecyclerView) gallery.findViewById(R.id.recyclerview);
        // Runs the work posted during setup, such as listing and thumbnails, before anything is
        // asserted.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View item(String name) {
        // Items are found by name because the tests do not fix the listing order.
        int position = names().indexOf(name);
        assertTrue("no item " + name, position >= 0);
        // Only holders that have been laid out are returned. With a handful of files, all of them
        // are on screen.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(String name) {
        item(name).performClick();
        idle();
    }

    private void press(String name) {
        item(name).performLongClick();
        idle();
    }

    private List<String> names() {
        GalleryAdapter adapter = (GalleryAdapter) grid.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            names.add(adapter.getItem(i).getName());
        return names;
    }

    private ActionBarContextView actionMode() {
        return (ActionBarContextView) gallery.findViewById(
                android.support.v7.appcompat.R.id.action_mode_bar);
    }

    private void pressAction(int id) {
        clickMenuItem(actionMode(), id);
        idle();
    }

    /**
     * Depth-first search of the action bar for the menu item's view. It returns true on the first
     * click made, which stops the search.
     */
    private static boolean clickMenuItem(View view, int id) {
        if (view instanceof ActionMenuItemView
                && ((ActionMenuItemView) view).getItemData().getItemId() == id)
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickMenuItem(((ViewGroup) view).getChildAt(i), id))
                    return true;
        return false;
    }

    @Test
    public void galleryFromSettingsShowsThumbnailsOfImagesAndVideosOnly() throws IOException {
        image(folder, "a.jpg");
        file("b.mp4");
        file("notes.txt");
        // A subfolder and a text file sit next to the media, and both must be left out.
        new File(folder, "sub").mkdir();
        open();

        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.mp4")), new HashSet<>(names()));
        // Counts views actually laid out, not just the adapter's size.
        assertEquals(2, grid.getChildCount());
        assertEquals(View.GONE, gallery.findViewById(R.id.empty).getVisibility());
        assertNotNull(((ImageView) item("a.jpg").findViewById(R.id.thumbnail)).getDrawable());
    }

    @Test
    public void emptyFolderShowsTheEmptyLabel() {
        open();
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.empty).getVisibility());
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void tapOpensTheFileInAViewer() throws IOException {
        File photo = image(folder, "a.jpg");
        open();
        tap("a.jpg");

        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(photo), view.getData());
        assertEquals("image/jpeg", view.getType());
    }

    @Test
    public void longPressSelectsAndDeleteRemovesTheSelectedFiles() throws IOException {
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"})
            image(folder, name);
        open();
        List<String> shown = names();

        // A long press starts selecting. After that, taps toggle selection instead of opening the
        // file: the middle item is selected and then unselected again.
        press(shown.get(0));
        assertEquals(gallery.getString(R.string.selected_count, 1), actionMode().getTitle());
        tap(shown.get(2));
        assertEquals(gallery.getString(R.string.selected_count, 2), actionMode().getTitle());
        tap(shown.get(1));
        tap(shown.get(1));
        assertEquals(gallery.getString(R.string.selected_count, 2), actionMode().getTitle());

        pressAction(R.id.delete);
        // Only the unselected middle file remains, both on disk and in the grid.
        assertArrayEquals(new String[]{shown.get(1)}, folder.list());
        assertEquals(Arrays.asList(shown.get(1)), names());
        assertEquals(1, grid.getChildCount());
    }

    @Test
    public void droppingTheLastSelectionEndsSelectingAndDeletingAllShowsEmpty() throws IOException {
        image(folder, "a.jpg");
        open();

        // The long press selects and the first tap unselects, ending selection. The second tap
        // then opens the viewer.
        press("a.jpg");
        tap("a.jpg");
        tap("a.jpg");
        assertEquals(Intent.ACTION_VIEW, shadowOf(gallery).getNextStartedActivity().getAction());

        press("a.jpg");
        pressAction(R.id.delete);
        assertEquals(0, folder.list().length);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void shareSendsTheSelectedFilesWithTheirType() throws IOException {
        Uri photo = Uri.fromFile(image(folder, "a.jpg"));
        Uri video = Uri.fromFile(file("b.mp4"));
        open();

        assertShared(new String[]{"a.jpg"}, "image/*", photo);
        assertShared(new String[]{"b.mp4"}, "video/*", video);
        // Two different kinds of file are shared with the wildcard type. Each call begins its own
        // selection with a long press.
        assertShared(new String[]{"a.jpg", "b.mp4"}, "*/*", photo, video);
    }

    private void assertShared(String[] selected, String type, Uri... uris) {
        press(selected[0]);
        for (int i = 1; i < selected.length; i++)
            tap(selected[i]);
        pressAction(R.id.menu_item_share);

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // SEND_MULTIPLE is used even when only one file is shared.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(type, share.getType());
        // Compared as sets, so the order of the streams does not matter.
        assertEquals(new HashSet<>(Arrays.asList(uris)),
                new HashSet<>(share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }
}
