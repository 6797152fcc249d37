// Stand-in for xUtils' com.lidroid.xutils.db.sqlite.WhereBuilder: builds a WHERE clause whose values
// go to SQLite as bound arguments.
package com.lidroid.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WhereBuilder {
	private static final List<String> OPERATORS = Arrays.asList("=", "==", "!=",
			"<>", "<", "<=", ">", ">=", "like", "not like", "between", "in", "not in");

	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	private WhereBuilder() {
	}

	/**
	 * A clause "column op value". op is a comparison ("=", "!=", "<", ">" ...), "like",
	 * "between" (value: an array or Iterable of two) or "in" (value: an array or Iterable); a
	 * null value with "=" or "!=" tests IS NULL / IS NOT NULL.
	 */
	public static WhereBuilder b(String columnName, String op, Object value) {
		return new WhereBuilder().append(null, columnName, op, value);
	}

	public WhereBuilder and(String columnName, String op, Object value) {
		return append("AND", columnName, op, value);
	}

	public WhereBuilder or(String columnName, String op, Object value) {
		return append("OR", columnName, op, value);
	}

	/** The clause with ? for each value, or null if it is empty. */
	public String getSql() {
		return sql.length() == 0 ? null : sql.toString();
	}

	/**
	 * xUtils' WhereBuilder writes values into the SQL text itself; here each value is a bound
	 * argument, in the order of the ? marks.
	 */
	public String[] getArgs() {
		return args.toArray(new String[args.size()]);
	}

	private WhereBuilder append(String join, String columnName, String op,
			Object value) {
		String o = op.trim().toLowerCase(Locale.US);
		if (!OPERATORS.contains(o)) {
			throw new IllegalArgumentException("unsupported operator: " + op);
		}
		if (sql.length() > 0 && join != null) {
			sql.append(' ').append(join).append(' ');
		}
		sql.append('"').append(columnName.replace("\"", "\"\"")).append("\" ");
		if (value == null && (o.equals("=") || o.equals("=="))) {
			sql.append("IS NULL");
		} else if (value == null && (o.equals("!=") || o.equals("<>"))) {
			sql.append("IS NOT NULL");
		} else if (o.equals("between")) {
			List<Object> v = values(value);
			if (v.size() != 2) {
				throw new IllegalArgumentException("between needs two values");
			}
			sql.append("BETWEEN ? AND ?");
			addArg(v.get(0));
			addArg(v.get(1));
		} else if (o.endsWith("in")) {
			sql.append(o.toUpperCase(Locale.US)).append(" (");
			List<Object> v = values(value);
			for (int i = 0; i < v.size(); i++) {
				sql.append(i == 0 ? "?" : ",?");
				addArg(v.get(i));
			}
			sql.append(')');
		} else {
			sql.append(o.toUpperCase(Locale.US)).append(" ?");
			addArg(value);
		}
		return this;
	}

	private void addArg(Object value) {
		if (value instanceof Boolean) {
			args.add((Boolean) value ? "1" : "0");
		} else {
			args.add(String.valueOf(value));
		}
	}

	private static List<Object> values(Object value) {
		List<Object> list = new ArrayList<Object>();
		if (value instanceof Iterable) {
			for (Object o : (Iterable<?>) value) {
				list.add(o);
			}
		} else if (value != null && value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				list.add(Array.get(value, i));
			}
		} else {
			list.add(value);
		}
		return list;
	}
}
