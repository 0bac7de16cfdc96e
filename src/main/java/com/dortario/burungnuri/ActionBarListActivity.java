/*
 * Abstract base that adds AdapterView item-click handling to AndromoActivity; concrete subclasses
 * must supply onItemClick.
 */
package com.dortario.burungnuri;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
	implements AdapterView.OnItemClickListener {

}
