/*
 * Checks the photo gallery opened from the launcher's eighth entry. It covers the four-cell grid
 * of bundled photos, each told apart by the colour at its centre, the detail screen, and the
 * long-press menu's set-as-wallpaper and share items. openGallery idles the main looper after
 * making the activity visible, and choose builds the menu a long press would show and selects
 * items by group. Storage permission decides the wallpaper path. Granted, the photo goes through a
 * "set as" chooser, or to WallpaperManager when no app takes the chooser. Denied, the gallery
 * requests the permission and waits for the result.
 */
package com.meldetec.teloletbusmajulancar;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class Gallery89306Test {

	/**
	 * Asset folder of the gallery's photos, which the share test also expects inside the content
	 * URI's path.
	 */
	private static final String FOLDER = "Gallery89306/gallery_607783_417767_89306/";
	/**
	 * Centre colours of the four photos in grid order; one pixel is enough to tell which photo a
	 * view shows.
	 */
	private static final int[] COLOURS = {0xFFC62828, 0xFF2E7D32, 0xFF1565C0, 0xFFF9A825};

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Runs AsyncTask work on the calling thread, so any task the gallery starts finishes
		// synchronously.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Opens the gallery as the launcher's eighth entry does, with its grid laid out. */
	private Gallery89306 openGallery() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		// Position 7 is the eighth entry. The launcher only records the start, so the test builds
		// the gallery from the captured intent.
		list.performItemClick(null, 7, 7);
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Gallery89306.class.getName(), intent.getComponent().getClassName());
		Gallery89306 gallery = Robolectric.buildActivity(Gallery89306.class, intent).setup().visible().get();
		// Idles so work posted to the main looper during setup runs before the grid is read.
		shadowOf(Looper.getMainLooper()).idle();
		return gallery;
	}

	private static int colourOf(ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Samples the centre pixel of the drawable's bitmap, which holds for a one-colour photo at
		// any scale.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Builds the context menu a long press on a grid cell shows, and chooses its item of the given group. */
	private static void choose(Gallery89306 gallery, int position, int group) {
		// createContextMenu fills this framework menu the way a long press would, without showing
		// a dialog.
		ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
		((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Every item of the group is selected, not just the first, because the loop does not
			// stop at a match.
			if (item.getGroupId() == group) {
				gallery.onContextItemSelected(item);
			}
		}
	}

	@Test
	public void gridShowsOneThumbnailPerPhotoAndTapOpensThatPhoto() {
		Gallery89306 gallery = openGallery();
		RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
		// Four children means every photo has a laid-out cell at once.
		assertEquals(4, grid.getChildCount());
		for (int i = 0; i < 4; i++) {
			ImageView thumbnail = (ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail);
			assertEquals(COLOURS[i], colourOf(thumbnail));
		}

		grid.getChildAt(2).performClick();
		Intent intent = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery89306_Content.class.getName(), intent.getComponent().getClassName());
		Gallery89306_Content content = Robolectric.buildActivity(Gallery89306_Content.class, intent).setup().get();
		assertEquals(COLOURS[2], colourOf((ImageView) content.findViewById(R.id.photo)));
		// Up (home) must finish the detail screen.
		shadowOf(content).clickMenuItem(android.R.id.home);
		assertTrue(content.isFinishing());
	}

	@Test
	public void setAsWallpaperWithStorageOffersTheCopyOrElseSetsItThroughWallpaperManagerAndConfirms() throws Exception {
		// With storage granted, group 1 (wallpaper) first offers a chooser, and the content behind
		// it must equal the asset byte for byte.
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		Gallery89306 gallery = openGallery();
		// the "set as" chooser gets the copy's content URI from the host's media store
		choose(gallery, 1, 1);
		Intent attach = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		assertEquals("content", attach.getData().getScheme());
		assertArrayEquals(readAll(app.getAssets().open(FOLDER + "bus_green.png")),
				readAll(app.getContentResolver().openInputStream(attach.getData())));

		// when no app takes the chooser, the photo goes to WallpaperManager
		shadowOf(app).checkActivities(true);
		// With activity checks on, the chooser has no taker, so the same item on cell 1 sets the
		// green photo as the system wallpaper.
		choose(gallery, 1, 1);
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(COLOURS[1], wallpaper.getPixel(0, 0));

		// the system announces the new wallpaper
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmation toast is checked only after the broadcast has been delivered by the
		// idle.
		assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsWallpaperWithoutStorageAsksForItAndSetsItOnceGranted() {
		// With storage denied, choosing wallpaper on cell 3 must request WRITE_EXTERNAL_STORAGE
		// and set nothing yet.
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		Gallery89306 gallery = openGallery();
		choose(gallery, 3, 1);
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
		assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));

		shadowOf(app).checkActivities(true);
		// The grant is replayed with request code 2; with activity checks on, cell 3's photo then
		// reaches WallpaperManager.
		gallery.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals(COLOURS[3], shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
	}

	@Test
	public void shareSendsAChooserWithThePhotosContentUriThatServesThePhoto() throws Exception {
		Gallery89306 gallery = openGallery();
		// Group 3 is share: the chooser wraps an ACTION_SEND whose EXTRA_STREAM is the
		// FileAssetProvider URI built from the first photo's asset path.
		choose(gallery, 0, 3);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.meldetec.teloletbusmajulancar.provider.FileAssetProvider/" + FOLDER + "bus_red.png", uri.toString());

		// Reading that URI through the content resolver must return the asset's bytes.
		InputStream shared = app.getContentResolver().openInputStream(uri);
		InputStream asset = app.getAssets().open(FOLDER + "bus_red.png");
		assertArrayEquals(readAll(asset), readAll(shared));
	}

	/**
	 * Reads to the end in 4 KB blocks, then closes the stream.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
