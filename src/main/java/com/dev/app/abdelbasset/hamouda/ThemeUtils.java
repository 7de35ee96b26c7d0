package com.dev.app.abdelbasset.hamouda;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours and styles from themes. */
final class ThemeUtils {
	/** The resource (e.g. a style) that attr points at in the context's theme, 0 when unset. */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references through to the final resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context's theme with the style themeRes laid over it, as a ContextThemeWrapper would. */
	static Resources.Theme obtainTheme(Context context, int themeRes) {
		Resources.Theme theme = context.getResources().newTheme();
		// A new theme is copied from the context's, so applyStyle leaves the context's own theme
		// unchanged. With force true, the style's values override existing ones.
		theme.setTo(context.getTheme());
		theme.applyStyle(themeRes, true);
		return theme;
	}

	/** The theme's primary text colour. */
	static int getPrimaryColor(Resources.Theme theme) {
		// White when the theme lacks textColorPrimary.
		return color(theme, android.R.attr.textColorPrimary, Color.WHITE);
	}

	/** The theme's secondary text colour, or fallback. */
	static int getSecondaryColor(Resources.Theme theme, int fallback) {
		return color(theme, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour attr holds in the context's theme, 0 when unset. */
	static int resolveColor(Context context, int attr) {
		return color(context.getTheme(), attr, 0);
	}

	private static int color(Resources.Theme theme, int attr, int fallback) {
		TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
		// a colour state list gives its default colour
		int color = values.getColor(0, fallback);
		// A TypedArray must be recycled, and the colour is read before that.
		values.recycle();
		return color;
	}
}
