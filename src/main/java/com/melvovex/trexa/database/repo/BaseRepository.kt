/*
 * Generic DBFlow repository. The constructor looks up the ModelAdapter for the table class, and
 * each write method hands the object straight to it and returns that same object. Subclasses
 * supply findById, which delete needs in order to load the row first.
 */
package com.melvovex.trexa.database.repo

import android.content.Context
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.raizlabs.android.dbflow.structure.ModelAdapter
import java.sql.SQLException

abstract class BaseRepository<T>{

    val context:Context
    private val classType:Class<T>
    var adapter:ModelAdapter<T>

    constructor(context: Context, classType: Class<T>) {
        this.context = context
        this.classType = classType
        this.adapter = FlowManager.getModelAdapter(classType)
    }

    abstract  fun findById(id:Long): T?

    @Throws(SQLException::class)
    fun save(obj:T): T {
        adapter.save(obj)
        return obj
    }

    @Throws(SQLException::class)
    fun create(obj:T): T {
        adapter.insert(obj)
        return obj
    }

    @Throws(SQLException::class)
    fun update(obj:T): T {
        adapter.update(obj)
        return obj
    }

    @Throws(SQLException::class)
    fun delete(id: Long):Boolean{
        var obj = findById(id)
        // Deletes only when findById finds the row; an unknown id returns false and leaves the
        // table untouched.
        if(obj!=null) return adapter.delete(obj!!)
        return false
    }


    fun findAll() : List<T>{
        // Reads the whole table with no filter or ordering.
        return SQLite.select().from(classType).queryList()
    }
}
