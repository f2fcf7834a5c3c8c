/*
 * Shows the confirmation screen after a verification submission, with the ID-card and social-card
 * photos whose local file paths arrive as the intent extras "idcardImg" and "socialImg". onCreate
 * reads both paths, binds the views, and then loadData runs the identification-list query. The
 * photos are drawn only when that query's callback fires, and the same callback moves the cached
 * status in DataCache to pending. Page visits are reported through StatService in onResume and
 * onPause.
 */
package com.jallebex.patient.personal.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.mobstat.StatService;
import com.jallebex.base.utils.StringUtils;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.UsrIdentificationModel;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.OnViewImagePageList;
import com.jallebex.patient.utils.DataCache;

import java.io.FileInputStream;
import java.util.List;

public class AuthenticationWaitActivity extends BaseActivity {
    public RelativeLayout btn_back;
    public ImageView social_card, id_card;
    public LinearLayout id_card_info, social_info;
    private String idcardImg, socialImg;
    private Activity mainActivity;
    private OnViewImagePageList onpageClick = new OnViewImagePageList();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_name_wait);
        mainActivity = this;
        Bundle bunde = this.getIntent().getExtras();
        idcardImg = bunde.getString("idcardImg");
        socialImg = bunde.getString("socialImg");
        Log.i("idcardImg = ", idcardImg);
        Log.i("socialImg = ", socialImg);
        initUi();
        loadData();
    }

    private void initUi() {

        id_card_info = castFromContentView(R.id.id_card_info,
                LinearLayout.class);
        social_info = castFromContentView(R.id.social_info,
                LinearLayout.class);
        id_card = castFromContentView(R.id.id_card, ImageView.class);
        social_card = castFromContentView(R.id.social_card, ImageView.class);

        btn_back = castFromContentView(R.id.back, RelativeLayout.class);
    }

    /*
     * 用户身份证信息（实名列表）
     */
    private void loadData() {
        showLoading();
        new PersonalService(getApplicationContext(),
                UsrIdentificationModel.class)
                .queryUserIdentificationList(new TaskCallBack<List<UsrIdentificationModel>>() {

                    @Override
                    public void callback(
                            List<UsrIdentificationModel> usrIdModelList) {
                        hideLoading();
                        // Status 0 or 3 becomes 2, so AuthenticationInfoActivity's onCreate, which
                        // reads this cache, takes the pending branch. For example, a cached 3
                        // turns into 2, and that screen shows the pending banner and hides its
                        // button until its server fetch replaces the value. Statuses 1 and 2 are
                        // left as they are.
                        if (DataCache.getIsValidate() == 0
                                || DataCache.getIsValidate() == 3 ) {
                            DataCache.setIsValidate(2);
                        }
                        // A photo section is shown only when StringUtils.isEmpty accepts its path
                        // as non-empty; an empty path hides the whole section rather than leaving
                        // a blank image.
                        if (!StringUtils.isEmpty(idcardImg)) {
                            displayImg(id_card, idcardImg);
                            id_card_info.setVisibility(View.VISIBLE);
                        } else {
                            id_card_info.setVisibility(View.GONE);
                        }
                        if (!StringUtils.isEmpty(socialImg)) {
                            displayImg(social_card, socialImg);

                            social_info.setVisibility(View.VISIBLE);


                        } else {
                            social_info.setVisibility(View.GONE);

                        }
                    }

                });
    }

    private void displayImg(ImageView imgView, String imgUrl) {
        imgView.setImageBitmap(getLoacalBitmap(imgUrl));
    }

    /**
     * Decodes the file at the given path as a stream. If that yields null, it tries
     * BitmapFactory.decodeFile on the same path. Any exception, such as a missing file, prints its
     * trace and returns null, so the image view receives a null bitmap.
     */
    public Bitmap getLoacalBitmap(String url) {
        FileInputStream fis;
        Bitmap bitmap = null;
        try {
            fis = new FileInputStream(url);
            bitmap = BitmapFactory.decodeStream(fis); // 把流转化为Bitmap图片
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bitmap;

    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Opens AuthenticationInfoActivity without finishing this one, so this screen stays on the
     * back stack beneath it.
     */
    @Override
    public void backHistory(View view) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), AuthenticationInfoActivity.class);
        startActivity(intent);
    }

}
