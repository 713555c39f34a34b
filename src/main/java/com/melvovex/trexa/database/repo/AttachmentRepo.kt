/*
 * Queries and deletes Attachment rows through DBFlow. The queries are scoped by the owning
 * document's _documentId and, in most of them, by userId. Generic save, insert, update, delete and
 * findAll come from BaseRepository. Each query is a chain of where and and clauses that ends in a
 * single row, a list or a count.
 */
package com.melvovex.trexa.database.repo

import android.content.Context
import com.raizlabs.android.dbflow.sql.language.Method
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.melvovex.trexa.database.tables.Attachment
import com.melvovex.trexa.database.tables.AttachmentType
import com.melvovex.trexa.database.tables.Attachment_Table

class AttachmentRepo : BaseRepository<Attachment> {
    constructor(context: Context) : super(context, Attachment::class.java)


    /**
     * Returns null when no row has this _id; querySingle yields the first match.
     */
    override fun findById(id: Long): Attachment?{
      return  SQLite.select().from(Attachment::class.java).where(Attachment_Table._id.eq(id)).querySingle()
    }


    fun deleteByDocumentId(_documentId:Long){
        // Removes every attachment of the document, whatever its userId or type.
        SQLite.delete().from(Attachment::class.java).where(Attachment_Table._documentId.eq(_documentId)).executeUpdateDelete()
    }

    fun getDocumentAttachments(_documentId: Long, userId:Long?) : List<Attachment>{
        return  SQLite.select().from(Attachment::class.java)
                .where(Attachment_Table._documentId.eq(_documentId))
                .and(Attachment_Table.userId.eq(userId))
                .queryList()
    }

    /**
     * Returns the number of rows matching document, type and user as a Long, 0 when none match.
     */
    fun getAttachmentCountByType(_documentId: Long, type:AttachmentType, userId: Long?, isAscending:Boolean) : Long{
        return SQLite.select(Method.count())
                .from(Attachment::class.java)
                .where(Attachment_Table._documentId.eq(_documentId))
                .and(Attachment_Table.type.eq(type))
                .and(Attachment_Table.userId.eq(userId))
                .longValue()
    }

    /**
     * Uses the same filter as getAttachmentCountByType but returns the rows sorted by createdDate,
     * oldest first when isAscending is true.
     */
    fun getAttachmentByType(_documentId: Long, type:AttachmentType, userId: Long?, isAscending: Boolean) : List<Attachment>{
        return SQLite.select()
                .from(Attachment::class.java)
                .where(Attachment_Table._documentId.eq(_documentId))
                .and(Attachment_Table.type.eq(type))
                .and(Attachment_Table.userId.eq(userId))
                .orderBy(Attachment_Table.createdDate,isAscending)
                .queryList()
    }
    /**
     * Uses the same query as getDocumentAttachments: it matches document and user and does not
     * filter on type.
     */
    fun getAllAttachmentForDocument(_documentId: Long,userId: Long?) : List<Attachment>{
        return SQLite.select()
                .from(Attachment::class.java)
                .where(Attachment_Table._documentId.eq(_documentId))
                .and(Attachment_Table.userId.eq(userId))
                .queryList()
    }
}
