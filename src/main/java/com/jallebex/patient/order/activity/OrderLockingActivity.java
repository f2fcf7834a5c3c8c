/*
 * Shows which pharmacist has locked a prescription for review. onCreate takes the prescription's
 * appId from the intent extras, binds the views and calls loadData. loadData asks
 * PrescriptionService for the locking details; its callback stores the returned Doctor and passes
 * it to renderInfo to fill the screen.
 */
package com.jallebex.patient.order.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.doctor.model.Doctor;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.prescription.data.PrescriptionService;
import com.jallebex.patient.tasks.TaskCallBack;

/**
 * <p> 描述 : 处方单锁定</p>
 * <p> 功能列表:<ol>
 *         <li>列出处方单锁定详情</li>
 *     </ol>
 * </p>
 */
public class OrderLockingActivity extends BaseActivity {
    /** 锁定的appid **/
    private String appId;
    /** 医生信息**/
    private Doctor doctor;
    /** 审方医生 **/
    private TextView doctor_Name;
    /** 诊所名称 **/
    private TextView hospitial_name;
    /** 部门 **/
    private TextView depart_name;
    /** 审方图片 **/
    private ImageView doctor_img;
    /** 审方医生职称 **/
    private TextView doctor_title;
    /** 审方等待RelativeLayout **/
    private RelativeLayout examine_ing_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.prescription_exmaine_layout);
        Bundle extras = getIntent().getExtras();
        // Expects the activity to be started with extras; without them getExtras returns null and
        // this line throws.
        appId = extras.getString("appId");

        doctor_Name = (TextView) findViewById(R.id.examine_doc_name);
        hospitial_name = (TextView) findViewById(R.id.examine_hos_name);
        depart_name = (TextView) findViewById(R.id.depart_name);
        doctor_img = (ImageView) findViewById(R.id.examine_doc_img);
        examine_ing_layout = (RelativeLayout) findViewById(R.id.examine_ing_layout);
        // Tapping the waiting panel closes the screen, the same as the back action.
        examine_ing_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderLockingActivity.this.finish();
            }
        });
        loadData();
    }

    @Override
    public void backHistory(View view) {
        finish();
    }

    private void loadData() {
        User user = GlobalEnvironment.getEnv().getUser_2();
        // With no logged-in user no request is made, and the views keep their layout defaults.
        if(user != null) {
            //拼装接口并获取数据
            showLoading();
            new PrescriptionService(this,Doctor.class).PrescriptionLockingDeail(appId,new TaskCallBack<Doctor>() {
                @Override
                public void callback(Doctor bean) {
                    // The loading indicator is hidden whether or not a Doctor came back; a null
                    // result leaves the screen unfilled.
                    hideLoading();
                    if (bean != null) {
                        doctor = bean;
                        renderInfo(doctor);
                    }
                }
            });
        }
    }

    private void renderInfo(Doctor doctor) {
        // The department view shows the certificate number and the name view shows the pharmacist
        // name, each after a localized label and a space.
        depart_name.setText(getString(R.string.prescription_label_ysbh) + " " + doctor.getCertificateNo());
        doctor_Name.setText(getString(R.string.prescription_label_zyys) + " " + doctor.getPharmacistName());
        displayImage(doctor_img,doctor.getThumbnailPath());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the statistics service can track time spent on this
        // page.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
