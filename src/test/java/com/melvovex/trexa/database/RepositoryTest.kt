/*
 * Runs the repository classes under Robolectric against the app database and checks what their
 * queries return. Most tests seed rows through the lazily upserted user and the doc helper. The
 * helper gives each Document that user's _id, its userId as owner, a random uniqueId and an
 * updated date. Each test then asserts the exact names or ids a query returns, so every expected
 * list fixes both which rows a query keeps and their order. The migration test instead builds a
 * version 1 schema by hand and lets FlowManager.init upgrade it.
 */
package com.melvovex.trexa.database

import android.database.Cursor
import com.melvovex.trexa.common.DateUtils
import com.melvovex.trexa.common.constant.DocFilters.*
import com.melvovex.trexa.common.constant.DocOperationType
import com.melvovex.trexa.database.repo.DocumentOperationRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.repo.UserRepo
import com.melvovex.trexa.database.tables.*
import com.raizlabs.android.dbflow.config.FlowManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.UUID

/** The repositories on the DBFlow replacement, on the database TrexaApp.onCreate opens with FlowManager.init. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val user by lazy { UserRepo(app).updateByServerId(TrexaUser().apply { userId = 7; userName = "alice"; serverURL = "http://a/" }) }
    private val docs by lazy { DocumentRepo(app) }

    /**
     * Adds the hours, in milliseconds, to the start of the day daysAgo days back, so day(0, 2)
     * lies one hour after day(0, 1). hours = 0 puts a row on a day's first instant, which the
     * section test uses to probe range edges.
     */
    private fun day(daysAgo: Int, hours: Int = 1) = Date(DateUtils.getStartOfDay(DateUtils.addDays(Date(), -daysAgo)).time + hours * 3600000L)

    /**
     * set runs after the defaults inside apply, so a test's block can override them, as 'other
     * user' swaps userId. The saved row is returned so that callers can read its _id.
     */
    private fun doc(name: String, updated: Date = day(0), set: Document.() -> Unit = {}) = docs.save(Document().apply {
        uniqueId = UUID.randomUUID().toString(); this.name = name; userId = user._id; ownerId = user.userId; updatedDate = updated; set()
    })

    @Test
    fun listFiltersSelectTheirDocumentsInTheAskedOrder() {
        doc("mine"); doc("pending") { approvalFlowId = 5 }; doc("submitted") { approvalFlowId = 5; isSubmitted = true }
        doc("received") { isReceived = true }; doc("shared") { isSharedWithMe = true; ownerId = 8 }
        doc("approval") { isForApproval = true; ownerId = 8 }; doc("trashed") { isInTrash = true }
        doc("gone") { isInTrash = true; isDeletedForeEver = true }; doc("tpl") { templateServerId = 3 }
        // This row belongs to another user and appears in no list below, so each filter checked
        // also limits rows to the given user.
        doc("other user") { userId = user._id + 100 }
        fun names(filter: com.melvovex.trexa.common.constant.DocFilters, asc: Boolean = true) = docs.getDocuments(user, "name", asc, filter, 3).map { it.name }
        // RECENT keeps the plain, pending, submitted and template rows and drops the received,
        // shared, approval, trashed and deleted-for-ever ones.
        assertEquals(listOf("mine", "pending", "submitted", "tpl"), names(RECENT))
        assertEquals(listOf("tpl", "submitted", "pending", "mine"), names(RECENT, false))
        // Only an approvalFlowId without isSubmitted counts as pending, so 'submitted' drops out.
        assertEquals(listOf("pending"), names(PENDING_SUBMIT))
        assertEquals(listOf("shared"), names(SHARED_WITH_ME))
        assertEquals(listOf("received"), names(RECEIVED))
        assertEquals(listOf("approval"), names(APPROVAL))
        // 'gone' is in the trash too, yet missing here, so isDeletedForeEver also removes a row
        // from the trash list.
        assertEquals(listOf("trashed"), names(TRASH))
        assertEquals(listOf("tpl"), names(TEMPLATE_DOCUMENT))
    }

    @Test
    fun dateSectionsListEachDocumentOnceNewestFirst() {
        doc("today early", day(0, 1)); doc("today late", day(0, 2)); doc("yesterday", day(1)); doc("day 3", day(3))
        doc("day 7", day(7, 0)); doc("day 10", day(10)); doc("day 30", day(30, 0)); doc("day 60", day(60))
        // Updated today but trashed, and absent from the today section, so RECENT filters the date
        // queries as well.
        doc("trashed", day(0)) { isInTrash = true }
        // the five sections as RecentDocumentFrag.loadDocuments asks for them
        val today = Date(); val yesterday = DateUtils.getYesterDay()
        val seven = DateUtils.addDays(today, -7); val thirty = DateUtils.addDays(today, -30)
        val s = DateUtils::getStartOfDay; val e = DateUtils::getEndOfDay
        // Sections three and four take a range minus an inner range. 'day 7', at the first instant
        // of the seventh day back, lands in three and is kept out of four. 'day 30', at the first
        // instant of the thirtieth day back, stays in four, so getEarlierDocs returns only rows
        // strictly before that instant.
        val sections = listOf(
            docs.getDocuments(user, s(today), e(today), "updatedDate", false, RECENT),
            docs.getDocuments(user, s(yesterday), e(yesterday), "updatedDate", false, RECENT),
            docs.getDocuments(user, s(seven), e(today), s(yesterday), e(today), "updatedDate", false, RECENT),
            docs.getDocuments(user, s(thirty), e(today), s(seven), e(today), "updatedDate", false, RECENT),
            docs.getEarlierDocs(user, s(thirty), "updatedDate", false, RECENT)).map { list -> list.map { it.name } }
        assertEquals(listOf(listOf("today late", "today early"), listOf("yesterday"), listOf("day 3", "day 7"),
            listOf("day 10", "day 30"), listOf("day 60")), sections)
    }

    @Test
    fun recentTemplatesAreTheTenLastAccessedActiveAssignedOnes() {
        val repo = TemplateRepo(app)
        fun tpl(name: String, accessed: Date, updated: Date = accessed, set: Template.() -> Unit = {}) = repo.save(Template().apply {
            this.name = name; userId = user._id; isAssignedToMe = true; lastAccessDate = accessed; updatedDate = updated; set()
        })
        for (i in 1..11) tpl("t$i", day(i))
        // Accessed on the same day as t5 but updated later, and it is listed just before t5, so a
        // newer updatedDate breaks a tie in access date. This pushes t10 and t11 past the limit of
        // ten.
        tpl("tie, newer update", day(5), day(0))
        // These three are accessed today, later than every t row, so their absence from the list
        // shows they are filtered out, not cut by the limit.
        tpl("deleted", day(0)) { isDeleted = true }
        tpl("unassigned", day(0)) { isAssignedToMe = false }
        tpl("other user", day(0)) { userId = user._id + 100 }
        assertEquals(listOf("t1", "t2", "t3", "t4", "tie, newer update", "t5", "t6", "t7", "t8", "t9"), repo.getRecentTemplates(user._id).map { it.name })
        // 13 exceeds the 12 rows the recent list chose from, so the count does not apply every
        // filter the list does.
        assertEquals(13L, repo.getActiveTemplateCount(user._id)) // more than 10: the row gets "view all"
    }

    @Test
    fun nextUploadDocumentSkipsOperationsWithErrors() {
        val ops = DocumentOperationRepo(app)
        val failed = doc("failed"); val queued = doc("queued") { serverId = 55 }
        // The only operation of 'failed' is flagged with an error, so getNextUploadDocument passes
        // over it to 'queued'.
        ops.save(DocumentOperations(failed, DocOperationType.SAVE).apply { isHasError = true })
        ops.save(DocumentOperations(queued, DocOperationType.SAVE)); ops.save(DocumentOperations(queued, DocOperationType.SUBMIT))
        assertEquals(queued._id, ops.getNextUploadDocument()!!._documentId)
        assertEquals(listOf(DocOperationType.SAVE, DocOperationType.SUBMIT), ops.getDocumentOperations(queued._id).map { it.type })
        // Removes queued's operations through the document's serverId 55. The errored operation is
        // still stored, so the null below shows it is still skipped.
        ops.deleteByDocumentServerId(55)
        assertNull(ops.getNextUploadDocument())
    }

    @Test
    fun userUpsertMatchesOnUserIdAndServerUrl() {
        val repo = UserRepo(app)
        // Reading user here runs the lazy upsert first, so alice is the first row findAll lists.
        val first = user
        val again = repo.updateByServerId(TrexaUser().apply { userId = 7; serverURL = "http://a/"; firstName = "Alice" })
        val elsewhere = repo.updateByServerId(TrexaUser().apply { userId = 7; serverURL = "http://b/"; firstName = "B" })
        assertEquals(first._id, again._id)
        assertNotEquals(first._id, elsewhere._id)
        // userName stays 'alice' although the second object has none, so the update does not null
        // it. The other server URL made a new row.
        assertEquals(listOf("alice" to "Alice", null to "B"), repo.findAll().map { it.userName to it.firstName })
    }

    @Test
    fun saveWritesBackTheNewIdAndDatesRoundTrip() {
        val updated = Date(1700000000123L)
        val first = doc("first", updated); val second = doc("second")
        assertTrue(first._id > 0 && second._id > first._id)
        val read = docs.findById(first._id)!!
        assertEquals(updated, read.updatedDate)
        assertNull(read.createdDate)
        // Saving a row that already has an _id updates it, so findAll still returns just two rows.
        read.name = "renamed"; docs.save(read)
        assertEquals(listOf(first._id to "renamed", second._id to "second"), docs.findAll().map { it._id to it.name })
    }

    @Test
    fun version1DatabaseIsUpgradedByBothMigrations() {
        val tables = listOf(Attachment::class.java, Document::class.java, DocumentData::class.java, DocumentOperations::class.java, Template::class.java, TrexaUser::class.java)
        fun columns(c: Cursor) = c.use { it.columnNames.toList() }
        app.deleteDatabase("AppDatabase.db")
        val v1 = app.openOrCreateDatabase("AppDatabase.db", 0, null)
        // Builds the version 1 schema from the current creation queries with the two newer columns
        // cut out. The cut text must match the adapters' queries exactly, which the next assertion
        // checks.
        for (t in tables) v1.execSQL(FlowManager.getModelAdapter(t).creationQuery.replace(", `avatarId` TEXT", "").replace(", `isFilesDownloaded` INTEGER", ""))
        assertFalse(columns(v1.rawQuery("SELECT * FROM TrexaUser, Document LIMIT 0", null)).any { it == "avatarId" || it == "isFilesDownloaded" })
        v1.execSQL("INSERT INTO TrexaUser(userId, userName, serverURL) VALUES (9, 'old', 'http://a/')")
        v1.execSQL("INSERT INTO Document(uniqueId, name, userId) VALUES ('u1', 'old doc', 1)")
        // Stamps user_version 1 so that opening through FlowManager sees an upgrade from 1 and
        // runs each migration after it.
        v1.version = 1
        v1.close()

        FlowManager.init(app)
        val db = FlowManager.getWritableDatabaseForTable(Document::class.java)
        assertTrue(columns(db.rawQuery("SELECT * FROM TrexaUser, Document LIMIT 0", null)).containsAll(listOf("avatarId", "isFilesDownloaded")))
        assertEquals(3, db.rawQuery("PRAGMA user_version", null).use { it.moveToFirst(); it.getInt(0) })
        val users = UserRepo(app)
        users.updateByServerId(TrexaUser().apply { userId = 9; serverURL = "http://a/"; avatarId = "av" })
        assertEquals(listOf("old" to "av"), users.findAll().map { it.userName to it.avatarId })
        val repo = DocumentRepo(app)
        val old = repo.findByUniqueId("u1", 1)!!
        assertFalse(old.isFilesDownloaded)
        old.isFilesDownloaded = true; repo.save(old)
        assertTrue(repo.findById(old._id)!!.isFilesDownloaded)
    }
}
