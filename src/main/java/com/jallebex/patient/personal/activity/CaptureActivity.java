/*
 * Reads a membership-card code from one camera photo. onCreate shows a hint and launches the
 * camera once; onActivityResult takes the returned thumbnail, decode turns it into text with
 * ZXing, and the activity finishes after every camera return, attaching the text only on success.
 */
package com.jallebex.patient.personal.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.jallebex.patient.common.activity.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 会员卡扫描：用系统相机拍一张照片，再用 ZXing 识别其中的条码/二维码，
 * 识别出的文字以 extra "result" 返回（RESULT_OK）。拍照取消或未识别时不带结果返回。
 * 界面在代码中生成（一行提示文字），没有布局文件。
 */
public class CaptureActivity extends BaseActivity {

	/**
	 * Lets onActivityResult ignore results that belong to other requests.
	 */
	private static final int REQUEST_CAPTURE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView hint = new TextView(this);
		hint.setGravity(Gravity.CENTER);
		hint.setText("请拍摄会员卡上的条码或二维码");
		setContentView(hint);
		// 重建（如旋转）时相机已经打开过，不再重复打开
		if (savedInstanceState == null) {
			takePicture();
		}
	}

	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			startActivityForResult(intent, REQUEST_CAPTURE);
		} catch (ActivityNotFoundException e) {
			tips("没有可用的相机");
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAPTURE) {
			return;
		}
		if (resultCode == RESULT_OK && data != null) {
			// 未指定 EXTRA_OUTPUT 时，相机把照片（缩略图）放在 extra "data" 中
			Bitmap bitmap = data.getParcelableExtra("data");
			String result = decode(bitmap);
			if (result != null) {
				Intent intent = new Intent();
				intent.putExtra("result", result);
				setResult(RESULT_OK, intent);
			} else {
				tips("未识别到会员卡号，请重新扫描");
			}
		}
		// Runs on success, cancel and failure alike; when setResult was not called the caller
		// receives RESULT_CANCELED.
		finish();
	}

	/**
	 * 识别图片中的条码/二维码，识别不到返回 null
	 */
	private String decode(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Stride equals width, so the array is exactly width * height; a 160 by 120 thumbnail
		// gives 19200 ints.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		// TRY_HARDER trades speed for accuracy, which suits a small, low-resolution thumbnail.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
