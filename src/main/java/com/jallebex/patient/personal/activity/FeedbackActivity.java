/*
 * Collects feedback text, sends it with the user's mobile number through PersonalService.feedback,
 * and confirms with a dialog whose button closes the screen. subFeedback checks the text length
 * before sending, and the submit button stays disabled while a request is in flight.
 */
package com.jallebex.patient.personal.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jallebex.patient.GlobalEnvironment;
import com.jallebex.patient.R;
import com.jallebex.patient.common.activity.BaseActivity;
import com.jallebex.patient.common.model.ReturnData;
import com.jallebex.patient.personal.data.PersonalService;
import com.jallebex.patient.personal.model.User;
import com.jallebex.patient.tasks.TaskCallBack;

/**
 * 意见反馈
 * 
 */
public class FeedbackActivity extends BaseActivity {
    private EditText note_text;
    private TextView submit_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_feedback_layout);
        init();
    }

    public void init() {
        note_text = (EditText) findViewById(R.id.note_text);// 内容
        submit_btn = (TextView) findViewById(R.id.submit_btn);// 提交
        submit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                subFeedback();
            }
        });
    }

    /**
     * 提交反馈信息
     */
    private void subFeedback() {
        User user = GlobalEnvironment.getEnv().getUser_2();
        // The mobile number is sent as the member identity alongside the message.
        String usmember = user.getMobile();// 手机号/用户名
        String message = note_text.getText().toString();
        // Empty text shows feedback_alert, 1 to 5 characters show feedback_input_alert, and 6 or
        // more are sent. For example, "hello" (5) is refused while "hello!" (6) goes through.
        // Whitespace counts toward the length.
        if (!"".equals(message)) {
            if (message.length() > 5) {
                showLoading();
                submit_btn.setClickable(false);
                submit_btn.setEnabled(false);
                new PersonalService(getApplicationContext()).feedback(usmember,
                        message, new TaskCallBack<ReturnData>() {
                            @Override
                            public void callback(ReturnData t) {
                                hideLoading();
                                submit_btn.setClickable(true);
                                submit_btn.setEnabled(true);
                                // The dialog appears for every callback, whatever the returned
                                // ReturnData holds.
                                showAlertInfo(FeedbackActivity.this);
                            }
                        });
            } else {
                tips(getString(R.string.feedback_input_alert));
            }
        } else {
            tips(getResources().getString(R.string.feedback_alert));
        }
    }

    /**
     * 投诉建议提示
     * 
     * @param context
     */
    public static void showAlertInfo(final Context context) {
        // The inflated layout becomes the dialog body. The button casts context to Activity and
        // finishes it, so callers must pass an Activity.
        View phoneView = LayoutInflater.from(context).inflate(
                R.layout.set_feedback_result_layout, null);
        new AlertDialog.Builder(context)
                .setView(phoneView)
                .setPositiveButton(
                        context.getResources().getString(
                                R.string.feedback_i_know),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                ((Activity) context).finish();
                            }
                        }).show();
    }

}
