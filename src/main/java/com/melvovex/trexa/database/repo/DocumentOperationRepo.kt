/*
 * Reads DocumentOperations rows and leaves out any row flagged hasError. Reads go by the row id or
 * the local _documentId, while deletion goes by serverId.
 */
package com.melvovex.trexa.database.repo

import android.content.Context
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.melvovex.trexa.database.tables.DocumentOperations
import com.melvovex.trexa.database.tables.DocumentOperations_Table

class DocumentOperationRepo: BaseRepository<DocumentOperations> {
    constructor(context: Context) : super(context, DocumentOperations::class.java)

    override fun findById(id: Long): DocumentOperations? {
        return SQLite.select().from(DocumentOperations::class.java)
                .where(DocumentOperations_Table._id.eq(id))
                .querySingle()
    }
    fun getDocumentOperations(_documentId:Long) : List<DocumentOperations>{
        // Returns only the operations of the document that carry no error.
        return SQLite.select().from(DocumentOperations::class.java).where(DocumentOperations_Table._documentId.eq(_documentId)).and(DocumentOperations_Table.hasError.eq(false)).queryList()
    }
    fun getNextUploadDocument() : DocumentOperations?{
        // Grouping by _documentId and taking a single row picks one error-free operation from one
        // such document. With no ordering, SQLite decides which row of the group comes back, and
        // null means no error-free operation exists.
        return SQLite.select().from(DocumentOperations::class.java).where(DocumentOperations_Table.hasError.eq(false)).groupBy(DocumentOperations_Table._documentId).querySingle()
    }

    fun deleteByDocumentServerId(documentServerId:Long){
        // Deletes every operation whose serverId equals the given id, including rows with hasError
        // set.
        SQLite.delete(DocumentOperations::class.java).where(DocumentOperations_Table.serverId.eq(documentServerId)).executeUpdateDelete()
    }

}
