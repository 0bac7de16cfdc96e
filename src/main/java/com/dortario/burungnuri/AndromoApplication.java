/*
 * Sets up process-wide state at app start. attachBaseContext installs MultiDex first. onCreate
 * creates an Otto Bus, keeps Resources and the application context in static fields, and touches
 * the theme, ad and font singletons.
 */
package com.dortario.burungnuri;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

public class AndromoApplication extends AirBopApplication {

	private Bus bus;
	
	private static Resources resources;
    private static Context appContext;

	/**
	 * Returns null until onCreate has run.
	 */
	static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		bus = new Bus();

		resources = this.getResources();
		appContext = this.getApplicationContext();
		
		// touch the singletons so they are created at startup
		ThemeManager themeManager = ThemeManager.SingletonHolder.INSTANCE;
		
		AdManager.getInstance();
		FontManager fontManager = FontManager.SingletonHolder.INSTANCE;
	}

}
