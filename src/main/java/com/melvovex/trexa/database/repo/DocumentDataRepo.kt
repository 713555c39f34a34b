/*
 * Reads and deletes DocumentData rows by their document's _documentId and inherits the generic
 * writes from BaseRepository.
 */
package com.melvovex.trexa.database.repo

import android.content.Context
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.melvovex.trexa.database.tables.DocumentData
import com.melvovex.trexa.database.tables.DocumentData_Table

class DocumentDataRepo : BaseRepository<DocumentData> {

    constructor(context: Context) : super(context,DocumentData::class.java)


    override fun findById(id: Long): DocumentData? {
        return SQLite.select().from(DocumentData::class.java)
                .where(DocumentData_Table._id.eq(id))
                .querySingle()
    }
    fun getDocumentData(_documentId: Long) : List<DocumentData>{
        // Returns all DocumentData rows for the document with no explicit ordering, or an empty
        // list.
        return SQLite.select().from(DocumentData::class.java).where(DocumentData_Table._documentId.eq(_documentId)).queryList()
    }
    fun deleteByDocumentId(_documentId:Long){
        // Removes all DocumentData for the document in one DELETE statement.
        SQLite.delete().from(DocumentData::class.java).where(DocumentData_Table._documentId.eq(_documentId)).executeUpdateDelete()
    }

}
