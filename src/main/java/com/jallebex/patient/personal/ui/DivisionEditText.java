/*
 * Text field that regroups its content into blocks of four after every change. The watcher strips
 * spaces, regroups the text with division, and replaces the whole content only when the result
 * differs. It then puts the cursor after the same number of non-space characters it followed
 * before.
 */
package com.jallebex.patient.personal.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 会员卡号输入框：输入（或 setText）时每 4 个字符自动插入一个空格，如 "1234 5678 9012"。
 * 取值时调用方自行去掉空格。
 */
public class DivisionEditText extends EditText {

	private static final int GROUP = 4;

	/**
	 * True only while afterTextChanged rewrites the text. The replace call fires the watcher
	 * again, and this flag makes that nested call return at once instead of recursing.
	 */
	private boolean formatting = false;

	public DivisionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (formatting) {
					return;
				}
				String text = s.toString();
				String grouped = division(text.replace(" ", ""));
				// Returning when nothing changed stops the rewrite from looping and leaves the
				// cursor where the user put it.
				if (grouped.equals(text)) {
					return;
				}
				// 光标保持在同样多的非空格字符之后（setText 时尚无光标，放到末尾）
				int selection = getSelectionEnd();
				if (selection < 0) {
					selection = text.length();
				}
				int chars = 0;
				for (int i = 0; i < selection && i < text.length(); i++) {
					if (text.charAt(i) != ' ') {
						chars++;
					}
				}
				formatting = true;
				s.replace(0, s.length(), grouped);
				formatting = false;
				// One space precedes every full group before the cursor. For 6 characters, 6 +
				// (6-1)/4 = 7, which puts the cursor after "1234 56". For 4 characters, 4 + 3/4 =
				// 4, which puts it just before the next space.
				int position = chars == 0 ? 0 : chars + (chars - 1) / GROUP;
				setSelection(Math.min(position, s.length()));
			}
		});
	}

	private static String division(String raw) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < raw.length(); i++) {
			if (i > 0 && i % GROUP == 0) {
				sb.append(' ');
			}
			sb.append(raw.charAt(i));
		}
		return sb.toString();
	}
}
