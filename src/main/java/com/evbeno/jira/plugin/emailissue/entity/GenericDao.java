package com.evbeno.jira.plugin.emailissue.entity;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.Entity;
import net.java.ao.Query;

/**
 * Base of the DAOs: the common look-ups and writes on one entity type. The where and order
 * fragments are SQL on the ActiveObjects column names (for example "PROJECT_ID = ?",
 * "NAME ASC"); values always go in as parameters.
 */
public abstract class GenericDao<T extends Entity> {

	protected ActiveObjects ao;

	public GenericDao(final ActiveObjects ao) {
		this.ao = ao;
	}

	protected abstract Class<T> getPersistentClass();

	/**
	 * Returns null for a null id and for an id with no row.
	 */
	public T getById(final Long id) {
		if (id == null || id.longValue() > Integer.MAX_VALUE || id.longValue() < Integer.MIN_VALUE) {
			return null;
		}
		final T[] hits = ao.find(getPersistentClass(), Query.select().where("ID = ?", Integer.valueOf(id.intValue())));
		return hits != null && hits.length > 0 ? hits[0] : null;
	}

	public T[] findAll() {
		return ao.find(getPersistentClass());
	}

	/**
	 * All rows in the given order, for example "NAME ASC".
	 */
	public T[] findAll(final String order) {
		return ao.find(getPersistentClass(), Query.select().order(order));
	}

	public T[] filter(final String where, final Object... params) {
		return ao.find(getPersistentClass(), Query.select().where(where, params));
	}

	public T[] filterAndOrder(final String where, final String order, final Object... params) {
		return ao.find(getPersistentClass(), Query.select().where(where, params).order(order));
	}

	/**
	 * At most limit rows of the ordered result.
	 */
	public T[] filterAndOrderAndLimit(final String where, final String order, final int limit, final Object... params) {
		return ao.find(getPersistentClass(), Query.select().where(where, params).order(order).limit(limit));
	}

	/**
	 * Inserts a new, empty row and returns its entity; the caller fills it and calls update.
	 */
	public T newEntity() {
		return ao.create(getPersistentClass());
	}

	/**
	 * As newEntity, in a transaction of its own.
	 */
	public T create() {
		return ao.executeInTransaction(new TransactionCallback<T>() {
			@Override
			public T doInTransaction() {
				return newEntity();
			}
		});
	}

	/**
	 * Writes the entity's changed values, for a new entity as for one read earlier.
	 */
	public void update(final T entity) {
		entity.save();
	}

	/**
	 * A null entity is ignored. DAOs whose rows own other rows override this to delete those too.
	 */
	public void delete(final T entity) {
		if (entity != null) {
			ao.delete(entity);
		}
	}

	/**
	 * Deletes every row the where clause selects. The rows are deleted as entities, so
	 * ActiveObjects forgets them as well.
	 */
	public void delete(final String where, final Object... params) {
		ao.executeInTransaction(new TransactionCallback<Object>() {
			@Override
			public Object doInTransaction() {
				final T[] hits = filter(where, params);
				if (hits != null && hits.length > 0) {
					for (final T hit : hits) {
						GenericDao.this.delete(hit);
					}
				}
				return null;
			}
		});
	}

	/**
	 * True when the table has at least one row.
	 */
	public boolean exists() {
		return ao.count(getPersistentClass()) > 0;
	}
}
