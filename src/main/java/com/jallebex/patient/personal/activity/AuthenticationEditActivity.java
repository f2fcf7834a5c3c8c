/*
 * Lets the user attach two photos, an ID card and an insurance card, from the gallery or the
 * camera, previews them, and uploads them through PersonalService. A tap on an empty slot records
 * that slot in imageViewTemp and starts PhotoUtil.fetchImage. onActivityResult then compresses the
 * returned image into tempFile, and setPhoto moves it into userImage or insuranceImage before
 * clearing both temporaries. Because imageViewTemp and tempFile are shared across these calls,
 * each tap must come before its result. The delete buttons reset a slot, and submit sends the
 * files held, guarded by CAN_SUBMIT until the server callback.
 */
package com.jallebex.patient.personal.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.tasks.ImageDownloader;
import com.jallebex.patient.tasks.TaskCallBack;
import com.jallebex.patient.ui.ViewLocalImageBoost;
import com.jallebex.patient.utils.FileManager;
import com.jallebex.patient.utils.PhotoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class AuthenticationEditActivity extends BaseActivity {

	private Context context;
	private ImageView user_view_image;
	private ImageView insurance_view_image;
	private ImageView user_orgin_example;
	private ImageView insurance_orgin_example;
	private ImageView insurance_image_delete;
	private ImageView user_image_delete;
	private String insurance_view_image_url;
	private String user_view_image_url;
	/**
	 * Holds the compressed image between onActivityResult and setPhoto; setPhoto nulls it
	 * afterwards.
	 */
	private File tempFile = null;
	private File userImage = null;
	private File insuranceImage = null;
	private static final String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";//temp file
	/**
	 * Name of the camera output file, set on each slot tap and read back when request code 1
	 * returns.
	 */
	private String PHOTO_FILE_NAME;
	Uri imageUri = Uri.parse(IMAGE_FILE_LOCATION);
	// 临时照片地址
	public String mImagePath;
	/**
	 * Tag marking an empty preview; loadPortraitImage replaces it with the downloaded bitmap.
	 */
	private static final int NO_LOADED_PHOTO = 0;
	private ImageView imageViewTemp = null;
	private ReOnClickListener listener = new ReOnClickListener();
	private Bitmap bitmap;
	private ViewLocalImageBoost boost = new ViewLocalImageBoost();
	private Boolean CAN_SUBMIT = true;

	private RelativeLayout submiTextView;
	
	LinearLayout realName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.real_name_layout);

		context = this;

		initUi();

		boost.setOutSideHide(true);
	}

	private void initUi() {
		user_orgin_example = castFromContentView(R.id.user_orgin_example,
				ImageView.class);
		user_view_image = castFromContentView(R.id.user_view_image,
				ImageView.class);
		user_image_delete = castFromContentView(R.id.user_image_delete,
				ImageView.class);

		insurance_orgin_example = castFromContentView(
				R.id.insurance_orgin_example, ImageView.class);
		insurance_view_image = castFromContentView(R.id.insurance_view_image,
				ImageView.class);
		insurance_image_delete = castFromContentView(
				R.id.insurance_image_delete, ImageView.class);
		submiTextView = castFromContentView(R.id.regist_done,
				RelativeLayout.class);

		user_view_image.setOnClickListener(listener);
		user_view_image.setTag(NO_LOADED_PHOTO);
		insurance_view_image.setOnClickListener(listener);
		insurance_view_image.setTag(NO_LOADED_PHOTO);

		// The example views carry their sample bitmaps as tags, decoded once at startup.
		user_orgin_example.setTag(BitmapFactory.decodeResource(this
				.getResources(), R.drawable.user_example_image));
		
		realName = castFromContentView(R.id.realname, LinearLayout.class);

		insurance_orgin_example.setTag(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.insurance_example_image));

		submiTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sumitTip();
			}
		});

		user_image_delete.setOnClickListener(tv_deleteOnClick);
		insurance_image_delete.setOnClickListener(tv_deleteOnClick);
	}

	View.OnClickListener tv_deleteOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// The cast holds because this listener is only attached to the two delete ImageViews.
			ImageView deleteView = (ImageView) v;

			// Clears any pending slot choice, so a result that arrives later matches neither slot
			// in setPhoto and is dropped.
			imageViewTemp = null;
			if (user_image_delete.equals(deleteView)) {

				user_image_delete.setVisibility(View.GONE);
				user_view_image.setImageBitmap(null);
				user_view_image.setTag(NO_LOADED_PHOTO);
				// Image and tag return to their empty state, and the file reference is dropped so
				// that checkFile and submission ignore this slot.
				user_view_image.setImageDrawable(getResources().getDrawable(
						R.drawable.takephoto));
				user_view_image_url = null;
				userImage = null;
			} else if (insurance_image_delete.equals(deleteView)) {
				insurance_image_delete.setVisibility(View.GONE);
				insurance_view_image.setImageBitmap(null);
				insurance_view_image.setTag(NO_LOADED_PHOTO);
				insurance_view_image.setImageDrawable(getResources().getDrawable(
						R.drawable.takephoto));
				insurance_view_image_url = null;
				insuranceImage = null;
			}
		}
	};


	public class ReOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 处理点击事件
			int id = v.getId();
			switch (id) {
			// 身份证
			case R.id.user_view_image:
				imageViewTemp = user_view_image;
				// A slot that already holds a non-empty file ignores the tap, so the user must
				// delete that file first; imageViewTemp is set either way.
				if (!checkFile(userImage)) {
					// A fresh timestamped name on each tap keeps the camera output from
					// overwriting an earlier photo.
					PHOTO_FILE_NAME = getPhotoFileName();
					PhotoUtil.fetchImage(context, PHOTO_FILE_NAME,
							getString(R.string.realname_dialog_title));
				}

				break;

			case R.id.insurance_view_image:

				imageViewTemp = insurance_view_image;
				if (!checkFile(insuranceImage)) {
					PHOTO_FILE_NAME = getPhotoFileName();
					PhotoUtil.fetchImage(context, PHOTO_FILE_NAME,
							getString(R.string.realname_dialog_title));
				}

				break;

			}
		}
	}

	/**
	 * TAG 1 fills the ID preview and TAG 2 the insurance preview, storing the bitmap as that
	 * view's tag. A failed download (a null bitmap) disables that preview so it cannot be tapped.
	 * Any other TAG is ignored.
	 */
	public void loadPortraitImage(String url, final int TAG) {
		new ImageDownloader(new TaskCallBack<Bitmap>() {

			@Override
			public void callback(Bitmap t) {
				if (t != null) {
					if (TAG == 1) {
						user_view_image.setImageBitmap(t);
						user_view_image.setTag(t);
					} else if (TAG == 2) {
						insurance_view_image.setImageBitmap(t);
						insurance_view_image.setTag(t);
					}
				} else {
					if (TAG == 1) {
						user_view_image.setEnabled(false);
					} else if (TAG == 2) {
						insurance_view_image.setEnabled(false);
					}
				}
			}
		}).executeOnExecutor(ImageDownloader.THREAD_POOL_EXECUTOR, url);
	}

	private String getPhotoFileName() {
		// The name starts with the current milliseconds, for example 1234temp_photo.jpg, so taps
		// in different milliseconds get different names.
		return System.currentTimeMillis() + "temp_photo.jpg";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result does nothing here, and super is not called.
		if (resultCode != RESULT_CANCELED) {
			// 从相册选取
			if (requestCode == 2) {
				// Request code 2 is a gallery pick: the content URI is resolved to a file path and
				// compressed. A compression exception is swallowed and appears as a null path.
				if (data != null) {

					Uri uri = data.getData();
					mImagePath = PhotoUtil.getPath(context, uri);
					String path = null;
					try {
						path = PhotoUtil.compressImageTemp(mImagePath);
					} catch (Exception e) {

					}

					if (path == null) {
						tips(getString(R.string.realname_dialog_reselect));
						// Returning here also skips the super call at the end.
						return;
					}

					tempFile = new File(path);
					// Passes the bitmap field rather than a newly decoded image; when that field
					// is null, setPhoto decodes the compressed file instead.
					setPhoto(bitmap);
				}
			// 拍照
			} else if (requestCode == 1) {
				// Request code 1 is the camera. The photo is read back from the temporary file
				// named by PHOTO_FILE_NAME, which the tap that started the capture set.
				if (PhotoUtil.hasSdcard()) {
					tempFile = FileManager.getPhotoTmpFile(PHOTO_FILE_NAME);
					String path = PhotoUtil.compressImageTemp(tempFile
							.getPath());
					tempFile = new File(path);
					setPhoto(bitmap);
				} else {
					Toast.makeText(
							this,
							getResources()
									.getString(R.string.photo_sdcard_alert),
							Toast.LENGTH_SHORT).show();
				}
			} else {
				try {
					// Request code 3 decodes the image at the fixed imageUri, compresses it into
					// the current tempFile path, and previews the decoded bitmap. Any exception,
					// including one from a null tempFile, is only logged.
					if (requestCode == 3
							&& imageUri != null) {
						bitmap = decodeUriAsBitmap(imageUri);
						String path = PhotoUtil.compressImageTemp(context,
								bitmap, tempFile.getAbsolutePath());
						tempFile = new File(path);
						setPhoto(bitmap);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Returns null when the URI cannot be opened; BitmapFactory also returns null for data it
	 * cannot decode.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(uri));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}

	private void sumitTip() {
		// Submission needs at least one of the two photos, not both. These checkFile calls may
		// also delete an empty file.
		Boolean checkValid = false;

		if (checkFile(userImage)) {
			checkValid = true;
		}

		if (checkFile(insuranceImage)) {
			checkValid = true;
		}

		if (!checkValid) {
			tips(getResources().getString(R.string.realname_sub_hint_alert));
		} else {

			// A second tap while an upload is running returns silently.
			if (!CAN_SUBMIT) {
				return;
			}
			// 提交不能操作
			showLoading();
			// Disabling the button and setting CAN_SUBMIT both block repeated taps while loading
			// is shown; the callback lets the user submit again.
			submiTextView.setClickable(false);
			submiTextView.setEnabled(false);

			CAN_SUBMIT = false;

			new PersonalService(getApplicationContext()).uploadIdentification(userImage, insuranceImage,
					new TaskCallBack<ReturnData>() {

						@Override
						public void callback(ReturnData t) {
							hideLoading();
							CAN_SUBMIT = true;
							submiTextView.setClickable(true);
							submiTextView.setEnabled(true);
							if (t != null && t.isOk()) {
								// On success, every held file and the bitmap are released before
								// the info screen opens and this one closes.
								if (userImage != null) {
									userImage = null;
								}
								if (insuranceImage != null) {
									insuranceImage = null;
								}
								if (tempFile != null) {
									tempFile = null;
								}
								if (bitmap != null && !bitmap.isRecycled()) {
									bitmap.recycle();
									bitmap = null;
								}
								System.gc();
								tips(getResources().getString(
										R.string.realname_sub_hint_success));
								Intent intent = new Intent(
										getBaseContext(),
										AuthenticationInfoActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								AuthenticationEditActivity.this.finish();
							} else {
								// On failure, the server message is shown when there is one, or a
								// generic string otherwise; the chosen photos stay so the user can
								// retry.
								if (t != null && t.getMsg() != null)
									tips(t.getMsg());
								else
									tips(getResources().getString(
											R.string.realname_sub_hint_fail));
							}
						}
					});
		}
	}

	/**
	 * Returns true only for an existing, non-empty file. A zero-length file is deleted and counts
	 * as missing, as do null and non-existent files.
	 */
	public boolean checkFile(File file) {

		if (file != null) {
			if (file.exists()) {
				if (file.length() == 0) {
					file.delete();
					return false;
				} else {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Applies tempFile to whichever slot imageViewTemp names, showing the given bitmap, or the
	 * image decoded from the file when the bitmap is null. Clearing both fields at the end means
	 * each result is used once, and a result with no chosen slot or no file on disk is dropped.
	 */
	public void setPhoto(Bitmap bitmap) {
		if (tempFile != null) {
			if (tempFile.exists()) {
				if (imageViewTemp == user_view_image) {
					userImage = tempFile;
					user_image_delete.setVisibility(View.VISIBLE);
					user_view_image_url = tempFile.getAbsolutePath();
					if (bitmap != null)
						user_view_image.setImageBitmap(bitmap);
					else
						displayImg(user_view_image, user_view_image_url);
				} else if (imageViewTemp == insurance_view_image) {
					insuranceImage = tempFile;
					insurance_image_delete.setVisibility(View.VISIBLE);
					insurance_view_image_url = tempFile.getAbsolutePath();
					if (bitmap != null)
						insurance_view_image.setImageBitmap(bitmap);
					else
						displayImg(insurance_view_image, insurance_view_image_url);

				}
			}
		}
		tempFile = null;
		imageViewTemp = null;
	}

	private void displayImg(ImageView imageView, String imageUrl) {
		imageView.setImageBitmap(getLoacalBitmap(imageUrl));
	}

	/**
	 * Decodes a file path into a bitmap. A missing file is logged and yields null, which leaves
	 * the ImageView blank.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 百度统计
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 百度统计
		StatService.onPause(this);
	}
}
