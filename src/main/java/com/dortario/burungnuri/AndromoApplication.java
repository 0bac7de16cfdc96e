package com.dortario.burungnuri;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	private a bus;
	
	private static Resources resources;
    private static Context appContext;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Multidex must be installed before any class from a secondary dex file is loaded.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		bus = a.a;

		resources = this.getResources();
		appContext = this.getApplicationContext();
		
		// touch the singletons so they are created at startup
		ThemeManager themeManager = ThemeManager.SingletonHolder.INSTANCE;
		themeManager = ThemeManager.SingletonHolder.INSTANCE;
		themeManager = ThemeManager.SingletonHolder.INSTANCE;
		themeManager = ThemeManager.SingletonHolder.INSTANCE;
		
		AdManager.getInstance();
		FontManager fontManager = FontManager.SingletonHolder.INSTANCE;
		fontManager = FontManager.SingletonHolder.INSTANCE;
	}

}
