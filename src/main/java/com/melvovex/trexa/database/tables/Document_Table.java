/*
 * Maps Document objects to and from the SQLite table `Document` for the DBFlow library, which
 * calls this adapter when it saves, updates, deletes, checks or loads a row. Static Property
 * fields name each of the 28 columns for query building. The bind methods copy a Document's fields
 * into ContentValues or into prepared statements whose placeholders follow the column order of the
 * SQL strings near the end, and loadFromCursor copies a row back. Enums are stored by name,
 * booleans as 1 or 0, and the three Date fields as Long through one DateConverter that the
 * constructor takes from the database holder. _id is the autoincrementing primary key that the
 * delete, update and exists paths all match on.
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
import com.melvovex.trexa.common.constant.ApprovalStatus;
import com.melvovex.trexa.common.constant.DocumentModes;

import java.util.Date;

/**
 * Column order is shared by ALL_COLUMN_PROPERTIES, the bind methods and the SQL strings, and every
 * change must keep it: adding or moving a column means updating all of them together, or
 * placeholders will receive the wrong values.
 */
public final class Document_Table extends ModelAdapter<Document> {
  /**
   * Property objects only name a column of Document for building queries and hold no row data; _id
   * is the primary key.
   */
  public static final Property<Long> _id = new Property<Long>(Document.class, "_id");

  public static final Property<Long> serverId = new Property<Long>(Document.class, "serverId");

  /**
   * uniqueId is the one column the creation query marks NOT NULL.
   */
  public static final Property<String> uniqueId = new Property<String>(Document.class, "uniqueId");

  public static final Property<String> name = new Property<String>(Document.class, "name");

  public static final Property<Long> templateServerId = new Property<Long>(Document.class, "templateServerId");

  public static final Property<String> templateName = new Property<String>(Document.class, "templateName");

  /**
   * WrapperProperty pairs the enum type the model sees with the String actually stored, because
   * DocumentModes values are written by name().
   */
  public static final WrapperProperty<String, DocumentModes> documentModes = new WrapperProperty<String, DocumentModes>(Document.class, "documentModes");

  /**
   * Boolean columns are declared INTEGER in the creation query and hold 1 or 0, as the bind
   * methods write them.
   */
  public static final Property<Boolean> isSubmitted = new Property<Boolean>(Document.class, "isSubmitted");

  public static final Property<String> submissionDetail = new Property<String>(Document.class, "submissionDetail");

  public static final Property<Boolean> isInTrash = new Property<Boolean>(Document.class, "isInTrash");

  public static final Property<Boolean> isDeletedForeEver = new Property<Boolean>(Document.class, "isDeletedForeEver");

  public static final Property<Boolean> isSharedByMe = new Property<Boolean>(Document.class, "isSharedByMe");

  public static final Property<Boolean> isSharedWithMe = new Property<Boolean>(Document.class, "isSharedWithMe");

  public static final Property<Boolean> isReceived = new Property<Boolean>(Document.class, "isReceived");

  public static final Property<Boolean> isForApproval = new Property<Boolean>(Document.class, "isForApproval");

  /**
   * Stored as the ApprovalStatus constant's name; an unknown name read back becomes null rather
   * than an error.
   */
  public static final WrapperProperty<String, ApprovalStatus> approvalStatus = new WrapperProperty<String, ApprovalStatus>(Document.class, "approvalStatus");

  public static final Property<Long> approvalFlowId = new Property<Long>(Document.class, "approvalFlowId");

  public static final Property<Long> ownerId = new Property<Long>(Document.class, "ownerId");

  public static final Property<Boolean> isValid = new Property<Boolean>(Document.class, "isValid");

  public static final Property<Long> timeSpent = new Property<Long>(Document.class, "timeSpent");

  public static final Property<Integer> currentPageNum = new Property<Integer>(Document.class, "currentPageNum");

  public static final Property<Long> userId = new Property<Long>(Document.class, "userId");

  /**
   * A static field cannot reach the instance converter directly, so the getter looks it up through
   * FlowManager each time it is needed; this only works once FlowManager holds a Document_Table
   * adapter for Document.
   */
  public static final TypeConvertedProperty<Long, Date> updatedDate = new TypeConvertedProperty<Long, Date>(Document.class, "updatedDate", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        // The cast expects FlowManager to return this adapter for Document; the private converter
        // field is reachable because the anonymous class sits inside Document_Table.
        return ((Document_Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  /**
   * Same lazy lookup as updatedDate, sharing the one DateConverter.
   */
  public static final TypeConvertedProperty<Long, Date> lastContentUpdatedDate = new TypeConvertedProperty<Long, Date>(Document.class, "lastContentUpdatedDate", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        return ((Document_Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  /**
   * Same lazy lookup as updatedDate, sharing the one DateConverter.
   */
  public static final TypeConvertedProperty<Long, Date> createdDate = new TypeConvertedProperty<Long, Date>(Document.class, "createdDate", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        return ((Document_Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<String> sharePermission = new Property<String>(Document.class, "sharePermission");

  public static final Property<String> jsonOtherData = new Property<String>(Document.class, "jsonOtherData");

  public static final Property<Boolean> isFilesDownloaded = new Property<Boolean>(Document.class, "isFilesDownloaded");

  /**
   * Order matches the column list of getCompiledStatementQuery, from _id through
   * isFilesDownloaded, 28 entries in all.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_id,serverId,uniqueId,name,templateServerId,templateName,documentModes,isSubmitted,submissionDetail,isInTrash,isDeletedForeEver,isSharedByMe,isSharedWithMe,isReceived,isForApproval,approvalStatus,approvalFlowId,ownerId,isValid,timeSpent,currentPageNum,userId,updatedDate,lastContentUpdatedDate,createdDate,sharePermission,jsonOtherData,isFilesDownloaded};

  /**
   * Set once in the constructor and used by all three date columns, both for writing (getDBValue)
   * and for reading (getModelValue).
   */
  private final DateConverter global_typeConverterDateConverter;

  public Document_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // Requires the converter the holder registers for Date to be a DateConverter, or this cast
    // throws ClassCastException while the adapter is built.
    global_typeConverterDateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<Document> getModelClass() {
    return Document.class;
  }

  @Override
  public final String getTableName() {
    // Returned already wrapped in backticks, matching the quoting in the SQL strings below.
    return "`Document`";
  }

  @Override
  public final Document newInstance() {
    // Gives DBFlow a blank Document that loadFromCursor then fills.
    return new Document();
  }

  @Override
  public final Property getProperty(String columnName) {
    // quoteIfNeeded adds backticks only when they are missing, so both name and `name` reach the
    // case "`name`"; matching is case-sensitive, so Name falls through to the default.
    switch (QueryBuilder.quoteIfNeeded(columnName)) {
      case "`_id`": {
        return _id;
      }
      case "`serverId`": {
        return serverId;
      }
      case "`uniqueId`": {
        return uniqueId;
      }
      case "`name`": {
        return name;
      }
      case "`templateServerId`": {
        return templateServerId;
      }
      case "`templateName`": {
        return templateName;
      }
      case "`documentModes`": {
        return documentModes;
      }
      case "`isSubmitted`": {
        return isSubmitted;
      }
      case "`submissionDetail`": {
        return submissionDetail;
      }
      case "`isInTrash`": {
        return isInTrash;
      }
      case "`isDeletedForeEver`": {
        return isDeletedForeEver;
      }
      case "`isSharedByMe`": {
        return isSharedByMe;
      }
      case "`isSharedWithMe`": {
        return isSharedWithMe;
      }
      case "`isReceived`": {
        return isReceived;
      }
      case "`isForApproval`": {
        return isForApproval;
      }
      case "`approvalStatus`": {
        return approvalStatus;
      }
      case "`approvalFlowId`": {
        return approvalFlowId;
      }
      case "`ownerId`": {
        return ownerId;
      }
      case "`isValid`": {
        return isValid;
      }
      case "`timeSpent`": {
        return timeSpent;
      }
      case "`currentPageNum`": {
        return currentPageNum;
      }
      case "`userId`": {
        return userId;
      }
      case "`updatedDate`": {
        return updatedDate;
      }
      case "`lastContentUpdatedDate`": {
        return lastContentUpdatedDate;
      }
      case "`createdDate`": {
        return createdDate;
      }
      case "`sharePermission`": {
        return sharePermission;
      }
      case "`jsonOtherData`": {
        return jsonOtherData;
      }
      case "`isFilesDownloaded`": {
        return isFilesDownloaded;
      }
      default: {
        // Any name that is not one of the 28 columns ends here with an IllegalArgumentException
        // instead of a null return.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(Document model, Number id) {
    // Receives the row id SQLite assigned after an insert so the in-memory Document learns its
    // key; longValue() narrows any Number subtype to the long the setter takes.
    model.set_id(id.longValue());
  }

  @Override
  public final Number getAutoIncrementingId(Document model) {
    // Returns the current _id boxed as a Number for the saver.
    return model.get_id();
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    // Unquoted here, unlike the column names used in ContentValues and in the SQL strings.
    return "_id";
  }

  @Override
  public final ModelSaver<Document> createSingleModelSaver() {
    // AutoIncrementModelSaver writes the generated key back through updateAutoIncrement after an
    // insert.
    return new AutoIncrementModelSaver<Document>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, Document model) {
    // _id is left out so SQLite's AUTOINCREMENT can assign it; bindToContentValues adds it when
    // the key is wanted.
    contentValues.put("`serverId`", model.getServerId());
    contentValues.put("`uniqueId`", model.getUniqueId());
    contentValues.put("`name`", model.getName());
    contentValues.put("`templateServerId`", model.getTemplateServerId());
    contentValues.put("`templateName`", model.getTemplateName());
    // Enums go in as their constant name, or SQL NULL when unset; loadFromCursor reverses this
    // with valueOf.
    contentValues.put("`documentModes`", model.getDocumentModes() != null ? model.getDocumentModes().name() : null);
    // Each boolean becomes 1 or 0; a submitted document, for example, puts isSubmitted = 1.
    contentValues.put("`isSubmitted`", model.isSubmitted() ? 1 : 0);
    contentValues.put("`submissionDetail`", model.getSubmissionDetail());
    contentValues.put("`isInTrash`", model.isInTrash() ? 1 : 0);
    contentValues.put("`isDeletedForeEver`", model.isDeletedForeEver() ? 1 : 0);
    contentValues.put("`isSharedByMe`", model.isSharedByMe() ? 1 : 0);
    contentValues.put("`isSharedWithMe`", model.isSharedWithMe() ? 1 : 0);
    contentValues.put("`isReceived`", model.isReceived() ? 1 : 0);
    contentValues.put("`isForApproval`", model.isForApproval() ? 1 : 0);
    contentValues.put("`approvalStatus`", model.getApprovalStatus() != null ? model.getApprovalStatus().name() : null);
    contentValues.put("`approvalFlowId`", model.getApprovalFlowId());
    contentValues.put("`ownerId`", model.getOwnerId());
    contentValues.put("`isValid`", model.isValid() ? 1 : 0);
    contentValues.put("`timeSpent`", model.getTimeSpent());
    contentValues.put("`currentPageNum`", model.getCurrentPageNum());
    contentValues.put("`userId`", model.getUserId());
    // Dates become the Long that the DateConverter produces; a null Date stays NULL and is never
    // passed to the converter.
    contentValues.put("`updatedDate`", model.getUpdatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getUpdatedDate()) : null);
    contentValues.put("`lastContentUpdatedDate`", model.getLastContentUpdatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getLastContentUpdatedDate()) : null);
    contentValues.put("`createdDate`", model.getCreatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedDate()) : null);
    contentValues.put("`sharePermission`", model.getSharePermission());
    contentValues.put("`jsonOtherData`", model.getJsonOtherData());
    contentValues.put("`isFilesDownloaded`", model.isFilesDownloaded() ? 1 : 0);
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, Document model) {
    // Puts _id first and then reuses bindToInsertValues for the other 27 columns, so the two
    // methods cannot drift apart on those columns.
    contentValues.put("`_id`", model.get_id());
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Document model, int start) {
    // Placeholder positions are 1-based and offset by start: with start 0 they fill the 27
    // placeholders of getInsertStatementQuery, serverId at 1 and isFilesDownloaded at 27; with
    // start 1 everything shifts one place, leaving position 1 for _id.
    statement.bindLong(1 + start, model.getServerId());
    statement.bindStringOrNull(2 + start, model.getUniqueId());
    statement.bindStringOrNull(3 + start, model.getName());
    statement.bindLong(4 + start, model.getTemplateServerId());
    statement.bindStringOrNull(5 + start, model.getTemplateName());
    // bindStringOrNull binds SQL NULL for a null String, which keeps an unset enum NULL in the
    // row.
    statement.bindStringOrNull(6 + start, model.getDocumentModes() != null ? model.getDocumentModes().name() : null);
    statement.bindLong(7 + start, model.isSubmitted() ? 1L : 0L);
    statement.bindStringOrNull(8 + start, model.getSubmissionDetail());
    statement.bindLong(9 + start, model.isInTrash() ? 1L : 0L);
    statement.bindLong(10 + start, model.isDeletedForeEver() ? 1L : 0L);
    statement.bindLong(11 + start, model.isSharedByMe() ? 1L : 0L);
    statement.bindLong(12 + start, model.isSharedWithMe() ? 1L : 0L);
    statement.bindLong(13 + start, model.isReceived() ? 1L : 0L);
    statement.bindLong(14 + start, model.isForApproval() ? 1L : 0L);
    statement.bindStringOrNull(15 + start, model.getApprovalStatus() != null ? model.getApprovalStatus().name() : null);
    statement.bindLong(16 + start, model.getApprovalFlowId());
    statement.bindLong(17 + start, model.getOwnerId());
    statement.bindLong(18 + start, model.isValid() ? 1L : 0L);
    statement.bindLong(19 + start, model.getTimeSpent());
    statement.bindLong(20 + start, model.getCurrentPageNum());
    statement.bindLong(21 + start, model.getUserId());
    // bindNumberOrNull lets a missing date bind as NULL, which plain bindLong could not do.
    statement.bindNumberOrNull(22 + start, model.getUpdatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getUpdatedDate()) : null);
    statement.bindNumberOrNull(23 + start, model.getLastContentUpdatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getLastContentUpdatedDate()) : null);
    statement.bindNumberOrNull(24 + start, model.getCreatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedDate()) : null);
    statement.bindStringOrNull(25 + start, model.getSharePermission());
    statement.bindStringOrNull(26 + start, model.getJsonOtherData());
    statement.bindLong(27 + start, model.isFilesDownloaded() ? 1L : 0L);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Document model) {
    // Fills the 28 placeholders of getCompiledStatementQuery: _id at 1, then bindToInsertStatement
    // with start 1 puts serverId at 2 and isFilesDownloaded at 27 + 1 = 28.
    statement.bindLong(1 , model.get_id());
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Document model) {
    // Positions 1 to 28 fill the SET list of getUpdateStatementQuery in column order, _id
    // included, so the row's key is rewritten with its own value.
    statement.bindLong(1 , model.get_id());
    statement.bindLong(2 , model.getServerId());
    statement.bindStringOrNull(3 , model.getUniqueId());
    statement.bindStringOrNull(4 , model.getName());
    statement.bindLong(5 , model.getTemplateServerId());
    statement.bindStringOrNull(6 , model.getTemplateName());
    statement.bindStringOrNull(7 , model.getDocumentModes() != null ? model.getDocumentModes().name() : null);
    statement.bindLong(8 , model.isSubmitted() ? 1L : 0L);
    statement.bindStringOrNull(9 , model.getSubmissionDetail());
    statement.bindLong(10 , model.isInTrash() ? 1L : 0L);
    statement.bindLong(11 , model.isDeletedForeEver() ? 1L : 0L);
    statement.bindLong(12 , model.isSharedByMe() ? 1L : 0L);
    statement.bindLong(13 , model.isSharedWithMe() ? 1L : 0L);
    statement.bindLong(14 , model.isReceived() ? 1L : 0L);
    statement.bindLong(15 , model.isForApproval() ? 1L : 0L);
    statement.bindStringOrNull(16 , model.getApprovalStatus() != null ? model.getApprovalStatus().name() : null);
    statement.bindLong(17 , model.getApprovalFlowId());
    statement.bindLong(18 , model.getOwnerId());
    statement.bindLong(19 , model.isValid() ? 1L : 0L);
    statement.bindLong(20 , model.getTimeSpent());
    statement.bindLong(21 , model.getCurrentPageNum());
    statement.bindLong(22 , model.getUserId());
    statement.bindNumberOrNull(23 , model.getUpdatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getUpdatedDate()) : null);
    statement.bindNumberOrNull(24 , model.getLastContentUpdatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getLastContentUpdatedDate()) : null);
    statement.bindNumberOrNull(25 , model.getCreatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedDate()) : null);
    statement.bindStringOrNull(26 , model.getSharePermission());
    statement.bindStringOrNull(27 , model.getJsonOtherData());
    statement.bindLong(28 , model.isFilesDownloaded() ? 1L : 0L);
    // Position 29 is the WHERE `_id`=? placeholder, so the update touches only the row whose key
    // matches the model's current _id.
    statement.bindLong(29 , model.get_id());
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Document model) {
    // The key is the only placeholder in getDeleteStatementQuery.
    statement.bindLong(1 , model.get_id());
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Document model) {
    // The OrDefault getters look a column up by name and fall back to the cursor's default when
    // the column is missing from the projection or holds NULL, so a partial select still loads
    // without throwing.
    model.set_id(cursor.getLongOrDefault("_id"));
    model.setServerId(cursor.getLongOrDefault("serverId"));
    model.setUniqueId(cursor.getStringOrDefault("uniqueId"));
    model.setName(cursor.getStringOrDefault("name"));
    model.setTemplateServerId(cursor.getLongOrDefault("templateServerId"));
    model.setTemplateName(cursor.getStringOrDefault("templateName"));
    // getColumnIndex returns -1 when the query did not select this column; that case and a NULL
    // value both leave the enum null.
    int index_documentModes = cursor.getColumnIndex("documentModes");
    if (index_documentModes != -1 && !cursor.isNull(index_documentModes)) {
      try {
        // valueOf needs the exact constant name written by bindToInsertValues, including case.
        model.setDocumentModes(DocumentModes.valueOf(cursor.getString(index_documentModes)));
      } catch (IllegalArgumentException i) {
        // A stored name that matches no DocumentModes constant makes valueOf throw; the exception
        // is caught here and the field is set to null, so one bad row does not abort the load.
        model.setDocumentModes(null);
      }
    } else {
      model.setDocumentModes(null);
    }
    // Booleans get the same missing-or-NULL check and default to false; getBoolean reads the
    // stored 1 or 0.
    int index_isSubmitted = cursor.getColumnIndex("isSubmitted");
    if (index_isSubmitted != -1 && !cursor.isNull(index_isSubmitted)) {
      model.setSubmitted(cursor.getBoolean(index_isSubmitted));
    } else {
      model.setSubmitted(false);
    }
    model.setSubmissionDetail(cursor.getStringOrDefault("submissionDetail"));
    int index_isInTrash = cursor.getColumnIndex("isInTrash");
    if (index_isInTrash != -1 && !cursor.isNull(index_isInTrash)) {
      model.setInTrash(cursor.getBoolean(index_isInTrash));
    } else {
      model.setInTrash(false);
    }
    int index_isDeletedForeEver = cursor.getColumnIndex("isDeletedForeEver");
    if (index_isDeletedForeEver != -1 && !cursor.isNull(index_isDeletedForeEver)) {
      model.setDeletedForeEver(cursor.getBoolean(index_isDeletedForeEver));
    } else {
      model.setDeletedForeEver(false);
    }
    int index_isSharedByMe = cursor.getColumnIndex("isSharedByMe");
    if (index_isSharedByMe != -1 && !cursor.isNull(index_isSharedByMe)) {
      model.setSharedByMe(cursor.getBoolean(index_isSharedByMe));
    } else {
      model.setSharedByMe(false);
    }
    int index_isSharedWithMe = cursor.getColumnIndex("isSharedWithMe");
    if (index_isSharedWithMe != -1 && !cursor.isNull(index_isSharedWithMe)) {
      model.setSharedWithMe(cursor.getBoolean(index_isSharedWithMe));
    } else {
      model.setSharedWithMe(false);
    }
    int index_isReceived = cursor.getColumnIndex("isReceived");
    if (index_isReceived != -1 && !cursor.isNull(index_isReceived)) {
      model.setReceived(cursor.getBoolean(index_isReceived));
    } else {
      model.setReceived(false);
    }
    int index_isForApproval = cursor.getColumnIndex("isForApproval");
    if (index_isForApproval != -1 && !cursor.isNull(index_isForApproval)) {
      model.setForApproval(cursor.getBoolean(index_isForApproval));
    } else {
      model.setForApproval(false);
    }
    int index_approvalStatus = cursor.getColumnIndex("approvalStatus");
    if (index_approvalStatus != -1 && !cursor.isNull(index_approvalStatus)) {
      try {
        // Same by-name decoding as documentModes, giving null for a NULL, absent or unknown value.
        model.setApprovalStatus(ApprovalStatus.valueOf(cursor.getString(index_approvalStatus)));
      } catch (IllegalArgumentException i) {
        model.setApprovalStatus(null);
      }
    } else {
      model.setApprovalStatus(null);
    }
    // Long and int columns use the OrDefault getters, so a NULL id or page number loads as the
    // cursor's default instead of failing.
    model.setApprovalFlowId(cursor.getLongOrDefault("approvalFlowId"));
    model.setOwnerId(cursor.getLongOrDefault("ownerId"));
    int index_isValid = cursor.getColumnIndex("isValid");
    if (index_isValid != -1 && !cursor.isNull(index_isValid)) {
      model.setValid(cursor.getBoolean(index_isValid));
    } else {
      model.setValid(false);
    }
    model.setTimeSpent(cursor.getLongOrDefault("timeSpent"));
    model.setCurrentPageNum(cursor.getIntOrDefault("currentPageNum"));
    model.setUserId(cursor.getLongOrDefault("userId"));
    int index_updatedDate = cursor.getColumnIndex("updatedDate");
    if (index_updatedDate != -1 && !cursor.isNull(index_updatedDate)) {
      // The stored Long is turned back into a Date by the same converter that wrote it.
      model.setUpdatedDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_updatedDate)));
    } else {
      // A missing or NULL column still goes through the converter, with null as its input, instead
      // of setting the field directly.
      model.setUpdatedDate(global_typeConverterDateConverter.getModelValue(null));
    }
    int index_lastContentUpdatedDate = cursor.getColumnIndex("lastContentUpdatedDate");
    if (index_lastContentUpdatedDate != -1 && !cursor.isNull(index_lastContentUpdatedDate)) {
      model.setLastContentUpdatedDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_lastContentUpdatedDate)));
    } else {
      model.setLastContentUpdatedDate(global_typeConverterDateConverter.getModelValue(null));
    }
    int index_createdDate = cursor.getColumnIndex("createdDate");
    if (index_createdDate != -1 && !cursor.isNull(index_createdDate)) {
      model.setCreatedDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_createdDate)));
    } else {
      model.setCreatedDate(global_typeConverterDateConverter.getModelValue(null));
    }
    model.setSharePermission(cursor.getStringOrDefault("sharePermission"));
    model.setJsonOtherData(cursor.getStringOrDefault("jsonOtherData"));
    int index_isFilesDownloaded = cursor.getColumnIndex("isFilesDownloaded");
    if (index_isFilesDownloaded != -1 && !cursor.isNull(index_isFilesDownloaded)) {
      model.setFilesDownloaded(cursor.getBoolean(index_isFilesDownloaded));
    } else {
      model.setFilesDownloaded(false);
    }
  }

  @Override
  public final boolean exists(Document model, DatabaseWrapper wrapper) {
    // A model whose _id is 0 or negative is reported absent without a query; otherwise a COUNT
    // query filtered by getPrimaryConditionClause reports whether a matching row exists.
    return model.get_id() > 0 && SQLite.selectCountOf()
    .from(Document.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Document model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The primary key is _id alone, so the clause is the single condition `_id` equal to the
    // model's id, which exists relies on.
    clause.and(_id.eq(model.get_id()));
    return clause;
  }

  @Override
  public final String getInsertStatementQuery() {
    // 27 columns and 27 placeholders, with _id omitted so SQLite picks the next key;
    // bindToInsertStatement with start 0 fills them.
    return "INSERT INTO `Document`(`serverId`,`uniqueId`,`name`,`templateServerId`,`templateName`,`documentModes`,`isSubmitted`,`submissionDetail`,`isInTrash`,`isDeletedForeEver`,`isSharedByMe`,`isSharedWithMe`,`isReceived`,`isForApproval`,`approvalStatus`,`approvalFlowId`,`ownerId`,`isValid`,`timeSpent`,`currentPageNum`,`userId`,`updatedDate`,`lastContentUpdatedDate`,`createdDate`,`sharePermission`,`jsonOtherData`,`isFilesDownloaded`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // The insert query plus a leading _id, giving 28 placeholders for bindToStatement; this is the
    // form that writes a key value given by the model.
    return "INSERT INTO `Document`(`_id`,`serverId`,`uniqueId`,`name`,`templateServerId`,`templateName`,`documentModes`,`isSubmitted`,`submissionDetail`,`isInTrash`,`isDeletedForeEver`,`isSharedByMe`,`isSharedWithMe`,`isReceived`,`isForApproval`,`approvalStatus`,`approvalFlowId`,`ownerId`,`isValid`,`timeSpent`,`currentPageNum`,`userId`,`updatedDate`,`lastContentUpdatedDate`,`createdDate`,`sharePermission`,`jsonOtherData`,`isFilesDownloaded`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // 28 SET placeholders plus one WHERE placeholder, 29 in total, all bound by
    // bindToUpdateStatement.
    return "UPDATE `Document` SET `_id`=?,`serverId`=?,`uniqueId`=?,`name`=?,`templateServerId`=?,`templateName`=?,`documentModes`=?,`isSubmitted`=?,`submissionDetail`=?,`isInTrash`=?,`isDeletedForeEver`=?,`isSharedByMe`=?,`isSharedWithMe`=?,`isReceived`=?,`isForApproval`=?,`approvalStatus`=?,`approvalFlowId`=?,`ownerId`=?,`isValid`=?,`timeSpent`=?,`currentPageNum`=?,`userId`=?,`updatedDate`=?,`lastContentUpdatedDate`=?,`createdDate`=?,`sharePermission`=?,`jsonOtherData`=?,`isFilesDownloaded`=? WHERE `_id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    // Bound by bindToDeleteStatement with the model's _id.
    return "DELETE FROM `Document` WHERE `_id`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS makes repeated creation harmless, so edits to this schema leave an existing
    // table unchanged. uniqueId is the only NOT NULL column, and ON CONFLICT FAIL makes a null
    // uniqueId abort the statement; booleans and dates are INTEGER, enums TEXT.
    return "CREATE TABLE IF NOT EXISTS `Document`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `serverId` INTEGER, `uniqueId` TEXT NOT NULL ON CONFLICT FAIL, `name` TEXT, `templateServerId` INTEGER, `templateName` TEXT, `documentModes` TEXT, `isSubmitted` INTEGER, `submissionDetail` TEXT, `isInTrash` INTEGER, `isDeletedForeEver` INTEGER, `isSharedByMe` INTEGER, `isSharedWithMe` INTEGER, `isReceived` INTEGER, `isForApproval` INTEGER, `approvalStatus` TEXT, `approvalFlowId` INTEGER, `ownerId` INTEGER, `isValid` INTEGER, `timeSpent` INTEGER, `currentPageNum` INTEGER, `userId` INTEGER, `updatedDate` INTEGER, `lastContentUpdatedDate` INTEGER, `createdDate` INTEGER, `sharePermission` TEXT, `jsonOtherData` TEXT, `isFilesDownloaded` INTEGER)";
  }
}
