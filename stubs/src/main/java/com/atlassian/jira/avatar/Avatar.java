/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.avatar;

/**
 * An avatar image stored by the host.
 */
public interface Avatar {

	String getContentType();

	/**
	 * Sizes of an avatar, in pixels along one side.
	 */
	enum Size {
		SMALL(32),
		NORMAL(48);

		private final int pixels;

		Size(int pixels) {
			this.pixels = pixels;
		}

		/**
		 * @return the size nearest to the given pixel count; on a tie, the larger one
		 */
		public static Size approx(int pixels) {
			Size best = null;
			for (Size size : values()) {
				if (best == null || Math.abs(size.pixels - pixels) <= Math.abs(best.pixels - pixels)) {
					best = size;
				}
			}
			return best;
		}
	}
}
