/*
 * Shows one doctor handed in through the launching intent under the key "doctor": header text
 * views and a photo come from its fields, and a WebView below switches between two HTML bodies
 * when one of two tab labels is tapped. onCreate reads the extra, then initUI looks up the views
 * and loads tab 0, bindEvent attaches a TextViewOnClick to each label, and renderDoctor fills the
 * header. Every step after the extra is read uses the stored doctor, so that read must come first.
 */
package com.jallebex.patient.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.doctor.model.Doctor;

import org.kymjs.kjframe.utils.StringUtils;

/**
 * 我的医生详情
 */
public class DoctorDetailActivity extends BaseActivity {

	private ImageView doc_img;// 头像

	private TextView doctor_name;// 名字

	private TextView doc_hosptial;// 所属医院

	private TextView depart_name;// 科室名称

	private TextView doc_remark;// 个人摘要

	private TextView doc_scheduling;// 出诊安排

	/**
	 * Shown only while tab 0 is active, with txt2 as the tab 1 counterpart; tabChage always makes
	 * one of them visible and the other gone.
	 */
	private TextView txt1;

	private TextView txt2;

	private WebView doc_info;// 显示信息体

	/**
	 * Set once from the intent extras in onCreate; tabChage and renderDoctor both dereference it.
	 */
	private Doctor doctor;

	private TextView doctor_title;

	private TextView separate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doctor_detail_layout);
		// The extra is cast to Doctor, so the caller must store a Doctor under "doctor", as
		// MyDoctorActivity does.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			this.doctor = (Doctor) b.get("doctor");
		}
		// initUI must follow setContentView so findViewById can resolve the views, and it already
		// loads tab 0 from doctor, so doctor has to be read before it.
		initUI();
		bindEvent();
		renderDoctor();
	}

	/**
	 * 初始化UI控件
	 */
	public void initUI() {
		doc_img = (ImageView) findViewById(R.id.doctor_detail_image);
		doctor_name = (TextView) findViewById(R.id.doctor_detail_name);
		doc_hosptial = (TextView) findViewById(R.id.hostipost_name);
		depart_name = (TextView) findViewById(R.id.depart_name);
		doc_remark = (TextView) findViewById(R.id.doctor_abstract);
		doc_scheduling = (TextView) findViewById(R.id.docto_scheduling);
		doc_info = (WebView) findViewById(R.id.doctor_info);
		doctor_title = (TextView) findViewById(R.id.doctor_title);
		txt1 = (TextView) findViewById(R.id.txt1);
		txt2 = (TextView) findViewById(R.id.txt2);
		separate = (TextView) findViewById(R.id.separate);
		tabChage(0);
	}

	/**
	 * 事件绑定
	 */
	public void bindEvent() {
		doc_remark.setOnClickListener(new TextViewOnClick(0));
		doc_scheduling.setOnClickListener(new TextViewOnClick(1));
	}

	/**
	 * One listener per tab label, each remembering the tab index it selects; bindEvent gives index
	 * 0 to the summary label and 1 to the schedule label.
	 */
	public class TextViewOnClick implements View.OnClickListener {
		private int index = 0;

		public TextViewOnClick(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			tabChage(index);
		}
	}

	/**
	 * 切换个人摘要 (0) 与出诊安排 (1) 标签
	 */
	private void tabChage(int i) {
		// Each case marks its own label selected and the other unselected, shows its indicator
		// view, then replaces the WebView content; any other index changes nothing.
		switch (i) {
		case 0:
			doc_remark.setSelected(true);
			txt1.setVisibility(TextView.VISIBLE);
			txt2.setVisibility(TextView.GONE);
			doc_scheduling.setSelected(false);
			doc_info.loadData(doctor.getRemark(), "text/html; charset=UTF-8", null);
			break;
		case 1:
			doc_remark.setSelected(false);
			doc_scheduling.setSelected(true);
			txt1.setVisibility(TextView.GONE);
			txt2.setVisibility(TextView.VISIBLE);
			doc_info.getSettings().setDefaultTextEncodingName("utf-8");
			// The schedule HTML goes through the inherited nullFilterValue before loading, while
			// case 0 passes the remark as it is.
			doc_info.loadData(nullFilterValue(this.doctor.getScheduling()), "text/html; charset=UTF-8", null);
			break;

		default:
			break;
		}
	}

	/**
	 * 渲染医生
	 */
	public void renderDoctor() {
		doctor_name.setText(this.doctor.getName());
		displayImage(doc_img, doctor.getThumbnailPath());
		doc_hosptial.setText(this.doctor.getHospitalName());// 医院名字
		depart_name.setText(this.doctor.getDeptName());// 部门名称
		doctor_title.setText(this.doctor.getTitle());// 医生职称
		// The separator is only ever hidden here, never shown again, so it stays visible whenever
		// the title has text.
		if (StringUtils.isEmpty(this.doctor.getTitle())) {
			separate.setVisibility(TextView.GONE);
		}
	}
}
