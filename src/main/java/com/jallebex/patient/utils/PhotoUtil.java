/*
 * Drives image capture for an Activity. fetchImage lets the user pick the camera or the gallery,
 * photoCrop passes a picture to a crop activity, and the results arrive in the caller's
 * onActivityResult under request codes 1, 2 and 3. Camera output is written to a FileManager temp
 * file, which photoCrop recognises so it can crop that file in place. getPath resolves returned
 * Uris to file paths through the MediaStore data column. The decode and compress helpers
 * downsample by powers of two until the longer side fits within 1280 px, then write a quality-80
 * JPEG temp file.
 */
package com.jallebex.patient.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.jallebex.patient.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 取照片：拍照（请求码 1）、相册（请求码 2）、裁剪（请求码 3），以及照片的读取与压缩。
 * 结果回到调用的 Activity 的 onActivityResult。
 */
public class PhotoUtil {

	private static final int REQUEST_CAMERA = 1;

	private static final int REQUEST_GALLERY = 2;

	private static final int REQUEST_CROP = 3;

	/** 读入和压缩照片时的最大边长（像素） */
	private static final int MAX_SIDE = 1280;

	/**
	 * 弹出选择框：拍照（照片写入 FileManager.getPhotoTmpFile(fileName)）或从相册选择。
	 */
	public static void fetchImage(final Context context, final String fileName, String title) {
		String[] items = { context.getString(R.string.photo_camera), context.getString(R.string.photo_gallery) };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The cast requires context to be an Activity, and that Activity receives the
				// result.
				Activity activity = (Activity) context;
				if (which == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// When external storage is not mounted, no output Uri is passed, so the camera
					// does not write into the temp file.
					if (hasSdcard()) {
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(FileManager.getPhotoTmpFile(fileName)));
					}
					activity.startActivityForResult(intent, REQUEST_CAMERA);
				} else {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					activity.startActivityForResult(intent, REQUEST_GALLERY);
				}
			}
		});
		builder.create().show();
	}

	public static boolean hasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * 打开系统裁剪（请求码 3）。outputX、outputY 大于 0 时按该尺寸和比例裁剪，否则自由裁剪。
	 * 本应用的临时照片就地写回裁剪结果，其他图片不被改写。
	 */
	public static void photoCrop(Context context, Uri uri, int outputX, int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// When both sizes are positive, they fix the aspect ratio as well as the output size, so
		// 300 by 300 gives a square crop; otherwise the user crops freely.
		if (outputX > 0 && outputY > 0) {
			intent.putExtra("aspectX", outputX);
			intent.putExtra("aspectY", outputY);
			intent.putExtra("outputX", outputX);
			intent.putExtra("outputY", outputY);
		}
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
			File file = new File(uri.getPath());
			// Comparing the file with getPhotoTmpFile for the same name checks that it sits in
			// this app's photo directory; only then is the crop written back over it.
			if (file.equals(FileManager.getPhotoTmpFile(file.getName()))) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			}
		}
		// The crop activity is asked not to return the bitmap inside the result Intent.
		intent.putExtra("return-data", false);
		((Activity) context).startActivityForResult(intent, REQUEST_CROP);
	}

	/**
	 * 图片 Uri 对应的文件路径（file、content 以及 KitKat 的文档 Uri），取不到时返回 null。
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (isKitKat() && DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			// Document ids take the form "type:id", so split[0] holds the volume or media type and
			// split[1] holds the relative path or row id.
			String[] split = docId.split(":");
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// Only the primary volume maps to a path, and every other volume falls through to
				// null.
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				try {
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
				// Looks up the image row whose _ID equals the id part of the document id.
				return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						MediaStore.Images.Media._ID + "=?", new String[] { split[1] });
			}
			// A document Uri from any other provider returns null and never falls back to the
			// plain content query.
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		String column = MediaStore.Images.Media.DATA;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { column }, selection, selectionArgs, null);
			// Only the first row is read. An empty result or a missing column gives null, and
			// query errors are logged and also give null.
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				if (index >= 0) {
					return cursor.getString(index);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 读入 Uri 指向的图片，过大时按比例缩小。
	 */
	public static Bitmap getBitmapFromUri(Context context, Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			// The first pass decodes only the bounds, which gives the width and height without
			// allocating pixels. The stream has then been consumed, so it is reopened for the real
			// decode.
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		options.inSampleSize = sampleSize(options);
		options.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * 把图片压缩为 JPEG 临时文件（名为 "compress_" + 原文件名），返回其路径；写入失败时返回 null。
	 */
	public static String compressImageTemp(Context context, Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return null;
		}
		// The output name depends only on the source file name, so compressing the same source
		// again overwrites the previous output.
		File file = FileManager.getPhotoTmpFile("compress_" + new File(path).getName());
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// JPEG quality is 80 on a scale of 0 to 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 读入图片文件并压缩为 JPEG 临时文件，返回其路径；文件读不出时返回 null。
	 */
	public static String compressImageTemp(String path) {
		// Uses the same two-pass decode as getBitmapFromUri, but reads from a path. A file that
		// BitmapFactory cannot decode produces a null bitmap, which the overload below turns into
		// null.
		if (path == null || !new File(path).exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = sampleSize(options);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		return compressImageTemp(null, bitmap, path);
	}

	/**
	 * 只认存在且非空的文件；空文件会被删除。
	 */
	public static boolean checkFile(File file) {
		if (file != null && file.exists()) {
			// A zero-length file is deleted, so later checks on the same path also fail.
			if (file.length() == 0) {
				file.delete();
				return false;
			}
			return true;
		}
		return false;
	}

	private static int sampleSize(BitmapFactory.Options options) {
		int size = 1;
		int side = Math.max(options.outWidth, options.outHeight);
		// Doubles the sample size while the longer side still exceeds 1280 after division. For
		// 4000 px, the checks are 4000, 2000 and then 1000, so the size is 4. Unknown bounds leave
		// the size at 1.
		while (side / size > MAX_SIDE) {
			size *= 2;
		}
		return size;
	}
}
