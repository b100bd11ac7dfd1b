/*
 * Shows an HTML document passed in by the opening screen inside OwnWebView. onCreate reads the
 * HTML and a server date from intent extras, styles an error text view with link handling, sets up
 * the web view with a URL callback and automatic token adding, then loads the HTML string.
 * saveState writes both extras back under the same keys they were read from.
 */
package ru.talvovan.app_288000005793;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.element.tabs.AppSettings;

import app.animation.BundleUtils;
import animation.LinkHelper;
import app.animation.ViewUtils;

import ru.talvovan.app_288000005793.utils.OwnWebView;

public class ChartsListActivity extends BaseActivity implements View.OnClickListener {

	private String htmlTag = "";
	/**
	 * Read from the intent and written back in saveState; nothing else in this class reads it.
	 */
	private int lastServerDate = 0;

	private OwnWebView webView;
	private ScrollView errorScrollView;
	private TextView errorTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getInflater(this).inflate(R.layout.activity_charts_list, null));

		Intent intent = getIntent();

		this.htmlTag = "";
		this.lastServerDate = 0;

		if (intent != null) {
			this.htmlTag = BundleUtils.getStringExtra(intent, "CHARTS_LIST_HTML_TAG", "");
			this.lastServerDate = BundleUtils.getIntExtra(intent, "CHARTS_LIST_LAST_SERVER_DATE_TAG", 0);
		}

		webView = (OwnWebView) findViewById(R.id.activityChartsListWebView);
		this.errorScrollView = (ScrollView) findViewById(R.id.activityChartsListErrorScrollView);
		this.errorTextView = (TextView) findViewById(R.id.activityChartsListErrorTextView);
		this.errorTextView.setMovementMethod(LinkHelper.getMovementMethod(this));
		this.errorTextView.setLinkTextColor(Color.parseColor("#002880"));

		float textSize = AppSettings.getSecondaryTextSize();
		ViewUtils.applyTypeface(this.errorTextView, this);
		ViewUtils.setTextSize(this.errorTextView, textSize);

		// The host activity is assigned before initialize() is called, in case the web view needs
		// it during setup.
		this.webView.hostActivity = this;
		this.webView.initialize();
		this.webView.setScrollbarFadingEnabled(false);

		this.webView.setOurUrlCheckerInterface(new OwnWebView.UrlCheckerInterface() {

		});
		this.webView.setUrlProcessedInterface(new OwnWebView.UrlProcessedInterface() {
			@Override
			public boolean processUrl(String url) {
				// The callback returns false for every URL it is given.
				boolean result = false;

				return result;
			}
		});

		this.webView.setNeedToAutoAddToken(true);
		// The HTML is loaded straight from the string with a null base URL, so relative links have
		// no page address to resolve against. An empty htmlTag loads an empty page.
		this.webView.loadDataWithBaseURL(null, this.htmlTag, "text/html", "utf-8", null);
	}

	@Override
	public void onClick(View v) {
	}

	@Override public void onResume() { super.onResume(); }

	@Override public void onStart() { super.onStart(); }

	@Override
	public void saveState(Bundle outState) {

		if (outState == null) {
			return;
		}
		// Any exception while saving is swallowed, so state saving cannot crash the screen.
		try {
			BundleUtils.putString(outState, "CHARTS_LIST_HTML_TAG", this.htmlTag);
			BundleUtils.putInt(outState, "CHARTS_LIST_LAST_SERVER_DATE_TAG", this.lastServerDate);
		} catch (Exception ignored) {
		}
	}

	@Override
	public String getDescription() {
		return "ChartsListActivity";
	}
}
