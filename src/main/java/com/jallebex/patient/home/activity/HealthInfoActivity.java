/*
 * Shows one health article passed in the starting Intent under the "health" extra. Its title and
 * HTML body are rendered in a WebView, and a header text is chosen from its manner code. initUI
 * must run before loadData, which writes into the views that initUI finds.
 */
package com.jallebex.patient.home.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.home.data.HealthService;
import com.jallebex.patient.home.model.Health;

public class HealthInfoActivity extends BaseActivity {
	private TextView health_title,health_know_title;
	private WebView lore_content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.health_detail_layout);
		initUI();
		loadData();
	}
	
	public void initUI(){
		health_title = (TextView)findViewById(R.id.health_title);
		health_know_title = (TextView)findViewById(R.id.health_know_title);
		lore_content = (WebView)findViewById(R.id.lore_content);
	}
	
	private void loadData() {
		Bundle bundle = this.getIntent().getExtras();
		// With no extras nothing is filled in. With extras present, a Health object is expected
		// under the key "health".
		if(bundle != null){
			Health health = (Health) bundle.get("health");
			
			health_title.setText(health.getTitle());
			// The separate title view is hidden, and the title appears instead as a centered 28px
			// heading at the top of the WebView content.
			health_title.setVisibility(View.GONE);
			String content= nullFilterValue(health.getContent());
			content = "<div style='width:100%' align='center'><p style='font-size:28px;'>" + health.getTitle() + "</p></div>" + content;
			// Loaded as it is, not as a data: URL, where '#' or '%' in the article would cut or
			// garble it.
			lore_content.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
			
			// Only manner HEALTH_KNOWLEDGE or HEALTH_CLASS changes the header. Other values keep the layout's text.
			if(HealthService.HEALTH_KNOWLEDGE.equals(health.getManner())){
				health_know_title.setText(getResources().getString(R.string.health_know));
			}else if(HealthService.HEALTH_CLASS.equals(health.getManner())){
				health_know_title.setText(getResources().getString(R.string.doctor_class));
			}
		}
	}
}
