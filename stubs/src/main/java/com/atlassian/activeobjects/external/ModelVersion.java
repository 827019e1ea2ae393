/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.activeobjects.external;

/** A model version number, as stored by the host for each plug-in. */
public final class ModelVersion implements Comparable<ModelVersion> {

	private final int version;

	private ModelVersion(int version) {
		this.version = version;
	}

	public static ModelVersion valueOf(String version) {
		return new ModelVersion(version == null ? 0 : Integer.parseInt(version.trim()));
	}

	public boolean isSame(ModelVersion other) {
		return compareTo(other) == 0;
	}

	@Override
	public int compareTo(ModelVersion other) {
		return Integer.compare(version, other.version);
	}

	@Override
	public String toString() {
		return String.valueOf(version);
	}
}
