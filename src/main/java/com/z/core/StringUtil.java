package com.z.core;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

public final class StringUtil {

	public static String encode(byte[] data) {
		return Base64Util.encode(data);
	}

	/** The text with every occurrence of each non-empty word in the colour. */
	public static SpannableString highlight(String text, int color, String[] words) {
		SpannableString s = new SpannableString(text);
		for (String w : words)
			if (!TextUtils.isEmpty(w))
				for (int i = text.indexOf(w); i >= 0; i = text.indexOf(w, i + w.length()))
					s.setSpan(new ForegroundColorSpan(color), i, i + w.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
}
