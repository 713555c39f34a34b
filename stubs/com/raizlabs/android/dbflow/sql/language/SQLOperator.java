// Plain stand-in of DBFlow's SQLOperator for this build: a condition that writes its SQL and adds its values as parameters.
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLOperator {
    void appendConditionToQuery(StringBuilder sql, List<Object> args);
}
