/*
 * Shows a grid of photo thumbnails from the app's bundled assets and lets the user open a photo,
 * set it as wallpaper or share it. The adapter reads thumbnail names from one string array, and
 * the context menu passes the tapped position on to getAssetPath, which reads the full-size names
 * from a second array. Setting a wallpaper first checks the external storage write permission,
 * storing the position in pendingPosition so that onRequestPermissionsResult can resume later. It
 * then copies the asset into the public Pictures folder and hands a media store URI to a "set as"
 * chooser, or writes the image through WallpaperManager. wallpaperPending is shared between
 * setWallpaper and the broadcast receiver so that a success toast appears only for changes this
 * screen started.
 */
package com.meldetec.teloletbusmajulancar;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * This is the launcher activity for the photo gallery. It displays thumbnails
 * for each of the image files in a grid. When a thumbnail is clicked, it
 * launches the Gallery89306_Content activity.
 *
 */
public class Gallery89306 extends AndromoActivity {
        /**
         * Static, so every instance of this activity uses the same checker when isParentReachable
         * runs.
         */
        private static ParentChecker parentChecker = new ParentChecker();

        // Recycler view
        PhotoIndexAdapter adapter;
        /**
         * Stays null if the layout has no view with the recycler id, and onCreate then skips the
         * whole list setup.
         */
        protected RecyclerView recyclerView;
        protected RecyclerView.LayoutManager layoutManager;
        /**
         * Read by the rationale dialog's OK handler, which runs later and outside the menu handler
         * that set it.
         */
        int permissionRequestCode;
        /**
         * Adapter position of the photo waiting for a permission answer;
         * onRequestPermissionsResult reads it after the asynchronous request returns.
         */
        private int pendingPosition;
        /**
         * -1 means not yet computed; onCreate fills it from LayoutHelper, but the layout manager
         * is chosen by layoutType.
         */
        int defaultLayout = -1;

        // Constants
        private static final int NO_SELECTION = -1;
        /**
         * Used as a context menu group id, not an item id; the item id holds the adapter position.
         * Menu.FIRST is 1, so this is group 1 and share is group 3.
         */
        private static final int CONTEXT_MENU_ITEM_SET_AS_WALLPAPER = Menu.FIRST;
        private static final int CONTEXT_MENU_ITEM_SHARE = Menu.FIRST + 2;
        /**
         * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
         */
        private static final int PERMISSION_REQUEST_FOR_WALLPAPER = 2;
        /**
         * Values for layoutType, which onCreate switches on to pick the layout manager.
         */
        private static final int LINEAR_LIST = 0;
        private static final int GRID = 1;

        // State
        private int lastPosition = NO_SELECTION;
        /**
         * Read when each view holder is created, so it decides whether the wallpaper menu item is
         * offered at all.
         */
        private boolean wallpaperEnabled = !DeviceHelper.isWallpaperRestricted();
        /**
         * When this and wallpaperEnabled are both false, view holders register no context menu
         * listener.
         */
        private boolean shareEnabled = true;

        // Wallpaper change receiver
        private boolean wallpaperPending = false;
        /**
         * Registered in onCreate and unregistered in onDestroy, so it only hears wallpaper
         * broadcasts while the activity exists.
         */
        private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();

        // Grid geometry
        private int thumbnailSize = 0;
        /**
         * Set by onCreate before the adapter exists; the view holders size their thumbnails from
         * the paired thumbnailSize.
         */
        private int spanCount = 0;
        /**
         * Fixed at GRID here, so onCreate always builds a GridLayoutManager and adds the grid
         * spacing decoration.
         */
        private int layoutType = GRID;

        /**
         * Copies an asset image into the public pictures folder and gets its "file" URI
         *
         * @param index
         * @param isWallpaper If true, construct a file name specifically for setting as wallpaper
         * @return the URI of the copied file, or null if the asset path is empty
         */
        private Uri copyAssetToPictures(int index, boolean isWallpaper) {
                // An empty path means the photo array has no file name at this index, and the
                // method returns null.
                String assetPath = getAssetPath(index);
                if (assetPath != "") {
                        Uri assetUri = Uri.parse(assetPath);
                        if (assetUri != null) {
                                String assetFileName = assetUri.getLastPathSegment();
                                // The extension is taken from the last dot onward, so "beach.png"
                                // gives ".png".
                                int lastDotPosition = assetFileName.lastIndexOf(".");
                                String assetFileExtension = assetFileName.substring(lastDotPosition);

                                String parentFolderName = "image";
                                String storedFileName;
                                String storedFileExtension;
                                // The wallpaper copy is stored in a "wallpaper" name with the
                                // asset's extension, so "beach.png" is saved as "wallpaper.png",
                                // or "wallpaper1.png" if that name exists.
                                if (isWallpaper) {
                                        parentFolderName = "wallpaper";
                                        if ((assetFileName != null) && (!"".equals(assetFileName))) {
                                                lastDotPosition = assetFileName.lastIndexOf(".");
                                                storedFileExtension = assetFileName.substring(lastDotPosition);
                                                storedFileName = "wallpaper";
                                        } else {
                                                storedFileName = parentFolderName;
                                                storedFileExtension = ".jpg";
                                        }
                                } else {
                                        // Without a usable asset name, the file falls back to
                                        // "image.jpg" in the target folder.
                                        if ((assetFileName != null) && (!"".equals(assetFileName))) {
                                                storedFileExtension = assetFileExtension;
                                                storedFileName = assetFileName;
                                        } else {
                                                storedFileName = parentFolderName;
                                                storedFileExtension = ".jpg";
                                        }
                                }

                                File targetDir;
                                // From API 8, the platform supplies the public Pictures directory;
                                // older versions build the same path by hand under the external
                                // storage root.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                                        targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Telolet Bus Maju Lancar");
                                } else {
                                        targetDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Telolet Bus Maju Lancar");
                                }

                                // mkdirs creates any missing parent folders; its boolean result is
                                // not checked, so a failure shows up later as an IOException in
                                // copyStream.
                                if (!targetDir.exists()) {
                                        targetDir.mkdirs();
                                }

                                String storedFileUri = targetDir.getAbsolutePath();

                                if (storedFileUri != null) {
                                        // Ensure unique file name
                                        storedFileUri = uniqueFileUri(storedFileUri, storedFileName, storedFileExtension);
                                }

                                File storedFile = null;
                                Uri fileUri = null;
                                if (storedFileUri != null) {
                                        fileUri = Uri.parse(storedFileUri);
                                        if (fileUri != null) {
                                                storedFile = new File(fileUri.getPath());
                                        }
                                }

                                if (storedFile != null) {
                                        try {
                                                // Copy the asset
                                                AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                                                // openFd only works on assets stored uncompressed in
                                                // the package, and a failure here is logged and does
                                                // not stop the method.
                                                copyStream(afd, storedFile);

                                                // Notify the media scanner
                                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                                                // The scan broadcast asks the media scanner to index
                                                // the new file, which lets setWallpaper later find
                                                // it in the media store by path.
                                                sendBroadcast(intent);
                                        } catch (IOException ex) {
                                                ex.printStackTrace();
                                        }
                                }

                                // The URI is returned even if the copy threw, so callers can get a
                                // URI whose file is missing or partly written.
                                return fileUri;
                        }
                }

                return null;
        }

        /**
         * Gets the asset path for an image in this screen
         *
         * @param index
         * @return the asset path, or an empty string if there is no file name
         */
        private String getAssetPath(int index) {
                String assetPath = "";
                // Full-size photo names are read here, while the adapter reads a separate
                // thumbnail array, so the same position indexes both. This array needs an entry at
                // every position the grid shows.
                String[] files = getResources().getStringArray(
                                R.array.Gallery89306_photo_files);
                // An index past the end of the array throws ArrayIndexOutOfBoundsException; no
                // bounds check is made here.
                if (files[index] != "") {
                        assetPath = "Gallery89306/gallery_607783_417767_89306/" + files[index];
                }
                return assetPath;
        }

        /**
         * Determines a file URI that is guaranteed to be unique by adding an
         * integer suffix if needed.
         *
         * @param storagePath
         * @param title
         * @param extension
         * @return a "file://" URI string
         */
        private static String uniqueFileUri(String storagePath, String title, String extension) {
                // The first name tried has no number, so the first copy of "wallpaper" + ".jpg" is
                // "wallpaper.jpg".
                String fileName = title + extension;

                // The file name is guaranteed to be unique if it doesn't exist
                File file = new File(storagePath, fileName);
                // The counter goes up until a free name is found: with "wallpaper.jpg" and
                // "wallpaper1.jpg" present, the loop stops at "wallpaper2.jpg".
                int fileNameSuffix = 0;
                // Only checks existence at call time, so another writer could still take the name
                // before copyAssetToPictures creates the file.
                while (file.exists()) {
                        fileNameSuffix++;
                        fileName = title + fileNameSuffix + extension;
                        file = new File(storagePath, fileName);
                }

                // Built by string concatenation with no encoding, so copyAssetToPictures parses it
                // back with Uri.parse to get the path.
                return "file://" + storagePath + File.separator + fileName;
        }

        /**
         * Copies contents from an asset file to a stream
         *
         * @param inputFd
         * @param newFile
         * @throws IOException
         */
        private static void copyStream(AssetFileDescriptor inputFd, File newFile) throws IOException {
                // Declared outside the try so that the finally block can close whichever streams
                // were opened.
                InputStream in = null;
                OutputStream out = null;
                try {
                        // The bytes move in 8 KB chunks, so the asset is never loaded into memory
                        // whole.
                        byte[] buffer = new byte[8192];
                        int nread;
                        in = new BufferedInputStream(inputFd.createInputStream());
                        out = new BufferedOutputStream(new FileOutputStream(newFile));

                        // read returns -1 at end of stream, and each chunk writes only the nread
                        // bytes actually filled.
                        while ((nread = in.read(buffer)) != -1) {
                                out.write(buffer, 0, nread);
                        }
                } catch (IOException ex) {
                        ex.printStackTrace();
                        throw ex;
                } finally {
                        // Closing out flushes its buffer to the file, so an IOException here means
                        // the copy may be incomplete and it is rethrown to the caller.
                        try {
                                if (in != null) {
                                        in.close();
                                }
                                if (out != null) {
                                        out.close();
                                }
                        } catch (IOException ex) {
                                ex.printStackTrace();
                                throw ex;
                        }
                }
        }

        /**
         * Sets the currently selected image as the wallpaper, using the best
         * available method. On API 9 (Gingerbread) or later, or when the
         * wallpaper helper asks for it, a "set as" chooser is launched. On
         * earlier versions, the wallpaper is set directly via the system API.
         *
         * @param index
         */
        private void setWallpaper(int index) {
                // The whole method does nothing when wallpapers are restricted on this device.
                if (wallpaperEnabled) {
                        // The chooser path runs on API 9 and above, or whenever WallpaperHelper
                        // asks for it; only the remaining older devices write to WallpaperManager
                        // directly.
                        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) || (WallpaperHelper.usesSetAsChooser())) {
                                if (wallpaperEnabled) {
                                        String assetPath = getAssetPath(index);
                                        if (assetPath != "") {
                                                // wallpaperEnabled is always true at this point, so
                                                // the copy is always stored under the "wallpaper"
                                                // name.
                                                Uri assetUri = copyAssetToPictures(index, wallpaperEnabled);
                                                // assetUri is null only when the asset path is
                                                // empty, which the check just above rules out.
                                                File file = new File(assetUri.getPath());
                                                String filePath = file.getAbsolutePath();
                                                Uri fileUri = null;
                                                // Looks up the copy in the media store by its
                                                // absolute path to reuse an entry the scanner may
                                                // already have added.
                                                Cursor cursor = getContentResolver().query(
                                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                                                                MediaStore.Images.Media.DATA + "=? ",
                                                                new String[]{filePath}, null);
                                                // An existing row gives a content URI of the form
                                                // EXTERNAL_CONTENT_URI/<id>.
                                                if (cursor != null && cursor.moveToFirst()) {
                                                        int id = cursor.getInt(cursor
                                                                        .getColumnIndex(MediaStore.MediaColumns._ID));
                                                        fileUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                                        String.valueOf(id));

                                                } else if (file.exists()) {
                                                        // No row yet, because the scanner may not have run,
                                                        // so a new entry is created from the file's name and
                                                        // a MIME type guessed from its extension.
                                                        ContentValues values = new ContentValues();
                                                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                                                        // guessContentTypeFromName maps the extension to a
                                                        // type, for example ".png" to "image/png", and may
                                                        // return null for an unknown extension.
                                                        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
                                                        fileUri = getContentResolver().insert(
                                                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                                        // The media store takes no file path, so the copy's bytes go into the new entry.
                                                        if (fileUri != null) {
                                                                // The stream is closed by try-with-resources; if
                                                                // copying fails, fileUri is cleared so that no
                                                                // chooser is started for an empty entry.
                                                                try (InputStream in = new FileInputStream(file)) {
                                                                        SetRingtoneService.copy(in, getContentResolver().openOutputStream(fileUri));
                                                                } catch (IOException ex) {
                                                                        ex.printStackTrace();
                                                                        fileUri = null;
                                                                }
                                                        }
                                                }
                                                // Closed in both branches, after the id has been
                                                // read or an insert attempted.
                                                if (cursor != null) {
                                                        cursor.close();
                                                }
                                                // With no media store URI, nothing is launched and
                                                // no message is shown.
                                                if (fileUri != null) {
                                                        // ACTION_ATTACH_DATA with an image type lets the
                                                        // user choose which app sets the image as wallpaper;
                                                        // the extra repeats the type for receivers that read
                                                        // it there.
                                                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                                                        intent.setDataAndType(fileUri, "image/*");
                                                        intent.putExtra("mimeType", "image/*");

                                                        String chooserTitle = getString(R.string.set_as_chooser_title);
                                                        Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
                                                        // NEW_TASK lets the chosen app run in its own task
                                                        // rather than on top of this activity.
                                                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        try {
                                                                startActivity(chooserIntent);
                                                        } catch (android.content.ActivityNotFoundException ex) {
                                                                // Only reached when no app handles the chooser
                                                                // intent; it tries WallpaperHelper's picker first,
                                                                // then writes the asset bytes directly.
                                                                if (WallpaperHelper.hasAlternativePicker()) {
                                                                        WallpaperHelper.openAlternativePicker(this);
                                                                } else {
                                                                        try {
                                                                                if (assetPath != "") {
                                                                                        try (InputStream in = getResources().getAssets().open(assetPath)) {
                                                                                                // Set before setStream so that the wallpaper-changed
                                                                                                // broadcast it triggers finds the flag and shows the
                                                                                                // success toast.
                                                                                                wallpaperPending = true;
                                                                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                                                                wallpaperManager.setStream(in);
                                                                                        } catch (IOException ex2) {
                                                                                                // Cleared on failure so that a later wallpaper
                                                                                                // change from elsewhere does not show a false
                                                                                                // success toast.
                                                                                                wallpaperPending = false;
                                                                                                Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                                                                                Toast.LENGTH_LONG).show();
                                                                                        }
                                                                                }
                                                                        } catch (NullPointerException ex2) {
                                                                                // Do nothing
                                                                        }
                                                                }
                                                        }
                                                }
                                        }
                                }
                        } else {
                                // Before API 9, with no chooser requested, the asset stream goes
                                // to WallpaperManager directly with no copy to external storage.
                                String assetPath = getAssetPath(index);
                                if (assetPath != "") {
                                        try (InputStream in = getResources().getAssets().open(assetPath)) {
                                                // Same flag handshake as the fallback path: set
                                                // before setStream and cleared again on failure.
                                                wallpaperPending = true;
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                wallpaperManager.setStream(in);
                                        } catch (IOException ex) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                }
                        }
                }
        }

        /**
         * Fixed label this screen reports to the analytics code in the base activity.
         */
        @Override
        protected String getActivityTypeForAnalytics() {
                return "Photo Index";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
                return false;
        }

        /**
         * The parent activity class names come from a resource array, not from code.
         */
        @Override
        public String[] getParentClassNamesArray() {
                return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
                return false;
        }

        /**
         * The ParentChecker answer decides whether the parent is reachable; the "material"
         * argument is passed through as it stands.
         */
        @Override
        protected boolean isParentReachable() {
                return parentChecker.isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
                return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onBackPressed() {
                super.onBackPressed();
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
                // Stays true for the wallpaper and share groups, and for group 2, so the event
                // counts as handled even when nothing happens.
                boolean result = true;

                int id = item.getItemId();
                // The item id holds the adapter position set in onCreateContextMenu; -1 means the
                // holder had no position and the event goes to the base class.
                if (id != -1) {
                        // Dispatch is on the group id because each menu action is added as its own
                        // group, with the position as its item id.
                        switch (item.getGroupId()) {
                                case CONTEXT_MENU_ITEM_SET_AS_WALLPAPER:
                                        if (wallpaperEnabled) {
                                                // Request permission to save files on external storage
                                                // if needed, then set the wallpaper
                                                permissionRequestCode = PERMISSION_REQUEST_FOR_WALLPAPER;
                                                // Saved before any permission request, since the
                                                // answer arrives later in
                                                // onRequestPermissionsResult, which reads this
                                                // field.
                                                pendingPosition = id;
                                                boolean permissionGranted = true;
                                                // WRITE_EXTERNAL_STORAGE is needed because
                                                // setWallpaper copies the asset into the public
                                                // Pictures folder.
                                                int permissionTest = ContextCompat.checkSelfPermission(Gallery89306.this,
                                                                WRITE_EXTERNAL_STORAGE);
                                                if (permissionTest != PackageManager.PERMISSION_GRANTED) {
                                                        permissionGranted = false;
                                                }

                                                if (!permissionGranted) {
                                                        // True when the user has denied the permission
                                                        // before without choosing not to be asked again, so
                                                        // an explanation dialog is shown first.
                                                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                        WRITE_EXTERNAL_STORAGE)) {
                                                                String message = getString(R.string.file_save_permission_request);
                                                                // Only OK sends the request, with
                                                                // permissionRequestCode; Cancel closes the dialog
                                                                // and drops the pending wallpaper.
                                                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public final void onClick(DialogInterface dialog, int which) {
                                                                                switch (which) {
                                                                                        case DialogInterface.BUTTON_POSITIVE:
                                                                                                ActivityCompat.requestPermissions(Gallery89306.this,
                                                                                                                new String[]{WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                                                                                break;
                                                                                        case DialogInterface.BUTTON_NEGATIVE:
                                                                                                // No button clicked
                                                                                                break;
                                                                                }
                                                                        }
                                                                };

                                                                // The support library AlertDialog gives the same
                                                                // dialog look on older platform versions.
                                                                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Gallery89306.this);
                                                                builder.setMessage(message)
                                                                                .setPositiveButton(android.R.string.ok, listener)
                                                                                .setNegativeButton(android.R.string.cancel, listener)
                                                                                .create()
                                                                                .show();
                                                        } else {
                                                                // No explanation needed, so the system prompt is
                                                                // shown at once; the result comes back through
                                                                // onRequestPermissionsResult.
                                                                ActivityCompat.requestPermissions(this,
                                                                                new String[]{WRITE_EXTERNAL_STORAGE},
                                                                                PERMISSION_REQUEST_FOR_WALLPAPER);
                                                        }
                                                } else {
                                                        // Permission already granted, so the wallpaper is
                                                        // set at once with the saved position.
                                                        setWallpaper(pendingPosition);
                                                }
                                        }
                                        break;
                                // Group 2 is not used by onCreateContextMenu; it is accepted and
                                // returns true with no action.
                                case 2:
                                        // This group is consumed without any action
                                        break;
                                // Share is group 3 (Menu.FIRST + 2), so it does not collide with
                                // group 2 above.
                                case CONTEXT_MENU_ITEM_SHARE:
                                        if (shareEnabled) {
                                                Intent shareIntent = null;
                                                if (shareEnabled) {
                                                        shareIntent = new Intent(Intent.ACTION_SEND);
                                                        // The MIME type is always "image/jpeg", whatever the
                                                        // asset's own extension.
                                                        shareIntent.setType("image/jpeg");
                                                        String assetPath = getAssetPath(id);
                                                        if (assetPath != "") {
                                                                // Shares a content URI made from a fixed provider
                                                                // authority plus the asset path, so the receiving
                                                                // app reads the asset through that provider and no
                                                                // file is copied.
                                                                String assetPathCompressed = "content://com.meldetec.teloletbusmajulancar.provider.FileAssetProvider/" + assetPath;
                                                                shareIntent.putExtra(Intent.EXTRA_STREAM,
                                                                                Uri.parse(assetPathCompressed));
                                                                String chooserTitle = getString(R.string.share_using);
                                                                shareIntent = Intent.createChooser(shareIntent, chooserTitle);
                                                        } else {
                                                                shareIntent = null;
                                                        }
                                                }

                                                if (shareIntent != null) {
                                                        startActivity(shareIntent);
                                                }
                                        }
                                        break;
                                // Any group not handled here goes to the base activity, whose
                                // result is returned.
                                default:
                                        result = super.onContextItemSelected(item);
                        }
                } else {
                        result = super.onContextItemSelected(item);
                }

                return result;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
                // The base onCreate runs first; setContentView appears overridden below, which
                // suggests the base class inflates the layout before the findViewById calls that
                // follow.
                super.onCreate(savedInstanceState);

                // Register the wallpaper change receiver
                IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
                // Paired with unregisterReceiver in onDestroy; the receiver listens for
                // wallpaper-changed broadcasts.
                registerReceiver(wallpaperChangeReceiver, wallpaperFilter);

                // Preprocess layout type
                if (defaultLayout == -1) {
                        // Computed only once per instance, while defaultLayout is still -1.
                        defaultLayout = LayoutHelper.getDefaultLayout(this);
                }

                // Set the title bar text
                setToolbarTitle(R.string.Gallery89306_activity_title);

                // Set up the list view
                recyclerView = (RecyclerView) findViewById(R.id.recycler);
                // Without a recycler view, no adapter or layout manager is built and only the
                // banner ad is set up.
                if (recyclerView != null) {
                        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        // Display.getWidth and getHeight are old APIs that still give the screen
                        // size in pixels.
                        int gridBoxWidth = display.getWidth();
                        int gridBoxHeight = display.getHeight();
                        // The starting size is a third of the shorter side: on 1080 x 1920 it is
                        // min(360, 640) = 360.
                        thumbnailSize = Math.min(gridBoxWidth / 3, gridBoxHeight / 3);
                        // Columns that fit at that size; 1080 / 360 gives 3.
                        spanCount = display.getWidth() / thumbnailSize;
                        // Rounds the column count up when the width does not divide evenly: on
                        // 1920 x 1080, 1920 / 360 is 5 by integer division but 5.33 exactly, so it
                        // becomes 6.
                        if (spanCount < (double) display.getWidth() / thumbnailSize) {
                                spanCount = spanCount + 1;
                        }
                        // Recomputed so the columns fill the width exactly: 1920 / 6 = 320, while
                        // on 1080 x 1920 it stays 1080 / 3 = 360.
                        thumbnailSize = display.getWidth() / spanCount;

                        // The list's size does not change with its content, so the RecyclerView
                        // can skip re-measuring itself when items change.
                        recyclerView.setHasFixedSize(true);

                        // layoutType is GRID here, so the branch taken builds a GridLayoutManager
                        // with spanCount columns.
                        switch (layoutType) {
                                case LINEAR_LIST:
                                        layoutManager = new LinearLayoutManager(this);
                                        break;
                                case GRID:
                                        layoutManager = new GridLayoutManager(this, spanCount);
                                        break;
                                default:
                                        layoutManager = new LinearLayoutManager(this);
                                        break;
                        }

                        recyclerView.setLayoutManager(layoutManager);

                        // Specify an adapter
                        adapter = new PhotoIndexAdapter(this);

                        // Add grid item offsets when using a grid layout
                        if (layoutType == GRID) {
                                // Spacing is added only for grids, since a linear list needs no
                                // gaps between columns.
                                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
                        }

                        // The adapter is attached last, after the layout manager and decoration
                        // are in place.
                        recyclerView.setAdapter(adapter);
                }

                // Show banner ad
                LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
                // Runs whether or not the recycler view was found; the ad layout lookup result
                // goes to AdManager unchecked.
                AdManager.showBanner(this, adLayout);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                return super.onCreateOptionsMenu(menu);
        }

        @Override
        public void onDestroy() {
                // The receiver registered in onCreate is removed here to match.
                super.onDestroy();

                // Unregister the wallpaper change receiver
                unregisterReceiver(wallpaperChangeReceiver);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                return super.onOptionsItemSelected(item);
        }

        @Override
        protected void onPause() {
                super.onPause();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String permissions[],
                                               int[] grantResults) {


                // Only the wallpaper request is handled here; other codes go to the base activity.
                switch (requestCode) {
                        case PERMISSION_REQUEST_FOR_WALLPAPER: {
                                // If request is cancelled, the result arrays are empty.
                                if (grantResults.length > 0
                                                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                                        // Uses pendingPosition saved when the menu item was
                                        // tapped. An empty or denied result sets nothing, and the
                                        // user is not told.
                                        setWallpaper(pendingPosition);
                                }
                                break;
                        }
                        default:
                                // Passes codes this screen does not own on to the base class.
                                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
        }

        @Override
        protected void onResume() {
                super.onResume();
        }

        @Override
        protected void onStart() {
                super.onStart();
        }

        @Override
        protected void onStop() {
                super.onStop();
        }

        @Override
        protected void setContentView() {
                // This activity always uses the photo index layout, which holds the recycler and
                // ad views found in onCreate.
                setContentView(R.layout.photo_index_main);
        }

        /**
         * Adapter for the photo gallery
         *
         */
        public final class PhotoIndexAdapter extends RecyclerView.Adapter {

                /**
                 * The context passed in is stored here, but thumbnails are inflated from the
                 * parent view's context in onCreateViewHolder.
                 */
                private Context context;
                private final LayoutInflater inflater;

                //constructor.
                public PhotoIndexAdapter(Context context) {
                        this.context = context;
                        this.inflater = LayoutInflater.from(context);
                        // Shared bitmap cache; onBindViewHolder gets thumbnails from it, handing
                        // over a load task for when the image is not yet cached.
                        this.bitmapCache = BitmapCache.getInstance(context);
                }


                /**
                 * The constructor's assignment runs after this initializer, so bitmapCache ends up
                 * set by the constructor.
                 */
                private BitmapCache bitmapCache = null;

                /**
                 * The thumbnail array, separate from the full-size array that getAssetPath reads,
                 * is matched to it by position.
                 */
                int filesArrayId = R.array.Gallery89306_photo_index_files;
                Resources resources = getResources();
                /**
                 * Read once when the adapter is built; the item count and bound names come from
                 * this copy.
                 */
                String[] fileNames = resources.getStringArray(filesArrayId);

                @Override
                public final int getItemCount() {
                        // One grid cell per thumbnail name, so an empty array shows an empty grid.
                        return fileNames.length;
                }

                @Override
                public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
                        // Every holder comes from onCreateViewHolder, so the cast always succeeds;
                        // a layout without the thumbnail view skips binding.
                        PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
                        if ((holder != null) && (holder.thumbnail != null)) {
                                // The thumbnail's asset path is built with the same folder prefix
                                // that getAssetPath uses for full-size photos.
                                String assetFileName = "Gallery89306/gallery_607783_417767_89306/" + fileNames[position];
                                ThumbnailLoadTask newTask = new ThumbnailLoadTask(holder.thumbnail, assetFileName);
                                // The tag marks which asset this recycled view is waiting for. It
                                // is cleared below when the cache returns a bitmap at once, and
                                // stays set while the handed-over task is pending.
                                holder.thumbnail.setTag(assetFileName);
                                // A non-null result means a cache hit shown right away; otherwise
                                // the image is left to newTask, which holds a reference to this
                                // view.
                                BitmapDrawable result = bitmapCache.getBitmap(assetFileName, newTask);
                                if (result != null) {
                                        holder.thumbnail.setImageDrawable(result);
                                        holder.thumbnail.setTag(null);
                                }
                        }
                }

                @Override
                public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                        // attachToRoot is false because the RecyclerView adds the item view
                        // itself.
                        View v = LayoutInflater.from(parent.getContext())
                                        .inflate(R.layout.index_grid_entry, parent, false);

                        PhotoViewHolder vh = new PhotoViewHolder(v);

                        return vh;
                }

                /**
                 * Inner to the adapter and the activity, so it reads wallpaperEnabled,
                 * shareEnabled and thumbnailSize straight from the enclosing activity.
                 */
                public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

                        ImageView thumbnail = null;

                        /**
                         * Runs once per created view, not per bind, so the listeners and size set
                         * here last for every position the view is reused for.
                         */
                        public PhotoViewHolder(View itemView) {
                                super(itemView);

                                itemView.setOnClickListener(this);
                                // With no actions enabled, no listener is set and a long press
                                // shows no context menu.
                                if (wallpaperEnabled || shareEnabled) {
                                        itemView.setOnCreateContextMenuListener(this);
                                }

                                // The square LinearLayout params assume the entry layout's parent
                                // is a LinearLayout; the size comes from onCreate's grid math.
                                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                                if (thumbnail != null) {
                                        thumbnail.setLayoutParams(
                                                        new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize)
                                        );
                                }

                        }

                        @Override
                        public final void onClick(View v) {
                                // Read at click time so that it matches the item now bound; it can
                                // be -1 if the item is being removed.
                                int position = getAdapterPosition();
                                try {

                                        // The detail activity is loaded by name at run time; if
                                        // the class is missing, the click does nothing.
                                        Class<?> contentActivity = null;
                                        String galleryName = "Gallery89306_Content";
                                        String className = "com.meldetec.teloletbusmajulancar." + galleryName;
                                        //try to load content activity
                                        contentActivity = Class.forName(className);

                                        // The explicit intent targets the loaded class, so no
                                        // intent filter is involved.
                                        Intent galleryIntent = new Intent(Gallery89306.this, contentActivity);
                                        // CLEAR_TOP brings an existing instance of the detail
                                        // activity forward by clearing the activities above it,
                                        // instead of stacking another copy.
                                        galleryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // The detail screen reads this extra to know which photo
                                        // to open first.
                                        galleryIntent.putExtra("index_position", position);
                                        // The launch goes through ActivityLauncher rather than
                                        // startActivity.
                                        ActivityLauncher.launch(Gallery89306.this, galleryIntent);
                                } catch (ClassNotFoundException ex) {
                                }
                        }

                        @Override
                        public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                                // The position becomes each item's id and is read back as
                                // item.getItemId() in onContextItemSelected.
                                int id = getAdapterPosition();
                                menu.setHeaderTitle(R.string.photo_context_menu_title);
                                if (wallpaperEnabled) {
                                        // The group id carries the action and the item id carries
                                        // the position, which is how onContextItemSelected tells
                                        // them apart.
                                        menu.add(CONTEXT_MENU_ITEM_SET_AS_WALLPAPER, id, Menu.NONE, R.string.photo_context_menu_wallpaper);
                                }
                                if (shareEnabled) {
                                        menu.add(CONTEXT_MENU_ITEM_SHARE, id, Menu.NONE, R.string.photo_context_menu_share);
                                }
                        }
                }

        }

        /**
         * Custom receiver for handling wallpaper changes
         *
         */
        private final class WallpaperChangeReceiver extends BroadcastReceiver {

                /**
                 * The broadcast arrives for any wallpaper change, including ones made in other
                 * apps.
                 */
                @Override
                public final void onReceive(final Context context, final Intent intent) {
                        // Only a change this screen started shows the toast; the flag is then
                        // cleared so that later changes stay silent.
                        if (wallpaperPending) {
                                Toast.makeText(context, R.string.wallpaper_set_successfully,
                                                Toast.LENGTH_LONG).show();
                                wallpaperPending = false;
                        }
                }

        }

}
