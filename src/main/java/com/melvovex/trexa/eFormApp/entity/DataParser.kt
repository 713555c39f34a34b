/*
 * Turns a document's template file and saved values into a JsonTemplate form tree, and parses
 * document data and attachments out of JSON payloads. loadDocument reads the template, loads saved
 * field values through the lazily created repository and passes both to JsonTemplate.parse. It
 * then wires controls to each other by field name through findControlByName. getAttachmentConfig
 * reads the template file again on its own, so it does not need a loaded form.
 */
package com.melvovex.trexa.eFormApp.entity

import android.content.Context
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.database.repo.DocumentDataRepo
import com.melvovex.trexa.database.tables.Attachment
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.database.tables.DocumentData
import com.melvovex.trexa.eFormApp.common.FileUtils
import com.melvovex.trexa.utils.Utils
import java.io.File
import org.json.JSONObject

class DataParser(context: Context) {
    private val documentDataRepo: DocumentDataRepo by lazy { DocumentDataRepo(context) }
    private val fileUtils: TrexaFileUtils by lazy { TrexaFileUtils(context) }

    fun loadDocument(documentItem: Document?): JsonTemplate {

        val template = documentItem?.template
        // The whole template file is parsed at once; text that is not valid JSON makes the
        // JSONObject constructor throw JSONException.
        val templateData = JSONObject(FileUtils.readFile(File(template?.templateFile)))
        if (!templateData.has("jsonTemplate")) throw Exception("jsonTemplate Object not found.")

        //Load Document Field Value
        val fieldData = this.getFieldValues(documentItem?._id!!)

        // Load model fields
        val globalsMap: HashMap<String, JSONObject> = HashMap()
        // Model fields are keyed by name, so a repeated name keeps the later entry: two fields
        // named "total" leave only the second in the map.
        if (templateData.has("model") && (templateData.getJSONObject("model")).has("fields")) {
            val modelJson = templateData.getJSONObject("model").getJSONArray("fields")
            for (i in 0 until modelJson.length()) {
                val globalJson = modelJson.getJSONObject(i)
                globalsMap[globalJson.getString("name")] = globalJson
            }
        }

        val jsonTemplate = templateData.getJSONObject("jsonTemplate")

        // Build the form tree from the template.
        val formTemp = JsonTemplate()
        formTemp.parse(jsonTemplate, globalsMap, template, fieldData)

        // Update Linked Controls !!
        if (formTemp.pages != null) {
            // Linking runs only after the whole tree is built, because a control may name a field
            // on a later page. Names that match no control are skipped without error.
            for (page in formTemp.pages!!) {
                if (page.controls == null) continue
                for (orgControl in page.controls!!) {
                    // A LINK control registers itself on the control it names: the named original
                    // gains this control in its linkedControls.
                    if (orgControl.type == ControlType.DF_CONTROL_TYPE_LINK) {
                        if (Utils.validStr(orgControl.linkedFieldName)) {
                            val originalControl = findControlByName(formTemp, orgControl.linkedFieldName!!)
                            originalControl?.linkedControls?.add(orgControl)
                        }
                    }

                    // REDIRECT goes the other way: the named target is added to this control's own
                    // linkedControls.
                    if (orgControl.type == ControlType.DF_CONTROL_TYPE_REDIRECT) {
                        if (Utils.validStr(orgControl.linkedFieldName)) {
                            val redirectControl = findControlByName(formTemp, orgControl.linkedFieldName!!)
                            redirectControl?.let { orgControl.linkedControls.add(it) }
                        }
                    }

                    // Each field the formula reads gets this formula control in its
                    // dependentControlList; a formula over A and B is added to both A's list and
                    // B's list.
                    if (orgControl.type == ControlType.DF_CONTROL_TYPE_FORMULA) {
                        for (dfName in orgControl.getFormulaDependencies()) {
                            val dependentControl = findControlByName(formTemp, dfName)
                            if (dependentControl?.dependentControlList != null) dependentControl.dependentControlList!!.add(orgControl)
                        }
                    }
                }
            }
        }
        return formTemp
    }

    /**
     * Keys saved values by field name; when two rows share a name, toMap keeps the last one.
     */
    fun getFieldValues(_documentId: Long): Map<String?, DocumentData> {
        val documentData = documentDataRepo.getDocumentData(_documentId)
        return documentData.map { it.fieldName to it }.toMap()
    }

    /**
     * Builds one DocumentData per entry of the jsonDocument array and sets each one's document id
     * from the argument; a missing array gives an empty list.
     */
    fun parseDocumentDataFile(parent: JSONObject, _documentId: Long): ArrayList<DocumentData> {
        val docDataPoolArrayList = ArrayList<DocumentData>()
        if (parent.has("jsonDocument")) {
            val jsonDocumentData = parent.getJSONArray("jsonDocument")
            for (i in 0 until jsonDocumentData.length()) {
                val eachDocumentData = jsonDocumentData.getJSONObject(i)
                val dData = DocumentData(eachDocumentData)
                dData._documentId = _documentId
                docDataPoolArrayList.add(dData)
            }
        }
        return docDataPoolArrayList
    }

    /**
     * Returns null when the template has no jsonTemplate object, or when its attachmentDef is
     * missing or JSON null.
     */
    fun getAttachmentConfig(documentItem: Document?): AttachmentDefinition? {
        val template = documentItem?.template
        val templateData = JSONObject(FileUtils.readFile(File(template?.templateFile)))
        if (templateData.has("jsonTemplate")) {
            val jsonTemplate = templateData.getJSONObject("jsonTemplate")
            if (jsonTemplate.has("attachmentDef") && !jsonTemplate.isNull("attachmentDef")) {
                return AttachmentDefinition().parse(jsonTemplate.getJSONObject("attachmentDef"))
            }
        }
        return null
    }

    /**
     * Reads jsonAttachment.attachments; a missing, null or empty level at any step yields an empty
     * list. Document id and user id come from the arguments, not from the JSON.
     */
    fun parseAttachment(parent: JSONObject, document: Document, userId: Long): ArrayList<Attachment> {
        val attachments = ArrayList<Attachment>()

        if (parent.has("jsonAttachment") && !parent.isNull("jsonAttachment")) {
            val jsonAttachment = parent.getJSONObject("jsonAttachment")
            if (
                jsonAttachment.has("attachments") && !jsonAttachment.isNull("attachments")
                        && jsonAttachment.getJSONArray("attachments").length() > 0
            ) {

                val attachmentsArray = jsonAttachment.getJSONArray("attachments")

                for (i in 0 until attachmentsArray.length()) {
                    val attachment = Attachment()
                    val eachAttachment = attachmentsArray.getJSONObject(i)
                    attachment.parse(eachAttachment)
                    attachment._documentId = document._id
                    attachment.userId = userId
                    attachments.add(attachment)
                }
            }
        }

        return attachments
    }

    /**
     * Scans pages in order and returns the first control whose field name matches ignoring case,
     * so "Total" finds "total"; returns null when nothing matches.
     */
    fun findControlByName(template: JsonTemplate, controlName: String): JsonControl? {
        if (template.pages != null) {
            for (page in template.pages!!) {
                if (page.controls == null) continue
                for (control in page.controls!!) {
                    if (control.fieldName.equals(controlName, ignoreCase = true)) return control
                }
            }
        }
        return null
    }
}
