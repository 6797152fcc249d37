// Stand-in for xUtils' com.lidroid.xutils.DbUtils: stores objects in an Android SQLite database,
// one table per class (named from the class) with a column for each public instance field and an
// auto id (the class's int/long field "id" if it has one, else a hidden _id column).
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbUtils {
	/** One instance per database file, shared by all threads. */
	private static final Map<String, DbUtils> INSTANCES = new HashMap<String, DbUtils>();

	private final SQLiteDatabase db;
	private final Map<Class<?>, Table> tables = new HashMap<Class<?>, Table>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/** The database dbName of the app, created on first use. */
	public static synchronized DbUtils create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getAbsolutePath();
		DbUtils utils = INSTANCES.get(path);
		if (utils == null || !utils.db.isOpen()) {
			utils = new DbUtils(context.openOrCreateDatabase(dbName,
					Context.MODE_PRIVATE, null));
			INSTANCES.put(path, utils);
		}
		return utils;
	}

	/** Inserts entity as a new row and sets its id field, if it has one, to the new id. */
	public void save(Object entity) throws DbException {
		Table table = table(entity.getClass());
		try {
			ContentValues values = new ContentValues();
			for (Field f : table.columns) {
				Object v = f.get(entity);
				if (v == null) {
					values.putNull(f.getName());
				} else if (v instanceof Boolean) {
					values.put(f.getName(), (Boolean) v ? 1 : 0);
				} else if (v instanceof Number && !(v instanceof Float || v instanceof Double)) {
					values.put(f.getName(), ((Number) v).longValue());
				} else if (v instanceof Number) {
					values.put(f.getName(), ((Number) v).doubleValue());
				} else {
					values.put(f.getName(), v.toString());
				}
			}
			long rowId = db.insertOrThrow(table.name, table.id == null ? "_id"
					: table.id.getName(), values);
			if (table.id != null) {
				if (table.id.getType() == int.class) {
					table.id.setInt(entity, (int) rowId);
				} else {
					table.id.setLong(entity, rowId);
				}
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/** The rows selector picks, as objects of its class; an empty list if there are none. */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		return (List<T>) query(selector, null);
	}

	/** The first row selector picks, or null. */
	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<Object> list = query(selector, "1");
		return list.isEmpty() ? null : (T) list.get(0);
	}

	/** Deletes the rows of entityType's table that where matches (all rows if where is null). */
	public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		Table table = table(entityType);
		try {
			db.delete(table.name, where == null ? null : where.getSql(),
					where == null ? null : where.getArgs());
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private List<Object> query(Selector selector, String limit) throws DbException {
		Table table = table(selector.getEntityType());
		WhereBuilder where = selector.getWhereBuilder();
		List<Object> result = new ArrayList<Object>();
		Cursor c = null;
		try {
			c = db.query(table.name, null, where == null ? null : where.getSql(),
					where == null ? null : where.getArgs(), null, null,
					selector.getOrderBy(), limit);
			while (c.moveToNext()) {
				Object entity = table.type.getDeclaredConstructor().newInstance();
				for (Field f : table.columns) {
					read(c, c.getColumnIndex(f.getName()), f, entity);
				}
				if (table.id != null) {
					read(c, c.getColumnIndex(table.id.getName()), table.id, entity);
				}
				result.add(entity);
			}
		} catch (SQLException e) {
			throw new DbException(e);
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return result;
	}

	private static void read(Cursor c, int index, Field f, Object entity)
			throws IllegalAccessException {
		if (index < 0 || c.isNull(index)) {
			return;
		}
		Class<?> t = f.getType();
		if (t == String.class) {
			f.set(entity, c.getString(index));
		} else if (t == int.class || t == Integer.class) {
			f.set(entity, c.getInt(index));
		} else if (t == long.class || t == Long.class) {
			f.set(entity, c.getLong(index));
		} else if (t == short.class || t == Short.class) {
			f.set(entity, c.getShort(index));
		} else if (t == float.class || t == Float.class) {
			f.set(entity, c.getFloat(index));
		} else if (t == double.class || t == Double.class) {
			f.set(entity, c.getDouble(index));
		} else if (t == boolean.class || t == Boolean.class) {
			f.set(entity, c.getInt(index) != 0);
		}
	}

	/** The table of type, created in the database the first time it is used. */
	private synchronized Table table(Class<?> type) throws DbException {
		Table table = tables.get(type);
		if (table == null) {
			table = new Table(type);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
					.append(table.name).append(" (\"")
					.append(table.id == null ? "_id" : table.id.getName())
					.append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : table.columns) {
				sql.append(", \"").append(f.getName()).append("\" ")
						.append(sqlType(f.getType()));
			}
			try {
				db.execSQL(sql.append(')').toString());
			} catch (SQLException e) {
				throw new DbException(e);
			}
			tables.put(type, table);
		}
		return table;
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == float.class || t == Float.class || t == double.class
				|| t == Double.class) {
			return "REAL";
		}
		return "INTEGER";
	}

	private static boolean isStorable(Class<?> t) {
		// char, byte, Date and byte[] fields are skipped here, whereas xUtils stores them through
		// its column converters.
		return t == String.class || t.isPrimitive() && t != char.class && t != byte.class
				|| t == Integer.class || t == Long.class || t == Short.class
				|| t == Float.class || t == Double.class || t == Boolean.class;
	}

	/** How a class is stored: table name, id field (or null) and the other columns. */
	private static final class Table {
		final Class<?> type;
		final String name;
		final List<Field> columns = new ArrayList<Field>();
		Field id;

		Table(Class<?> type) {
			this.type = type;
			name = type.getName().replace('.', '_').replace('$', '_');
			// Only public fields, inherited ones included, become columns here, and annotations
			// are ignored; xUtils also maps private declared fields and honours its @Table,
			// @Column, @Id and @Transient annotations.
			for (Field f : type.getFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isFinal(m)
						|| Modifier.isTransient(m) || !isStorable(f.getType())) {
					continue;
				}
				if (f.getName().equals("id")
						&& (f.getType() == int.class || f.getType() == long.class)) {
					id = f;
				} else {
					columns.add(f);
				}
			}
		}
	}
}
