package com.dortario.burungnuri;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

        // set up app bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar in the layout, getSupportActionBar falls back to whatever the theme
        // supplies, which may be null, hence the check below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            
            // The title resource is a format string that takes the app name as its argument.
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

		// app version display
		TextView appVersion = (TextView) findViewById(R.id.app_version);
		if (appVersion != null) {
			// The result is parsed with Html.fromHtml, so any markup in the resource or in the
			// version name is rendered rather than shown literally.
			appVersion
					.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
		}

		// developer name display
		TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
		if (appDeveloper != null) {
			// The bold tag around the developer name only renders because the whole string goes
			// through Html.fromHtml. The view is then forced visible, whatever visibility the
			// layout gives it.
			appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
					"<b>Sample Studio</b>")));
			appDeveloper.setVisibility(View.VISIBLE);
		}

		// build version display
		TextView buildVersion = (TextView) findViewById(R.id.build_version);
		if (buildVersion != null) {
			buildVersion.setText(getString(R.string.about_dialog_build_version, "5.0.3/391"));
		}

		// copyright display
		TextView copyright = (TextView) findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(getString(R.string.about_dialog_copyright, "2017"));
		}

		// hide analytics notice
		View analyticsNotice = findViewById(R.id.analytics_notice);
		// The analytics notice and custom text are hidden and the separator is forced visible,
		// regardless of their layout defaults.
		if (analyticsNotice != null) {
			analyticsNotice.setVisibility(View.GONE);
		}

		// display separator
		View separator = findViewById(R.id.about_separator);
		if (separator != null) {
			separator.setVisibility(View.VISIBLE);
		}

		// hide ANDROMO stuff
		View andromoSection = findViewById(R.id.about_andromo);
		// Three branding views are hidden, and each is checked on its own so the layout may
		// include any subset of them.
		if (andromoSection != null) {
			andromoSection.setVisibility(View.GONE);
		}
		View andromoLogo = findViewById(R.id.andromo_logo);
		if (andromoLogo != null) {
			andromoLogo.setVisibility(View.GONE);
		}
		View andromoBanner = findViewById(R.id.andromo_banner);
		if (andromoBanner != null) {
			andromoBanner.setVisibility(View.GONE);
		}

		// hide custom text
		TextView customText = (TextView) findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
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
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// android.R.id.home is the id the up button reports, and finishing closes this screen as
		// Back would. The item still falls through to super, whose result is returned.
		case android.R.id.home:
			// go back when we push the up button (as if "back" was pushed)
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
