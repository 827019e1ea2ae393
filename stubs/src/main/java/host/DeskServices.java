/* Part of the stand-in host (Jira is not rebuilt): the entity layer's database connections, the Service Desk application's tables, new customers and comment properties. */
package host;

import com.atlassian.jira.bc.user.UserService;
import com.atlassian.jira.entity.property.EntityPropertyType;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.ofbiz.core.entity.ConnectionFactory;

/**
 * The entity layer hands out connections to the host's one embedded database (the one the
 * ActiveObjects stand-in uses); the Service Desk application, another Jira application that is not
 * rebuilt, is there as its tables, created and seeded from servicedesk.sql, and as its seeded
 * "plugin" record. ConnectionFactory is static: it serves the host booted last.
 */
public final class DeskServices {

	/** The helper name the entity layer gives the "default" group. */
	static final String HELPER_NAME = "defaultDS";

	private DeskServices() {
	}

	public static void register(final Jira jira) {
		Services.bind(jira, "com.atlassian.jira.ofbiz.OfBizDelegator", new Delegator(jira));
		Services.bind(jira, "org.ofbiz.core.entity.DelegatorInterface", new Delegator(jira));
		Services.bind(jira, "com.atlassian.jira.bc.user.UserService", new Customers(jira));
		Services.bind(jira, "com.atlassian.jira.bc.issue.comment.property.CommentPropertyHelper", new CommentProperties());
		ConnectionFactory.setConnectionSupplier(new Callable<Connection>() {
			@Override
			public Connection call() throws SQLException {
				return DriverManager.getConnection(jira.jdbcUrl, "sa", "");
			}
		});
		try {
			Connection connection = DriverManager.getConnection(jira.jdbcUrl, "sa", "");
			try {
				Statement statement = connection.createStatement();
				statement.execute("RUNSCRIPT FROM 'classpath:servicedesk.sql'");
				statement.close();
			} finally {
				connection.close();
			}
		} catch (SQLException e) {
			throw new IllegalStateException("cannot create the Service Desk tables: " + e.getMessage(), e);
		}
	}

	public static class Delegator {
		private final Jira jira;

		Delegator(Jira jira) {
			this.jira = jira;
		}

		public Object getDelegatorInterface() {
			return Services.service(jira, "org.ofbiz.core.entity.DelegatorInterface");
		}

		public String getGroupHelperName(String groupName) {
			return HELPER_NAME;
		}
	}

	/** New users (the Service Desk's customers), under a user name that no user has yet. */
	public static class Customers {
		private final Jira jira;

		Customers(Jira jira) {
			this.jira = jira;
		}

		public UserService.CreateUserValidationResult validateCreateUser(UserService.CreateUserRequest request) {
			MessageSet errors = new MessageSetImpl();
			if (StringUtils.isBlank(request.getUsername()) || jira.find("user", "name", request.getUsername()) != null) {
				errors.addErrorMessage("A user with the username '" + request.getUsername() + "' already exists.");
			}
			return new UserService.CreateUserValidationResult(request, errors);
		}

		public Object createUser(UserService.CreateUserValidationResult result) {
			if (!result.isValid()) throw new IllegalArgumentException("the user details were refused");
			UserService.CreateUserRequest request = result.getCreateUserRequest();
			return MailInServices.user(jira, request.getUsername(), request.getEmailAddress(), request.getDisplayName());
		}
	}

	/** Comment properties are stored for the entity named "CommentProperty". */
	public static class CommentProperties {
		public EntityPropertyType getEntityPropertyType() {
			return Proxies.record(EntityPropertyType.class, "dbEntityName", "CommentProperty");
		}
	}
}
