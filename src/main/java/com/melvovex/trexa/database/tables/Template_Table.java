/*
 * Maps the Template model to a SQLite table named Template through the DBFlow ModelAdapter
 * contract, covering reads, inserts, updates, deletes and existence checks. Column properties
 * declared at the top are used for query building, and ALL_COLUMN_PROPERTIES lists them in table
 * column order. The bind methods copy model fields into ContentValues or into positional statement
 * parameters; their positions must line up with the placeholder order in the query strings at the
 * bottom. loadFromCursor does the reverse. Dates pass through one shared DateConverter, which the
 * constructor takes from the database holder, and booleans are stored as 1 or 0.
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
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.Date;

/**
 * Model adapter for {@link Template}.
 */
@SuppressWarnings({"unused", "deprecation", "ALL"})
public final class Template_Table extends ModelAdapter<Template> {


    // Primary key column; the auto-increment hooks, the primary condition clause and the update
    // and delete WHERE parameters all read or write it through get_id and set_id.
    public static final Property<Long> _id = new Property<Long>(Template.class, "_id");

    public static final Property<Long> serverId = new Property<Long>(Template.class, "serverId");

    public static final Property<String> name = new Property<String>(Template.class, "name");

    // Date column stored as an INTEGER; the anonymous getter fetches the converter only when the
    // property needs it, by asking FlowManager for this table's adapter instance.
    public static final TypeConvertedProperty<Long, Date> updatedDate = new TypeConvertedProperty<Long, Date>(Template.class, "updatedDate", true, new TypeConvertedProperty.TypeConverterGetter() {
        @Override
         public TypeConverter getTypeConverter(Class<?> modelClass) {
            // The cast holds because FlowManager returns the adapter registered for Template,
            // which is this class, so all three date properties share the adapter's single
            // converter field.
            return ((Template_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
        }
    });

    // Boolean columns such as this one are written as 1 or 0 and read back through
    // cursor.getBoolean.
    public static final Property<Boolean> isDeleted = new Property<Boolean>(Template.class, "isDeleted");

    public static final Property<String> templateFile = new Property<String>(Template.class, "templateFile");

    public static final Property<String> templatePDFFile = new Property<String>(Template.class, "templatePDFFile");

    public static final Property<String> pdfThumbPath = new Property<String>(Template.class, "pdfThumbPath");

    public static final Property<String> dataSourceDir = new Property<String>(Template.class, "dataSourceDir");

    public static final Property<Boolean> isFilesDownloaded = new Property<Boolean>(Template.class, "isFilesDownloaded");

    public static final Property<Boolean> isTemplateDeleted = new Property<Boolean>(Template.class, "isTemplateDeleted");

    public static final TypeConvertedProperty<Long, Date> createdDate = new TypeConvertedProperty<Long, Date>(Template.class, "createdDate", true, new TypeConvertedProperty.TypeConverterGetter() {
        @Override
         public TypeConverter getTypeConverter(Class<?> modelClass) {
            return ((Template_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
        }
    });

    public static final TypeConvertedProperty<Long, Date> lastAccessDate = new TypeConvertedProperty<Long, Date>(Template.class, "lastAccessDate", true, new TypeConvertedProperty.TypeConverterGetter() {
        @Override
         public TypeConverter getTypeConverter(Class<?> modelClass) {
            return ((Template_Table) FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
        }
    });

    public static final Property<Long> userId = new Property<Long>(Template.class, "userId");

    public static final Property<String> publicLink = new Property<String>(Template.class, "publicLink");

    public static final Property<Long> publicLinkId = new Property<Long>(Template.class, "publicLinkId");

    public static final Property<Long> approvalFlowId = new Property<Long>(Template.class, "approvalFlowId");

    public static final Property<Boolean> isAssignedToMe = new Property<Boolean>(Template.class, "isAssignedToMe");

    public static final Property<Boolean> canDeleteDuringApprovalProcess = new Property<Boolean>(Template.class, "canDeleteDuringApprovalProcess");

    public static final Property<Boolean> canEditDuringApprovalProcess = new Property<Boolean>(Template.class, "canEditDuringApprovalProcess");

    // Single converter shared by every date read and write in this adapter; the instance field is
    // final, so it is set once and kept for the adapter's life.
    private final DateConverter global_typeConverterDateConverter;

    public Template_Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
        // The cast requires that the converter the holder has registered for Date is a
        // DateConverter.
        global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
    }

    @Override
    public final Class<Template> getModelClass() {
        return Template.class;
    }

    @Override
    public final String getTableName() {
        // Backticks quote the identifier so the name is treated as a table name in every query
        // built from it.
        return "`Template`";
    }


    @Override
    public final Template newInstance() {
        return new Template();
    }

    @Override
    public final Property getProperty(String columnName) {
        // Wrapping the name in backticks when needed lets both name and `name` reach the same case
        // below, since every case label is quoted.
        columnName = QueryBuilder.quoteIfNeeded(columnName);
        switch (columnName) {
            case "`_id`": {
                return _id;
            }
            case "`serverId`": {
                return serverId;
            }
            case "`name`": {
                return name;
            }
            case "`updatedDate`": {
                return updatedDate;
            }
            case "`isDeleted`": {
                return isDeleted;
            }
            case "`templateFile`": {
                return templateFile;
            }
            case "`templatePDFFile`": {
                return templatePDFFile;
            }
            case "`pdfThumbPath`": {
                return pdfThumbPath;
            }
            case "`dataSourceDir`": {
                return dataSourceDir;
            }
            case "`isFilesDownloaded`": {
                return isFilesDownloaded;
            }
            case "`isTemplateDeleted`": {
                return isTemplateDeleted;
            }
            case "`createdDate`": {
                return createdDate;
            }
            case "`lastAccessDate`": {
                return lastAccessDate;
            }
            case "`userId`": {
                return userId;
            }
            case "`publicLink`": {
                return publicLink;
            }
            case "`publicLinkId`": {
                return publicLinkId;
            }
            case "`approvalFlowId`": {
                return approvalFlowId;
            }
            case "`isAssignedToMe`": {
                return isAssignedToMe;
            }
            case "`canDeleteDuringApprovalProcess`": {
                return canDeleteDuringApprovalProcess;
            }
            case "`canEditDuringApprovalProcess`": {
                return canEditDuringApprovalProcess;
            }
            default:
                // Any name not in the table, including one from another model's table, ends here
                // rather than returning null.
                throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
        }
    }

    @Override
    public final void updateAutoIncrement(Template model, Number id) {
        // id is a Number of unknown width, so longValue normalizes it before storing it in the
        // model's long id.
        model.set_id(id.longValue());
    }

    @Override
    public final Number getAutoIncrementingId(Template model) {
        return model.get_id();
    }

    @Override
    public final String getAutoIncrementingColumnName() {
        // Returned without backticks, unlike the names used by getProperty and the ContentValues
        // keys.
        return "_id";
    }

    @Override
    public final ModelSaver<Template> createSingleModelSaver() {
        // The auto-increment saver lets SQLite assign _id on insert and then feeds the new row id
        // back through updateAutoIncrement.
        return new AutoIncrementModelSaver<>();
    }

    // Order matches the column order in getCreationQuery; code that relies on the array position
    // of a column depends on this order staying in step with the table.
    public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_id,
            serverId, name, updatedDate, isDeleted, templateFile, templatePDFFile, pdfThumbPath,
            dataSourceDir, isFilesDownloaded, isTemplateDeleted, createdDate, lastAccessDate,
            userId, publicLink, publicLinkId, approvalFlowId, isAssignedToMe,
            canDeleteDuringApprovalProcess, canEditDuringApprovalProcess};

    @Override
    public final IProperty[] getAllColumnProperties() {
        return ALL_COLUMN_PROPERTIES;
    }

    // Fills every column except _id, so an insert from these values lets SQLite pick the key;
    // bindToContentValues adds _id on top when a full row is needed.
    @Override
    public final void bindToInsertValues(ContentValues values, Template model) {
        values.put("`serverId`", model.getServerId());
        values.put("`name`", model.getName());
        // A null date is stored as SQL NULL instead of being passed to the converter; a set date
        // becomes the converter's Long value.
        values.put("`updatedDate`", model.getUpdatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getUpdatedDate()) : null);
        // Booleans become 1 or 0; for example isDeleted true is stored as 1.
        values.put("`isDeleted`", model.isDeleted() ? 1 : 0);
        values.put("`templateFile`", model.getTemplateFile());
        values.put("`templatePDFFile`", model.getTemplatePDFFile());
        values.put("`pdfThumbPath`", model.getPdfThumbPath());
        values.put("`dataSourceDir`", model.getDataSourceDir());
        values.put("`isFilesDownloaded`", model.isFilesDownloaded() ? 1 : 0);
        values.put("`isTemplateDeleted`", model.isTemplateDeleted() ? 1 : 0);
        values.put("`createdDate`", model.getCreatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedDate()) : null);
        values.put("`lastAccessDate`", model.getLastAccessDate() != null ? global_typeConverterDateConverter.getDBValue(model.getLastAccessDate()) : null);
        values.put("`userId`", model.getUserId());
        values.put("`publicLink`", model.getPublicLink());
        values.put("`publicLinkId`", model.getPublicLinkId());
        values.put("`approvalFlowId`", model.getApprovalFlowId());
        values.put("`isAssignedToMe`", model.isAssignedToMe() ? 1 : 0);
        values.put("`canDeleteDuringApprovalProcess`", model.isCanDeleteDuringApprovalProcess() ? 1 : 0);
        values.put("`canEditDuringApprovalProcess`", model.isCanEditDuringApprovalProcess() ? 1 : 0);
    }

    @Override
    public final void bindToContentValues(ContentValues values, Template model) {
        // _id is put first and the remaining columns come from bindToInsertValues, so the two
        // methods together cover all twenty columns.
        values.put("`_id`", model.get_id());
        bindToInsertValues(values, model);
    }

    // Binds the nineteen non-key columns at positions start+1 through start+19, matching the
    // placeholders of getInsertStatementQuery when start is 0. For example, with start 1, serverId
    // lands at 2 and canEditDuringApprovalProcess at 20.
    @Override
    public final void bindToInsertStatement(DatabaseStatement statement, Template model, int start) {
        statement.bindLong(1 + start, model.getServerId());
        statement.bindStringOrNull(2 + start, model.getName());
        // bindNumberOrNull binds SQL NULL when the date is missing, so the column keeps NULL
        // instead of a number.
        statement.bindNumberOrNull(3 + start, model.getUpdatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getUpdatedDate()) : null);
        statement.bindLong(4 + start, model.isDeleted() ? 1L : 0L);
        statement.bindStringOrNull(5 + start, model.getTemplateFile());
        statement.bindStringOrNull(6 + start, model.getTemplatePDFFile());
        statement.bindStringOrNull(7 + start, model.getPdfThumbPath());
        statement.bindStringOrNull(8 + start, model.getDataSourceDir());
        statement.bindLong(9 + start, model.isFilesDownloaded() ? 1L : 0L);
        statement.bindLong(10 + start, model.isTemplateDeleted() ? 1L : 0L);
        statement.bindNumberOrNull(11 + start, model.getCreatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedDate()) : null);
        statement.bindNumberOrNull(12 + start, model.getLastAccessDate() != null ? global_typeConverterDateConverter.getDBValue(model.getLastAccessDate()) : null);
        // The Long-valued columns here use bindLong, with no null branch, unlike the date and
        // string columns.
        statement.bindLong(13 + start, model.getUserId());
        statement.bindStringOrNull(14 + start, model.getPublicLink());
        statement.bindLong(15 + start, model.getPublicLinkId());
        statement.bindLong(16 + start, model.getApprovalFlowId());
        statement.bindLong(17 + start, model.isAssignedToMe() ? 1L : 0L);
        statement.bindLong(18 + start, model.isCanDeleteDuringApprovalProcess() ? 1L : 0L);
        statement.bindLong(19 + start, model.isCanEditDuringApprovalProcess() ? 1L : 0L);
    }

    // Used with getCompiledStatementQuery, which lists _id first and has twenty placeholders.
    @Override
    public final void bindToStatement(DatabaseStatement statement, Template model) {
        // _id takes position 1, and the call below passes start 1 so the other columns shift to
        // positions 2 through 20 without overlap.
        statement.bindLong(1, model.get_id());
        bindToInsertStatement(statement, model, 1);
    }

    // Parameter order mirrors getUpdateStatementQuery: twenty SET values in column order, then the
    // key for the WHERE clause.
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, Template model) {
        // _id is also written into the SET list, so the row keeps the same key it is matched on.
        statement.bindLong(1, model.get_id());
        statement.bindLong(2, model.getServerId());
        statement.bindStringOrNull(3, model.getName());
        statement.bindNumberOrNull(4, model.getUpdatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getUpdatedDate()) : null);
        statement.bindLong(5, model.isDeleted() ? 1L : 0L);
        statement.bindStringOrNull(6, model.getTemplateFile());
        statement.bindStringOrNull(7, model.getTemplatePDFFile());
        statement.bindStringOrNull(8, model.getPdfThumbPath());
        statement.bindStringOrNull(9, model.getDataSourceDir());
        statement.bindLong(10, model.isFilesDownloaded() ? 1L : 0L);
        statement.bindLong(11, model.isTemplateDeleted() ? 1L : 0L);
        statement.bindNumberOrNull(12, model.getCreatedDate() != null ? global_typeConverterDateConverter.getDBValue(model.getCreatedDate()) : null);
        statement.bindNumberOrNull(13, model.getLastAccessDate() != null ? global_typeConverterDateConverter.getDBValue(model.getLastAccessDate()) : null);
        statement.bindLong(14, model.getUserId());
        statement.bindStringOrNull(15, model.getPublicLink());
        statement.bindLong(16, model.getPublicLinkId());
        statement.bindLong(17, model.getApprovalFlowId());
        statement.bindLong(18, model.isAssignedToMe() ? 1L : 0L);
        statement.bindLong(19, model.isCanDeleteDuringApprovalProcess() ? 1L : 0L);
        statement.bindLong(20, model.isCanEditDuringApprovalProcess() ? 1L : 0L);
        // Position 21 is the WHERE `_id`=? parameter; leaving it unbound or binding a different id
        // would update another row or no row at all.
        statement.bindLong(21, model.get_id());
    }

    @Override
    public final void bindToDeleteStatement(DatabaseStatement statement, Template model) {
        // Only the key is needed, filling the single placeholder in getDeleteStatementQuery.
        statement.bindLong(1, model.get_id());
    }

    // Each column is looked up by name, so the cursor may hold its columns in any order or only
    // some of them.
    @Override
    public final void loadFromCursor(FlowCursor cursor, Template model) {
        // Plain long and string columns use the cursor's OrDefault getters, which return a default
        // value when the column is missing or NULL.
        model.set_id(cursor.getLongOrDefault("_id"));
        model.setServerId(cursor.getLongOrDefault("serverId"));
        model.setName(cursor.getStringOrDefault("name"));
        // An index of -1 means the query did not return this column; that case and a NULL value
        // both take the else branch.
        int index_updatedDate = cursor.getColumnIndex("updatedDate");
        if (index_updatedDate != -1 && !cursor.isNull(index_updatedDate)) {
            model.setUpdatedDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_updatedDate)));
        } else {
            // A missing or NULL date is passed to the converter as null rather than read with
            // getLong, which would not show NULL.
            model.setUpdatedDate(global_typeConverterDateConverter.getModelValue(null));
        }
        // Same missing-or-NULL check as the dates; both cases fall back to false, so a row without
        // this column loads as not deleted.
        int index_isDeleted = cursor.getColumnIndex("isDeleted");
        if (index_isDeleted != -1 && !cursor.isNull(index_isDeleted)) {
            model.setDeleted(cursor.getBoolean(index_isDeleted));
        } else {
            model.setDeleted(false);
        }
        // String columns reuse the OrDefault pattern, so an absent path column leaves the model
        // with the cursor's default instead of throwing.
        model.setTemplateFile(cursor.getStringOrDefault("templateFile"));
        model.setTemplatePDFFile(cursor.getStringOrDefault("templatePDFFile"));
        model.setPdfThumbPath(cursor.getStringOrDefault("pdfThumbPath"));
        model.setDataSourceDir(cursor.getStringOrDefault("dataSourceDir"));
        int index_isFilesDownloaded = cursor.getColumnIndex("isFilesDownloaded");
        if (index_isFilesDownloaded != -1 && !cursor.isNull(index_isFilesDownloaded)) {
            model.setFilesDownloaded(cursor.getBoolean(index_isFilesDownloaded));
        } else {
            model.setFilesDownloaded(false);
        }
        int index_isTemplateDeleted = cursor.getColumnIndex("isTemplateDeleted");
        if (index_isTemplateDeleted != -1 && !cursor.isNull(index_isTemplateDeleted)) {
            model.setTemplateDeleted(cursor.getBoolean(index_isTemplateDeleted));
        } else {
            model.setTemplateDeleted(false);
        }
        // createdDate and lastAccessDate follow the updatedDate pattern with the same shared
        // converter.
        int index_createdDate = cursor.getColumnIndex("createdDate");
        if (index_createdDate != -1 && !cursor.isNull(index_createdDate)) {
            model.setCreatedDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_createdDate)));
        } else {
            model.setCreatedDate(global_typeConverterDateConverter.getModelValue(null));
        }
        int index_lastAccessDate = cursor.getColumnIndex("lastAccessDate");
        if (index_lastAccessDate != -1 && !cursor.isNull(index_lastAccessDate)) {
            model.setLastAccessDate(global_typeConverterDateConverter.getModelValue(cursor.getLong(index_lastAccessDate)));
        } else {
            model.setLastAccessDate(global_typeConverterDateConverter.getModelValue(null));
        }
        // userId, publicLinkId and approvalFlowId read through getLongOrDefault, so a missing
        // column yields the default long rather than an exception.
        model.setUserId(cursor.getLongOrDefault("userId"));
        model.setPublicLink(cursor.getStringOrDefault("publicLink"));
        model.setPublicLinkId(cursor.getLongOrDefault("publicLinkId"));
        model.setApprovalFlowId(cursor.getLongOrDefault("approvalFlowId"));
        // The three flag columns below use the same rule as isDeleted: missing or NULL becomes
        // false.
        int index_isAssignedToMe = cursor.getColumnIndex("isAssignedToMe");
        if (index_isAssignedToMe != -1 && !cursor.isNull(index_isAssignedToMe)) {
            model.setAssignedToMe(cursor.getBoolean(index_isAssignedToMe));
        } else {
            model.setAssignedToMe(false);
        }
        int index_canDeleteDuringApprovalProcess = cursor.getColumnIndex("canDeleteDuringApprovalProcess");
        if (index_canDeleteDuringApprovalProcess != -1 && !cursor.isNull(index_canDeleteDuringApprovalProcess)) {
            model.setCanDeleteDuringApprovalProcess(cursor.getBoolean(index_canDeleteDuringApprovalProcess));
        } else {
            model.setCanDeleteDuringApprovalProcess(false);
        }
        int index_canEditDuringApprovalProcess = cursor.getColumnIndex("canEditDuringApprovalProcess");
        if (index_canEditDuringApprovalProcess != -1 && !cursor.isNull(index_canEditDuringApprovalProcess)) {
            model.setCanEditDuringApprovalProcess(cursor.getBoolean(index_canEditDuringApprovalProcess));
        } else {
            model.setCanEditDuringApprovalProcess(false);
        }
    }

    // The id check short-circuits, so a model whose _id is still 0, for example one that has never
    // been inserted, returns false without running a count query.
    @Override
    public final boolean exists(Template model, DatabaseWrapper wrapper) {
        // Runs a SELECT COUNT restricted by getPrimaryConditionClause on the given wrapper, so a
        // positive id with no matching row still returns false.
        return model.get_id() > 0 && SQLite.selectCountOf()
                .from(Template.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }

    // The match is by _id alone; exists builds its WHERE from this clause, and the update and
    // delete queries also match on _id.
    @Override
    public final OperatorGroup getPrimaryConditionClause(Template model) {
        // A fresh group is built on every call, so a clause returned to one caller is not shared
        // with another.
        OperatorGroup clause = OperatorGroup.clause();
        clause.and(_id.eq(model.get_id()));
        return clause;
    }

    @Override
    public final String getCreationQuery() {
        // IF NOT EXISTS makes creation a no-op when the table is already there; dates and booleans
        // are INTEGER columns, matching how the bind methods store them.
        return "CREATE TABLE IF NOT EXISTS `Template`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `serverId` INTEGER, `name` TEXT, `updatedDate` INTEGER, `isDeleted` INTEGER, `templateFile` TEXT, `templatePDFFile` TEXT, `pdfThumbPath` TEXT, `dataSourceDir` TEXT, `isFilesDownloaded` INTEGER, `isTemplateDeleted` INTEGER, `createdDate` INTEGER, `lastAccessDate` INTEGER, `userId` INTEGER, `publicLink` TEXT, `publicLinkId` INTEGER, `approvalFlowId` INTEGER, `isAssignedToMe` INTEGER, `canDeleteDuringApprovalProcess` INTEGER, `canEditDuringApprovalProcess` INTEGER)";
    }

    // Leaves out _id so SQLite assigns it; nineteen placeholders pair with bindToInsertStatement
    // at start 0.
    @Override
    public final String getInsertStatementQuery() {
        // Column order here must match the positions in bindToInsertStatement; reordering one
        // without the other writes values into the wrong columns.
        return "INSERT INTO `Template`(`serverId`,`name`,`updatedDate`,`isDeleted`,`templateFile`,`templatePDFFile`,`pdfThumbPath`,`dataSourceDir`,`isFilesDownloaded`,`isTemplateDeleted`,`createdDate`,`lastAccessDate`,`userId`,`publicLink`,`publicLinkId`,`approvalFlowId`,`isAssignedToMe`,`canDeleteDuringApprovalProcess`,`canEditDuringApprovalProcess`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    // Lists _id first with twenty placeholders, which pairs with bindToStatement's layout of the
    // key at 1 and the rest at 2 through 20.
    @Override
    public final String getCompiledStatementQuery() {
        return "INSERT INTO `Template`(`_id`,`serverId`,`name`,`updatedDate`,`isDeleted`,`templateFile`,`templatePDFFile`,`pdfThumbPath`,`dataSourceDir`,`isFilesDownloaded`,`isTemplateDeleted`,`createdDate`,`lastAccessDate`,`userId`,`publicLink`,`publicLinkId`,`approvalFlowId`,`isAssignedToMe`,`canDeleteDuringApprovalProcess`,`canEditDuringApprovalProcess`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    // Pairs with bindToUpdateStatement's twenty-one parameters, the last one being the key that
    // selects the row.
    @Override
    public final String getUpdateStatementQuery() {
        // Every column is rewritten on update, so any field left unset in the model overwrites the
        // stored value with its current model value.
        return "UPDATE `Template` SET `_id`=?,`serverId`=?,`name`=?,`updatedDate`=?,`isDeleted`=?,`templateFile`=?,`templatePDFFile`=?,`pdfThumbPath`=?,`dataSourceDir`=?,`isFilesDownloaded`=?,`isTemplateDeleted`=?,`createdDate`=?,`lastAccessDate`=?,`userId`=?,`publicLink`=?,`publicLinkId`=?,`approvalFlowId`=?,`isAssignedToMe`=?,`canDeleteDuringApprovalProcess`=?,`canEditDuringApprovalProcess`=? WHERE `_id`=?";
    }

    // The single placeholder is filled by bindToDeleteStatement with the model's _id.
    @Override
    public final String getDeleteStatementQuery() {
        // Removes at most one row because _id is the primary key.
        return "DELETE FROM `Template` WHERE `_id`=?";
    }
}
