/*
 * Detail screen showing one photo at full size. The intent's index picks a file name from the
 * gallery's string array, and the image is decoded from the app's assets.
 */
package com.meldetec.teloletbusmajulancar;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Shows one photo of the Gallery89306 gallery in full: the one at the intent's "index_position".
 * Up goes back to the gallery.
 */
public class Gallery89306_Content extends AndromoActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_content_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery89306_activity_title);
		// With no "index_position" extra the first photo is shown; an index beyond the array makes
		// the lookup throw ArrayIndexOutOfBoundsException.
		int index = getIntent().getIntExtra("index_position", 0);
		String file = getResources().getStringArray(R.array.Gallery89306_photo_files)[index];
		// The asset path is the gallery's fixed folder joined with the file name from the array.
		try {
			((ImageView) findViewById(R.id.photo)).setImageDrawable(Drawable.createFromStream(
					getAssets().open("Gallery89306/gallery_607783_417767_89306/" + file), file));
		} catch (IOException e) {
			// the photo stays empty
		}
	}
}
