/*
 * Stores and queries Template rows per user through DBFlow's SQLite builder on top of
 * BaseRepository. Reads cover lookup by local or server id, counts, a capped recent list, a
 * searchable default list and the templates whose files still need downloading. saveByServerId
 * merges a server TemplateHeader into the matching local row, creating one when none exists, and
 * marks its files for download again. DocumentRepo relies on findByServerId to attach a template
 * to a document.
 */
package com.melvovex.trexa.database.repo

import android.content.Context

import com.raizlabs.android.dbflow.sql.language.Method
import com.raizlabs.android.dbflow.sql.language.SQLite
import com.melvovex.trexa.common.TemplateHeader
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.database.tables.Template_Table
import com.melvovex.trexa.utils.Utils

import java.sql.SQLException

class TemplateRepo(context: Context) : BaseRepository<Template>(context, Template::class.java) {

    override fun findById(id: Long): Template? {
        return SQLite.select()
            .from(Template::class.java)
            .where(Template_Table._id.eq(id))
            .querySingle()
    }

    @Throws(SQLException::class)
    fun findByServerId(serverId: Long?, userId: Long?): Template? {
        return SQLite.select()
            .from(Template::class.java)
            .where(Template_Table.serverId.eq(serverId))
            .and(Template_Table.userId.eq(userId))
            .querySingle()
    }

    @Throws(SQLException::class)
    fun getUserTemplates(userId: Long?): MutableList<Template> {
        return SQLite.select()
            .from(Template::class.java)
            .where(Template_Table.userId.eq(userId))
            .queryList()
    }

    /**
     * Orders by last access descending, breaks ties by update date descending, and keeps at most
     * 10 rows.
     */
    fun getRecentTemplates(userId: Long?): MutableList<Template> {
        return SQLite.select()
            .from(Template::class.java)
            .where(Template_Table.userId.eq(userId))
            .and(Template_Table.isDeleted.eq(false))
            .and(Template_Table.isAssignedToMe.eq(true))
            .orderBy(Template_Table.lastAccessDate, false)
            .orderBy(Template_Table.updatedDate, false)
            .limit(10)
            .queryList()
    }

    /**
     * Counts non-deleted templates whether or not they are assigned to the user.
     */
    fun getActiveTemplateCount(userId: Long?): Long {
        return SQLite.select(Method.count())
            .from(Template::class.java)
            .where(Template_Table.userId.eq(userId))
            .and(Template_Table.isDeleted.eq(false))
            .longValue()
    }

    @Throws(SQLException::class)
    fun getDefaultOrderTemplates(search: String = "", userId: Long?): MutableList<Template?> {
        // Only text accepted by Utils.validStr filters by name; the default empty search skips the
        // name filter.
        if (Utils.validStr(search)) {
            val searchQuery = "%$search%"
            return SQLite.select()
                .from(Template::class.java)
                .where(Template_Table.name.like(searchQuery))
                .and(Template_Table.isDeleted.eq(false))
                .and(Template_Table.isAssignedToMe.eq(true))
                .and(Template_Table.userId.eq(userId))
                .orderBy(Template_Table.lastAccessDate, false)
                .orderBy(Template_Table.updatedDate, false)
                .queryList()
        }

        return SQLite.select()
            .from(Template::class.java)
            .where(Template_Table.userId.eq(userId))
            .and(Template_Table.isDeleted.eq(false))
            .orderBy(Template_Table.lastAccessDate, false)
            .and(Template_Table.isAssignedToMe.eq(true))
            .orderBy(Template_Table.updatedDate, false)
            .queryList()
    }

    @Throws(SQLException::class)
    fun getNeedsToDownloadTemplates(userId: Long?): MutableList<Template> {
        return SQLite.select()
            .from(Template::class.java)
            .where(Template_Table.isDeleted.eq(false))
            .and(Template_Table.isFilesDownloaded.eq(false))
            .and(Template_Table.userId.eq(userId))
            .orderBy(Template_Table.updatedDate, false)
            .queryList()
    }

    @Throws(SQLException::class)
    fun saveByServerId(
        templateHeader: TemplateHeader,
        currentUserId: Long,
        assignedToMe: Boolean = true,
    ): Template {
        // Looks up by the header's server id for this user, and a new Template is made only when
        // none matches.
        var template = findByServerId(templateHeader.id, currentUserId)

        if (template == null) {
            template = Template()
        }

        template.serverId = templateHeader.id
        template.name = templateHeader.name
        template.isDeleted = templateHeader.isDeleted
        template.updatedDate = templateHeader.updatedDate
        // Each sync resets the last-access date to the server's update date, which changes the
        // order of the recent and default lists.
        template.lastAccessDate = template.updatedDate
        template.isFilesDownloaded = false
        template.userId = currentUserId
        template.approvalFlowId = template.approvalFlowId
        template.isAssignedToMe = assignedToMe

        save(template)

        return template
    }
}
