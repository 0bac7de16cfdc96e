package com.dortario.burungnuri;

/**
 * Base of dashboard screens: the common toolbar and menu of AndromoActivity.
 */
public abstract class DashboardActivity extends AndromoActivity {

}
