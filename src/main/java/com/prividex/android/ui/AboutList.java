/*
 * Shows the about screen. onCreate fills in the version line and the item list. onItemClick turns
 * a tapped position into an Intent: either a WebInfoView page built by webPage, or the ThirdParty
 * screen.
 */
package com.prividex.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.prividex.android.utils.MiscUtils;

import java.text.MessageFormat;

/**
 * The about screen: the app's version and maker above the R.array.about_items list, whose entries
 * open, in this order, the terms of use, the privacy policy, the third-party notices and the web
 * site.
 */
public class AboutList extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * These positions must match the order of R.array.about_items, because the item text at the
	 * same position becomes the web page header.
	 */
	private static final int ITEM_TERMS = 0;
	private static final int ITEM_PRIVACY = 1;
	private static final int ITEM_THIRD_PARTY = 2;
	private static final int ITEM_WEB_SITE = 3;

	private String[] items_;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_list);
		setTitle(R.string.title_about_flipshare);

		String version = MiscUtils.getFlipShareVersion(this);
		TextView versionText = (TextView) findViewById(R.id.FlipShareVersionTextView);
		// A null version is formatted as an empty string rather than as "null".
		versionText.setText(MessageFormat.format(getString(R.string.FlipShareVersionFormat), version == null ? "" : version));
		((TextView) findViewById(R.id.CompanyTextView)).setText(R.string.ProducingCompany);

		items_ = getResources().getStringArray(R.array.about_items);
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ListItemAdapter(this, items_));
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent;
		switch (position) {
		case ITEM_TERMS:
			intent = webPage(position, R.string.WebPage_TermsOfUse);
			break;
		case ITEM_PRIVACY:
			intent = webPage(position, R.string.WebPage_PrivacyPolicy);
			break;
		case ITEM_THIRD_PARTY:
			intent = new Intent(this, ThirdParty.class);
			break;
		case ITEM_WEB_SITE:
			intent = webPage(position, R.string.WebPage_TheFlipcom);
			break;
		// Positions beyond the four known ones start nothing.
		default:
			return;
		}
		startActivity(intent);
	}

	private Intent webPage(int position, int urlId) {
		Intent intent = new Intent(this, WebInfoView.class);
		// items_ is filled in onCreate, so it is already set when any click arrives.
		intent.putExtra("header", items_[position]);
		intent.putExtra("url", getString(urlId));
		return intent;
	}
}
