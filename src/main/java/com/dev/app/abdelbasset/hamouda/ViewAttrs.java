package com.dev.app.abdelbasset.hamouda;

/** The custom views' attribute sets (res/values/attrs.xml). */
final class ViewAttrs {
	static final class styleable {
		/** 0 fitTo, 1 heightRatio, 2 ratioViewId, 3 widthRatio */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
