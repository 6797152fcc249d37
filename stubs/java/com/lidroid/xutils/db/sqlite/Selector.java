// Stand-in for xUtils' com.lidroid.xutils.db.sqlite.Selector: which rows of a class's table
// DbUtils.findAll / findFirst read, and in what order.
package com.lidroid.xutils.db.sqlite;

public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private String orderBy;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String columnName, String op, Object value) {
		where = WhereBuilder.b(columnName, op, value);
		return this;
	}

	public Selector and(String columnName, String op, Object value) {
		if (where == null) {
			return where(columnName, op, value);
		}
		where.and(columnName, op, value);
		return this;
	}

	/** Sorts by columnName, newest / largest first when desc is true. */
	public Selector orderBy(String columnName, boolean desc) {
		String term = "\"" + columnName.replace("\"", "\"\"") + "\""
				+ (desc ? " DESC" : " ASC");
		orderBy = orderBy == null ? term : orderBy + ", " + term;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public WhereBuilder getWhereBuilder() {
		return where;
	}

	public String getOrderBy() {
		return orderBy;
	}
}
