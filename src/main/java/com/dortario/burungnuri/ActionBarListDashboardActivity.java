/*
 * Abstract DashboardActivity base that leaves AdapterView item-click handling to concrete
 * subclasses.
 */
package com.dortario.burungnuri;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
	implements AdapterView.OnItemClickListener {

}
