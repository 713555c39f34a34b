/*
 * Shows one page of a fillable PDF form. A background task renders the template page with
 * PdfiumCore into a bitmap as wide as the screen. The form's JSON controls for that page are then
 * laid over it as views, scaled from PDF units to display pixels. Control views call back into the
 * fragment to save values; each save writes the record, copies the value to linked controls,
 * recomputes formula dependents and posts refresh events that each registered page fragment
 * filters by page. Keyboard next and previous move focus by sequence number, and image, camera and
 * drawing controls start activities whose results return through onActivityResult.
 */
package com.melvovex.trexa.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Toast

import com.google.gson.Gson
import com.shockwave.pdfium.PdfiumCore
import com.melvovex.trexa.BaseActivity
import com.melvovex.trexa.DocumentEditorActivity
import com.melvovex.trexa.ImageEditor
import com.melvovex.trexa.PDFControls.PDFCheckBox
import com.melvovex.trexa.PDFControls.PDFCombo
import com.melvovex.trexa.PDFControls.PDFDateTime
import com.melvovex.trexa.PDFControls.PDFDrawings
import com.melvovex.trexa.PDFControls.PDFEditText
import com.melvovex.trexa.PDFControls.PDFImage
import com.melvovex.trexa.PDFControls.PDFRadioGroup
import com.melvovex.trexa.PDFControls.PDFRedirectButton
import com.melvovex.trexa.PDFControls.PDFSignature
import com.melvovex.trexa.PDFControls.PageMetaData
import com.melvovex.trexa.R
import com.melvovex.trexa.TrexaApp
import com.melvovex.trexa.common.PDFUtils
import com.melvovex.trexa.common.PermissionRequestListener
import com.melvovex.trexa.common.RefreshControlEvent
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.common.constant.DocumentModes
import com.melvovex.trexa.database.repo.DocumentDataRepo
import com.melvovex.trexa.database.repo.DocumentRepo
import com.melvovex.trexa.database.tables.DocumentData
import com.melvovex.trexa.eFormApp.entity.ControlType
import com.melvovex.trexa.eFormApp.entity.JsonBounds
import com.melvovex.trexa.eFormApp.entity.JsonControl
import com.melvovex.trexa.eFormApp.entity.LocationData
import com.melvovex.trexa.eFormApp.entity.PDFItem
import com.melvovex.trexa.utils.AppLogger
import com.melvovex.trexa.utils.Utils

import java.io.File
import kotlin.math.max
import kotlin.math.min

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Several methods cast activity to DocumentEditorActivity or BaseActivity without a check, so the
 * host activity must be of that type.
 */
class PDFPageFrag : BaseFrag() {

    /**
     * Horizontal screen size, read from the application context on first use; it becomes
     * displayWidth for the rendered page.
     */
    private val screenWidth by lazy { PDFUtils.getScreenSize(TrexaApp.instance).x }
    private val documentDataRepo by lazy {  DocumentDataRepo(TrexaApp.instance!!) }
    private val documentRepo by lazy {  DocumentRepo(TrexaApp.instance!!) }

    /**
     * displayWidth and displayHeight are written by the render task and used by addControl to
     * scale each control's bounds; they stay 0 until a render finishes.
     */
    private var displayWidth: Int = 0
    private var displayHeight: Int = 0
    /**
     * Holds the rendered page; onDestroyView recycles it once the render task has finished.
     */
    private var bitmap: Bitmap? = null
    private lateinit var item: PDFItem
    /**
     * lastDrawingCntrl and lastImageCntrl remember which control started an editor, camera or
     * gallery activity, so onActivityResult knows which control receives the resulting file.
     */
    private var lastDrawingCntrl: PDFDrawings? = null
    private var lastImageCntrl: PDFImage? = null
    /**
     * Page size in the JSON form's units, set by the render task; addControl divides by these, so
     * they must be set before any control is added.
     */
    private var pdfWidth: Int = 0
    private var pdfHeight: Int = 0
    /**
     * Camera output target created in startCapture; deleted after a successful scale or when the
     * capture is cancelled.
     */
    private var tempImageFile: File? = null
    /**
     * Assigned only by loadPDFImage, which runs only when item was set before attach.
     */
    private lateinit var imageLoaderTask: AsyncTask<Void, Void, Any>
    /**
     * Keyed by sequenceNum and used for focus navigation; a second control with the same number
     * replaces the first view.
     */
    private val nextControlMap = HashMap<Int, View>()
    /**
     * Keyed by fieldName and used to redraw a control after its value is recomputed or copied from
     * another control.
     */
    private val controlMap = HashMap<String, View>()
    /**
     * Set by the control views through setCurrentFocusControl; keyboard clear, next and previous
     * act relative to it and do nothing while it is null.
     */
    var currentControl: JsonControl? = null

    /**
     * Registration here pairs with the unregister in onDestroyView, so refresh events arrive only
     * between these two calls.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        initialize()
        EventBus.getDefault().register(this)
    }

    /**
     * Rendering needs item, so a fragment created without newInstance shows nothing.
     */
    private fun initialize() {
        if (this::item.isInitialized) {
            loadPDFImage()
        }
    }

    /**
     * Must run after loadPDFImage has set the page and display sizes, because addControl divides
     * by pdfWidth and pdfHeight; onPostExecute calls it only after a successful render. It reads
     * the page at index item.pageCount of the JSON form.
     */
    private fun prepareForm() {
        if (item.jsonForm != null && null != item.jsonForm.pages) {
            val page = item.jsonForm.pages[item.pageCount]
            val controls = page.controls
            val data = PageMetaData(pdfWidth, pdfHeight, displayWidth, displayHeight)
            val highlightControls = item.jsonForm.isHighlightControls
            // Each control becomes one view of the class matching its type, is placed over the
            // bitmap and is indexed in both maps; types without a branch are skipped and get no
            // view.
            for (control in controls!!) {
                var view: View?
                val context: Context? = activity
                val defaultStyle = item.jsonForm.defaultStyle
                when (control.type) {
                    // Text, formula and link controls share the PDFEditText view; formula values
                    // are recomputed later in calculateBehaviourDependencyForControl.
                    ControlType.DF_CONTROL_TYPE_TEXT, ControlType.DF_CONTROL_TYPE_FORMULA, ControlType.DF_CONTROL_TYPE_LINK -> {
                        view = PDFEditText(context, control, defaultStyle, data, this, highlightControls)
                        addControl(view, control.bounds, control)
                        buildMap(control, view)
                    }

                    ControlType.DF_CONTROL_TYPE_NUMBER -> {
                        view = PDFEditText(context, control, defaultStyle, data, this, highlightControls)
                        addControl(view, control.bounds, control)
                        buildMap(control, view)
                    }

                    ControlType.DF_CONTROL_TYPE_DATETIME -> {
                        view = PDFDateTime(context, control, defaultStyle, data, this, highlightControls)
                        addControl(view, control.bounds, control)
                        buildMap(control, view)
                    }

                    // Signature and option list controls also receive the activity's root layout
                    // from getRootView, which may be null.
                    ControlType.DF_CONTROL_TYPE_SIGNATURE -> {
                        val document = item.document
                        val rootView = getRootView()
                        view = PDFSignature(context, document, control, defaultStyle, data, this, rootView, highlightControls)
                        addControl(view, control.bounds, control)
                        buildMap(control, view)
                    }

                    ControlType.DF_CONTROL_TYPE_OPTION_LIST -> {
                        val rootView = getRootView()
                        view = PDFCombo(context, control, defaultStyle, data, this, rootView, highlightControls)
                        addControl(view, control.bounds, control)
                        buildMap(control, view)
                    }

                    ControlType.DF_CONTROL_TYPE_CHECKBOX -> {
                        view = PDFCheckBox(context, control, defaultStyle, data, this, highlightControls)
                        addControl(view, control.bounds, control)
                        buildMap(control, view)
                    }

                    ControlType.DF_CONTROL_TYPE_IMAGE -> {
                        val document = item.document
                        view = PDFImage(context, document, control, defaultStyle, data, this, highlightControls)
                        addControl(view, control.bounds, control)
                        buildMap(control, view)
                    }

                    ControlType.DF_CONTROL_TYPE_DRAWING -> {
                        val document = item.document
                        view = PDFDrawings(context, document, control, defaultStyle, data, this, highlightControls)
                        addControl(view, control.bounds, control)
                        buildMap(control, view)
                    }

                    ControlType.DF_CONTROL_RADIO_GROUP -> {
                        view = PDFRadioGroup(context, control, defaultStyle, data, this, highlightControls)
                        addControl(view, control.bounds, control)
                        buildMap(control, view)
                    }

                    // The redirect button is the only view built without the highlight flag.
                    ControlType.DF_CONTROL_TYPE_REDIRECT -> {
                        view = PDFRedirectButton(context, control, defaultStyle, data, this)
                        addControl(view, control.bounds, control)
                        buildMap(control, view)
                    }
                    else -> {}
                }
            }
        } else {
            // Shown when the form has no JSON or no pages; no controls are added.
            Toast.makeText(this.activity, "Invalid data.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Scales PDF-unit bounds to pixels with integer math. With displayWidth 1080, pdfWidth 612 and
     * bounds.width 100, w is 108000 / 612 = 176. The same ratio gives the left and top margins, so
     * controls stay aligned with the rendered bitmap.
     */
    private fun addControl(view: View, bounds: JsonBounds, control: JsonControl) {
        val w = displayWidth * bounds.width / pdfWidth
        val h = displayHeight * bounds.height / pdfHeight
        val lParam = FrameLayout.LayoutParams(w, h)
        lParam.leftMargin = displayWidth * bounds.x / pdfWidth
        lParam.topMargin = displayHeight * bounds.y / pdfHeight

        // In read-only mode every view is disabled, and in signature-only mode every view except
        // signatures is; other modes leave views enabled.
        if ((activity as DocumentEditorActivity).mode == DocumentEditorActivity.MODE_READ_ONLY) {
            view.isEnabled = false
        } else if ((activity as DocumentEditorActivity).mode == DocumentEditorActivity.MODE_SIGNATURE_ONLY) {
            if (control.type != ControlType.DF_CONTROL_TYPE_SIGNATURE) {
                //activate single control
                view.isEnabled = false
            }
        }

        // Views are stacked in the content_view FrameLayout in control order; this requires the
        // fragment's view to exist.
        this.view!!.findViewById<FrameLayout>(R.id.content_view).addView(view, lParam)
    }

    private fun buildMap(control: JsonControl, view: View) {
        nextControlMap[control.sequenceNum] = view
        controlMap[control.fieldName] = view
    }

    /**
     * Returns the first child of the activity's content frame, or null when that frame has no
     * children.
     */
    private fun getRootView(): ViewGroup? {
        val view = (activity)!!.findViewById<View>(android.R.id.content) as ViewGroup
        return if (view != null && view.childCount > 0) {
            view.getChildAt(0) as ViewGroup
        } else {
            null
        }
    }

    /**
     * Clearing focus first makes a request on an already focused view take effect again; unknown
     * sequence numbers are ignored.
     */
    fun requestFocus(control: JsonControl) {
        if (nextControlMap.containsKey(control.sequenceNum)) {
            val view = nextControlMap[control.sequenceNum]
            if (view != null) {
                if (view.hasFocus()) {
                    view.clearFocus()
                }
                view.requestFocus()
            }
        }
    }

    fun getControl(currentSeqNo: Int): View? {
        return if (nextControlMap.containsKey(currentSeqNo)) {
            nextControlMap[currentSeqNo]
        } else null
    }

    /**
     * Throws if read before onCreateView or after the view is destroyed.
     */
    val parentScroll: ScrollView
        get() = view!!.findViewById(R.id.parent_scroll)

    /**
     * Called by control views when their value changes. Read-only mode drops every save and
     * signature-only mode drops all but signatures, matching the enabling rules in addControl. A
     * location is attached only for location-aware controls, and only when the activity has one.
     * Any exception is printed and the rest of the save chain is skipped.
     */
    fun saveValue(data: DocumentData, control: JsonControl) {
        try {

            if ((activity as DocumentEditorActivity).mode == DocumentEditorActivity.MODE_READ_ONLY)
                return
            if ((activity as DocumentEditorActivity).mode == DocumentEditorActivity.MODE_SIGNATURE_ONLY) {
                if (control.type != ControlType.DF_CONTROL_TYPE_SIGNATURE) {
                    //activate single control
                    return
                }
            }
            if (control.isLocationAware) {
                val location = (activity as DocumentEditorActivity).currentLocation
                if (location != null) {
                    data.setLocation(Gson().toJson(LocationData(location)))
                }
            }
            // The order matters: the control's own record is stored before its value is copied to
            // linked controls and before the formulas that depend on it are recomputed.
            saveOnly(data, control)
            populateLinkedField(control)
            calculateBehaviourDependencyForControl(control)


        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Persists one field value and marks the whole document as being edited. The linked-field and
     * formula paths call it directly and so bypass the mode checks in saveValue.
     */
    private fun saveOnly(data: DocumentData, control: JsonControl) {
        try {
            AppLogger.infoLog("Saving value for :" + control.controlName + " value:" + data.fieldValue)
            // An _id of 0 marks a record not yet stored, so it is first tied to its field name,
            // type and document.
            if (data._id == 0L) {
                data.setFieldName(control.fieldName)
                data.setFieldType(control.type.toString())
                data.set_documentId(item.document._id)
            }
            item.document.setDocumentModes(DocumentModes.DOCUMENT_MODE_EDITING)
            documentRepo.updateDocument(item.document)
            documentDataRepo.save(data)
            (activity as DocumentEditorActivity).refreshSubmitButton()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * The drawing control is kept so the REQUEST_DRAWING result can hand the edited file back to
     * it; mode is passed to the editor, which returns it.
     */
    fun startDrawingComponent(imageDrawing: PDFDrawings, file: File, mode: Int) {
        lastDrawingCntrl = imageDrawing
        val intent = ImageEditor.getInstance(activity!!, file, mode)
        startActivityForResult(intent, REQUEST_DRAWING)
    }

    /**
     * Opens the existing image in the editor in MODE_EDIT; the returned path goes straight back to
     * lastImageCntrl.
     */
    fun annotationBtn(imageCntrl: PDFImage, file: File) {
        lastImageCntrl = imageCntrl
        val intent = ImageEditor.getInstance(activity!!, file, ImageEditor.MODE_EDIT)
        startActivityForResult(intent, REQUEST_IMAGE_ANNOTATE)
    }

    /**
     * The gallery opens only after the file permission is granted and only if some activity can
     * handle ACTION_PICK; otherwise nothing starts, but lastImageCntrl still points at this
     * control.
     */
    fun pickImage(imageCntrl: PDFImage) {
        lastImageCntrl = imageCntrl
        (activity as BaseActivity).getFilePermission(
                R.string.permission_file_pick_gallery_title,
                R.string.permission_file_pick_gallery_message,
                object : PermissionRequestListener {
                    override fun onGrant() {
                        val intent = Intent(Intent.ACTION_PICK,
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        if (intent.resolveActivity(activity!!.packageManager) != null) {
                            startActivityForResult(intent, REQUEST_IMAGE_PICK)
                        }
                    }
                })

    }

    /**
     * A first linked control takes priority; the page jump is used only when there is none.
     */
    fun redirectToControl(redirectCntr: PDFRedirectButton) {
        val control = redirectCntr.control
        if (control.linkedControls != null) {
            if (control.linkedControls.size > 0) {
                (activity as DocumentEditorActivity).showControl(control.linkedControls[0])
                return
            }
        }

        // linkedFieldPage counts from 1 while showPage takes a zero-based index, so 3 opens index
        // 2; a value of 0 or less does nothing.
        if (control.linkedFieldPage > 0) {
            val page = control.linkedFieldPage - 1 //human count
            if (page >= 0) {
                (activity as DocumentEditorActivity).showPage(page)
            }
        }

    }

    /**
     * The camera writes to a fresh temp file passed as a FileProvider URI, with write access
     * granted through Utils.addCameraPermission. onActivityResult then scales that file into the
     * control's own image file.
     */
    fun startCapture(imageCntrl: PDFImage) {
        lastImageCntrl = imageCntrl
        (activity as BaseActivity).getFilePermission(
                R.string.permission_file_take_pic_title,
                R.string.permission_file_take_pic_message,
                object : PermissionRequestListener {
                    override fun onGrant() {
                        val fileUtils = TrexaFileUtils(activity)
                        tempImageFile = fileUtils.tempImageFile
                        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
                            val uri = FileProvider.getUriForFile(
                                    activity as BaseActivity,
                                    fileUtils.fileProviderId,
                                    tempImageFile!!)
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                            Utils.addCameraPermission(activity, uri, takePictureIntent)
                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                        }
                    }

                })
    }

    /**
     * A formula control recomputes its value from the form's other controls, redraws its view,
     * stores the result and pushes it to linked controls. Every dependent control is then handled
     * the same way, recursively. For a chain text → formula A → formula B, a save on the text
     * updates A and then B.
     */
    private fun calculateBehaviourDependencyForControl(control: JsonControl) {
        if (control.type == ControlType.DF_CONTROL_TYPE_FORMULA) {
            control.calculateValueFromDependencyControl(activity, item.jsonForm)
            refreshControl(control)
            val data = control.dataBaseField
            saveOnly(data, control)
            populateLinkedField(control)
        }
        if (control.dependentControlList != null && !control.dependentControlList!!.isEmpty()) {
            for (dependentControl in control.dependentControlList!!) {
                // Entries with the same fieldName are skipped so a control does not recurse into
                // itself directly.
                if (!dependentControl.fieldName.contentEquals(control.fieldName)) { //exclude itself
                    calculateBehaviourDependencyForControl(dependentControl)
                }
            }
        }
    }

    /**
     * Each linked control gets a copy of the value, its own stored record and a refresh event. The
     * event lets whichever page fragment shows that control redraw it.
     */
    private fun populateLinkedField(control: JsonControl) {
        if (control.linkedControls != null && !control.linkedControls.isEmpty()) {
            for (linkedControl in control.linkedControls) {
                linkedControl.fieldValue = control.fieldValue
                val savedDocData = linkedControl.dataBaseField
                saveOnly(savedDocData, linkedControl)
                EventBus.getDefault().post(RefreshControlEvent(linkedControl))
            }
        }
    }

    /**
     * Only PDFEditText views are redrawn; other view types keep their displayed value. The field
     * name is compared again, ignoring case.
     */
    private fun refreshControl(control: JsonControl) {
        if (controlMap.isNotEmpty() && controlMap.containsKey(control.fieldName)) {
            val view = controlMap[control.fieldName]
            if (view is PDFEditText) {
                if (view.getControl().fieldName.equals(control.fieldName, true)) {
                    view.refreshValue()
                }
            }
        }
    }

    /**
     * Delivered on the main thread to every registered page fragment; each one handles only
     * controls whose pageNumber equals its own item.pageCount.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshControl(event: RefreshControlEvent) {
        if (event.jsonControl != null) {
            val page = event.jsonControl.pageNumber
            if (page == item.pageCount) {
                refreshControl(event.jsonControl)
            }
        }
    }

    /**
     * Only text-style views are cleared; a date-time view is left unchanged.
     */
    fun onKeyBoardClear() {
        if(null!= currentControl) {
            val aView = getControl(currentControl!!.sequenceNum)
            if (aView != null) {
                when (aView) {
                    is PDFEditText -> aView.clearValue()
                    is PDFDateTime -> {
                    }
                }
            }
        }
    }

    /**
     * Only editable text, number, date-time, option list and signature controls take part in
     * keyboard navigation; a null or read-only control never does.
     */
    fun isFocusable(control: JsonControl?): Boolean {
        return if (control == null || control.isReadOnly) {
            false
        } else (control.type == ControlType.DF_CONTROL_TYPE_TEXT
                || control.type == ControlType.DF_CONTROL_TYPE_NUMBER
                || control.type == ControlType.DF_CONTROL_TYPE_DATETIME
                || control.type == ControlType.DF_CONTROL_TYPE_OPTION_LIST
                || control.type == ControlType.DF_CONTROL_TYPE_SIGNATURE)
    }

    /**
     * Moves focus to the focusable control with the smallest sequence number above the current
     * one. HashMap order is arbitrary, so the whole map is scanned. Example: the current control
     * is 3 and the keys are 1, 4 (checkbox), 6 and 9 (text). 1 is below, 4 is not focusable, so 6
     * and 9 remain and 6 gets focus. Nothing happens when no such control exists.
     */
    fun onKeyBoardNext() {
        AppLogger.infoLog("onKeyBoardNext")
        val v = currentControl ?: return
        val thisSeq = v.sequenceNum
        var smallestSeq = -1
        for ((key, value) in nextControlMap) {
            if (key > thisSeq) {
                var control: JsonControl? = null
                // Each control view class exposes its own control property, so the type is matched
                // case by case; any other view leaves control null and is skipped.
                when (value) {
                    is PDFCheckBox -> {
                        control = value.control
                    }
                    is PDFCombo -> {
                        control = value.control
                    }
                    is PDFDateTime -> {
                        control = value.control
                    }
                    is PDFDrawings -> {
                        control = value.control
                    }
                    is PDFEditText -> {
                        control = value.control
                    }
                    is PDFImage -> {
                        control = value.control
                    }
                    is PDFRadioGroup -> {
                        control = value.control
                    }
                    is PDFRedirectButton -> {
                        control = value.control
                    }
                    is PDFSignature -> {
                        control = value.control
                    }
                }
                if (control != null && isFocusable(control)) {
                    if (smallestSeq == -1) {
                        smallestSeq = control.sequenceNum
                    } else {
                        smallestSeq = min(smallestSeq, key)
                    }
                }
            }
        }
        if (smallestSeq != -1) {
            getControl(smallestSeq)?.requestFocus()
        }
    }

    /**
     * Mirror of onKeyBoardNext: it picks the focusable control with the largest sequence number
     * below the current one. With the current control at 6 and text controls at 2 and 4, it
     * focuses 4.
     */
    fun onKeyBoardPrevious() {
        AppLogger.infoLog("onKeyBoardPrevious")
        val v = currentControl ?: return
        val thisSeq = v.sequenceNum
        var biggestSeq = -1
        for ((key, value) in nextControlMap) {
            if (key < thisSeq) {
                var control: JsonControl? = null
                when (value) {
                    is PDFCheckBox -> {
                        control = value.control
                    }
                    is PDFCombo -> {
                        control = value.control
                    }
                    is PDFDateTime -> {
                        control = value.control
                    }
                    is PDFDrawings -> {
                        control = value.control
                    }
                    is PDFEditText -> {
                        control = value.control
                    }
                    is PDFImage -> {
                        control = value.control
                    }
                    is PDFRadioGroup -> {
                        control = value.control
                    }
                    is PDFRedirectButton -> {
                        control = value.control
                    }
                    is PDFSignature -> {
                        control = value.control
                    }
                }
                if (control != null && isFocusable(control)) {
                    if (biggestSeq == -1) {
                        biggestSeq = control.sequenceNum
                    } else {
                        biggestSeq = max(biggestSeq, key)
                    }
                }
            }
        }
        if (biggestSeq != -1) {
            getControl(biggestSeq)?.requestFocus()
        }
    }

    /**
     * Called by control views when they gain focus.
     */
    fun setCurrentFocusControl(jsonControl: JsonControl) {
        currentControl = jsonControl
    }

    /**
     * Dispatches on the request code to the matching flow. Each image flow does its file work in a
     * background task, with showPrg before and hidePrg after, then hands the file to the
     * remembered control.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera result: the temp file is scaled into the control's image file at the form's
        // configured quality, or at 10 when the form has no image attachment setting.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK && tempImageFile != null) {
                object : AsyncTask<Void, Void, Any>() {

                    override fun onPreExecute() {
                        u.msgUtils.showPrg("")
                    }

                    override fun doInBackground(vararg voids: Void): Any {
                        try {
                            var quality = 10
                            if (item.jsonForm.attachmentDef != null && item.jsonForm.attachmentDef.imageAttachment != null) {
                                quality = item.jsonForm.attachmentDef.imageAttachment!!.imageQuality
                            }
                            val fileUtils = TrexaFileUtils(activity)
                            val imgFile = fileUtils.getImageFile(item.document, lastImageCntrl?.control?.fieldName)
                            return Utils.scaleImage(activity, tempImageFile, imgFile, quality)
                        } catch (e: Exception) {
                            return e
                        }

                    }

                    override fun onPostExecute(result: Any?) {
                        u.msgUtils.hidePrg()
                        if (result is File) {
                            lastImageCntrl?.setImage(result)
                            // The temp file is removed only after the scaled copy is attached.
                            tempImageFile?.delete()
                            tempImageFile = null
                        } else if (result is Exception) {
                            tempImageFile = null
                            lastImageCntrl = null
                        }
                    }
                }.execute()
            } else if (resultCode != Activity.RESULT_OK && tempImageFile != null) {
                // A cancelled or failed capture discards the temp file and forgets the control.
                tempImageFile?.delete()
                tempImageFile = null
                lastImageCntrl = null
            }

        } else if (requestCode == REQUEST_IMAGE_PICK) {
            // Gallery result: the picked URI is turned into the control's image file, which is
            // then scaled in place with the same file as source and target.
            if (resultCode == Activity.RESULT_OK) {
                object : AsyncTask<Void, Void, Any>() {

                    override fun onPreExecute() {
                        u.msgUtils.showPrg("")
                    }

                    override fun doInBackground(vararg voids: Void): Any {

                        try {
                            val fileUtils = TrexaFileUtils(activity)
                            val imgFile = fileUtils.getImageFile(item.document, lastImageCntrl?.control?.fieldName)
                            var quality = 10
                            if (item.jsonForm.attachmentDef != null && item.jsonForm.attachmentDef.imageAttachment != null) {
                                quality = item.jsonForm.attachmentDef.imageAttachment!!.imageQuality
                            }
                            val file = Utils.handleImagePick(imgFile, activity, data?.data)
                            return Utils.scaleImage(activity, file, file, quality)
                        } catch (e: Exception) {
                            return e
                        }

                    }

                    override fun onPostExecute(result: Any?) {
                        u.msgUtils.hidePrg()
                        if (result is File) {
                            lastImageCntrl?.setImage(result)
                        } else if (result is Exception) {
                            lastImageCntrl = null
                        }
                    }
                }.execute()
            }
        } else if (requestCode == REQUEST_DRAWING) {
            // Drawing result: the returned path and mode are read when the task is created, on the
            // main thread.
            if (resultCode == Activity.RESULT_OK) {
                object : AsyncTask<Void, Void, Any>() {
                    val file: File = File(data?.getStringExtra("FILE"))
                    val mode = data?.getIntExtra("MODE", 0)
                    override fun onPreExecute() {
                        u.msgUtils.showPrg("")
                    }

                    override fun doInBackground(vararg voids: Void): Any {

                        try {
                            // In MODE_ADD the drawing is copied into the control's own image file;
                            // in any other mode the returned file is used where it is.
                            val imageFile =if (mode != ImageEditor.MODE_ADD) {
                                file
                            } else {
                                val fileUtils = TrexaFileUtils(activity)
                                val drawingFile = fileUtils.getImageFile(item.document, lastDrawingCntrl?.control?.fieldName)
                                TrexaFileUtils(activity).copyFile(file, drawingFile)
                                drawingFile;
                            }
                            return imageFile
                        } catch (e: Exception) {
                            return e
                        }

                    }

                    override fun onPostExecute(result: Any?) {
                        u.msgUtils.hidePrg()
                        if (result is File) {
                            lastDrawingCntrl?.setImage(result)
                        } else if (result is Exception) {
                            lastDrawingCntrl = null
                        }
                    }
                }.execute()
            }
        } else if (requestCode == REQUEST_IMAGE_ANNOTATE) {
            // The annotation result is applied at once on the main thread, without copying or
            // scaling.
            if (resultCode == Activity.RESULT_OK) {
                val path = data?.getStringExtra("FILE")
                if (lastImageCntrl != null) {
                    lastImageCntrl?.setImage(File(path))
                }
            }
        }
    }

    /**
     * Renders page item.pageCount off the main thread and returns either the Bitmap or the
     * Exception; onPostExecute tells them apart by type.
     */
    private fun loadPDFImage() {
        imageLoaderTask = object : AsyncTask<Void, Void, Any>() {
            override fun doInBackground(vararg voids: Void): Any? {
                try {
                    var pdfiumCore= PdfiumCore(TrexaApp.instance)
                    val templatePDFFile = item.document.template!!.templatePDFFile
                    val file = File(templatePDFFile)
                    val pageIndex: Int = item.pageCount
                    // The template PDF on disk is opened read-write; the page is opened before
                    // renderPageBitmap and the document is closed after it.
                    val pdfDocument =  pdfiumCore.newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE))
                    pdfiumCore.openPage(pdfDocument, pageIndex)

                    // Page size comes from the JSON form rather than the PDF, so control bounds
                    // and the bitmap use the same units.
                    pdfWidth = item.jsonForm.pages[item.pageCount].size.width
                    pdfHeight = item.jsonForm.pages[item.pageCount].size.height
                    // Both branches set displayWidth to screenWidth and scale the height by the
                    // page's aspect ratio. A 612 by 792 page on a 1080 pixel screen gives 1080 *
                    // 792 / 612 = 1397 pixels high.
                    if (screenWidth > pdfWidth) {
                        displayHeight = (screenWidth * pdfHeight) / pdfWidth
                        displayWidth = screenWidth
                    } else {
                        displayWidth = screenWidth
                        displayHeight = (displayWidth * pdfHeight) / pdfWidth
                    }
                    bitmap= Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.ARGB_8888)
                    pdfiumCore.renderPageBitmap(pdfDocument, bitmap, pageIndex, 0, 0, displayWidth, displayHeight)
                    pdfiumCore.closeDocument(pdfDocument)

                } catch (e: Exception) {
                    e.printStackTrace()
                    return e
                }
                return bitmap
            }

            override fun onPostExecute(result: Any?) {
                // A failed render shows a message and builds no controls.
                if (result is Exception) {
                    result.printStackTrace()
                    u.msgUtils
                            .showToast("Unable to open form. Data is missing.")
                } else if (result is Bitmap) {
                    // Controls are added only once the bitmap is on screen.
                    view!!.findViewById<ImageView>(R.id.pdf_imgvw).setImageBitmap(bitmap)
                    prepareForm()
                }

            }

            // A task cancelled by onDestroyView frees the page it rendered, once the render ends.
            override fun onCancelled(result: Any?) {
                (result as? Bitmap)?.recycle()
            }
        }.execute()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment instance is not kept across configuration changes.
        retainInstance = false
    }

    /**
     * The layout must contain content_view, parent_scroll and pdf_imgvw, which other methods look
     * up.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.e_form_pdf_page_frag, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // Unregistering first stops refresh events from reaching views that are being torn
            // down.
            EventBus.getDefault().unregister(this)
            // Cancelling a running render means onCancelled runs instead of onPostExecute, so
            // prepareForm is not called on a destroyed view.
            if (imageLoaderTask.status !== AsyncTask.Status.FINISHED) {
                imageLoaderTask.cancel(true)
            }
            AppLogger.infoLog("Destroying memory")
            // A render still running keeps its bitmap: onCancelled frees it once the render ends.
            if (null != bitmap && imageLoaderTask.status === AsyncTask.Status.FINISHED) {
                bitmap!!.recycle()
                bitmap = null
            }
            System.gc()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {

        /**
         * Request codes tell onActivityResult which of the four flows has returned.
         */
        private const val REQUEST_IMAGE_CAPTURE = 1
        private const val REQUEST_IMAGE_PICK = 2
        private const val REQUEST_DRAWING = 3
        private const val REQUEST_IMAGE_ANNOTATE = 4

        /**
         * Sets item directly on the new instance. This must happen before the fragment attaches,
         * because onAttach starts rendering only when item is set.
         */
        fun newInstance(item: PDFItem): PDFPageFrag {

            val fragment = PDFPageFrag()
            fragment.item = item
            return fragment
        }
    }


}
