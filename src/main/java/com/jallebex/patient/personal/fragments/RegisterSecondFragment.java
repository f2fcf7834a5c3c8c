/*
 * Collects the account details for the second step of registration, checks them locally,
 * optionally verifies an invitation code and submits them with PersonalService.signRegister. It
 * reads phone and displayName from the arguments set by the first step; a non-empty displayName
 * switches the screen to activation mode and prefills the name. The agreement checkbox controls
 * whether the submit button can be clicked, and the patient and other tabs set the relationship
 * sent with the form. After a successful submit it parses gift amounts from the reply and hands
 * them, with phone, password and name, to RegisterThirdFragment on the back stack.
 */
package com.jallebex.patient.personal.fragments;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.jallebex.patient.R;
import com.jallebex.patient.common.fragment.BaseFragment;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.home.activity.CharityEventActivity;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.UserRegisterType;
import com.jallebex.patient.tasks.TaskCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterSecondFragment extends BaseFragment {
	private EditText nameEditText;

	private EditText passwordEditText;

	private TextView regist_done;
	// 是否同意注册协议
	private CheckBox default_select_cb;
	// 需要同意注册协议操作
	private LinearLayout layout2;
	private LinearLayout activate_alert;
	// 用户协议
	private LinearLayout user_agreement;
	private TextView check_txt;
	/**
	 * Per-position flags, filled lazily by getCb.
	 */
	private Map<Integer, Boolean> selected_cache = new HashMap<Integer, Boolean>();
	private TextView checkPatient;
	private TextView checkOther;

	private String relationship;
	private EditText social_card;
	private EditText idcard;
	private EditText comfimPassEditText;
	private EditText value_voucher;
	private String codepath;
	private String userpath;
	private ProgressDialog dialog;
	private TextView title;
	private String displayName;
	private String phone;
	private String useFor;

	/**
	 * Reads the password field itself rather than the edited text s. After each edit it is
	 * notified of, it warns whenever that password is shorter than 6 characters.
	 */
	TextWatcher mEditText = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (passwordEditText.getText().length() < 6) {
				tips(getString(R.string.registe_pass_hint));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getArguments must be non-null here, and the keys match those put by
		// RegisterFirstFragment.loadNext.
		phone = this.getArguments().getString("phone");
		useFor = this.getArguments().getString("useFor");
		displayName=this.getArguments().getString("displayName");
		View view = inflater.inflate(R.layout.register_second_layout, null);
		initUI(view);
		return view;
	}

	private void initUI(View main) {
		title = (TextView) main.findViewById(R.id.title);
		user_agreement = (LinearLayout) main.findViewById(R.id.user_agreement);
		check_txt = (TextView) main.findViewById(R.id.textView);
		nameEditText = (EditText) main.findViewById(R.id.name);
		nameEditText.setFocusable(true);
		default_select_cb = (CheckBox) main
				.findViewById(R.id.default_select_cb);
		default_select_cb.setChecked(false);
		passwordEditText = (EditText) main.findViewById(R.id.password);
		activate_alert = (LinearLayout) main.findViewById(R.id.activate_alert);
		social_card = (EditText) main.findViewById(R.id.social_card);
		idcard = (EditText) main.findViewById(R.id.idcard);
		comfimPassEditText = (EditText) main
				.findViewById(R.id.password_confirm);
		value_voucher = (EditText) main.findViewById(R.id.value_voucher);
		layout2 = (LinearLayout) main.findViewById(R.id.layout2);
		regist_done = (TextView) main.findViewById(R.id.regist_done);
		checkPatient = (TextView) main.findViewById(R.id.checkPatient);
		checkOther = (TextView) main.findViewById(R.id.checkOther);
		// A name returned by the code check means an existing record is being activated: the title
		// changes, the activation notice shows and the name is prefilled.
		if(displayName!=null&&!"".equals(displayName)){
			title.setText(getString(R.string.activation));
			activate_alert.setVisibility(View.VISIBLE);
			nameEditText.setText(displayName);
		}
		user_agreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 跳到浏览器
				Intent intent = new Intent(getContext(),
						CharityEventActivity.class);
				intent.putExtra("title",
						getString(R.string.registe_user_protocal));
				intent.putExtra("link_url",
						"https://apitest.example/appagreement.jsp");
				startActivity(intent);
			}
		});
		default_select_cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Checking the box hides the overlay and enables submit. Unchecking shows the
				// overlay at alpha 100 of 255, so the form stays faintly visible behind it, and
				// disables submit.
				if (default_select_cb.isChecked()) {
					layout2.setVisibility(View.GONE);
					regist_done.setClickable(true);
					check_txt.setText(getString(R.string.agree));
				} else {
					layout2.setVisibility(View.VISIBLE);
					layout2.getBackground().setAlpha(100);
					regist_done.setClickable(false);
					check_txt.setText(getString(R.string.check));
				}
			}
		});
		// 默认患者
		relationship = UserRegisterType.TYPE_PATIENT.getCode();
		// relationship starts as the patient code until a tab is tapped; setRelationshipTab updates the
		// value and both tab styles together.
		checkPatient.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRelationshipTab(UserRegisterType.TYPE_PATIENT.getCode());
			}
		});
		checkOther.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setRelationshipTab(UserRegisterType.TYPE_OTHER.getCode());
			}
		});
		// 注册--点击事件
		regist_done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name = nameEditText.getText().toString();
				String password = passwordEditText.getText().toString();
				String idNo = idcard.getText().toString();
				String socialNo = social_card.getText().toString();
				// Checks run in order and the first failure wins: at least one card number, then a
				// password of 6 or more characters, then checkRegister. For example, a 5-character
				// password shows the length tip even if the confirmation differs.
				if (idNo.isEmpty() && socialNo.isEmpty()) {
					tips(getString(R.string.registe_notice));
				} else if (password.length() < 6) {
					tips(getString(R.string.registe_pass_length));
				} else {
					String comfimPass = comfimPassEditText.getText().toString();
					String invitation = value_voucher.getText().toString();
					if (checkRegister(name, password, comfimPass)) {
						// Each key is a field name sent to signRegister; the invitation code is
						// included even when empty.
						final Map<String, String> map = new HashMap<String, String>();
						map.put("mobile", phone);
						map.put("displayName", name);
						map.put("password", password);
						map.put("idCard", idNo);
						map.put("socialSecurityCard", socialNo);
						map.put("relationship", relationship);
						map.put("userSource", "7");
						map.put("invitationCode", invitation);
						registUser(map);
					}
				}
			}
		});
	}

	@SuppressLint("NewApi")
	private void setRelationshipTab(String relationshipCode) {
		// The value is stored before styling, so the chosen relationship and the highlighted tab
		// always match.
		relationship = relationshipCode;
		if (UserRegisterType.TYPE_PATIENT.getCode().equals(relationshipCode)) {
			checkPatient.setBackground(getResources().getDrawable(
					R.drawable.tab_left_blue));
			checkPatient.setTextColor(getResources().getColor(R.color.white));
			checkOther.setBackground(getResources().getDrawable(
					R.drawable.tab_right_white));
			checkOther.setTextColor(getResources().getColor(R.color.blue));
		} else {
			checkPatient.setBackground(getResources().getDrawable(
					R.drawable.tab_left));
			checkPatient.setTextColor(getResources().getColor(R.color.blue));
			checkOther.setBackground(getResources().getDrawable(
					R.drawable.tab_right_bule));
			checkOther.setTextColor(getResources().getColor(R.color.white));
		}
	}

	private void registUser(final Map<String, String> map) {
		String invitString = map.get("invitationCode");
		// invitString comes from getText().toString(), so it is never null. When it is empty the
		// server check is skipped.
		if (invitString.isEmpty()) {
			dataCommit(map);
		} else {
			new PersonalService(getContext()).verifyInvitation(invitString,
					new TaskCallBack<ReturnData>() {
						@Override
						public void callback(ReturnData returnData) {
							if (returnData != null && returnData.isOk()) {
								// Only a verified invitation leads to the commit. A failure shows
								// the hint and leaves the form as it is for correction.
								dataCommit(map);
								value_voucher.setBackgroundColor(Color.WHITE);
							} else {
								tips(getString(R.string.registe_invite_hint));
							}
						}
					});
		}
	}

	private boolean getCb(int postion) {
		// An unseen position is stored as false first, so the final get never returns null for
		// unboxing.
		if (selected_cache.get(postion) == null) {
			selected_cache.put(postion, false);
		}
		return selected_cache.get(postion);
	}

	/**
	 * 注册信息验证修改
	 * 
	 * @param name
	 * @param password
	 * @param comfimPass
	 * @return
	 */
	public boolean checkRegister(String name, String password, String comfimPass) {
		// The first failing check shows its tip, and true is returned only when all pass. For
		// example, name "a", password "abc123" and confirmation "abc124" give the not-same tip and
		// false.
		boolean flag = false;
		if (name == null || name.isEmpty()) {
			tips(getString(R.string.regist_hint_nick));
		} else if (password == null || password.isEmpty())
			tips(getString(R.string.regist_hint_pass));
		else if (comfimPass == null || comfimPass.isEmpty())
			tips(getString(R.string.regist_hint_confirm_pass));
		else if (!password.equals(comfimPass)) {
			tips(getString(R.string.regist_hint_pass_notsame));
		} else {
			flag = true;
		}
		return flag;
	}

	public void dataCommit(final Map<String, String> map) {
		File usfile = null;
		File codefile = null;
		if (userpath != null) {
			usfile = new File(userpath);
		}
		if (codepath != null) {
			codefile = new File(codepath);
		}
		// The dialog is shown before the asynchronous call and hidden first in the callback,
		// whichever way the reply ends.
		showLoading();
		new PersonalService(getContext()).signRegister(map, new TaskCallBack<ReturnData>() {
			@Override
			public void callback(ReturnData returnData) {
				hideLoading();
				if (returnData != null && returnData.isOk()) {
					if (returnData.getData() != null) {
						// If a key is missing, get throws and the empty catch keeps that field and
						// the ones after it at their earlier values, initially "". For example, a
						// missing realNameGiftAmount leaves registerGiftAmount updated and the
						// other two unchanged.
						try {
							JSONObject obj_data = new JSONObject(returnData
									.getData());
							registerGiftAmount = String.valueOf(obj_data
									.get("registerGiftAmount"));
							realNameGiftAmount = String.valueOf(obj_data
									.get("realNameGiftAmount"));
							isValidate = String.valueOf(obj_data
									.get("isValidate"));
						} catch (Exception e) {
						}
					}
					// Values come from the submitted map rather than the form, so edits made while
					// the request ran do not change what is passed on.
					loadNext(map.get("mobile"),
							map.get("password"),
							map.get("displayName"), registerGiftAmount,
							realNameGiftAmount);
				} else if (returnData != null && returnData.getMsg() != null) {
					tips(returnData.getMsg());
				} else {
					tips(getString(R.string.regist_hint_fail));
				}
			}

		});
	}

	/**
	 * These fields are written by the dataCommit callback and read by loadNext. isValidate reaches
	 * the next step only through its field, since loadNext has no parameter for it.
	 */
	String registerGiftAmount="";
	String realNameGiftAmount="";
	String isValidate="";

	public void loadNext(String phone, String password, String name,
			String registerGiftAmount, String realNameGiftAmount) {
		FragmentManager fm = this.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		RegisterThirdFragment thirdFragment = new RegisterThirdFragment();
		Bundle bundle = new Bundle();
		bundle.putString("phone", phone);
		bundle.putString("password", password);
		bundle.putString("name", name);
		bundle.putString("registerGiftAmount", registerGiftAmount);
		bundle.putString("realNameGiftAmount", realNameGiftAmount);
		bundle.putString("isValidate", isValidate);
		thirdFragment.setArguments(bundle);
		ft.replace(R.id.register_content, thirdFragment, "third");
		ft.addToBackStack("third");
		ft.commit();
	}

	@Override
	public void showLoading() {
		// One dialog is created lazily from the activity and reused for every load; its message is
		// reset on each show.
		if (dialog == null) {
			dialog = new ProgressDialog(getActivity());
		}
		dialog.setMessage(getString(R.string.regist_hint_process));
		dialog.show();
	}

	@Override
	public void hideLoading() {
		// Does nothing if the dialog was never created.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * bord is the output width and pixels its height. The whole source image is scaled into that
	 * rectangle and clipped to a centred circle whose radius is half the smaller side. For
	 * example, bord 200 and pixels 100 give radius 50 centred at (99.5, 49.5), so the area outside
	 * the circle stays transparent. The uri path is opened as a file, and an exception is thrown
	 * if it cannot be read.
	 */
	public Bitmap getRoundBitmap(Uri uri, int pixels, int bord) throws Exception {
		Bitmap output = Bitmap.createBitmap(bord, pixels, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Path path = new Path();
		float radius = Math.min(bord, pixels) / 2f;
		path.addCircle((bord - 1) / 2f, (pixels - 1) / 2f, radius, Path.Direction.CCW);
		canvas.clipPath(path);
		File file = new File(uri.getPath());
		Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
		canvas.drawBitmap(bitmap,
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Rect(0, 0, bord, pixels), null);
		return output;
	}

	// 旋转角度
	private float getRotate(File file) {
		// Returns 0 when the file is null, is not a regular file, or its EXIF data cannot be read.
		// A missing orientation tag defaults to normal, which also gives 0.
		if (file != null && file.isFile()) {
			try {
				ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
				// 获取图片的旋转方向
				int orientation = exifInterface.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);

				int degree = 0;
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree -= 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree -= 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree -= 90;
					break;
				}
				return degree;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page statistics start here and end in onPause, so the two calls stay paired with the
		// fragment lifecycle.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

}
