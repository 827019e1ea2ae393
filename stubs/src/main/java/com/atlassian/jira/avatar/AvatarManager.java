/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.avatar;

import com.atlassian.jira.util.Consumer;

import java.io.IOException;
import java.io.InputStream;

public interface AvatarManager {

	/**
	 * @return the avatar, or null when there is none with that id
	 */
	Avatar getById(Long avatarId);

	/**
	 * Hands the avatar's image data of the given size to the consumer.
	 */
	void readAvatarData(Avatar avatar, Avatar.Size size, Consumer<InputStream> dataAccessor) throws IOException;

	/**
	 * Hands the avatar's image data of the given size to the consumer.
	 */
	void readAvatarData(Avatar avatar, ImageSize size, Consumer<InputStream> dataAccessor) throws IOException;

	enum ImageSize {
		NORMAL
	}
}
