/*
 * Maps DocumentData objects to and from the `DocumentData` SQLite table for DBFlow's ModelAdapter
 * machinery. The static Property fields name each column for building queries, and getProperty
 * resolves a column name back to one of them. The query strings, the binders and loadFromCursor
 * all share one column order: _id, _documentId, attachment, fieldName, fieldValue, fieldType,
 * location. The _id column is auto-incremented: inserts leave it out, the saver passes the new row
 * id back through updateAutoIncrement, and updates, deletes and exists all pick rows by that id. A
 * column added later has to be kept in step across the property array, every query string and
 * every binder.
 */
package com.melvovex.trexa.database.tables;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

public final class DocumentData_Table extends ModelAdapter<DocumentData> {
  public static final Property<Long> _id = new Property<Long>(DocumentData.class,
      "_id");

  public static final Property<Long> _documentId = new Property<Long>(DocumentData.class,
      "_documentId");

  public static final Property<Boolean> attachment = new Property<Boolean>(DocumentData.class,
      "attachment");

  public static final Property<String> fieldName = new Property<String>(DocumentData.class,
      "fieldName");

  public static final Property<String> fieldValue = new Property<String>(DocumentData.class,
      "fieldValue");

  public static final Property<String> fieldType = new Property<String>(DocumentData.class,
      "fieldType");

  public static final Property<String> location = new Property<String>(DocumentData.class,
      "location");

  /**
   * Same order as the columns in getCreationQuery; getAllColumnProperties returns this very array,
   * so every caller shares one instance.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_id,_documentId,attachment,fieldName,fieldValue,fieldType,location};

  public DocumentData_Table(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<DocumentData> getModelClass() {
    return DocumentData.class;
  }

  @Override
  public final DocumentData newInstance() {
    return new DocumentData();
  }

  @Override
  public final Property getProperty(String name) {
    // The name is wrapped in backticks when not already quoted, so "fieldName" and "`fieldName`"
    // both reach the same case; a name outside the seven columns throws IllegalArgumentException.
    String $name = QueryBuilder.quoteIfNeeded(name);
    switch($name) {
      case "`_id`": {
        return _id;
      }
      case "`_documentId`": {
        return _documentId;
      }
      case "`attachment`": {
        return attachment;
      }
      case "`fieldName`": {
        return fieldName;
      }
      case "`fieldValue`": {
        return fieldValue;
      }
      case "`fieldType`": {
        return fieldType;
      }
      case "`location`": {
        return location;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(DocumentData model, Number id) {
    // Stores the row id the database assigned after an insert that omitted _id, so later updates
    // and deletes target that row.
    model.set_id(id.longValue());
  }

  @Override
  public final Number getAutoIncrementingId(DocumentData model) {
    return model.get_id();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_id";
  }

  @Override
  public final String getCreationQuery() {
    // attachment is an INTEGER holding 1 or 0, since SQLite has no boolean type; IF NOT EXISTS
    // lets this run against a database that already has the table.
    return "CREATE TABLE IF NOT EXISTS `DocumentData`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `_documentId` INTEGER, `attachment` INTEGER, `fieldName` TEXT, `fieldValue` TEXT, `fieldType` TEXT, `location` TEXT)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Unlike getInsertStatementQuery this also lists _id, giving seven placeholders that
    // bindToStatement fills.
    return "INSERT INTO `DocumentData`(`_id`,`_documentId`,`attachment`,`fieldName`,`fieldValue`,`fieldType`,`location`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`DocumentData`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Eight placeholders: seven for the SET list and the last for the WHERE id, which is why
    // bindToUpdateStatement binds the id twice.
    return "UPDATE `DocumentData` SET `_id`=?,`_documentId`=?,`attachment`=?,`fieldName`=?,`fieldValue`=?,`fieldType`=?,`location`=? WHERE `_id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    // _id is left out so SQLite picks the next id; bindToInsertStatement fills these six
    // placeholders.
    return "INSERT INTO `DocumentData`(`_documentId`,`attachment`,`fieldName`,`fieldValue`,`fieldType`,`location`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `DocumentData` WHERE `_id`=?";
  }

  @Override
  public final ModelSaver<DocumentData> createSingleModelSaver() {
    return new AutoIncrementModelSaver<DocumentData>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DocumentData model) {
    // Keys carry the same backtick quoting as the column names in the query strings; _id is not
    // put here, so an insert from these values lets the database assign it.
    values.put("`_documentId`", model.get_documentId());
    // attachment becomes 1 or 0 to match the INTEGER column; loadFromCursor turns it back into a
    // boolean.
    values.put("`attachment`", model.isAttachment() ? 1 : 0);
    values.put("`fieldName`", model.getFieldName());
    values.put("`fieldValue`", model.getFieldValue());
    values.put("`fieldType`", model.getFieldType());
    values.put("`location`", model.getLocation());
  }

  @Override
  public final void bindToContentValues(ContentValues values, DocumentData model) {
    // Puts _id ahead of the insert columns, giving a full row that includes the key.
    values.put("`_id`", model.get_id());
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, DocumentData model,
      int start) {
    // Positions are shifted by start. With start 0 they fill the six placeholders of the insert
    // query. With start 1 (from bindToStatement), _documentId lands at 2 and location at 7, after
    // _id at 1.
    sqLiteStatement.bindLong(1 + start, model.get_documentId());
    sqLiteStatement.bindLong(2 + start, model.isAttachment() ? 1L : 0L);
    sqLiteStatement.bindStringOrNull(3 + start, model.getFieldName());
    sqLiteStatement.bindStringOrNull(4 + start, model.getFieldValue());
    sqLiteStatement.bindStringOrNull(5 + start, model.getFieldType());
    sqLiteStatement.bindStringOrNull(6 + start, model.getLocation());
  }

  @Override
  public final void bindToStatement(DatabaseStatement sqLiteStatement, DocumentData model) {
    // Binds _id to the first placeholder of the compiled statement and shifts the other six up by
    // one.
    sqLiteStatement.bindLong(1, model.get_id());
    bindToInsertStatement(sqLiteStatement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, DocumentData model) {
    // This bind sets _id in the SET list; position 8 binds it again for the WHERE clause.
    sqLiteStatement.bindLong(1, model.get_id());
    sqLiteStatement.bindLong(2, model.get_documentId());
    sqLiteStatement.bindLong(3, model.isAttachment() ? 1L : 0L);
    sqLiteStatement.bindStringOrNull(4, model.getFieldName());
    sqLiteStatement.bindStringOrNull(5, model.getFieldValue());
    sqLiteStatement.bindStringOrNull(6, model.getFieldType());
    sqLiteStatement.bindStringOrNull(7, model.getLocation());
    sqLiteStatement.bindLong(8, model.get_id());
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, DocumentData model) {
    sqLiteStatement.bindLong(1, model.get_id());
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, DocumentData model) {
    // getLongOrDefault and getStringOrDefault fall back to their default value when the column is
    // missing or null, so a cursor holding only some columns still loads.
    model.set_id(cursor.getLongOrDefault("_id"));
    model.set_documentId(cursor.getLongOrDefault("_documentId"));
    // The index is -1 when the cursor lacks the column; both that and a SQL NULL leave attachment
    // false.
    int index_attachment = cursor.getColumnIndex("attachment");
    if(index_attachment != -1 && !cursor.isNull(index_attachment)) {
      model.setAttachment(cursor.getBoolean(index_attachment));
    } else  {
      model.setAttachment(false);
    }
    model.setFieldName(cursor.getStringOrDefault("fieldName"));
    model.setFieldValue(cursor.getStringOrDefault("fieldValue"));
    model.setFieldType(cursor.getStringOrDefault("fieldType"));
    model.setLocation(cursor.getStringOrDefault("location"));
  }

  @Override
  public final boolean exists(DocumentData model, DatabaseWrapper wrapper) {
    long id = model.get_id();
    // An id of 0 or below means the model was never inserted, so the && skips the count query;
    // otherwise it checks for a row matching getPrimaryConditionClause.
    return id > 0 && SQLite.selectCountOf()
      .from(DocumentData.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(DocumentData model) {
    OperatorGroup clause  = OperatorGroup.clause();
    // Only _id identifies a row, so the clause is the single test `_id` = model id.
    clause.and(_id.eq(model.get_id()));
    return clause;
  }
}
