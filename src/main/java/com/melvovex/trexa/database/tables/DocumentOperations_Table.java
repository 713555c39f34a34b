/*
 * Maps DocumentOperations objects to and from the `DocumentOperations` SQLite table. Static
 * properties name the eight columns for queries. The query strings and binders all follow the
 * order _id, _documentId, serverId, type, date, otherData, hasError, errorDetails, and
 * loadFromCursor reverses the binding. Two fields need conversion: type is stored as its enum
 * constant name in a TEXT column, and date passes through the Date converter taken from the
 * database holder at construction and is stored as an INTEGER. _id is auto-incremented: inserts
 * omit it, updateAutoIncrement writes the assigned id back, and update, delete and exists pick
 * rows by it.
 */
package com.melvovex.trexa.database.tables;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.sql.language.property.WrapperProperty;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;
import com.melvovex.trexa.common.constant.DocOperationType;

import java.util.Date;

public final class DocumentOperations_Table extends ModelAdapter<DocumentOperations> {
  public static final Property<Long> _id = new Property<Long>(DocumentOperations.class,
      "_id");

  public static final Property<Long> _documentId = new Property<Long>(DocumentOperations.class,
      "_documentId");

  public static final Property<Long> serverId = new Property<Long>(DocumentOperations.class,
      "serverId");

  /**
   * Holds the enum in its String column form; the binders convert with name() and loadFromCursor
   * converts back with valueOf.
   */
  public static final WrapperProperty<String,DocOperationType> type = new WrapperProperty<String,DocOperationType>(DocumentOperations.class,
      "type");

  /**
   * The converter is fetched through the adapter registered for the model class, so queries on
   * this property use the same DateConverter instance as the binders.
   */
  public static final TypeConvertedProperty<Long,
      java.util.Date> date = new TypeConvertedProperty<Long, java.util.Date>(DocumentOperations.class, 
      "date", true, 
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
          // The cast needs FlowManager to return this table class as the instance adapter; any
          // other adapter throws ClassCastException.
          return ((DocumentOperations_Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
        }
      });

  public static final Property<String> otherData = new Property<String>(DocumentOperations.class,
      "otherData");

  public static final Property<Boolean> hasError = new Property<Boolean>(DocumentOperations.class,
      "hasError");

  public static final Property<String> errorDetails = new Property<String>(DocumentOperations.class,
      "errorDetails");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_id,_documentId,serverId,type,date,otherData,hasError,errorDetails};

  /**
   * Set once in the constructor and shared by every binder and by loadFromCursor, so stored and
   * loaded dates go through the same conversion.
   */
  private final DateConverter global_typeConverterDateConverter;

  public DocumentOperations_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The cast assumes the holder's converter for Date is a DateConverter; any other type throws
    // ClassCastException here, at construction.
    global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DocumentOperations> getModelClass() {
    return DocumentOperations.class;
  }

  @Override
  public final DocumentOperations newInstance() {
    return new DocumentOperations();
  }

  @Override
  public final Property getProperty(String name) {
    // Unquoted names are wrapped in backticks first, so "date" and "`date`" both return the date
    // property; unknown names throw IllegalArgumentException.
    String $name = QueryBuilder.quoteIfNeeded(name);
    switch($name) {
      case "`_id`": {
        return _id;
      }
      case "`_documentId`": {
        return _documentId;
      }
      case "`serverId`": {
        return serverId;
      }
      case "`type`": {
        return type;
      }
      case "`date`": {
        return date;
      }
      case "`otherData`": {
        return otherData;
      }
      case "`hasError`": {
        return hasError;
      }
      case "`errorDetails`": {
        return errorDetails;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(DocumentOperations model, Number id) {
    // Called after an insert that left out _id, to copy the key the database assigned into the
    // model.
    model.set_id(id.longValue());
  }

  @Override
  public final Number getAutoIncrementingId(DocumentOperations model) {
    return model.get_id();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_id";
  }

  @Override
  public final String getCreationQuery() {
    // type is TEXT holding the enum name, date is an INTEGER from the converter, and hasError is 1
    // or 0.
    return "CREATE TABLE IF NOT EXISTS `DocumentOperations`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `_documentId` INTEGER, `serverId` INTEGER, `type` TEXT, `date` INTEGER, `otherData` TEXT, `hasError` INTEGER, `errorDetails` TEXT)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `DocumentOperations`(`_id`,`_documentId`,`serverId`,`type`,`date`,`otherData`,`hasError`,`errorDetails`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`DocumentOperations`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Nine placeholders: eight for the SET list and the ninth for the WHERE id.
    return "UPDATE `DocumentOperations` SET `_id`=?,`_documentId`=?,`serverId`=?,`type`=?,`date`=?,`otherData`=?,`hasError`=?,`errorDetails`=? WHERE `_id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    // _id is omitted so SQLite assigns it; bindToInsertStatement fills these seven placeholders.
    return "INSERT INTO `DocumentOperations`(`_documentId`,`serverId`,`type`,`date`,`otherData`,`hasError`,`errorDetails`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `DocumentOperations` WHERE `_id`=?";
  }

  @Override
  public final ModelSaver<DocumentOperations> createSingleModelSaver() {
    return new AutoIncrementModelSaver<DocumentOperations>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, DocumentOperations model) {
    values.put("`_documentId`", model.get_documentId());
    values.put("`serverId`", model.getServerId());
    // A null type or date is stored as SQL NULL rather than calling name() or the converter on
    // null.
    values.put("`type`", model.getType() != null ? model.getType().name() : null);
    values.put("`date`", model.getDate() != null ? global_typeConverterDateConverter.getDBValue(model.getDate()) : null);
    values.put("`otherData`", model.getOtherData());
    // hasError is stored as 1 or 0 because SQLite has no boolean type.
    values.put("`hasError`", model.isHasError() ? 1 : 0);
    values.put("`errorDetails`", model.getErrorDetails());
  }

  @Override
  public final void bindToContentValues(ContentValues values, DocumentOperations model) {
    values.put("`_id`", model.get_id());
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement sqLiteStatement,
      DocumentOperations model, int start) {
    // With start 0 these fill the insert query's seven placeholders. With start 1 from
    // bindToStatement, _documentId goes to 2, type to 4, date to 5 and errorDetails to 8, after
    // _id at 1.
    sqLiteStatement.bindLong(1 + start, model.get_documentId());
    sqLiteStatement.bindLong(2 + start, model.getServerId());
    sqLiteStatement.bindStringOrNull(3 + start, model.getType() != null ? model.getType().name() : null);
    // bindNumberOrNull binds the converter's Long, or NULL when the date is unset.
    sqLiteStatement.bindNumberOrNull(4 + start, model.getDate() != null ? global_typeConverterDateConverter.getDBValue(model.getDate()) : null);
    sqLiteStatement.bindStringOrNull(5 + start, model.getOtherData());
    sqLiteStatement.bindLong(6 + start, model.isHasError() ? 1L : 0L);
    sqLiteStatement.bindStringOrNull(7 + start, model.getErrorDetails());
  }

  @Override
  public final void bindToStatement(DatabaseStatement sqLiteStatement, DocumentOperations model) {
    sqLiteStatement.bindLong(1, model.get_id());
    bindToInsertStatement(sqLiteStatement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement,
      DocumentOperations model) {
    // _id is bound here into the SET list and again into the WHERE clause at position 9.
    sqLiteStatement.bindLong(1, model.get_id());
    sqLiteStatement.bindLong(2, model.get_documentId());
    sqLiteStatement.bindLong(3, model.getServerId());
    sqLiteStatement.bindStringOrNull(4, model.getType() != null ? model.getType().name() : null);
    sqLiteStatement.bindNumberOrNull(5, model.getDate() != null ? global_typeConverterDateConverter.getDBValue(model.getDate()) : null);
    sqLiteStatement.bindStringOrNull(6, model.getOtherData());
    sqLiteStatement.bindLong(7, model.isHasError() ? 1L : 0L);
    sqLiteStatement.bindStringOrNull(8, model.getErrorDetails());
    sqLiteStatement.bindLong(9, model.get_id());
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement,
      DocumentOperations model) {
    sqLiteStatement.bindLong(1, model.get_id());
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, DocumentOperations model) {
    model.set_id(cursor.getLongOrDefault("_id"));
    model.set_documentId(cursor.getLongOrDefault("_documentId"));
    model.setServerId(cursor.getLongOrDefault("serverId"));
    // An index of -1 means the cursor has no type column, handled like a SQL NULL.
    int index_type = cursor.getColumnIndex("type");
    if(index_type != -1 && !cursor.isNull(index_type)) {
      // A stored name that matches no DocOperationType constant makes valueOf throw. The exception
      // is caught and the type is left null, so the rest of the row still loads.
      try 
        {model.setType(DocOperationType.valueOf(cursor.getString(index_type)));} catch(IllegalArgumentException i) 
        {
          model.setType(null);
        }
    } else  {
      model.setType(null);
    }
    int index_date = cursor.getColumnIndex("date");
    // A missing column or SQL NULL passes null to the converter instead of reading a long, so the
    // converter decides the model value.
    if(index_date != -1 && !cursor.isNull(index_date)) {
      model.setDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_date)));
    } else  {
      model.setDate(global_typeConverterDateConverter.getModelValue(null));
    }
    model.setOtherData(cursor.getStringOrDefault("otherData"));
    int index_hasError = cursor.getColumnIndex("hasError");
    // A missing or NULL hasError column reads as false.
    if(index_hasError != -1 && !cursor.isNull(index_hasError)) {
      model.setHasError(cursor.getBoolean(index_hasError));
    } else  {
      model.setHasError(false);
    }
    model.setErrorDetails(cursor.getStringOrDefault("errorDetails"));
  }

  @Override
  public final boolean exists(DocumentOperations model, DatabaseWrapper wrapper) {
    long id = model.get_id();
    // Ids of 0 or below return false without a query, which covers unsaved models and the results
    // of getCopy.
    return id > 0 && SQLite.selectCountOf()
      .from(DocumentOperations.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(DocumentOperations model) {
    OperatorGroup clause  = OperatorGroup.clause();
    // Only _id identifies a row, so the clause is the single test `_id` = model id.
    clause.and(_id.eq(model.get_id()));
    return clause;
  }
}
