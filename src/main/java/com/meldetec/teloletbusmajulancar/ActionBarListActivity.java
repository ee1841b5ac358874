/*
 * Abstract activity base that must also act as an AdapterView item-click listener.
 */
package com.meldetec.teloletbusmajulancar;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
		implements AdapterView.OnItemClickListener {
}
