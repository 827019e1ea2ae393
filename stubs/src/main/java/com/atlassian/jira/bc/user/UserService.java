/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.jira.bc.user;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;

/**
 * Creates users, in two steps: validate a request, then create from the validation result.
 */
public interface UserService {

	CreateUserValidationResult validateCreateUser(CreateUserRequest createUserRequest);

	/** The user created from a valid result. */
	ApplicationUser createUser(CreateUserValidationResult result);

	/**
	 * What a new user is made of, and who asks for it.
	 */
	class CreateUserRequest {

		private final ApplicationUser loggedInUser;
		private final String username;
		private final String password;
		private final String emailAddress;
		private final String displayName;

		private CreateUserRequest(ApplicationUser loggedInUser, String username, String password, String emailAddress, String displayName) {
			this.loggedInUser = loggedInUser;
			this.username = username;
			this.password = password;
			this.emailAddress = emailAddress;
			this.displayName = displayName;
		}

		public static CreateUserRequest withUserDetails(ApplicationUser loggedInUser, String username, String password, String emailAddress, String displayName) {
			return new CreateUserRequest(loggedInUser, username, password, emailAddress, displayName);
		}

		public String getUsername() {
			return username;
		}

		public String getEmailAddress() {
			return emailAddress;
		}

		public String getDisplayName() {
			return displayName;
		}
	}

	/**
	 * What validating a request gave: the request and the errors found (valid when none).
	 */
	class CreateUserValidationResult {

		private final CreateUserRequest createUserRequest;
		private final MessageSet errors;

		public CreateUserValidationResult(CreateUserRequest createUserRequest, MessageSet errors) {
			this.createUserRequest = createUserRequest;
			this.errors = errors;
		}

		public CreateUserRequest getCreateUserRequest() {
			return createUserRequest;
		}

		public boolean isValid() {
			return errors == null || !errors.hasAnyErrors();
		}
	}
}
