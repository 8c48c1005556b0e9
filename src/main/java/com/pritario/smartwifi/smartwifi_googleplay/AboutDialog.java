/*
 * Builds a title-less dialog from R.layout.about and fills its text from string resources and
 * DataFactory.APP_VERSION_STRING. It registers itself as the click listener for the site text and
 * the three link buttons. onClick maps the clicked view's id to a URL, logs it through
 * PritarioAgent.logEvent and opens it with an ACTION_VIEW intent.
 */
package com.pritario.smartwifi.smartwifi_googleplay;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pritario.common.PritarioAgent.PritarioAgent;

/**
 * The About dialog: product name and version, description, the developer's site and the links
 * to the usage video, Twitter and Facebook.
 */
public class AboutDialog extends Dialog implements View.OnClickListener {

	private static final String USAGE_VIDEO_URL = "http://www.youtube.example/smartwifi";

	private static final String TWITTER_URL = "http://www.twitter.example/pritario";

	private static final String FACEBOOK_URL = "http://www.facebook.example/pages/like-page";

	public AboutDialog(Context context) {
		super(context);

		// requestWindowFeature has to run before setContentView; Android rejects window features
		// requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		TextView about = (TextView) findViewById(R.id.about_smartwifi);
		about.setText(context.getString(R.string.product_name) + " "
				+ DataFactory.APP_VERSION_STRING + "\n\n"
				+ context.getString(R.string.description));

		TextView web = (TextView) findViewById(R.id.web);
		web.setText(context.getString(R.string.developer_site) + "\n"
				+ context.getString(R.string.develper_site_url));
		web.setOnClickListener(this);

		findViewById(R.id.btn_usage_video).setOnClickListener(this);
		findViewById(R.id.btn_twitter).setOnClickListener(this);
		findViewById(R.id.btn_facebook).setOnClickListener(this);
	}

	/**
	 * Any other id returns before logging or launching. The logged label is the URL itself, so the
	 * site link logs the localized develper_site_url string.
	 */
	public void onClick(View v) {
		String url;
		switch (v.getId()) {
		case R.id.web:
			url = getContext().getString(R.string.develper_site_url);
			break;
		case R.id.btn_usage_video:
			url = USAGE_VIDEO_URL;
			break;
		case R.id.btn_twitter:
			url = TWITTER_URL;
			break;
		case R.id.btn_facebook:
			url = FACEBOOK_URL;
			break;
		default:
			return;
		}
		PritarioAgent.logEvent("about", "link", url);
		getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
