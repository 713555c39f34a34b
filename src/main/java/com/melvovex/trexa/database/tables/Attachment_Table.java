/*
 * DBFlow model adapter between Attachment objects and the Attachment SQLite table. It declares one
 * Property per column for building queries, binds model fields to insert, update and delete
 * statements, and loads rows back from cursors. _id is an autoincrement primary key, so the plain
 * insert leaves it out and the generated id is written back through updateAutoIncrement. The type
 * enum is stored as its name in a TEXT column, and createdDate as an INTEGER through the
 * DateConverter the database holder registers for Date. Parameter order in every bind method must
 * match the column order in the SQL strings at the end of the class.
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

import java.util.Date;

public final class Attachment_Table extends ModelAdapter<Attachment> {
  /**
   * Primary Key
   */
  public static final Property<Long> _id = new Property<Long>(Attachment.class, "_id");

  public static final Property<Long> _documentId = new Property<Long>(Attachment.class, "_documentId");

  public static final Property<String> file_name = new Property<String>(Attachment.class, "file_name");

  public static final Property<String> mimeType = new Property<String>(Attachment.class, "mimeType");

  public static final Property<String> attachment_notes = new Property<String>(Attachment.class, "attachment_notes");

  public static final Property<Long> userId = new Property<Long>(Attachment.class, "userId");

  /**
   * A WrapperProperty because the model holds an AttachmentType enum while the column holds that
   * enum's name as TEXT.
   */
  public static final WrapperProperty<String, AttachmentType> type = new WrapperProperty<String, AttachmentType>(Attachment.class, "type");

  /**
   * The model holds a Date and the column holds a Long. A static field cannot reach the adapter's
   * instance converter, so the getter fetches the adapter from FlowManager and takes its
   * DateConverter when the converter is needed.
   */
  public static final TypeConvertedProperty<Long, Date> createdDate = new TypeConvertedProperty<Long, Date>(Attachment.class,
      "createdDate", true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
          Attachment_Table adapter = (Attachment_Table) FlowManager.getInstanceAdapter(modelClass);
          return adapter.global_typeConverterDateConverter;
        }
      });

  /**
   * Same order as the columns in getCompiledStatementQuery; getAllColumnProperties hands out this
   * array itself.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_id,_documentId,file_name,mimeType,attachment_notes,userId,type,createdDate};

  /**
   * Set once in the constructor and used for every createdDate read and write.
   */
  private final DateConverter global_typeConverterDateConverter;

  public Attachment_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The cast requires the holder's converter for Date to be a DateConverter; any other type
    // fails here with a ClassCastException.
    global_typeConverterDateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<Attachment> getModelClass() {
    return Attachment.class;
  }

  @Override
  public final Attachment newInstance() {
    return new Attachment();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Names are wrapped in backticks first, so both mimeType and `mimeType` match the cases below.
    // Any name outside these eight columns throws.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`_id`": {
        return _id;
      }
      case "`_documentId`": {
        return _documentId;
      }
      case "`file_name`": {
        return file_name;
      }
      case "`mimeType`": {
        return mimeType;
      }
      case "`attachment_notes`": {
        return attachment_notes;
      }
      case "`userId`": {
        return userId;
      }
      case "`type`": {
        return type;
      }
      case "`createdDate`": {
        return createdDate;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  /**
   * Receives the row id SQLite generated for an insert and stores it on the model, so later
   * updates and deletes target that row.
   */
  @Override
  public final void updateAutoIncrement(Attachment model, Number id) {
    model.set_id(id.longValue());
  }

  @Override
  public final Number getAutoIncrementingId(Attachment model) {
    return model.get_id();
  }

  /**
   * The autoincrement saver is what lets SQLite assign _id on insert and then report it back
   * through updateAutoIncrement.
   */
  @Override
  public final ModelSaver<Attachment> createSingleModelSaver() {
    return new AutoIncrementModelSaver<Attachment>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * _id is left out so SQLite assigns it. type becomes the enum name and createdDate the
   * converter's number, with null kept as null for both.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, Attachment model) {
    values.put("`_documentId`", model.get_documentId());
    values.put("`file_name`", model.getFile_name());
    values.put("`mimeType`", model.getMimeType());
    values.put("`attachment_notes`", model.getAttachment_notes());
    values.put("`userId`", model.getUserId());
    values.put("`type`", model.getType() != null ? model.getType().name() : null);
    values.put("`createdDate`", model.getCreatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedDate()) : null);
  }

  /**
   * Same values plus _id, for when the key is already known.
   */
  @Override
  public final void bindToContentValues(ContentValues values, Attachment model) {
    values.put("`_id`", model.get_id());
    bindToInsertValues(values, model);
  }

  /**
   * start shifts every index: 0 for getInsertStatementQuery, which has no _id, and 1 when
   * bindToStatement has already put _id at index 1. For example, with start 1 the file_name value
   * goes to index 3, the third placeholder of the compiled query.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, Attachment model, int start) {
    // _documentId and userId are bound with bindLong, so they are always written as numbers and
    // never as NULL.
    sqLiteStatement.bindLong(1 + start, model.get_documentId());
    sqLiteStatement.bindStringOrNull(2 + start, model.getFile_name());
    sqLiteStatement.bindStringOrNull(3 + start, model.getMimeType());
    sqLiteStatement.bindStringOrNull(4 + start, model.getAttachment_notes());
    sqLiteStatement.bindLong(5 + start, model.getUserId());
    sqLiteStatement.bindStringOrNull(6 + start, model.getType() != null ? model.getType().name() : null);
    sqLiteStatement.bindNumberOrNull(7 + start, model.getCreatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedDate()) : null);
  }

  /**
   * Matches getCompiledStatementQuery, whose first column is _id.
   */
  @Override
  public final void bindToStatement(DatabaseStatement sqLiteStatement, Attachment model) {
    sqLiteStatement.bindLong(1, model.get_id());
    bindToInsertStatement(sqLiteStatement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, Attachment model) {
    // Nine parameters: indexes 1 to 8 follow the SET list, and index 9 is the WHERE `_id`, so _id
    // is bound twice.
    sqLiteStatement.bindLong(1, model.get_id());
    sqLiteStatement.bindLong(2, model.get_documentId());
    sqLiteStatement.bindStringOrNull(3, model.getFile_name());
    sqLiteStatement.bindStringOrNull(4, model.getMimeType());
    sqLiteStatement.bindStringOrNull(5, model.getAttachment_notes());
    sqLiteStatement.bindLong(6, model.getUserId());
    sqLiteStatement.bindStringOrNull(7, model.getType() != null ? model.getType().name() : null);
    sqLiteStatement.bindNumberOrNull(8, model.getCreatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedDate()) : null);
    sqLiteStatement.bindLong(9, model.get_id());
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, Attachment model) {
    sqLiteStatement.bindLong(1, model.get_id());
  }

  /**
   * Missing or NULL number and text columns take the cursor's default values. type and createdDate
   * are checked by index first, so an absent column or a NULL value gives null.
   */
  @Override
  public final void loadFromCursor(FlowCursor cursor, Attachment model) {
    model.set_id(cursor.getLongOrDefault("_id"));
    model.set_documentId(cursor.getLongOrDefault("_documentId"));
    model.setFile_name(cursor.getStringOrDefault("file_name"));
    model.setMimeType(cursor.getStringOrDefault("mimeType"));
    model.setAttachment_notes(cursor.getStringOrDefault("attachment_notes"));
    model.setUserId(cursor.getLongOrDefault("userId"));
    int index_Type = cursor.getColumnIndex("type");
    // A stored name that is no longer in AttachmentType makes valueOf throw. The catch turns that
    // into a null type instead of failing the whole load.
    if(index_Type != -1 && !cursor.isNull(index_Type)) {
      // Read out String from SQLite; this should throw error when is not a valid String from enum
      //noinspection TryWithIdenticalCatches
      try {
        model.setType(AttachmentType.valueOf(cursor.getString(index_Type)));
      } catch(IllegalArgumentException e) {
        model.setType(null);
      }
    } else {
      model.setType(null);
    }
    int index_CreatedDate = cursor.getColumnIndex("createdDate");
    if(index_CreatedDate != -1 && !cursor.isNull(index_CreatedDate)) {
      model.setCreatedDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_CreatedDate)));
    } else {
      // The DateConverter maps a null database value to a null Date.
      model.setCreatedDate(global_typeConverterDateConverter.getModelValue(null));
    }
  }

  @Override
  public final boolean exists(Attachment model, DatabaseWrapper wrapper) {
    // A non-positive id counts as not existing without running the count query; otherwise a row
    // with the same _id must be present.
    return model.get_id() > 0 && SQLite.selectCountOf()
    .from(Attachment.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Attachment model) {
    // The key clause is _id alone; exists uses it above.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_id.eq(model.get_id()));
    return clause;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_id";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Includes _id first, to pair with bindToStatement.
    return "INSERT INTO `Attachment`(`_id`,`_documentId`,`file_name`,`mimeType`,`attachment_notes`,`userId`,`type`,`createdDate`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `Attachment`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `_documentId` INTEGER, `file_name` TEXT, `mimeType` TEXT, `attachment_notes` TEXT, `userId` INTEGER, `type` TEXT, `createdDate` INTEGER)";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Attachment` WHERE `_id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Leaves out _id, to pair with bindToInsertStatement at start 0.
    return "INSERT INTO `Attachment`(`_documentId`,`file_name`,`mimeType`,`attachment_notes`,`userId`,`type`,`createdDate`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`Attachment`";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // _id is rewritten with its own bound value, since parameters 1 and 9 carry the same id.
    return "UPDATE `Attachment` SET `_id`=?,`_documentId`=?,`file_name`=?,`mimeType`=?,`attachment_notes`=?,`userId`=?,`type`=?,`createdDate`=? WHERE `_id`=?";
  }
}
