/* Stand-in for Jira (the host, not rebuilt): only the members this plug-in calls. */
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Map;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

/**
 * The plug-in's handle on its own tables. The host hands on to the served ActiveObjects
 * EntityManager; SQL failures come back as unchecked exceptions.
 */
public interface ActiveObjects {

	void migrate(Class<? extends RawEntity<?>>... entities);

	void flushAll();

	void flush(RawEntity<?>... entities);

	<T extends RawEntity<K>, K> T get(Class<T> type, K key);

	<T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params);

	<T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params);

	void delete(RawEntity<?>... entities);

	<K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);

	<T extends RawEntity<K>, K> T[] find(Class<T> type);

	<T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters);

	<T extends RawEntity<K>, K> T[] find(Class<T> type, Query query);

	<K> int count(Class<? extends RawEntity<K>> type);

	<K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters);

	<K> int count(Class<? extends RawEntity<K>> type, Query query);

	<T> T executeInTransaction(TransactionCallback<T> callback);
}
