package com.velleno.lorax.util;

import android.content.Context;

import java.util.Locale;

public class LanguageTypeUtils {

	public enum LanguageType {
		SIMPLIFIED_CHINESE, OTHER
	}

	/**
	 * SIMPLIFIED_CHINESE for Chinese in mainland China or in the Hans script, OTHER for any other
	 * locale.
	 */
	public static LanguageType initLanguageActivity(Context context) {
		Locale locale = context.getResources().getConfiguration().getLocales().get(0);
		if ("zh".equals(locale.getLanguage())
				&& ("CN".equals(locale.getCountry()) || "Hans".equals(locale.getScript()))) {
			return LanguageType.SIMPLIFIED_CHINESE;
		}
		return LanguageType.OTHER;
	}
}
