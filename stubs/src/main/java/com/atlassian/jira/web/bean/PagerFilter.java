/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.web.bean;

/**
 * Which page of search results to fetch: the index of the first result and how many at most
 * (-1: all).
 */
public class PagerFilter {
	private final int start;
	private final int max;

	public PagerFilter(int max) {
		this(0, max);
	}

	private PagerFilter(int start, int max) {
		this.start = start;
		this.max = max;
	}

	/** All results, from the first. */
	public static PagerFilter getUnlimitedFilter() {
		return new PagerFilter(0, -1);
	}

	/** At most max results from start, start moved back to a multiple of max. */
	public static PagerFilter newPageAlignedFilter(int start, int max) {
		int alignedStart = max > 0 ? (Math.max(start, 0) / max) * max : Math.max(start, 0);
		return new PagerFilter(alignedStart, max);
	}

	public int getStart() {
		return start;
	}

	/** At most this many results; -1 for all. */
	public int getMax() {
		return max;
	}
}
