/* Part of the stand-in host (Jira is not rebuilt): ActiveObjects over the served AO EntityManager. */
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.sql.SQLException;
import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.TablePrefix;
import net.java.ao.builder.EntityManagerBuilder;

/**
 * Hands every call on to one EntityManager over an embedded H2 database, with the upper-case
 * underscore names the plug-in's SQL fragments are written for. Transactions run one at a time.
 * Each look-up reads the rows afresh, as the host's own ActiveObjects does (this library would
 * otherwise answer from the values and relations it read before).
 */
public class HostActiveObjects implements ActiveObjects {

	private final EntityManager em;

	public HostActiveObjects(String jdbcUrl, final String tablePrefix) {
		em = EntityManagerBuilder.url(jdbcUrl).username("sa").password("").none()
				.tableNameConverter(new AtlassianTableNameConverter(new TablePrefix() {
					@Override
					public String prepend(String name) {
						return tablePrefix + name;
					}
				}))
				.fieldNameConverter(new AtlassianFieldNameConverter()).build();
	}

	/**
	 * SQL failures come out as IllegalStateException here, not as the ActiveObjectsSqlException
	 * that Jira's ActiveObjects throws, so code that catches that type will not see them.
	 */
	private static RuntimeException wrap(SQLException e) {
		return new IllegalStateException(e.getMessage(), e);
	}

	@Override
	public void migrate(Class<? extends RawEntity<?>>... entities) {
		try {
			em.migrate(entities);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	@Override
	public void flushAll() {
		em.flushAll();
	}

	@Override
	public void flush(RawEntity<?>... entities) {
		em.flush(entities);
	}

	@Override
	public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
		try {
			em.flushEntityCache();
			return em.get(type, key);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
		try {
			return em.create(type, params);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
		try {
			return em.create(type, params);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	@Override
	public void delete(RawEntity<?>... entities) {
		try {
			em.delete(entities);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	@Override
	public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
		try {
			return em.deleteWithSQL(type, criteria, parameters);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
		try {
			em.flushEntityCache();
			return em.find(type);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
		try {
			em.flushEntityCache();
			return em.find(type, criteria, parameters);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	@Override
	public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
		try {
			em.flushEntityCache();
			return em.find(type, query);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	@Override
	public <K> int count(Class<? extends RawEntity<K>> type) {
		try {
			return em.count(type);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	@Override
	public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
		try {
			return em.count(type, criteria, parameters);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	@Override
	public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
		try {
			return em.count(type, query);
		} catch (SQLException e) {
			throw wrap(e);
		}
	}

	/**
	 * Only makes callers take turns. The callback runs with no transaction, so a write it has made
	 * stays when it throws, unlike Jira's ActiveObjects, which commits or rolls back around the
	 * callback.
	 */
	@Override
	public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
		return callback.doInTransaction();
	}
}
