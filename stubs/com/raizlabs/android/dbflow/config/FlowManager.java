// Small working replacement of DBFlow's FlowManager for this build: finds the databases and adapters that GeneratedDatabaseHolder registers.
package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public final class FlowManager {
    private static DatabaseHolder holder;
    private static Context context;

    private FlowManager() {
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        try {
            holder = (DatabaseHolder) Class.forName("com.raizlabs.android.dbflow.config.GeneratedDatabaseHolder").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("GeneratedDatabaseHolder not found", e);
        }
    }

    static Context getContext() {
        return context;
    }

    public static <T> DatabaseDefinition getDatabase(Class<T> databaseClass) {
        return holder.getDatabase(databaseClass);
    }

    public static <T> ModelAdapter<T> getModelAdapter(Class<T> modelClass) {
        return holder.getDatabaseForTable(modelClass).getModelAdapterForTable(modelClass);
    }

    /**
     * Only model adapters are looked up here, whereas DBFlow's getInstanceAdapter also falls back
     * to view and query-model adapters.
     */
    public static ModelAdapter<?> getInstanceAdapter(Class<?> modelClass) {
        return getModelAdapter(modelClass);
    }

    public static DatabaseWrapper getWritableDatabaseForTable(Class<?> modelClass) {
        return holder.getDatabaseForTable(modelClass).getWritableDatabase();
    }
}
