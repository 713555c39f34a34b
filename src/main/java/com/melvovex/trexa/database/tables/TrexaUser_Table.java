/*
 * Maps TrexaUser objects to and from the SQLite table `TrexaUser` for the DBFlow ORM. The static
 * Property constants name each column for building queries. The SQL strings and bind methods must
 * list columns in the same order, because parameters are bound by position. The local key `_id`
 * comes from SQLite AUTOINCREMENT: inserts leave it out and `updateAutoIncrement` writes the new
 * id back into the model. Reads go through `loadFromCursor`, which turns the 0/1 columns back into
 * booleans.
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

/**
 * One adapter serves the whole table; every method takes the model instance to work on as a
 * parameter.
 */
public final class TrexaUser_Table extends ModelAdapter<TrexaUser> {
  /**
   * Primary Key
   */
  public static final Property<Long> _id = new Property<Long>(TrexaUser.class, "_id");

  /**
   * Each Property pairs a column name with TrexaUser and is what typed queries such as
   * `_id.eq(...)` are built from.
   */
  public static final Property<Long> userId = new Property<Long>(TrexaUser.class, "userId");

  public static final Property<String> userName = new Property<String>(TrexaUser.class, "userName");

  public static final Property<String> firstName = new Property<String>(TrexaUser.class, "firstName");

  public static final Property<String> middleName = new Property<String>(TrexaUser.class, "middleName");

  public static final Property<String> lastName = new Property<String>(TrexaUser.class, "lastName");

  public static final Property<String> email = new Property<String>(TrexaUser.class, "email");

  public static final Property<String> language = new Property<String>(TrexaUser.class, "language");

  public static final Property<String> avatarId = new Property<String>(TrexaUser.class, "avatarId");

  public static final Property<String> authorityName = new Property<String>(TrexaUser.class, "authorityName");

  public static final Property<String> serverURL = new Property<String>(TrexaUser.class, "serverURL");

  public static final Property<Boolean> isLoggedIn = new Property<Boolean>(TrexaUser.class, "isLoggedIn");

  public static final Property<Boolean> isToShowTemplateGallery = new Property<Boolean>(TrexaUser.class, "isToShowTemplateGallery");

  public static final Property<Boolean> isToShowPendingSubmitWarning = new Property<Boolean>(TrexaUser.class, "isToShowPendingSubmitWarning");

  public static final Property<String> lastSyncDate = new Property<String>(TrexaUser.class, "lastSyncDate");

  /**
   * Same order as the columns in the creation query.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_id,userId,userName,firstName,middleName,lastName,email,language,avatarId,authorityName,serverURL,isLoggedIn,isToShowTemplateGallery,isToShowPendingSubmitWarning,lastSyncDate};

  public TrexaUser_Table(DatabaseDefinition definition) {
    super(definition);
  }

  @Override
  public final Class<TrexaUser> getModelClass() {
    return TrexaUser.class;
  }

  @Override
  public final TrexaUser newInstance() {
    return new TrexaUser();
  }

  @Override
  public final Property getProperty(String name) {
    // The name is backtick-quoted before matching, so both "email" and "`email`" return the email
    // property. Any name that is not a column of this table throws IllegalArgumentException.
    switch (QueryBuilder.quoteIfNeeded(name)) {
      case "`_id`":
        return _id;
      case "`userId`":
        return userId;
      case "`userName`":
        return userName;
      case "`firstName`":
        return firstName;
      case "`middleName`":
        return middleName;
      case "`lastName`":
        return lastName;
      case "`email`":
        return email;
      case "`language`":
        return language;
      case "`avatarId`":
        return avatarId;
      case "`authorityName`":
        return authorityName;
      case "`serverURL`":
        return serverURL;
      case "`isLoggedIn`":
        return isLoggedIn;
      case "`isToShowTemplateGallery`":
        return isToShowTemplateGallery;
      case "`isToShowPendingSubmitWarning`":
        return isToShowPendingSubmitWarning;
      case "`lastSyncDate`":
        return lastSyncDate;
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(TrexaUser model, Number id) {
    // Receives the row id SQLite assigned on insert and stores it as the model's `_id`, so later
    // updates, deletes and `exists` checks target that row.
    model.set_id(id.longValue());
  }

  @Override
  public final Number getAutoIncrementingId(TrexaUser model) {
    return model.get_id();
  }

  @Override
  public final ModelSaver<TrexaUser> createSingleModelSaver() {
    // This saver pairs with the auto-increment column, so insert, update and delete go through the
    // `_id` methods below.
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_id";
  }

  @Override
  public final String getCreationQuery() {
    // Booleans are stored as INTEGER 0/1. IF NOT EXISTS makes running this again on an existing
    // database harmless.
    return "CREATE TABLE IF NOT EXISTS `TrexaUser`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `userId` INTEGER, `userName` TEXT, `firstName` TEXT, `middleName` TEXT, `lastName` TEXT, `email` TEXT, `language` TEXT, `avatarId` TEXT, `authorityName` TEXT, `serverURL` TEXT, `isLoggedIn` INTEGER, `isToShowTemplateGallery` INTEGER, `isToShowPendingSubmitWarning` INTEGER, `lastSyncDate` TEXT)";
  }

  @Override
  public final String getInsertStatementQuery() {
    // Has 14 placeholders and no `_id`, so SQLite assigns the key. The placeholders line up with
    // `bindToInsertStatement` positions 1 to 14 when start is 0.
    return "INSERT INTO `TrexaUser`(`userId`,`userName`,`firstName`,`middleName`,`lastName`,`email`,`language`,`avatarId`,`authorityName`,`serverURL`,`isLoggedIn`,`isToShowTemplateGallery`,`isToShowPendingSubmitWarning`,`lastSyncDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Has 15 placeholders with `_id` first, filled by `bindToStatement`, which binds the key at 1
    // and the remaining columns at 2 to 15.
    return "INSERT INTO `TrexaUser`(`_id`,`userId`,`userName`,`firstName`,`middleName`,`lastName`,`email`,`language`,`avatarId`,`authorityName`,`serverURL`,`isLoggedIn`,`isToShowTemplateGallery`,`isToShowPendingSubmitWarning`,`lastSyncDate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Has 16 placeholders: 15 SET values and a final WHERE `_id` value.
    return "UPDATE `TrexaUser` SET `_id`=?,`userId`=?,`userName`=?,`firstName`=?,`middleName`=?,`lastName`=?,`email`=?,`language`=?,`avatarId`=?,`authorityName`=?,`serverURL`=?,`isLoggedIn`=?,`isToShowTemplateGallery`=?,`isToShowPendingSubmitWarning`=?,`lastSyncDate`=? WHERE `_id`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `TrexaUser` WHERE `_id`=?";
  }

  @Override
  public final String getTableName() {
    return "`TrexaUser`";
  }

  @Override
  public final void bindToInsertValues(ContentValues values, TrexaUser model) {
    // Converts booleans to 1/0 to match the INTEGER columns; null strings are put as-is.
    values.put("`userId`", model.getUserId());
    values.put("`userName`", model.getUserName());
    values.put("`firstName`", model.getFirstName());
    values.put("`middleName`", model.getMiddleName());
    values.put("`lastName`", model.getLastName());
    values.put("`email`", model.getEmail());
    values.put("`language`", model.getLanguage());
    values.put("`avatarId`", model.getAvatarId());
    values.put("`authorityName`", model.getAuthorityName());
    values.put("`serverURL`", model.getServerURL());
    values.put("`isLoggedIn`", model.isLoggedIn() ? 1 : 0);
    values.put("`isToShowTemplateGallery`", model.isToShowTemplateGallery() ? 1 : 0);
    values.put("`isToShowPendingSubmitWarning`", model.isToShowPendingSubmitWarning() ? 1 : 0);
    values.put("`lastSyncDate`", model.getLastSyncDate());
  }

  @Override
  public final void bindToContentValues(ContentValues values, TrexaUser model) {
    // Adds `_id` first and then reuses the insert mapping, so the two cannot drift apart.
    values.put("`_id`", model.get_id());
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, TrexaUser model, int start) {
    // Positions are offset by start. With start 1 (from `bindToStatement`), userId lands at 2 and
    // lastSyncDate at 15.
    statement.bindLong(1 + start, model.getUserId());
    statement.bindStringOrNull(2 + start, model.getUserName());
    statement.bindStringOrNull(3 + start, model.getFirstName());
    statement.bindStringOrNull(4 + start, model.getMiddleName());
    statement.bindStringOrNull(5 + start, model.getLastName());
    statement.bindStringOrNull(6 + start, model.getEmail());
    statement.bindStringOrNull(7 + start, model.getLanguage());
    statement.bindStringOrNull(8 + start, model.getAvatarId());
    statement.bindStringOrNull(9 + start, model.getAuthorityName());
    statement.bindStringOrNull(10 + start, model.getServerURL());
    statement.bindLong(11 + start, model.isLoggedIn() ? 1 : 0);
    statement.bindLong(12 + start, model.isToShowTemplateGallery() ? 1 : 0);
    statement.bindLong(13 + start, model.isToShowPendingSubmitWarning() ? 1 : 0);
    statement.bindStringOrNull(14 + start, model.getLastSyncDate());
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, TrexaUser model) {
    // Binds the key at 1, then passes offset 1 so the other 14 columns fill positions 2 to 15 of
    // the compiled query.
    statement.bindLong(1 , model.get_id());
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, TrexaUser model) {
    // `_id` is bound both as the first SET value and as the WHERE value at 16, both from the same
    // model value. An update therefore rewrites the row with its own key and never moves it.
    statement.bindLong(1, model.get_id());
    statement.bindLong(2, model.getUserId());
    statement.bindStringOrNull(3, model.getUserName());
    statement.bindStringOrNull(4, model.getFirstName());
    statement.bindStringOrNull(5, model.getMiddleName());
    statement.bindStringOrNull(6, model.getLastName());
    statement.bindStringOrNull(7, model.getEmail());
    statement.bindStringOrNull(8, model.getLanguage());
    statement.bindStringOrNull(9, model.getAvatarId());
    statement.bindStringOrNull(10, model.getAuthorityName());
    statement.bindStringOrNull(11, model.getServerURL());
    statement.bindLong(12, model.isLoggedIn() ? 1 : 0);
    statement.bindLong(13, model.isToShowTemplateGallery() ? 1 : 0);
    statement.bindLong(14, model.isToShowPendingSubmitWarning() ? 1 : 0);
    statement.bindStringOrNull(15, model.getLastSyncDate());
    statement.bindLong(16 , model.get_id());
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, TrexaUser model) {
    // The single placeholder of the delete query, the row key.
    statement.bindLong(1, model.get_id());
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, TrexaUser model) {
    // A missing or NULL numeric column reads as the library default (0), and a missing or NULL
    // text column as null.
    model.set_id(cursor.getLongOrDefault("_id"));
    model.setUserId(cursor.getLongOrDefault("userId"));
    model.setUserName(cursor.getStringOrDefault("userName"));
    model.setFirstName(cursor.getStringOrDefault("firstName"));
    model.setMiddleName(cursor.getStringOrDefault("middleName"));
    model.setLastName(cursor.getStringOrDefault("lastName"));
    model.setEmail(cursor.getStringOrDefault("email"));
    model.setLanguage(cursor.getStringOrDefault("language"));
    model.setAvatarId(cursor.getStringOrDefault("avatarId"));
    model.setAuthorityName(cursor.getStringOrDefault("authorityName"));
    model.setServerURL(cursor.getStringOrDefault("serverURL"));
    // A boolean column that is absent or NULL reads as false. That includes the two display flags,
    // even though a new TrexaUser object starts with them true.
    int index_isLoggedIn = cursor.getColumnIndex("isLoggedIn");
    if (index_isLoggedIn != -1 && !cursor.isNull(index_isLoggedIn)) {
      model.setLoggedIn(cursor.getBoolean(index_isLoggedIn));
    } else {
      model.setLoggedIn(false);
    }
    int index_isToShowTemplateGallery = cursor.getColumnIndex("isToShowTemplateGallery");
    if (index_isToShowTemplateGallery != -1 && !cursor.isNull(index_isToShowTemplateGallery)) {
      model.setToShowTemplateGallery(cursor.getBoolean(index_isToShowTemplateGallery));
    } else {
      model.setToShowTemplateGallery(false);
    }
    int index_isToShowPendingSubmitWarning = cursor.getColumnIndex("isToShowPendingSubmitWarning");
    if (index_isToShowPendingSubmitWarning != -1 && !cursor.isNull(index_isToShowPendingSubmitWarning)) {
      model.setToShowPendingSubmitWarning(cursor.getBoolean(index_isToShowPendingSubmitWarning));
    } else {
      model.setToShowPendingSubmitWarning(false);
    }
    model.setLastSyncDate(cursor.getStringOrDefault("lastSyncDate"));
  }

  @Override
  public final boolean exists(TrexaUser model, DatabaseWrapper wrapper) {
    // A model whose `_id` is 0 or less is treated as unsaved without running a query. Otherwise
    // the row count matching the key decides.
    return model.get_id() > 0 && SQLite.selectCountOf()
    .from(TrexaUser.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(TrexaUser model) {
    // Matches rows where `_id` equals the model's `_id`; `exists` uses this as its WHERE clause.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_id.eq(model.get_id()));
    return clause;
  }
}
