/*
 * Lets the user edit nickname, sex and portrait and submits them with
 * PersonalService.editPersonal. loadData fills the fields from the global User and wires the
 * portrait and submit clicks, while loadPortraitImage downloads the current portrait in the
 * background. A portrait tap hands off to PhotoUtil.fetchImage. The camera (request 1) or gallery
 * (request 2) result arrives in onActivityResult, which starts the system crop, and the crop
 * result (request 3) is compressed into a file that setPhoto promotes to userImage.
 * PHOTO_FILE_NAME, tempFile and userImage carry this state across results; a successful submit
 * clears it, saves the returned thumbnail path on the User and closes the screen.
 */
package com.jallebex.patient.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.CircleImageView;
import com.jallebex.patient.utils.ABTextUtil;
import com.jallebex.patient.utils.FileManager;
import com.jallebex.patient.utils.PhotoUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善个人信息
 * 
 */
public class CompleteInfoActivity extends BaseActivity {
    private CircleImageView user_portrait;

    private RelativeLayout submit;

    private TextView real_name;

    private TextView nick_name;

    private TextView get_address;

    private EditText user_moblie;

    private Context context;

    private RadioButton boy;

    private RadioButton girl;

    /**
     * Set on each portrait tap; request 1 passes it to FileManager.getPhotoTmpFile to find the
     * camera output.
     */
    private String PHOTO_FILE_NAME;// 返回图片名称

    public String mImagePath;// temp图片路径

    /**
     * Set to the source image by request 1 or 2, replaced by the compressed file at request 3, and
     * reset to null by setPhoto.
     */
    private File tempFile = null;// 头像

    /**
     * Null means no new portrait was chosen, and editPersonal then receives null for the image.
     */
    private File userImage = null;// 裁剪后头像

    private Bitmap bitmap; // 裁剪后头像

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.personal_complete_info_layout);
        this.context = this;
        initUI();
        loadData();
    }

    /**
     * 初始化界面
     */
    private void initUI() {
        user_portrait = castFromContentView(R.id.user_portrait,
                CircleImageView.class);// 头像
        user_moblie = castFromContentView(R.id.user_moblie, EditText.class);// 手机号码
        nick_name = castFromContentView(R.id.nick_name, TextView.class);// 昵称
        real_name = castFromContentView(R.id.real_name, TextView.class);// 真实姓名
        get_address = castFromContentView(R.id.get_address, TextView.class);// 地址
        boy = castFromContentView(R.id.boy, RadioButton.class);// 男
        girl = castFromContentView(R.id.girl, RadioButton.class);// 女
        submit = castFromContentView(R.id.submit, RelativeLayout.class);// 提交保存
        // A null path makes loadPortraitImage fall back to the User's thumbnail path.
        loadPortraitImage(null, 0);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Without a User the fields stay empty and neither click listener is attached, so tapping
        // submit does nothing.
        User user = GlobalEnvironment.getEnv().getUser_2();
        if (user != null) {
            user_moblie.setText(user.getMobile());
            nick_name.setText(user.getDisplayName());
            real_name.setText(user.getDisplayName());
            get_address.setText(user.getProvince());
            // "1" is the status string AuthenticationInfoActivity stores for a passed
            // verification; it locks the nickname field.
            if (user.getIsValidate().equals("1")) {
                nick_name.setEnabled(false);
            }
            // A sex of "1" or null checks boy, and any other value, "0" included, checks girl.
            // Submit maps back with boy as "1" and girl as "0", so a null sex is sent as "1" on
            // the next submit.
            if ("1".equals(user.getSex()) || user.getSex() == null) {
                boy.setChecked(true);
            } else {
                girl.setChecked(true);
            }
            user_portrait.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // A new pick starts only when PhotoUtil.checkFile rejects userImage; after a
                    // successful submit userImage is null again.
                    if (!PhotoUtil.checkFile(userImage)) {
                        // Each tap gets a new timestamped name. For example, a clock reading of
                        // 1234 ms gives "1234temp_photo.jpg", so separate taps get different file
                        // names.
                        PHOTO_FILE_NAME = getPhotoFileName();
                        PhotoUtil.fetchImage(context, PHOTO_FILE_NAME,
                                getString(R.string.completeinfo_dialog_title));
                    }
                }
            });
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sex = null;
                    String nick = nick_name.getText().toString();
                    if (boy.isChecked()) {
                        sex = "1";
                    } else {
                        sex = "0";
                    }
                    showLoading();
                    // Disabling the button blocks repeat submits until the callback re-enables it,
                    // on success and failure alike.
                    submit.setClickable(false);
                    submit.setEnabled(false);
                    new PersonalService(getApplicationContext()).editPersonal(
                            nick, sex, userImage, new TaskCallBack<ReturnData>() {
                                @Override
                                public void callback(ReturnData t) {
                                    hideLoading();
                                    submit.setClickable(true);
                                    submit.setEnabled(true);
                                    if (t != null && t.isOk()) {
                                        // Clearing the files means the next submit won't resend
                                        // the same portrait. The cropped bitmap is let go as
                                        // well, not recycled: the portrait view still draws it.
                                        if (userImage != null) {
                                            userImage = null;
                                        }
                                        if (tempFile != null) {
                                            tempFile = null;
                                        }
                                        if (bitmap != null && !bitmap.isRecycled()) {
                                            bitmap = null;
                                        }
                                        System.gc();
                                        String str;
                                        try {
                                            // The response data is parsed as a JSON object.
                                            // JSONObject.get throws JSONException when
                                            // "thumbnailPath" is absent, which skips both the tip
                                            // and finish, so the screen closes only after the
                                            // parse succeeds.
                                            str = t.getData();
                                            JSONObject jObject = new JSONObject(
                                                    str);
                                            User user = GlobalEnvironment
                                                    .getEnv().getUser_2();
                                            // Storing the path on the shared User means
                                            // loadPortraitImage, and any other reader of
                                            // getThumbnailPath, picks up the new portrait.
                                            user.setThumbnailPath(String
                                                    .valueOf(jObject
                                                            .get("thumbnailPath")));
                                            tips(getResources()
                                                    .getString(
                                                            R.string.btn_msg_success));
                                            finish();
                                        } catch (JSONException e) {
                                        }

                                    } else if (t != null && t.getMsg() != null) {
                                        tips(t.getMsg());
                                    } else {
                                        tips(getResources().getString(
                                                R.string.btn_msg_fail));
                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * 加载头像
     */
    public void loadPortraitImage(String imagePath, int active) {
        User user = GlobalEnvironment.getEnv().getUser_2();
        // With no User the default image is shown and nothing is downloaded. Otherwise a white 3dp
        // border is set, and the path, defaulted to the thumbnail, is fetched on
        // ImageDownloader.THREAD_POOL_EXECUTOR; a null result shows the default image again.
        if (user == null) {
            user_portrait.setImageBitmap(BitmapFactory.decodeResource(
                    getResources(), R.drawable.default_image));
        } else {
            user_portrait.setBorderColor(Color.WHITE);
            user_portrait.setBorderWidth(ABTextUtil.dip2px(getBaseContext(), 3));
            if (imagePath == null) {
                imagePath = user.getThumbnailPath();
            }

            new ImageDownloader(new TaskCallBack<Bitmap>() {
                @Override
                public void callback(Bitmap bitmap) {
                    if (bitmap != null) {
                        user_portrait.setImageBitmap(bitmap);
                    } else {
                        user_portrait.setImageBitmap(BitmapFactory
                                .decodeResource(getResources(),
                                        R.drawable.default_image));
                    }
                }
            }).executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR,
                    new String[] { imagePath });
        }
    }

    /**
     * 临时文件
     * 
     * @return
     */
    private String getPhotoFileName() {
        return System.currentTimeMillis() + "temp_photo.jpg";
    }

    /**
     * 裁剪图片方法实现
     * 
     * @param uri
     */
    private void crop(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // 裁剪框的比例，1：1
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // 裁剪后输出图片的尺寸大小
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);

        intent.putExtra("outputFormat", "JPEG");// 图片格式
        intent.putExtra("noFaceDetection", true);// 取消人脸识别
        // With return-data set, the cropped 250 by 250 bitmap comes back inside the result intent
        // under "data", which request 3 reads.
        intent.putExtra("return-data", true);
        // 开启一个带有返回值的Activity，请求码为3（裁剪）
        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, photo or crop skips everything, including the super call. Request 1
        // (camera) or 2 (gallery) starts the crop, and request 3 receives it.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // 相册
        if (requestCode == 2) {
            if (data != null) {
                // 得到图片的全路径
                Uri uri = data.getData();
                // The crop starts before the path is resolved. Its result arrives later, by which
                // time tempFile holds the gallery file whose path request 3 compresses against.
                crop(uri);
                mImagePath = PhotoUtil.getPath(context, uri);
                tempFile = new File(mImagePath);
            }
        } else if (requestCode == 1) {
            // 拍照
            if (PhotoUtil.hasSdcard()) {
                // Locates the camera output by PHOTO_FILE_NAME, which was set when the portrait
                // was tapped.
                tempFile = FileManager.getPhotoTmpFile(PHOTO_FILE_NAME);
                crop(Uri.fromFile(tempFile));
            } else {
                Toast.makeText(this,
                        getResources().getString(R.string.photo_sdcard_alert),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 3) {
            // 裁剪
            try {
                bitmap = data.getParcelableExtra("data");
                // The cropped bitmap is compressed using the source file's path, and the returned
                // path becomes tempFile. Any exception prints its trace and leaves the portrait
                // unchanged.
                String path = PhotoUtil.compressImageTemp(context, bitmap,
                        tempFile.getAbsolutePath());
                tempFile = new File(path);
                this.setPhoto(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 修改头像
     * 
     * @param photoBitmap
     */
    public void setPhoto(Bitmap photoBitmap) {
        // Only an existing temp file becomes the upload: the view shows the bitmap and userImage
        // takes the file. tempFile is cleared in every case, so the next pick starts from a fresh
        // source.
        if (tempFile != null && tempFile.exists()) {
            if (photoBitmap != null) {
                user_portrait.setImageBitmap(photoBitmap);
            }
            userImage = tempFile;
        }
        tempFile = null;
    }
}
