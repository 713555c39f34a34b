/*
 * Stores and queries Document rows for one signed-in user through DBFlow's SQLite query builder,
 * layered on BaseRepository for the generic save and update calls. Lookups, counts and searches
 * scope each query by the user's id, except the template-rename bulk update. The list methods
 * share one pattern: they build a base Where on the user and an optional date range, let setFilter
 * append the conditions for the chosen DocFilters tab, then apply the caller's ordering.
 * saveByServerId merges a server DocumentHeader into the local row and clears the downloaded flag
 * when the server content is newer, so files get fetched again.
 */
package com.melvovex.trexa.database.repo

import android.content.Context

import com.raizlabs.android.dbflow.sql.language.Method
import com.raizlabs.android.dbflow.sql.language.NameAlias
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.raizlabs.android.dbflow.sql.language.Where
import com.melvovex.trexa.common.constant.DocFilters
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.database.tables.Document_Table
import com.melvovex.trexa.database.tables.TrexaUser
import com.melvovex.trexa.web.response.DocumentHeader

import java.sql.SQLException
import java.util.Date
import java.util.UUID

class DocumentRepo(context: Context) : BaseRepository<Document>(context, Document::class.java) {
    /**
     * Each read yields a new random UUID string, so callers must keep the value they read rather
     * than reading this property twice.
     */
    val uniqueId: String
        get() = UUID.randomUUID().toString()

    override fun findById(id: Long): Document? {
        return SQLite.select()
            .from(Document::class.java)
            .where(Document_Table._id.eq(id))
            .querySingle()
    }

    /**
     * Counts this user's documents created from one template with a COUNT query, without loading
     * any rows.
     */
    fun getDocumentCountByTemplateServerId(templateServerId: Long, userId: Long?): Long {
        return SQLite.select(Method.count())
            .from(Document::class.java)
            .where(Document_Table.templateServerId.eq(templateServerId))
            .and(Document_Table.userId.eq(userId))
            .longValue()
    }

    @Throws(SQLException::class)
    fun findByUniqueId(uniqueId: String?, userId: Long?): Document? {
        return SQLite.select()
            .from(Document::class.java)
            .where(Document_Table.uniqueId.eq(uniqueId))
            .and(Document_Table.userId.eq(userId))
            .querySingle()
    }

    @Throws(SQLException::class)
    fun findByServerId(serverId: Long?, userId: Long?): Document? {
        return SQLite.select()
            .from(Document::class.java)
            .where(Document_Table.serverId.eq(serverId))
            .and(Document_Table.userId.eq(userId))
            .querySingle()
    }

    /**
     * Rewrites the stored template name on every document made from that template; no userId
     * condition is applied, so rows of all users on the device change.
     */
    fun updateTemplateName(templateName: String, templateServerId: Long) {
        SQLite.update(Document::class.java)
            .set(Document_Table.templateName.eq(templateName))
            .where(Document_Table.templateServerId.eq(templateServerId))
            .executeUpdateDelete()
    }

    @Throws(SQLException::class)
    fun updateDocument(document: Document) {
        // Stamping the date before saving keeps the updatedDate orderings and date-range queries
        // in this class current.
        document.updatedDate = Date()
        update(document)
    }

    @Throws(SQLException::class)
    fun getDocWithTemplate(_id: Long, userId: Long): Document? {
        // Loads the document by local id, then attaches its template looked up by the document's
        // templateServerId for the given user; a missing document yields null, while a missing
        // template throws instead.
        val document = findById(_id)
        if (document != null) {
            val template = TemplateRepo(context).findByServerId(document.templateServerId, userId)
            if (template != null) {
                document.template = template
            } else {
                throw Exception("Template not found.")
            }
        } else {
            return null
        }

        return document
    }

    @Throws(SQLException::class)
    fun saveByServerId(docHeader: DocumentHeader, currentUserId: Long): Document {
        // The match is by the header's uniqueId, not its server id, so a new row is created only
        // when this user has no document with that uniqueId.
        var document = findByUniqueId(docHeader.uniqueId, currentUserId)

        if (document == null) {
            document = Document()
            document.isFilesDownloaded = false
        }

        // Newer content on the server means the local files must be fetched again
        if (document.lastContentUpdatedDate != null && docHeader.lastContentUpdatedDate != null) {
            if (docHeader.lastContentUpdatedDate!!.compareTo(document.lastContentUpdatedDate) > 0) {
                document.isFilesDownloaded = false
            }
        }
        // setData runs after the date comparison so the old local content date is still available
        // to compare; userId is set after it so the row always belongs to currentUserId.
        docHeader.setData(document)
        document.userId = currentUserId
        save(document)
        return document
    }

    fun searchDocument(userId: Long, query: String, templateServerId: Long = 0): List<Document> {
        // Wrapping the text in % makes LIKE match it anywhere in the name, for example "inv"
        // matches "May invoice"; % or _ typed by the user act as wildcards.
        val searchQuery = "%$query%"

        val select = SQLite.select()
            .from(Document::class.java)
            .where(Document_Table.isInTrash.eq(false))
            .and(Document_Table.isDeletedForeEver.eq(false))
            .and(Document_Table.userId.eq(userId))
            .and(Document_Table.name.like(searchQuery))

        // The default 0, or any non-positive id, leaves the search across all templates.
        if (templateServerId > 0) {
            select.and(Document_Table.templateServerId.eq(templateServerId))
        }

        // false means descending, so the most recently updated documents come first.
        select.orderBy(Document_Table.updatedDate, false)

        return select.queryList()
    }

    fun getDocuments(
        currentUser: TrexaUser,
        fieldName: String,
        isAscending: Boolean,
        filter: DocFilters,
        templateServerId: Long = -1,
    ): List<Document> {
        val select = SQLite.select()
            .from(Document::class.java)
            .where(Document_Table.userId.eq(currentUser._id))

        setFilter(select, filter, templateServerId, currentUser)

        // The field name goes straight into ORDER BY as a column alias, so it must name a Document
        // column.
        select.orderBy(NameAlias.of(fieldName), isAscending)
        return select.queryList()
    }

    fun getDocuments(
        currentUser: TrexaUser,
        startDate: Date,
        endDate: Date,
        orderBy: String,
        isAscending: Boolean,
        filter: DocFilters,
        templateServerId: Long = -1,
    ): List<Document> {

        val select = SQLite.select()
            .from(Document::class.java)
            .where(Document_Table.userId.eq(currentUser._id))
            .and(Document_Table.updatedDate.between(startDate).and(endDate))

        setFilter(select, filter, templateServerId, currentUser)

        select.orderBy(NameAlias.of(orderBy), isAscending)
        return select.queryList()
    }

    fun getDocuments(
        currentUser: TrexaUser,
        startDate: Date,
        endDate: Date,
        excludeStartDate: Date,
        excludeEndDate: Date,
        orderBy: String,
        isAscending: Boolean,
        filter: DocFilters,
        templateServerId: Long = -1,
    ): List<Document> {

        // Subquery of the ids updated inside the exclusion window; with a 30-day range and the
        // last 7 days excluded, only documents updated 8 to 30 days ago remain.
        val excludeQuery = SQLite.select(Document_Table._id)
            .from(Document::class.java)
            .where(Document_Table.userId.eq(currentUser._id))
            .and(Document_Table.updatedDate.between(excludeStartDate).and(excludeEndDate))

        val select = SQLite.select()
            .from(Document::class.java)
            .where(Document_Table.userId.eq(currentUser._id))
            .and(Document_Table.updatedDate.between(startDate).and(endDate))
            .and(Document_Table._id.notIn(excludeQuery))

        setFilter(select, filter, templateServerId, currentUser)

        select.orderBy(NameAlias.of(orderBy), isAscending)
        return select.queryList()
    }

    fun getEarlierDocs(
        currentUser: TrexaUser,
        date: Date,
        orderBy: String,
        isAscending: Boolean,
        filter: DocFilters,
        templateServerId: Long = -1,
    ): List<Document> {

        val select = SQLite.select()
            .from(Document::class.java)
            .where(Document_Table.userId.eq(currentUser._id))
            .and(Document_Table.updatedDate.lessThan(date))

        setFilter(select, filter, templateServerId, currentUser)

        select.orderBy(NameAlias.of(orderBy), isAscending)
        return select.queryList()
    }

    /**
     * Appends the tab's conditions to the same Where that callers then order and run; any filter
     * not listed adds nothing, leaving only the user and date conditions.
     */
    private fun setFilter(
        select: Where<Document>,
        filter: DocFilters,
        templateServerId: Long,
        currentUser: TrexaUser,
    ) {
        when (filter) {
            DocFilters.APPROVAL -> select.and(Document_Table.isInTrash.eq(false))
                .and(Document_Table.isDeletedForeEver.eq(false))
                .and(Document_Table.isForApproval.eq(true))

            // Ownership is compared with currentUser.userId here, while the base query scopes by
            // currentUser._id.
            DocFilters.RECENT -> select.and(Document_Table.isInTrash.eq(false))
                .and(Document_Table.isDeletedForeEver.eq(false))
                .and(Document_Table.isReceived.eq(false))
                .and(Document_Table.ownerId.eq(currentUser.userId))

            DocFilters.SHARED_WITH_ME -> select.and(Document_Table.isInTrash.eq(false))
                .and(Document_Table.isDeletedForeEver.eq(false))
                .and(Document_Table.isSharedWithMe.eq(true))

            DocFilters.RECEIVED -> select.and(Document_Table.isInTrash.eq(false))
                .and(Document_Table.isDeletedForeEver.eq(false))
                .and(Document_Table.isReceived.eq(true))

            // Only documents with an approval flow above 0 can be pending submission.
            DocFilters.PENDING_SUBMIT -> select.and(Document_Table.isInTrash.eq(false))
                .and(Document_Table.isDeletedForeEver.eq(false))
                .and(Document_Table.isSubmitted.eq(false))
                .and(Document_Table.approvalFlowId.greaterThan(0))

            // Uses the caller's templateServerId; the callers' default is -1.
            DocFilters.TEMPLATE_DOCUMENT -> select.and(Document_Table.templateServerId.eq(templateServerId))
                .and(Document_Table.isInTrash.eq(false))
                .and(Document_Table.isDeletedForeEver.eq(false))

            // Trash shows trashed rows but still hides ones deleted forever.
            DocFilters.TRASH -> select.and(Document_Table.isInTrash.eq(true))
                .and(Document_Table.isDeletedForeEver.eq(false))

            else -> return
        }
    }
}
