/*
 * Shows a titled web page from the launching intent's extras. onCreate reads them, initUI binds
 * the views and the back arrow, then loadData enables JavaScript and loads the address; loadData
 * must come second because it uses the webview initUI finds.
 */
package com.jallebex.patient.home.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;

/**
 * 网页页面（慈善活动、轮播图详情、帮助、协议、规则、物流等）：
 * 标题取 extra "title"，网页地址取 extra "link_url"。
 */
public class CharityEventActivity extends BaseActivity {
	private TextView title;
	private View back;
	private WebView webview;
	private String titles;
	private String link_url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charity_event_layout);
		Intent intent = getIntent();
		titles = intent.getStringExtra("title");
		link_url = intent.getStringExtra("link_url");
		initUI();
		loadData();
	}

	public void initUI() {
		title = (TextView) findViewById(R.id.title);
		back = findViewById(R.id.back);
		webview = (WebView) findViewById(R.id.webview);
		title.setText(nullFilterValue(titles));
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The on-screen back arrow does exactly what the system back key does.
				onBackPressed();
			}
		});
	}

	private void loadData() {
		webview.getSettings().setJavaScriptEnabled(true);
		// A missing or empty link skips loading, leaving only the title and a blank web view.
		if (link_url != null && !link_url.isEmpty()) {
			webview.loadUrl(link_url);
		}
	}
}
