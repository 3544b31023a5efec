/*
 * Maps plain Java objects to SQLite rows by reflection over their public fields, with column names
 * taken from field names and table names defaulting to the class's simple name. Subclasses call
 * the protected get, insert, update, insertOrUpdate and delete helpers, which turn objects into
 * ContentValues with objectToRow and cursor rows back into objects with rowToObject. Each field
 * type goes through a converter registered in storableTypes, and any other type is stored as JSON
 * text through Gson. Callers bracket their work with beginReading/endReading or
 * beginWriting/endWriting, which share one read-write lock and open the adapter when needed. A
 * key/value settings table also holds the schema version that upgradeDbVersion advances step by
 * step.
 */
package org.renralor.android.pizzaplacc.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/*
 * Bazowa klasa dla DAO. W głównej mierze przekształca obiekty w wiersze bazy danych i odwrotnie.
 */
public abstract class SqlObjectStorage
{
  private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  /**
   * Both locks come from the one ReentrantReadWriteLock above: readers share readLock, while
   * writeLock waits for all readers to leave and then excludes everyone. A thread that holds only
   * the read lock and then asks for the write lock waits forever, because this lock type cannot
   * upgrade.
   */
  private final Lock readLock = readWriteLock.readLock();
  private final Lock writeLock = readWriteLock.writeLock();
  
  /**
   * Context and database name are kept so open() can build a new DBAdapter after close() or a
   * failed open has set adapter to null.
   */
  Context context;
  String dbName;
  /**
   * Null after close() or after an open() that hit an IOException. isOpened() then reports false,
   * and the next beginReading or beginWriting opens the database again.
   */
  protected DBAdapter adapter = null;

  /**
   * This holds the schema version that upgradeDbVersion last confirmed. It starts at 1 and only
   * moves up, one committed step at a time.
   */
  private int current_db_version = 1;
  
  /**
   * Moves one field between an object and the database in both directions. setField copies the
   * column at index of the cursor's current row into the field. getField puts the field's value
   * into ContentValues under the field's name.
   */
  private interface FieldOperations
  {
    void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException;
    void getField(Field field, Object object, ContentValues data) throws IllegalAccessException;
  }
  
  /**
   * Cache entry holding one class's comma-separated column list. It reports its size as the list's
   * length in characters, for example 12 for "id,name,cost".
   */
  private static class CachedAttributeList extends ObjectCache.CachedObject
  {
	  public String attributeList = "";
	  
	  public CachedAttributeList(String list)
	  {
		  attributeList = list;
	  }

	@Override
	public int getObjectSize()
	{
		return attributeList.length();
	}
	  
  }
  
  /**
   * Keyed by Class.getName(), so a primitive and its wrapper get separate entries, for example
   * "int" and "java.lang.Integer". A field whose type has no entry falls back to JSON in
   * rowToObject and objectToRow.
   */
  private Map<String, FieldOperations> storableTypes = new HashMap<String, SqlObjectStorage.FieldOperations>();
  
  /**
   * Maps a class name to the column list built by getColumnList(Class), so the reflection pass and
   * the string building are skipped while that entry stays cached.
   */
  private ObjectCache<String, CachedAttributeList> attributeListCache = new ObjectCache<String, SqlObjectStorage.CachedAttributeList>();
  /**
   * The soft reference lets the garbage collector drop the shared Gson when memory is short.
   * rowToObject and objectToRow then build a new one the next time they meet an unmapped field.
   */
  private SoftReference<Gson> gsonRef = null;
  
  protected SqlObjectStorage(Context ctx, String dbName)
  {
    super();
    context = ctx;
    this.dbName = dbName;
    // The adapter is only created here, not opened; open(), beginReading or beginWriting open it
    // later.
    adapter = new DBAdapter(context, dbName);
    // wypełnienie mapy obsługą zależną od pracy z konkretnymi typami
    initStorableTypes();
    // limit rozmiaru pamięci podręcznej list kolumn
    attributeListCache.setMaxSize(4096);
  }
  
  protected DBAdapter getAdapter()
  {
    return adapter;
  }

  /**
   * Reads the stored schema version from the settings key "__dbVersion" and runs
   * upgradeDbToVersion for each newer version up to getSupportedDbVersion. The adapter must
   * already be open, because every settings call goes through it. Example: a stored "2" with
   * support for 4 runs steps 3 and 4, saving "3" and then "4".
   */
  private void upgradeDbVersion()
  {
	  // aktualna wersja bazy danych
	  current_db_version = 1;
	  String strVersion = getSettingsEntry("__dbVersion"); // domyślna wersja to 1
	  // A missing key comes back as "", so "1" is written here. parseInt then throws on that same
	  // string, and the catch below keeps the version at 1.
	  if (strVersion.length() == 0)
	  {
		  putSettingsEntry("__dbVersion", Integer.toString(current_db_version));
	  }
	  try
	  {
		  current_db_version = Integer.parseInt(strVersion); 
	  }
	  catch(Exception e)
	  {
		  // błąd odczytu, więc resetuję wersję
		  current_db_version = 1;
		  putSettingsEntry("__dbVersion", Integer.toString(current_db_version));
	  }
	  
	  try
	  {
		  int nSupportedVersion = getSupportedDbVersion();
		  // aktualizacja wersji bazy
		  for (int i=current_db_version+1; i<=nSupportedVersion; i++)
		  {
			  // The new version number is written inside the same transaction as the step, so the
			  // schema change and the stored number commit or roll back together.
			  beginTransaction();
			  upgradeDbToVersion(i);
			  putSettingsEntry("__dbVersion", Integer.toString(i));
			  commitTransaction();
			  // Set only after the commit, so current_db_version names the last version actually
			  // stored.
			  current_db_version = i;
		  }
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
		  // Any failure ends the loop: the open step is rolled back and the steps committed before
		  // it stay. Example: running steps 3 and 4, a failure in step 4 leaves the database at
		  // version 3.
		  rollbackTransaction();
	  }
  }
  
  /**
   * The highest schema version this storage understands; upgradeDbVersion upgrades up to and
   * including it.
   */
  abstract protected int getSupportedDbVersion();
  
  /**
   * Called once per version in ascending order, inside a transaction opened by upgradeDbVersion.
   * Throwing rolls back that step and stops the upgrade.
   */
  abstract protected void upgradeDbToVersion(int to_version);
  
  /**
   * Walks a query's cursor row by row, filling objects supplied by the caller through rowToObject,
   * using the fields chosen when the iterator was built. The caller owns the cursor and must call
   * close() when done.
   */
  protected class TableIterator
  {
	  private Cursor cursor;
	  private Field[] fields;
	  
	  private TableIterator(Cursor data, Field[] fields)
	  {
		  cursor = data;
		  this.fields = fields;
		  // Moves to the first row so hasNext can test isAfterLast. For an empty result, hasNext
		  // is false from the start.
		  cursor.moveToFirst();
	  }
	  
	  public boolean hasNext()
	  {
		  return !cursor.isAfterLast();
	  }
	  
	  /**
	   * Fills the given object from the current row, then advances, also when the row fails to
	   * convert. Calling it past the last row makes the cursor read fail.
	   */
	  public void next(Object object) throws Exception
	  {
		  try
		  {
			  // Fields are matched to columns by name, so the column order in the query does not
			  // matter.
			  rowToObject(cursor, object, fields);
		  }
		  finally
		  {
			  cursor.moveToNext();
		  }
	  }
	  
	  public void close()
	  {
		  // Releases the cursor; the iterator cannot be used after this.
		  cursor.close();
	  }
	  
  }
  
  /**
   * Registers converters for String and for each primitive type and its wrapper. Narrow types and
   * booleans travel as short values. Wrapper converters map SQL NULL to a null field and back,
   * while the primitive converters have no null check.
   */
  private void initStorableTypes()
  {
	  storableTypes.put(String.class.getName(), new FieldOperations() {
		
		@Override
		public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		{
			field.set(object, data.getString(index));
		}
		
		@Override
		public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		{
			data.put(field.getName(), (String)field.get(object));
		}

	});
	storableTypes.put(char.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  // A char is stored as its 16-bit value cast to short, and casting back restores it.
			  // For example, 'A' is stored as 65, and char 65535 is stored as -1 and read back as
			  // 65535.
			  char value = (char)data.getShort(index);
			  field.setChar(object, value);
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  short value = (short)field.getChar(object);
			  data.put(field.getName(), value);
		  }

	  });
	  storableTypes.put(Character.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  // A NULL column becomes a null reference, which only the wrapper field can hold.
			  if (data.isNull(index))
			  {
				  field.set(object, null);
			  }
			  else
			  {
				  char value = (char)data.getShort(index);
				  field.set(object, value);
			  }
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  Character c = (Character)field.get(object);
			  if (c == null)
			  {
				  data.putNull(field.getName());
			  }
			  else
			  {
				  short value = (short)c.charValue();
				  data.put(field.getName(), value);
			  }
		  }

	  });
	  storableTypes.put(byte.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  // A byte is widened to short when written and narrowed when read, so -5 stays -5. A
			  // stored 300 would read back as 44 after the narrowing cast.
			  byte value = (byte)data.getShort(index);
			  field.setByte(object, value);
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  short value = field.getByte(object);
			  data.put(field.getName(), value);
		  }
		  
	  });
	  storableTypes.put(Byte.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  if (data.isNull(index))
			  {
				  field.set(object, null);
			  }
			  else
			  {
				  byte value = (byte)data.getShort(index);
				  field.set(object, new Byte(value));
			  }
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  Byte c = (Byte)field.get(object);
			  if (c == null)
			  {
				  data.putNull(field.getName());
			  }
			  else
			  {
				  short value = c.byteValue();
			      data.put(field.getName(), value);
			  }
		  }
		  
	  });
	  storableTypes.put(short.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  short value = data.getShort(index);
			  field.setShort(object, value);
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  short value = field.getShort(object);
			  data.put(field.getName(), value);
		  }

		});
	  storableTypes.put(Short.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  if (data.isNull(index))
			  {
				  field.set(object, null);
			  }
			  else
			  {
				  short value = data.getShort(index);
				  field.set(object, new Short(value));
			  }
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  Short s = (Short)field.get(object);
			  if (s == null)
			  {
				  data.putNull(field.getName());
			  }
			  else
			  {
				  short value = s.shortValue();
			      data.put(field.getName(), value);
			  }
		  }
		  
		});
	  storableTypes.put(int.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  int value = data.getInt(index);
			  field.setInt(object, value);
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  int value = field.getInt(object);
			  data.put(field.getName(), value);
		  }

		});
	  storableTypes.put(Integer.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  if (data.isNull(index))
			  {
				  field.set(object, null);
			  }
			  else
			  {
				  int value = data.getInt(index);
				  field.set(object, value);
			  }
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  Integer i = (Integer)field.get(object);
			  if (i == null)
			  {
				  data.putNull(field.getName());
			  }
			  else
			  {
				  int value = i.intValue();
			      data.put(field.getName(), value);
			  }
		  }

		});
	  storableTypes.put(long.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  long value = data.getLong(index);
			  field.setLong(object, value);
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  long value = field.getLong(object);
			  data.put(field.getName(), value);
		  }

		});
	  storableTypes.put(Long.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  if (data.isNull(index))
			  {
				  field.set(object, null);
			  }
			  else
			  {
				  long value = data.getLong(index);
				  field.set(object, value);
			  }
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  Long l = (Long)field.get(object);
			  if (l == null)
			  {
				  data.putNull(field.getName());
			  }
			  else
			  {
				  long value = l.longValue();
			      data.put(field.getName(), value);
			  }
		  }

		});
	  storableTypes.put(float.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  float value = data.getFloat(index);
			  field.setFloat(object, value);
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  float value = field.getFloat(object);
			  data.put(field.getName(), value);
		  }

		});
	  storableTypes.put(Float.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  if (data.isNull(index))
			  {
				  field.set(object, null);
			  }
			  else
			  {
				  float value = data.getFloat(index);
				  field.set(object, value);
			  }
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  Float f = (Float)field.get(object);
			  if (f == null)
			  {
				  data.putNull(field.getName());
			  }
			  else
			  {
				  float value = f.floatValue();
			      data.put(field.getName(), value);
			  }
		  }

		});
	  storableTypes.put(double.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  double value = data.getDouble(index);
			  field.setDouble(object, value);
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  double value = field.getDouble(object);
			  data.put(field.getName(), value);
		  }

		});
	  storableTypes.put(Double.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  if (data.isNull(index))
			  {
				  field.set(object, null);
			  }
			  else
			  {
				  double value = data.getDouble(index);
				  field.set(object, value);
			  }
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  Double d = (Double)field.get(object);
			  if (d == null)
			  {
				  data.putNull(field.getName());
			  }
			  else
			  {
				  double value = d.doubleValue();
			      data.put(field.getName(), value);
			  }
		  }

		});
	  storableTypes.put(boolean.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  // Any nonzero value reads as true, for example 2; writing always stores 1 or 0.
			  short s = data.getShort(index);
			  field.setBoolean(object, s != 0);
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  short s = field.getBoolean(object) ? (short)1 : (short)0;
			  data.put(field.getName(), s);
		  }
		  
	  });
	  storableTypes.put(Boolean.class.getName(), new FieldOperations() {
		  
		  @Override
		  public void setField(Field field, Object object, int index, Cursor data) throws IllegalAccessException
		  {
			  if (data.isNull(index))
			  {
				  field.set(object, null);
			  }
			  else
			  {
				  short s = data.getShort(index);
				  field.set(object, s != 0);
			  }
		  }
		  
		  @Override
		  public void getField(Field field, Object object, ContentValues data) throws IllegalAccessException
		  {
			  Boolean b = (Boolean)field.get(object);
			  if (b == null)
			  {
				  data.putNull(field.getName());
			  }
			  else
			  {
				  short s = b ? (short)1 : (short)0;
			      data.put(field.getName(), s);
			  }
		  }
		  
	  });
  }
  
  /**
   * Resolves names through Class.getField, which finds public fields, inherited ones included.
   * Names with no such field are dropped silently and the rest keep their given order. For
   * example, {"id", "nope", "name"} gives [id, name].
   */
  private Field[] getFields(Class objType, String[] fieldNames)
  {
	List<Field> fieldsList = new LinkedList<Field>();
	for (String s : fieldNames)
	{
		try
		{
			fieldsList.add(objType.getField(s));
		}
		catch (NoSuchFieldException e)
		{
		}
	}
	Field[] fields = fieldsList.toArray(new Field[fieldsList.size()]);
	return fields;
  }
  
  /**
   * Appends the comma-joined names of every public field, static ones included because
   * Class.getFields returns them, for example "id,name,cost". The string is cached per class name.
   */
  private void getColumnList(Class objType, StringBuilder list)
  {
	  String attr = "";
	  CachedAttributeList cachedAttrList = attributeListCache.get(objType.getName());
	  if (cachedAttrList == null)
	  {
		  Field[] fields = objType.getFields();
		  StringBuilder sb = new StringBuilder();
		  for (Field f : fields)
		  {
			  if (sb.length() > 0)
				  sb.append(",");
			  sb.append(f.getName());
		  }
		  attr = sb.toString();
		  cachedAttrList = new CachedAttributeList(attr);
		  attributeListCache.put(objType.getName(), cachedAttrList);
	  }
	  else
		  attr = cachedAttrList.attributeList;
	  list.append(attr);
  }
  
  /**
   * Does the same joining for an explicit field array, without caching, because the array can
   * differ on every call. An empty array appends nothing.
   */
  private void getColumnList(Field[] fields, StringBuilder list)
  {
	  boolean add_comma = false;
	  for (Field f : fields)
	  {
		  if (add_comma)
			  list.append(",");
		  list.append(f.getName());
		  add_comma = true;
	  }
  }
  
  /**
   * Copies the cursor's current row into object one field at a time. The column is found by the
   * field's name; a registered converter is used when the field type has one, and otherwise the
   * text column is parsed as JSON into the field's declared type. A missing column makes
   * getColumnIndexOrThrow throw, and the fields handled before it stay set.
   */
  private void rowToObject(Cursor data, Object object, Field[] fields) throws IllegalAccessException, InstantiationException
  {
	  for (Field f : fields)
	  {
		  int index = data.getColumnIndexOrThrow(f.getName());
		  FieldOperations fo = storableTypes.get(f.getType().getName());
		  if (fo != null)
			  fo.setField(f, object, index, data);
		  else
		  {
			  // Reuses the cached Gson while the soft reference still holds it; otherwise builds a
			  // new one and caches it.
			  Gson gson = gsonRef == null ? null : gsonRef.get();
			  if (gson == null)
			  {
				  gson = new Gson();
				  gsonRef = new SoftReference<Gson>(gson);
			  }
			  // A NULL column sets the field to null without passing anything to Gson.
			  if (data.isNull(index))
			  {
				  f.set(object, null);
			  }
			  else
			  {
				  f.set(object, gson.fromJson(data.getString(index), f.getType()));
			  }
		  }
	  }
  }
  
  /**
   * Does the reverse of rowToObject: each field goes into data under its own name, through its
   * converter or as JSON text for other types, and null values become SQL NULL. Keys already in
   * data are overwritten, and other keys stay.
   */
  protected void objectToRow(Object object, Field[] fields, ContentValues data) throws IllegalArgumentException, IllegalAccessException
  {
	  for (Field f : fields)
	  {
		  FieldOperations fo = storableTypes.get(f.getType().getName());
		  if (fo != null)
			  fo.getField(f, object, data);
		  else
		  {
			  Gson gson = gsonRef == null ? null : gsonRef.get();
			  if (gson == null)
			  {
				  gson = new Gson();
				  gsonRef = new SoftReference<Gson>(gson);
			  }
			  Object value = f.get(object);
			  if (value == null)
			  {
				  data.putNull(f.getName());
			  }
			  else
			  {
				  data.put(f.getName(), gson.toJson(value));
			  }
		  }
	  }
  }
  
  /**
   * Builds the SELECT text by plain concatenation, so condition and postCondition go in verbatim
   * and their ? placeholders must match the args passed alongside. Example: "Pizza", [id, name],
   * "id=?" and "ORDER BY name" give "SELECT id,name FROM Pizza WHERE id=? ORDER BY name"; null
   * fields select *.
   */
  private String selectQueryBuilder(String table, Field[] fields, String condition, String postCondition)
  {
	  StringBuilder query = new StringBuilder("SELECT ");
	  if (fields == null)
	  {
		  query.append("*");
	  }
	  else
	  {
		  getColumnList(fields, query);
	  }
	  query.append(" FROM " + table);
	  if (condition != null)
		  query.append(" WHERE " + condition);
	  if (postCondition != null)
		  query.append(" " + postCondition);
	  return query.toString();
  }

  /*
   * Składanie zapytań dla klas
   */
  private String selectQueryBuilder(String table, Class objType, String condition, String postCondition)
  {
	  StringBuilder query = new StringBuilder("SELECT ");
	  if (objType == null)
	  {
		  query.append("*");
	  }
	  else
	  {
		  // The column list comes from the per-class cache rather than from a field array.
		  getColumnList(objType, query);
	  }
	  query.append(" FROM " + table);
	  if (condition != null)
		  query.append(" WHERE " + condition);
	  if (postCondition != null)
		  query.append(" " + postCondition);
	  return query.toString();
  }
  
  /*
   * Zwracanie identyfikatora ostatnio dodanego wiersza do tabeli
   */
  protected long getLastNewId()
  {
	  // last_insert_rowid() belongs to the SQLite connection, so this must run on the same opened
	  // database right after the insert whose id is wanted; a later insert on that connection
	  // changes the result.
	  SQLiteDatabase db = adapter.getOpenedDatabase();
	  Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);
	  cursor.moveToFirst();
	  long id = cursor.getLong(0);
	  cursor.close();
	  return id;
  }
  
  /*
   * Pobieranie obiektu z danej tabeli.
   * 
   * SELECT <pola klasy> FROM <table> WHERE <condition> <postCondition>
   */
  protected boolean getObject(Object tableObject, String table, Class<?> objectType, String condition, String[] args, String postCondition)
  {
	  // Without a class, the object's own class is used; without a table, that class's simple name
	  // is used.
	  if (objectType == null)
		  objectType = tableObject.getClass();
	  if (table == null)
		  table = objectType.getSimpleName();
	  String query = selectQueryBuilder(table, objectType, condition, postCondition);
	  Cursor data = adapter.selectRecordsFromDB(query, args);
	  data.moveToFirst();
	  boolean status = false;
	  // Only the first row of the result is used. The method returns true only when such a row
	  // exists and converts without error.
	  if (!data.isAfterLast())
	  {
		  try
		  {
			rowToObject(data, tableObject, objectType.getFields());
			status = true;
		  }
		  catch (Exception e)
		  {
			  // A failed conversion is only printed, returns false and may leave the object partly
			  // filled.
			  e.printStackTrace();
		  }
	  }
	  data.close();
	  return status;
  }

  /*
   * Jw., ale obsadza tylko wybrane pola
   * SELECT fields FROM <table> WHERE <condition> <postCondition>
   */
  protected boolean getObject(Object tableObject, String table, String[] fields, String condition, String[] args, String postCondition)
  {
	  Class<?> objectType = tableObject.getClass();
	  Field[] objFields;
	  // With fields null, all public fields are read. Listed names that are not public fields are
	  // dropped, and the resolved array drives both the SELECT list and the copying.
	  if (fields != null)
		  objFields = getFields(objectType, fields);
	  else
		  objFields = objectType.getFields();
	  if (table == null)
		  table = objectType.getSimpleName();
	  String query = selectQueryBuilder(table, objFields, condition, postCondition);
	  Cursor data = adapter.selectRecordsFromDB(query, args);
	  data.moveToFirst();
	  boolean status = false;
	  if (!data.isAfterLast())
	  {
		  try
		  {
			rowToObject(data, tableObject, objFields);
			status = true;
		  }
		  catch (Exception e)
		  {
			  e.printStackTrace();
		  }
	  }
	  data.close();
	  return status;

  }

  protected boolean getObject(Object tableObject, String condition, String[] args, String postCondition)
  {
	  Class<?> objectType = tableObject.getClass();
	  String table = objectType.getSimpleName();
	  // The table is the object's class simple name.
	  return getObject(tableObject, table, objectType, condition, args, postCondition);
  }

  /*
   * Pobieranie obiektu z danej tabeli.
   * 
   * SELECT <pola klasy> FROM <table> WHERE id=?
   */
  protected boolean getObjectById(long id, Object tableObject, String table, Class<?> objType)
  {
	  // The id is bound as its decimal string into "id=?", for example 42 becomes "42".
	  return getObject(tableObject, table, objType, "id=?", new String[] {Long.toString(id)}, null);
  }

  /*
   * Jw., ale obsadza tylko wybrane pola
   * SELECT fields FROM <table> WHERE id=?
   */
  protected boolean getObjectById(long id, Object tableObject, String table, String[] fields)
  {
	  return getObject(tableObject, table, fields, "id=?", new String[] {Long.toString(id)}, null);

  }

  /*
   * Wypełnia istniejący obiekt wierszem o podanym id z tabeli nazwanej jak klasa obiektu.
   * 
   * SELECT <pola klasy> FROM <objType.getClass().getSimpleName()> WHERE id=?
   * 			
   */
  protected boolean getObjectById(long id, Object objType)
  {
	  Class<?> objectType = objType.getClass();
	  // Here objType is the object to fill; its class gives both the table name and the fields.
	  return getObject(objType, objectType.getSimpleName(), objectType, "id=?", new String[] {Long.toString(id)}, null);
  }

  /*
   * Tworzy iterator po wierszach tabeli. Jeżeli podana zostanie lista nazw pól,
   * odczytywane są tylko te z nich, które istnieją w klasie.
   */
  protected TableIterator getObjectsIterator(String table, Class<?> objType, String[] fieldNames, String condition, String[] args, String postCondition)
  {
	  // Without a table name, the class's simple name is used. Null fieldNames selects and fills
	  // every public field; otherwise only the names that resolve are used, in both the query and
	  // the copying.
	  if (table == null)
		  table = objType.getSimpleName();
	  Field[] fields;
	  String query;
	  if (fieldNames == null)
	  {
		  fields = objType.getFields();
		  query = selectQueryBuilder(table, objType, condition, postCondition);
	  }
	  else
	  {
		  fields = getFields(objType, fieldNames);
		  query = selectQueryBuilder(table, fields, condition, postCondition);
	  }
	  Cursor data = adapter.selectRecordsFromDB(query, args);
	  // The returned iterator owns this cursor, and the caller must close it.
	  return new TableIterator(data, fields);
  }

  /*
   * Uproszczenie aby wyznaczyć wiele obiektów do zadanej klasy, po parametrze type.
   */
  protected List<?> getObjects(Class<?> type, String condition, String[] args, String postCondition)
  {
	  // Each row gets a fresh instance from type.newInstance(), so the type needs an accessible
	  // no-argument constructor. A row whose conversion throws is printed and left out, and the
	  // loop goes on with the next row.
	  TableIterator i = getObjectsIterator(type.getSimpleName(), type, null, condition, args, postCondition);
	  List<Object> list = new LinkedList<Object>();
	  while(i.hasNext())
	  {
		  try
		  {
			  Object obj = type.newInstance();
			  i.next(obj);
			  list.add(obj);
		  }
		  catch (Exception e)
		  {
			  e.printStackTrace();
		  }
	  }
	  i.close();
	  return list;
  }
  
  /*
   * Pola odczytywane są według objType, a wypełniane są najpierw obiekty z fill_table
   * (o ile podano), potem nowe instancje listElementType.
   */
  @SuppressWarnings("unchecked")
  protected List<?> getObjects(String tableName, Class<?> objType, String[] fields, Class listElementType, String condition, String[] args, String postCondition, List<Object> fill_table)
  {
	  // The table name defaults to listElementType's name, while the columns follow objType.
	  // Example: a fill_table with two objects and a three-row result reuses both objects and
	  // creates one new instance, returning three. Objects in fill_table beyond the row count stay
	  // untouched and are not returned.
	  if (tableName == null)
		  tableName = listElementType.getSimpleName();
	  Iterator<Object> i = null; 
	  if (fill_table != null)
	  {
		  i = fill_table.iterator();
	  }
	  
	  TableIterator it = getObjectsIterator(tableName, objType, fields, condition, args, postCondition);
	  List<Object> ret;
	  ret = new LinkedList<Object>();
	  while(it.hasNext())
	  {
		  try
		  {
			  Object obj;
			  // Objects from fill_table are filled in list order before any new instance is made.
			  if (i != null && i.hasNext())
				  obj = i.next();
			  else
				  obj = listElementType.newInstance();
			  it.next(obj);
			  ret.add(obj);
		  }
		  catch (Exception e)
		  {
			  e.printStackTrace();
		  }
	  }
	  it.close();
	  return ret;
  }
  
  /*
   * Wkładanie obiektu do podanej tabeli. Z parametru objType wyznaczane są atrybuty tabeli, jeżeli
   * tableName == null, to przyjmowana jest nazwa klasy tj. objType.getSimpleName();
   */
  protected void insertObject(Object obj, String table, Class<?> objType, boolean setId)
  {
	  // Without a class, the object's own class is used; without a table, that class's simple name
	  // is used.
	  if (objType == null)
		  objType = obj.getClass();
	  if (table == null)
		  table = objType.getSimpleName();
	  
	  ContentValues values = new ContentValues();
	  try
	  {
		  objectToRow(obj, objType.getFields(), values);
		  // With setId, the id column is left out of the insert so it gets whatever the table
		  // definition supplies, and last_insert_rowid is then copied into the field.
		  if (setId)
			  values.remove("id");
		  adapter.insertRecordsInDB(table, null, values);
		  if (setId)
		  {
			  // jeżeli podstawiane ma być id, pobierz je i przekonwertuj do pola war.
			  Field f = objType.getField("id");
			  // Only int and long id fields receive the new rowid, an int by narrowing the long,
			  // for example rowid 42 sets id to 42; other id types stay as they were. If the class
			  // has no public id field, getField throws after the row is already inserted.
			  if (f.getType().equals(int.class))
			  {
				  f.set(obj, (int)getLastNewId());
			  }
			  else if (f.getType().equals(long.class))
			  {
				  f.set(obj, (long)getLastNewId());
			  }
		  }
	  }
	  catch (Exception e)
	  {
		  // Failures are only printed, so the caller gets no signal, and a row inserted before the
		  // failure stays.
		  e.printStackTrace();
	  }
  }

  /*
   * Tak aby wpisać tylko wybrane pola obiektu - reszta ma być wypełniona wartościami
   * domyślnymi. Przy setId identyfikator nowego wiersza trafia do pola id.
   */
  protected void insertObject(Object obj, String table, String[] fields, boolean setId)
  {
	  Class<?> objType = obj.getClass();
	  Field[] objFields;
	  // Columns for fields left out of the list get the table's defaults. The id lookup below
	  // still uses the class, so id need not be listed.
	  if (fields != null)
		  objFields = getFields(objType, fields);
	  else
		  objFields = objType.getFields();
	  if (table == null)
		  table = objType.getSimpleName();
	  
	  ContentValues values = new ContentValues();
	  try
	  {
		  objectToRow(obj, objFields, values);
		  if (setId)
			  values.remove("id");
		  adapter.insertRecordsInDB(table, null, values);
		  if (setId)
		  {
			  // jeżeli podstawiane ma być id, pobierz je i przekonwertuj do pola war.
			  Field f = objType.getField("id");
			  if (f.getType().equals(int.class))
			  {
				  f.set(obj, (int)getLastNewId());
			  }
			  else if (f.getType().equals(long.class))
			  {
				  f.set(obj, (long)getLastNewId());
			  }
		  }
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
  }

  protected void insertObject(Object obj, boolean setId)
  {
	  Class<?> objType = obj.getClass();
	  String table = objType.getSimpleName();
	  // The table is the object's class simple name.
	  insertObject(obj, table, objType, setId);
  }

  /*
   * Opis jw., ale dla listy obiektów.
   */
  protected void insertObjects(List<Object> data, String table, Class<?> objType, boolean setId)
  {
	  if (table == null)
		  table = objType.getSimpleName();
	  
	  ContentValues values = new ContentValues();
	  try
	  {
		  // Each object is inserted with its own insert call, and no transaction is opened here.
		  // The first exception ends the loop, so earlier rows stay inserted and later ones are
		  // skipped.
		  for (Object obj : data)
		  {
			  objectToRow(obj, objType.getFields(), values);
			  if (setId)
				  values.remove("id");
			  adapter.insertRecordsInDB(table, null, values);
			  if (setId)
			  {
				  // jeżeli podstawiane ma być id, pobierz je i przekonwertuj do pola war.
				  Field f = objType.getField("id");
				  if (f.getType().equals(int.class))
				  {
					  f.set(obj, (int)getLastNewId());
				  }
				  else if (f.getType().equals(long.class))
				  {
					  f.set(obj, (long)getLastNewId());
				  }
			  }
			  // Empties the shared ContentValues so each row starts with no values.
			  values.clear();
		  }
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
  }
  
  /*
   * Tak aby wpisać tylko wybrane pola obiektów - reszta ma być wypełniona wartościami
   * domyślnymi. Przy setId identyfikator nowego wiersza trafia do pola id.
   */
  protected void insertObjects(List<Object> data, String table, String[] fields, boolean setId)
  {
	  if (data.isEmpty())
		  return;
	  // The field set comes from the first element's class. A later element of another class makes
	  // Field.get throw, which ends the loop.
	  Class<?> objType = data.get(0).getClass();
	  Field[] objFields;
	  if (fields != null)
		  objFields = getFields(objType, fields);
	  else
		  objFields = objType.getFields();
	  if (table == null)
		  table = objType.getSimpleName();
	  
	  ContentValues values = new ContentValues();
	  try
	  {
		  for (Object obj : data)
		  {
			  objectToRow(obj, objFields, values);
			  if (setId)
				  values.remove("id");
			  adapter.insertRecordsInDB(table, null, values);
			  if (setId)
			  {
				  // jeżeli podstawiane ma być id, pobierz je i przekonwertuj do pola war.
				  Field f = objType.getField("id");
				  if (f.getType().equals(int.class))
				  {
					  f.set(obj, (int)getLastNewId());
				  }
				  else if (f.getType().equals(long.class))
				  {
					  f.set(obj, (long)getLastNewId());
				  }
			  }
			  values.clear();
		  }
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
  }
  
  protected void insertObjects(List<Object> data, boolean setId)
  {
	  // Returning early on an empty list keeps data.get(0) from throwing.
	  if (data.isEmpty())
		  return;
	  Class<?> objType = data.get(0).getClass();
	  String table = objType.getSimpleName();
	  insertObjects(data, table, objType, setId);
  }

  /*
   * Uaktualnia wszystkie wartości danego wiersza, a identyfikator wiersza jest wyciagany
   * z atrybutu "obj.id".
   */
  protected void updateObject(Object obj, String table, Class<?> objType) throws Exception
  {
	  // Writes every public field except id to the row whose id matches the object's int or long
	  // id field. Exceptions reach the caller.
	  if (objType == null)
		  objType = obj.getClass();
	  if (table == null)
		  table = objType.getSimpleName();
	  
	  ContentValues values = new ContentValues();
	  objectToRow(obj, objType.getFields(), values);
	  // For an id field that is neither int nor long, objId stays -1, so the update targets the
	  // row with id -1.
	  long objId = -1;
	  Field f = objType.getField("id");
	  if (f.getType().equals(int.class))
	  {
		  objId = f.getInt(obj);
	  }
	  else if (f.getType().equals(long.class))
	  {
		  objId = f.getLong(obj);
	  }
	  // id is dropped after the conversion, so it serves only as the row key and is never written.
	  values.remove("id");
	  String[] sig = new String[] {Long.toString(objId)};
	  adapter.updateRecordInDB(table, values, "id=?", sig);
  }
  
  /*
   * Aktualizacja obiektu po wskazanych polach, identyfikator wiersza brany jest
   * z pola id.
   */
  protected void updateObject(Object obj, String table, String[] fields) throws Exception
  {
	  Class<?> objType = obj.getClass();
	  Field[] objFields;
	  // Only the listed fields are written. id still comes from the class's id field even when it
	  // is not listed, and is removed from the values if it was listed.
	  if (fields != null)
		  objFields = getFields(objType, fields);
	  else
		  objFields = objType.getFields();
	  if (table == null)
		  table = objType.getSimpleName();
	  
	  ContentValues values = new ContentValues();
	  objectToRow(obj, objFields, values);
	  long objId = -1;
	  Field f = objType.getField("id");
	  if (f.getType().equals(int.class))
	  {
		  objId = f.getInt(obj);
	  }
	  else if (f.getType().equals(long.class))
	  {
		  objId = f.getLong(obj);
	  }
	  values.remove("id");
	  String[] sig = new String[] {Long.toString(objId)};
	  adapter.updateRecordInDB(table, values, "id=?", sig);
  }
  
  protected void updateObject(Object obj) throws Exception
  {
	  Class<?> objType = obj.getClass();
	  String table = objType.getSimpleName();
	  // The table is the object's class simple name.
	  updateObject(obj, table, objType);
  }
  
  /*
   * Uaktualnienie wszystkich obiektów listy w ramach tabeli.
   */
  protected void updateObjects(List<Object> data, String table, Class<?> objType)
  {
	  if (table == null)
		  table = objType.getSimpleName();
	  
	  ContentValues values = new ContentValues();
	  long objId;
	  try
	  {
		  // Each object is updated separately. The first exception is printed and ends the loop;
		  // earlier updates stay, and nothing is thrown.
		  for (Object obj : data)
		  {
			  objectToRow(obj, objType.getFields(), values);
			  objId = -1;
			  Field f = objType.getField("id");
			  if (f.getType().equals(int.class))
			  {
				  objId = f.getInt(obj);
			  }
			  else if (f.getType().equals(long.class))
			  {
				  objId = f.getLong(obj);
			  }
			  values.remove("id");
			  String[] sig = new String[] {Long.toString(objId)};
			  adapter.updateRecordInDB(table, values, "id=?", sig);
			  values.clear();
		  }
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
  }

  /*
   * Jw., ale tylko po wskazanych polach
   */
  protected void updateObjects(List<Object> data, String table, String[] fields)
  {
	  if (data.isEmpty())
		  return;
	  // The field set comes from the first element's class, as in insertObjects.
	  Class<?> objType = data.get(0).getClass();
	  Field[] objFields;
	  if (fields != null)
		  objFields = getFields(objType, fields);
	  else
		  objFields = objType.getFields();
	  if (table == null)
		  table = objType.getSimpleName();
	  
	  ContentValues values = new ContentValues();
	  long objId;
	  try
	  {
		  for (Object obj : data)
		  {
			  objectToRow(obj, objFields, values);
			  objId = -1;
			  Field f = objType.getField("id");
			  if (f.getType().equals(int.class))
			  {
				  objId = f.getInt(obj);
			  }
			  else if (f.getType().equals(long.class))
			  {
				  objId = f.getLong(obj);
			  }
			  values.remove("id");
			  String[] sig = new String[] {Long.toString(objId)};
			  adapter.updateRecordInDB(table, values, "id=?", sig);
			  values.clear();
		  }
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
  }
  
  protected void updateObjects(List<Object> data)
  {
	  // Returning early on an empty list keeps data.get(0) from throwing.
	  if (data.isEmpty())
		  return;
	  Class<?> objType = data.get(0).getClass();
	  String table = objType.getSimpleName();
	  updateObjects(data, table, objType);
  }

  /*
   * Aktualizacja lub wkładanie nowej wartości, w zależności od tego
   * czy znaleziony zostanie wiersz o danym id.
   */
  protected void insertOrUpdateObject(Object obj, String table, Class<?> objType) throws Exception
  {
	  // Looks up the object's id with a one-column SELECT, then updates that row or inserts a new
	  // one. Unlike insertObject, id stays in values, so an insert writes the object's own id and
	  // an update rewrites id with the same value. Example: obj.id 7 with no row 7 inserts a row
	  // with id 7.
	  if (objType == null)
		  objType = obj.getClass();
	  if (table == null)
		  table = objType.getSimpleName();
	  
	  ContentValues values = new ContentValues();
	  objectToRow(obj, objType.getFields(), values);
	  String searchCondition;
	  String[] sig;
	  Field f = objType.getField("id");
	  if (f.getType().equals(int.class))
	  {
		  searchCondition = Integer.toString(f.getInt(obj));
	  }
	  else if (f.getType().equals(long.class))
	  {
		  searchCondition = Long.toString(f.getLong(obj));
	  }
	  else
		  searchCondition = "";
	  // An id field that is neither int nor long binds the empty search value set above.
	  sig = new String[] {searchCondition}; 
	  Cursor data = adapter.selectRecordsFromDB("SELECT id FROM " + table + " WHERE id=?", sig);
	  data.moveToFirst();
	  // The lookup cursor is closed in both branches before the write.
	  if (!data.isAfterLast())
	  {
		  data.close();
		  adapter.updateRecordInDB(table, values, "id=?", sig);
	  }
	  else
	  {
		  data.close();
		  adapter.insertRecordsInDB(table, null, values);
	  }
  }
 
  /*
  * Jw., ale tylko po wskazanych polach.
  */
	protected void insertOrUpdateObject(Object obj, String table, String[] fields) throws Exception
	{
		Class<?> objType = obj.getClass();
		Field[] objFields;
		if (fields != null)
			objFields = getFields(objType, fields);
		else
			objFields = objType.getFields();
		if (table == null)
			table = objType.getSimpleName();

		try
		{
			ContentValues values = new ContentValues();
			objectToRow(obj, objFields, values);
			// Starts empty, so an id field that is neither int nor long searches with an empty
			// argument.
			String searchCondition = "";
			Field f = objType.getField("id");
			if (f.getType().equals(int.class))
				searchCondition = Integer.toString(f.getInt(obj));
			else if (f.getType().equals(long.class))
				searchCondition = Long.toString(f.getLong(obj));
			String[] sig = new String[] { searchCondition };
			Cursor data = adapter.selectRecordsFromDB("SELECT id FROM " + table + " WHERE id=?", sig);
			data.moveToFirst();
			if (!data.isAfterLast())
			{
				data.close();
				adapter.updateRecordInDB(table, values, "id=?", sig);
			}
			else
			{
				data.close();
				adapter.insertRecordsInDB(table, null, values);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// The error is printed and also rethrown, so the caller sees it.
			throw e;
		}
	}

  protected void insertOrUpdateObject(Object obj) throws Exception
  {
	  Class<?> objType = obj.getClass();
	  String table = objType.getSimpleName();
	  // The table is the object's class simple name.
	  insertOrUpdateObject(obj, table, objType);
  }
  
  protected void insertOrUpdateObjects(List<Object> data, String table, Class<?> objType)
  {
	  if (table == null)
		  table = objType.getSimpleName();
	  
	  try
	  {
		  ContentValues values = new ContentValues();
		  // Makes the same update-or-insert choice for each element, with one SELECT per element.
		  // The first exception is printed and ends the loop without reaching the caller.
		  for (Object obj : data)
		  {
			  objectToRow(obj, objType.getFields(), values);
			  String searchCondition;
			  String[] sig;
			  Field f = objType.getField("id");
			  if (f.getType().equals(int.class))
			  {
				  searchCondition = Integer.toString(f.getInt(obj));
			  }
			  else if (f.getType().equals(long.class))
			  {
				  searchCondition = Long.toString(f.getLong(obj));
			  }
			  else
				  searchCondition = "";
			  sig = new String[] {searchCondition}; 
			  Cursor cur = adapter.selectRecordsFromDB("SELECT id FROM " + table + " WHERE id=?", sig);
			  cur.moveToFirst();
			  if (!cur.isAfterLast())
			  {
				  cur.close();
				  adapter.updateRecordInDB(table, values, "id=?", sig);
			  }
			  else
			  {
				  cur.close();
				  adapter.insertRecordsInDB(table, null, values);
			  }
			  values.clear();
		  }
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
  }
  
  protected void insertOrUpdateObjects(List<Object> data, String table, String[] fields)
  {
	  if (data.isEmpty())
		  return;
	  // The field set comes from the first element's class, as in insertObjects.
	  Class<?> objType = data.get(0).getClass();
	  Field[] objFields;
	  if (fields != null)
		  objFields = getFields(objType, fields);
	  else
		  objFields = objType.getFields();
	  if (table == null)
		  table = objType.getSimpleName();
	  
	  try
	  {
		  ContentValues values = new ContentValues();
		  for (Object obj : data)
		  {
			  objectToRow(obj, objFields, values);
			  String searchCondition;
			  String[] sig;
			  Field f = objType.getField("id");
			  if (f.getType().equals(int.class))
			  {
				  searchCondition = Integer.toString(f.getInt(obj));
			  }
			  else if (f.getType().equals(long.class))
			  {
				  searchCondition = Long.toString(f.getLong(obj));
			  }
			  else
				  searchCondition = "";
			  sig = new String[] {searchCondition}; 
			  Cursor cur = adapter.selectRecordsFromDB("SELECT id FROM " + table + " WHERE id=?", sig);
			  cur.moveToFirst();
			  if (!cur.isAfterLast())
			  {
				  cur.close();
				  adapter.updateRecordInDB(table, values, "id=?", sig);
			  }
			  else
			  {
				  cur.close();
				  adapter.insertRecordsInDB(table, null, values);
			  }
			  values.clear();
		  }
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }
  }
  
  protected void insertOrUpdateObjects(List<Object> data)
  {
	  // Returning early on an empty list keeps data.get(0) from throwing.
	  if (data.isEmpty())
		  return;
	  Class<?> objType = data.get(0).getClass();
	  String table = objType.getSimpleName();
	  insertOrUpdateObjects(data, table, objType);
  }

  /*
   * Usuwa obiekt po podaniu jego id.
   */
  protected void deleteObject(long objId, String table) throws Exception
  {
	  // An id with no matching row matches nothing, so nothing is deleted.
	  adapter.deleteRecordInDB(table, "id=?",
			  new String[] {Long.toString(objId)});
  }
  
  protected int getRowCount(String table, String condition, String[] args)
  {
	  // Counts rows, optionally filtered by condition with its ? args. Without a condition, args
	  // are discarded, because the query has no placeholders for them.
	  String query = "SELECT count(*) FROM " + table;
	  if (condition != null)
		  query += " WHERE " + condition;
	  else
		  args = null;
	  Cursor data = adapter.selectRecordsFromDB(query, args);
	  data.moveToFirst();
	  // count(*) without grouping returns one row, so -1 shows only if the cursor comes back
	  // empty.
	  int result = -1;
	  if (!data.isAfterLast())
		  result = data.getInt(0);
	  data.close();
	  return result;
  }
  
  /**
   * Creates the adapter if close() removed it, creates and opens the database, and switches
   * synchronous writes on. An IOException sets the adapter to null and is only logged, so isOpened
   * stays false and the next beginReading or beginWriting tries again.
   */
  public void open()
  {
  	try
  	{
  		if (adapter == null)
  		{
  			adapter = new DBAdapter(context, dbName);
  		}
  		adapter.createDataBase();
  		adapter.openDataBase();
  		// zapis synchroniczny
  		setSynchronousWrite(true);
  	}
  	catch (IOException e)
  	{
  		adapter = null;
  		Log.i("*** select ", e.getMessage());
  	}
  }
  
  public void close()
  {
	  if (adapter != null)
	  {
		  adapter.close();
		  // Setting the adapter to null makes isOpened false and makes open() build a new adapter.
		  adapter = null;
	  }
  }
  
  public void beginReading()
  {
	  // The read lock is held until endReading, which must be called by the same thread. Taking it
	  // before the open check means an open never runs while another thread holds the write lock.
	  readLock.lock();
	  // Readers share the lock, so the open is also serialised here and checked again inside;
	  // concurrent first callers do not both open.
	  synchronized (this)
	  {
		  if (!isOpened())
			  open();
	  }
  }
  
  public void endReading()
  {
	  readLock.unlock();
  }
  
  public void beginWriting()
  {
	  // The write lock excludes readers and other writers, so the open check needs no extra
	  // synchronisation. Because the lock is reentrant, the writing thread may also call
	  // beginReading.
	  writeLock.lock();
	  if (!isOpened())
		  open();
  }
  
  public void endWriting()
  {
	  writeLock.unlock();
  }
  
  protected void lockDatabase()
  {
	  // Takes the same write lock as beginWriting but never opens the database; pair it with
	  // unlockDatabase.
	  writeLock.lock();
  }
  
  protected void unlockDatabase()
  {
	  writeLock.unlock();
  }
  
  public boolean isOpened()
  {
	  return !(adapter==null) && adapter.isOpened();
  }
  
  public void beginTransaction()
  {
	  // Needs an opened adapter; after close() or a failed open, the null adapter makes this throw
	  // NullPointerException.
	  adapter.getOpenedDatabase().beginTransaction();
  }
  
  public void commitTransaction()
  {
	  SQLiteDatabase db = adapter.getOpenedDatabase();
	  // The inTransaction check makes commit do nothing when no transaction is open. Calling
	  // setTransactionSuccessful before endTransaction is what makes Android commit rather than
	  // roll back.
	  if (db.inTransaction())
	  {
		  db.setTransactionSuccessful();
		  db.endTransaction();
	  }
  }
  
  public void rollbackTransaction()
  {
	  SQLiteDatabase db = adapter.getOpenedDatabase();
	  // Ending without setTransactionSuccessful discards the transaction's changes.
	  if (db.inTransaction())
		  db.endTransaction();
  }
  
	public void setSynchronousWrite(boolean enabled)
	{
		// Runs on every open(). OFF lets SQLite skip waiting for data to reach storage, trading
		// durability for speed.
		adapter.getOpenedDatabase().execSQL("PRAGMA synchronous=" + (enabled ? "ON" : "OFF"));
	}

	public void setCacheSize(int size)
	{
		// SQLite reads a positive size as a page count and a negative one as kibibytes; the
		// setting applies to this connection only.
		adapter.getOpenedDatabase().execSQL("PRAGMA cache_size=" + size);
	}

	public int getCacheSize()
	{
		Cursor cur = adapter.selectRecordsFromDB("PRAGMA cache_size", null);
		cur.moveToFirst();
		int size = -1;
		if (!cur.isAfterLast())
		{
			size = cur.getInt(0);
		}
		cur.close();
		return size;
	}

	/*
	 * Zarządzanie tabelą o strukturze <key, value> przechowywaną wewnątrz bazy danych.
	 */
	public void putSettingsEntry(String key, String value)
	{
		// Counts the rows with this key to choose between insert and update. Example: the first
		// put of "lang" inserts key and value, and a second put updates only the value.
		Cursor cur = adapter.selectRecordsFromDB("SELECT count(*) FROM Settings_key_value WHERE key=?", new String[] { key });
		cur.moveToFirst();
		int count = 0;
		if (!cur.isAfterLast())
			count = cur.getInt(0);
		cur.close();

		ContentValues cv = new ContentValues();
		cv.put("value", value);

		if (count == 0)
		{
			// The key column is set only for an insert; an update finds the row by key and changes
			// only its value.
			cv.put("key", key);
			adapter.insertRecordsInDB("Settings_key_value", null, cv);
		}
		else
			adapter.updateRecordInDB("Settings_key_value", cv, "key=?", new String[] { key });
	}

	/*
	 * Pobranie wartości właściwości z bazy danych.
	 */
	public String getSettingsEntry(String key)
	{
		Cursor cur = adapter.selectRecordsFromDB("SELECT value FROM Settings_key_value WHERE key=?", new String[] { key });
		cur.moveToFirst();
		// A missing key yields "" rather than null, and upgradeDbVersion relies on this.
		String ret = "";
		if (!cur.isAfterLast())
		{
			ret = cur.getString(0);
		}
		cur.close();
		return ret;
	}

	/*
	 * Usuwa wpis o podanym kluczu
	 */
	public void removeSettingsEntry(String key)
	{
		// Removing a key that is absent changes nothing, and getSettingsEntry then returns "" for
		// it.
		adapter.deleteRecordInDB("Settings_key_value", "key=?", new String[] { key });
	}
	  

}
