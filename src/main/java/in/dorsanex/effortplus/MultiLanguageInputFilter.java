/*
 * Input filter that removes characters matched by a regular expression from text being typed or
 * pasted. The pattern is read from the supportMultiLanguage setting on each call, with a built-in
 * negated character class as fallback. filter compares the stripped text with the input to tell
 * the edit framework whether to keep, replace or drop the input.
 */
package in.dorsanex.effortplus;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

import in.dorsanex.effortplus.dao.SettingsCache;

public class MultiLanguageInputFilter implements InputFilter {
	public Context context;
	public SettingsCache settings;

	public MultiLanguageInputFilter(Context context) {
		this.context = context;
	}

	/*
	 * removes characters matched by the unsupported-character pattern
	 */
	private String stripUnsupportedChars(CharSequence source) {
		// Every match of the pattern is deleted. A setting that is non-empty and not the text null
		// is HTML-decoded and replaces the default pattern entirely.
		settings = SettingsCache.getInstance(context);
		String multiLanguage = settings.getString("supportMultiLanguage");
		String unsupportedRegex = "[^a-zA-Z0-9@#\\$%\\&\\-\\+\\(\\)\\*;:!\\?\\~`\u00a3\\{\\}\\[\\]=\\.,_\\\\\\s'\\\"\\^\\|\u00f7\u00d7\\/\\\u00e4\\\u00f6\\\u00fc\\\u00e9\\\u00e8\\\u00e7\\\u00f1\\\u00c4\\\u00d6\\\u00dc\\\u0103\\\u00e2\\\u00ea\\\u00f4\\\u01b0\\\u01a1]";
		if (multiLanguage != null && !TextUtils.isEmpty(multiLanguage) && !multiLanguage.equals("null")) {
			unsupportedRegex = Html.fromHtml(multiLanguage).toString();
		}
		return source.toString().replaceAll(unsupportedRegex, "");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		CharSequence filteredSource = stripUnsupportedChars(source.subSequence(start, end));
		int resultDelta = filteredSource.toString().length();
		// Everything was stripped, so the inserted text is dropped.
		if (resultDelta == 0) {
			return "";
		}
		if (source.subSequence(start, end).toString().equals(filteredSource.toString())) {
			// Returning null tells the framework to accept the input unchanged.
			return null;
		} else {
			// Otherwise the stripped text replaces the original input, with spans copied when that
			// text is Spanned.
			char[] originalChars = new char[resultDelta];
			TextUtils.getChars(filteredSource, 0, resultDelta, originalChars, 0);
			String result = new String(originalChars);
			if (filteredSource instanceof Spanned) {
				SpannableString sp = new SpannableString(result);
				TextUtils.copySpansFrom((Spanned) filteredSource, 0, resultDelta, null, sp, 0);
				return sp;
			} else {
				return result;
			}
		}
	}
}
