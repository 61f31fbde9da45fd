package com.zalmeno.didikempot.offline;

/** Resource groups the views read by name. */
final class AppResources {

	private AppResources() {
	}

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
