/*
 * Checks the home screen, its document lists and the template screens against data kept on the
 * test server. Documents reach the server through the app's own upload call. runServices then
 * takes intents the app started from the shadow application and runs sync and zip download
 * services until a condition holds, replaying the app's own chain of service starts. rows turns
 * list items into names, header strings or view-type numbers so whole list layouts compare as
 * string lists, and shown collects visible TextView text. Most tests start from synced(), which
 * puts one document on the server and waits until the home list shows it.
 */
package com.melvovex.trexa

import com.melvovex.trexa.common.SyncEventType
import com.melvovex.trexa.common.SyncUpdateEvent
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.TimeUnit
import android.os.Looper
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.ConnectivityManager
import android.support.design.widget.NavigationView
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.repo.TemplateRepo
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.database.tables.Template
import com.melvovex.trexa.entity.DocumentListItem
import com.melvovex.trexa.fragments.DocumentListFrag
import com.melvovex.trexa.fragments.TrashedDocumentFragment
import com.melvovex.trexa.utils.UtilWrapper
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.service.TrexaSyncService
import com.melvovex.trexa.web.service.TrexaZipDownloadService
import okhttp3.MediaType
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HomeSyncTest : ServerTest() {

    private fun home() = TestServer.home()

    private fun list(home: HomeActivity) = home.supportFragmentManager.findFragmentById(R.id.content_frame_view) as DocumentListFrag

    /**
     * Document items give their name, String items give the string itself, and any other item
     * gives its viewType number, such as the template header row.
     */
    private fun rows(list: DocumentListFrag) = list.items.map { (it.dataObject as? Document)?.name ?: it.dataObject as? String ?: it.viewType.toString() }

    /** The texts the user sees under a view. */
    private fun shown(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList()
        else if (v is TextView) listOf(v.text.toString()) else if (v is ViewGroup) (0 until v.childCount).flatMap { shown(v.getChildAt(it)) } else emptyList()

    /** Runs the services the app starts, as Android does, until the condition holds. */
    private fun runServices(until: () -> Boolean) = TestServer.waitFor(30000) {
        // Each poll takes at most one started intent and runs it with flags 0 and start id 1;
        // intents for other services are removed but not run, and the wait gives up after 30000
        // ms.
        val i = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        when (i?.component?.className) {
            TrexaSyncService::class.java.name -> Robolectric.buildService(TrexaSyncService::class.java, i).create().startCommand(0, 1)
            TrexaZipDownloadService::class.java.name -> Robolectric.buildService(TrexaZipDownloadService::class.java, i).create().startCommand(0, 1)
        }
        until()
    }

    /** Pulls the list down, as the user's gesture ends in the layout's listener. */
    private fun pull(list: DocumentListFrag) = (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        .get(list.view!!.findViewById(R.id.swipe_refresh)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** A document saved on the server by the user from another device. */
    private fun saveOnServer(activity: Activity, name: String) =
        send(activity, """{"document":{"id":0,"uniqueId":"u-$name","name":"$name","templateId":1,"isValid":true},"operations":[{"operationId":1,"type":"SAVE"}]}""")

    /**
     * Fails the test unless the server answers with a success status.
     */
    private fun send(activity: Activity, json: String) =
        assertTrue(NetWorkUtils.getInstance(activity).webCall.uploadDocument(null, RequestBody.create(MediaType.parse("text/plain"), json)).execute().isSuccessful)

    private fun synced(): HomeActivity {
        val home = home()
        saveOnServer(home, "Site A")
        // Runs sync services until the home list shows the server's document.
        runServices { rows(list(home)).contains("Site A") }
        return home
    }

    @Test
    fun syncDownSavesTemplatesAndDocumentsAndRefreshesTheList() {
        val home = synced()
        val user = UtilWrapper(home).currentUser!!
        // Template names are sorted so the check does not depend on the order they were stored in.
        assertEquals(listOf("Expense Claim", "Site Inspection"), TemplateRepo(home).getUserTemplates(user._id).map { it.name }.sorted())
        assertEquals("Site Inspection", DocumentRepo(home).findByUniqueId("u-Site A", user._id)!!.templateName)
        val first = list(home).items[0]
        assertEquals(DocumentListItem.TEMPLATE_HEADER, first.viewType)
        // drop(1) skips the template header, and the document is expected under the "Today" group.
        assertEquals(listOf("Today", "Site A"), rows(list(home)).drop(1).take(2))
        TestServer.waitFor { shown(list(home).view!!).containsAll(listOf("Expense Claim", "Site Inspection", "Today", "Site A")) }
        // Online, pull-to-refresh starts a sync, which brings a document saved elsewhere.
        saveOnServer(home, "Site B")
        // Empties the started-service queue so the peek below sees the pull's own start.
        while (shadowOf(home.application).nextStartedService != null) {}
        pull(list(home))
        // peek leaves the intent queued, so runServices then runs that sync.
        assertEquals(TrexaSyncService::class.java.name, shadowOf(home.application).peekNextStartedService().component!!.className)
        runServices { rows(list(home)).contains("Site B") }
        // Deleted on the server: the service's own alarm syncs again and the document goes.
        val serverId = DocumentRepo(home).findByUniqueId("u-Site A", user._id)!!.serverId
        // A DELETE operation on the document's server id.
        send(home, """{"document":{"id":$serverId},"operations":[{"operationId":2,"type":"DELETE"}]}""")
        // The test expects a repeating alarm of 60000 ms; sending its PendingIntent starts the
        // next sync.
        val alarm = shadowOf(home.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(60000L, alarm.interval)
        alarm.operation!!.send()
        runServices { !rows(list(home)).contains("Site A") }
        assertNull(DocumentRepo(home).findByUniqueId("u-Site A", user._id))
        // A list still attached without its view (as on a back stack) takes the next sync update.
        home.supportFragmentManager.beginTransaction().detach(list(home)).commitNow()
        EventBus.getDefault().post(SyncUpdateEvent(SyncEventType.SERVER_DATA_UPDATED))
        TestServer.drain()
    }

    @Test
    fun templateFilesAreDownloadedWithThumbnails() {
        val home = synced()
        val repo = TemplateRepo(home)
        val userId = UtilWrapper(home).currentUser!!._id
        // Waits until every template reports its files downloaded.
        runServices { repo.getUserTemplates(userId).all { it.isFilesDownloaded } }
        for (t in repo.getUserTemplates(userId)) {
            assertTrue(File(t.templateFile).exists() && File(t.templatePDFFile).exists())
            assertTrue(File(t.pdfThumbPath).length() > 0)
            assertTrue(File(t.dataSourceDir).isDirectory)
        }
    }

    @Test
    fun restartRefreshesTheTokenAndDrawerShowsTheUserAndSwitchesLists() {
        // The old token is read before the relaunch, so a change proves it was refreshed.
        val old = UtilWrapper(home()).pref.getAccessToken()!!.access_token
        val home = TestServer.launch() as HomeActivity
        TestServer.waitFor { UtilWrapper(home).pref.getAccessToken()!!.access_token != old }
        val header = home.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        TestServer.waitFor { header.findViewById<TextView>(R.id.user_name_txvw).text == "Alice Smith" }
        assertEquals("alice@example.com", header.findViewById<TextView>(R.id.user_email_txvw).text)
        // Selecting the trash item replaces the content frame's fragment with
        // TrashedDocumentFragment.
        home.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_trash_doc, 0)
        TestServer.waitFor { list(home) is TrashedDocumentFragment && list(home).items.isNotEmpty() }
        assertEquals(home.getString(R.string.drawer_menu_trash), home.supportActionBar!!.title)
        // The empty view is expected to show even though the list's items are not empty.
        assertEquals(View.VISIBLE, list(home).view!!.findViewById<View>(R.id.empty_container).visibility)
    }

    @Test
    fun listsGroupByDateAndSortByName() {
        val home = synced()
        val user = UtilWrapper(home).currentUser!!
        // Offsets in days are multiplied by 86,400,000 ms, so -40 dates a document 40 days ago.
        for ((name, days) in listOf("d3" to -3, "d1" to -1, "d40" to -40, "d10" to -10)) {
            DocumentRepo(home).save(Document().apply {
                this.name = name; uniqueId = name; userId = user._id; ownerId = user.userId; templateServerId = 1
                updatedDate = Date(System.currentTimeMillis() + days * 86400000L)
            })
        }
        val list = list(home)
        // Offline, pull-to-refresh reloads the local copy.
        shadowOf(home.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // With no active network, the pull reloads the list from the local database.
        pull(list)
        TestServer.waitFor { rows(list).contains("d40") }
        // Buckets: -1 day lands in "Yesterday", -3 in "Last 7 days", -10 in "Last 30 days" and -40
        // in "Earlier". drop(1) skips the header and dropLast(1) skips the last item.
        assertEquals(listOf("Today", "Site A", "Yesterday", "d1", "Last 7 days", "d3", "Last 30 days", "d10", "Earlier", "d40"), rows(list).drop(1).dropLast(1))
        list.onOptionsItemSelected(RoboMenuItem(R.id.action_sort))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The first sort option sorts by name as strings, so "d10" comes before "d3".
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycle_view).getChildAt(0).performClick()
        TestServer.waitFor { rows(list).contains("Documents") }
        assertEquals(listOf("Documents", "Site A", "d1", "d10", "d3", "d40"), rows(list).drop(1).dropLast(1))
        TestServer.waitFor { shown(list.view!!).contains("\u2191 Sort by name") }
    }

    @Test
    fun templateScreensListTheTemplateDocumentsAndShowItsPdf() {
        val home = synced()
        val userId = UtilWrapper(home).currentUser!!._id
        runServices { TemplateRepo(home).getUserTemplates(userId).all { it.isFilesDownloaded } }
        list(home).view!!.findViewById<View>(R.id.add_btn).performClick()
        val gallery = Robolectric.buildActivity(TemplateGalleryActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The query "exp" is submitted and must match exactly one template.
        gallery.findViewById<SearchView>(R.id.search_view).setQuery("exp", true)
        TestServer.waitFor { gallery.items.size == 1 }
        gallery.findViewById<RecyclerView>(R.id.recycle_view).getChildAt(0).performClick()
        // The chosen template comes back in the result intent under "ITEM".
        assertEquals("Expense Claim", (shadowOf(gallery).resultIntent.getSerializableExtra("ITEM") as Template).name)

        list(home).onOptionsItemSelected(RoboMenuItem(R.id.action_template))
        val templates = Robolectric.buildActivity(TemplateList::class.java, shadowOf(home).nextStartedActivity).setup().get()
        TestServer.waitFor { templates.items.size == 2 }
        shadowOf(templates).clickMenuItem(R.id.action_search)
        // "zzz" matches nothing and shows the empty-search view; "site" leaves one row.
        templates.findViewById<SearchView>(R.id.search_view).setQuery("zzz", false)
        TestServer.waitFor { templates.findViewById<View>(R.id.empty_search_container).visibility == View.VISIBLE }
        templates.findViewById<SearchView>(R.id.search_view).setQuery("site", false)
        TestServer.waitFor { templates.findViewById<RecyclerView>(R.id.template_r_view).childCount == 1 }
        templates.findViewById<RecyclerView>(R.id.template_r_view).getChildAt(0).performClick()
        val docs = Robolectric.buildActivity(TemplateDocument::class.java, shadowOf(templates).nextStartedActivity).setup().get()
        val frag = docs.supportFragmentManager.fragments.first { it is DocumentListFrag } as DocumentListFrag
        TestServer.waitFor { rows(frag).contains("Site A") }
        frag.onOptionsItemSelected(RoboMenuItem(R.id.action_view_template))
        val pdf = Robolectric.buildActivity(PDFViewer::class.java, shadowOf(docs).nextStartedActivity).setup().get()
        TestServer.waitFor { pdf.items.isNotEmpty() }
        TestServer.waitFor { TestServer.openFiles(pdf.file) == 0 } // the pages shown close it too
        assertEquals("Site Inspection", pdf.title)
        assertTrue(pdf.findViewById<ViewPager>(R.id.pager).adapter!!.count > 0)
        TestServer.waitFor { pdf.supportFragmentManager.fragments.isNotEmpty() }
        // recreate replays a configuration change; idling lets the restored page fragments run.
        pdf.recreate() // turned: the restored pages show again
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun searchAsksTheServerWhenOnlineAndTheLocalCopyWhenOffline() {
        val home = home()
        saveOnServer(home, "Boiler check")
        // A search screen opened and destroyed at once, then two seconds of idling, so work it
        // left behind runs after its screen is gone.
        list(home).onOptionsItemSelected(RoboMenuItem(R.id.action_search)) // opened and left at once
        Robolectric.buildActivity(DocumentSearch::class.java, shadowOf(home).nextStartedActivity).setup().pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        list(home).onOptionsItemSelected(RoboMenuItem(R.id.action_search))
        val search = Robolectric.buildActivity(DocumentSearch::class.java, shadowOf(home).nextStartedActivity).setup().get()
        search.findViewById<SearchView>(R.id.search_view).setQuery("boiler", true)
        TestServer.waitFor { rows(search.frag).contains("Boiler check") }
        // Offline, the network receiver tells the screens and the search runs on the local copy.
        shadowOf(search.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // The broadcast makes the network receiver see the offline state set just before.
        search.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // The first online item is kept, so the wait below can tell when the list has been
        // replaced.
        val online = search.frag.items[0]
        search.findViewById<SearchView>(R.id.search_view).setQuery("check", true)
        TestServer.waitFor { search.frag.items[0] !== online }
        assertEquals(listOf("Boiler check"), rows(search.frag).dropLast(1))
        // The offline search also shows the internet-not-available toast.
        assertEquals(search.getString(R.string.err_document_internet_not_available), ShadowToast.getTextOfLatestToast())
    }
}
