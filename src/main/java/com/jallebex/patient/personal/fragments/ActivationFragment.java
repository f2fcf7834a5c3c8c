/*
 * Runs the account activation screen, which collects a display name, password, medical card, ID
 * card, optional invitation code and the user's relationship to the patient. When the done button
 * is tapped, the fields are checked locally, any invitation code is verified with PersonalService,
 * and then signRegister is called. On success the fragment opens PrescriptionActivity and finishes
 * its host activity. The phone number and "useFor" value come from the fragment arguments, and
 * relationship holds the code of the selected tab, which is sent with the form.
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
import android.graphics.Paint;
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
import com.jallebex.patient.prescription.activity.PrescriptionActivity;
import com.jallebex.patient.prescription.model.PrsCheckStatus;
import com.jallebex.patient.tasks.TaskCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The phone argument must be set before the view is created, since it becomes the "mobile" field
 * of the registration request.
 */
public class ActivationFragment extends BaseFragment {
    private String userpath;
    private String codepath;
    private EditText passwordEditText;
    private EditText value_voucher;

    private EditText nameEditText;
    private EditText idEditText;
    private EditText medicalEditText;
    private TextView user_agreement;
    private String phone;
    private ProgressDialog dialog;
    private CheckBox default_select_cb;
    private Map<Integer, Boolean> selected_cache = new HashMap<Integer, Boolean>();

    private TextView checkPatient;
    private TextView checkOther;
    /**
     * Holds the code of the chosen relationship tab; it starts as the patient code in initUI and
     * changes only through setRelationshipTab.
     */
    private String relationship;
    private String usefor;
    private LinearLayout layout2;
    private TextView regist_done;
    String registerGiftAmount = "";
    String realNameGiftAmount = "";
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	View view = null;
    	// getArguments() is dereferenced directly, so the fragment must be created with a Bundle
    	// holding "phone"; "useFor" may be absent.
    	phone = getArguments().getString("phone");
    	usefor = getArguments().getString("useFor");
    	 view = inflater.inflate(
                 R.layout.activation_layout, null);
	     initUI(view);
         return view;
    
    }
    private void initUI(View main){
    	user_agreement = (TextView) main.findViewById(R.id.user_agreement);
        // Adds the underline flag to the existing paint flags, so the agreement text looks like a
        // link.
        user_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        nameEditText = (EditText) main.findViewById(R.id.name);
        nameEditText.setFocusable(true);
        default_select_cb = (CheckBox) main
                .findViewById(R.id.default_select_cb);
        // The box starts unchecked, which leaves regist_done clickable until the user checks it.
        default_select_cb.setChecked(false);
        passwordEditText = (EditText) main.findViewById(R.id.password);
        medicalEditText = (EditText) main.findViewById(R.id.medical_card_input);
        idEditText = (EditText) main.findViewById(R.id.id_input);
        value_voucher = (EditText) main.findViewById(R.id.value_voucher);
        layout2 = (LinearLayout) main.findViewById(R.id.layout2);
        regist_done = (TextView) main.findViewById(R.id.regist_done);
        checkPatient = (TextView) main.findViewById(R.id.checkPatient);
        checkOther = (TextView) main.findViewById(R.id.checkOther);
        user_agreement.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CharityEventActivity.class);
                intent.putExtra("title", getString(R.string.registe_user_protocal));
                intent.putExtra("link_url", "https://apitest.pharmacy.example/appagreement.jsp");
                startActivity(intent);
            }
        }); 

        default_select_cb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener runs after the toggle, so isChecked() gives the new state: checking
                // shows layout2 at alpha 100 of 255 and disables the done button, and unchecking
                // hides it and enables the button again.
                if (!default_select_cb.isChecked()) {
                    layout2.setVisibility(View.GONE);
                    regist_done.setClickable(true);
                } else {
                    layout2.setVisibility(View.VISIBLE);
                    layout2.getBackground().setAlpha(100);

                    regist_done.setClickable(false);
                }
            }
        });
        // Defaults to the patient relationship without calling setRelationshipTab, so the tab
        // backgrounds start as the layout defines them.
        relationship = UserRegisterType.TYPE_PATIENT.getCode();
        checkPatient.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                
                setRelationshipTab(UserRegisterType.TYPE_PATIENT.getCode());
            }
        });
        checkOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                setRelationshipTab(UserRegisterType.TYPE_OTHER.getCode());
            }

        });
        regist_done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The local checks run in order and each stops at its first failure: a name
                // shorter than 3 characters, then a password shorter than 6, then any empty field
                // in checkRegister. For example, a name "ab" shows only the length tip, whatever
                // the password is.
                String name = nameEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                if (name.length() < 3) {
                    tips(getString(R.string.registe_nick_length));
                    return;
                }

                if (password.length() < 6) {
                    tips(getString(R.string.registe_pass_length));
                    return;
                }

                final String medical_card = medicalEditText.getText()
                        .toString();
                final String id_card = idEditText.getText()
                        .toString();
                 final String invitation = value_voucher.getText().toString();
                // The third argument is the medical card text, so a blank medical card blocks
                // registration here; the ID card and invitation code may be empty.
                if (checkRegister(  name, password, medical_card)) {
                	Map<String, String> map = new HashMap<String, String>();
                	map.put("mobile", phone);
                	map.put("displayName", name);
                	map.put("password", password);
                	map.put("medical_card", medical_card);
                	map.put("relationship", relationship);
                	map.put("id_card", id_card);
                	// The invitation code is always put in the map, even as an empty string,
                	// because registUser reads it to decide whether to verify it.
                	map.put("invitationCode", invitation);
                	registUser(map);
                }
            }
        });
    	
    }
    /**
     * Records the code first, then shows the chosen tab in blue with white text and the other in
     * white with somber text.
     */
    @SuppressLint("NewApi") private void setRelationshipTab(String relationshipCode){
    	relationship=relationshipCode;
    	if (UserRegisterType.TYPE_PATIENT.getCode().equals(relationshipCode)) {
    		checkPatient.setBackground(getResources().getDrawable(R.drawable.tab_left_blue));
    		checkPatient.setTextColor(getResources().getColor(R.color.white));
    		checkOther.setBackground(getResources().getDrawable(R.drawable.tab_right_white));
    		checkOther.setTextColor(getResources().getColor(R.color.somber));
		}else {
			checkPatient.setBackground(getResources().getDrawable(R.drawable.tab_left));
			checkPatient.setTextColor(getResources().getColor(R.color.somber));
			checkOther.setBackground(getResources().getDrawable(R.drawable.tab_right_bule));
			checkOther.setTextColor(getResources().getColor(R.color.white));			
		}
    	
    }
    
    /**
     * An empty code goes straight to dataCommit. Otherwise the code is verified first, and only a
     * non-null reply lets the data be submitted; a null reply shows the invitation hint, and
     * nothing is sent.
     */
    private void registUser(final Map<String, String> map) {
        String invitString = map.get("invitationCode");
         // Not null-safe, but the value always comes from EditText.toString(), which gives at
         // least an empty string.
         if(invitString.isEmpty()) {
             dataCommit(map);
         } else {
             new PersonalService(getContext()).verifyInvitation(invitString, new TaskCallBack<ReturnData>(){
                 @Override
                 public void callback(ReturnData t) {
                     if(t != null) {
                         dataCommit(map);
                         // Resets the voucher field's background to white once the code has been
                         // accepted.
                         value_voucher.setBackgroundColor(Color.WHITE);
                     } else {
                         tips(getString(R.string.registe_invite_hint));
                     }
                 }
             });
             
         }
    }
    private boolean getCb(int postion) {
        if (selected_cache.get(postion) == null) {
            selected_cache.put(postion, false);
        }
        return selected_cache.get(postion);
    }
    /**
     * Returns true only when all three strings are non-null and non-empty; on the first empty one
     * it shows that field's hint and returns false.
     */
    public boolean checkRegister(String name,
            String password, String confirmPassWord) {
        boolean isCorrect = false;
       
        if (name == null || name.isEmpty()) {
            tips(getString(R.string.regist_hint_nick));
        } else if (password == null || password.isEmpty()) {
            tips(getString(R.string.regist_hint_pass));
        } else if (confirmPassWord == null || confirmPassWord.isEmpty()) {
            tips(getString(R.string.regist_hint_confirm_pass));
        } else {
            isCorrect = true;
        }
        return isCorrect;
    }

    public void dataCommit(final Map<String, String> map) {
        File userfile = null;
        File codefile = null;
        if (userpath != null) {
            userfile = new File(userpath);
        }
        if (codepath != null) {
            codefile = new File(codepath);
        }
        // The progress dialog stays up until the signRegister callback, which hides it whatever
        // the outcome.
        showLoading();
        new PersonalService(getContext()).signRegister(map,
                new TaskCallBack<ReturnData>() {

                    @Override
                    public void callback(final ReturnData t) {
                       
                        hideLoading();
                        // Success needs a non-null reply that reports ok. A failed reply shows the
                        // server's message when there is one, and a null reply or one with no
                        // message falls back to the generic activation-failure text.
                        if (t != null && t.isOk()) {
                            tips("用户激活成功");
                            Intent intents = new Intent(getActivity(), PrescriptionActivity.class);
                            intents.putExtra ("status", PrsCheckStatus.STATUS_ALL.getCode());
                            // Opens the prescription list with the all-statuses filter in a new
                            // task, then finishes this activity so back navigation does not return
                            // to the activation form.
                            intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ActivationFragment.this.startActivity(intents);
                            getActivity().finish();
                        } else if (t != null && t.getMsg() != null) {
                            tips(t.getMsg());
                        } else {
                            tips(getString(R.string.activation_fail));
                        }

                    }

                });
    }

    /**
     * Passes the account details and both gift amounts as arguments to RegisterThirdFragment,
     * which replaces the register_content container and goes on the back stack under "third".
     */
    public void loadNext(String phone, String password, String name,
            String registerGiftAmount, String realNameGiftAmount) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        RegisterThirdFragment f3 = new RegisterThirdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("phone", phone);
        bundle.putString("password", password);
        bundle.putString("name", name);
        bundle.putString("registerGiftAmount", registerGiftAmount);
        bundle.putString("realNameGiftAmount", realNameGiftAmount);
        f3.setArguments(bundle);
        ft.replace(R.id.register_content, f3, "third").addToBackStack("third");
        ft.commit();
    }

    @Override
    public void showLoading() {
        // The dialog is built once and reused; each call resets its message and shows it again.
        if (dialog == null) {
            dialog = new ProgressDialog(getActivity());
        }
        dialog.setMessage(getString(R.string.regist_hint_process));
        dialog.show();
    }

    @Override
    public void hideLoading() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Draws the image at imageUri, read as a plain file path, into a dstw by dsth bitmap clipped
     * to a circle. The circle's radius is half the smaller side, so for 100 by 80 it is centred at
     * (49.5, 39.5) with radius 40. The source is stretched over the full target rect, so its
     * aspect ratio is not kept, and then cropped by the clip.
     */
    public Bitmap getRoundBitmap(Uri imageUri, int dsth, int dstw)
            throws Exception {
        Bitmap target = Bitmap.createBitmap(dstw, dsth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        Path path = new Path();
        path.addCircle((float) (dstw - 1) / 2, (float) (dsth - 1) / 2,
                (float) (Math.min(dstw, dsth)) / 2,
                android.graphics.Path.Direction.CCW);
        canvas.clipPath(path);

        File imageFile = new File(imageUri.getPath());
        Bitmap source = BitmapFactory.decodeStream(new FileInputStream(
                imageFile));

        canvas.drawBitmap(
                source,
                new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Rect(0, 0, dstw, dsth), null);

        return target;
    }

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


    private float getRotate(File inputFile) {
        int rotate = 0;
        if (inputFile != null && inputFile.isFile()) {
            ExifInterface exif;
            try {
                exif = new ExifInterface(inputFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate -= 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate -= 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate -= 90;
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rotate;
    }
    
	/**
	 * The Baidu StatService resume and pause calls are paired so page time is tracked while the
	 * fragment is in the foreground.
	 */
	@Override
    public void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
