/*
 * Lets the user add, edit or view one image attachment of a document, together with a note. The
 * caller passes the attachment, its document and a mode through getIntent, and the lazy fields
 * read them back from the intent. Camera and gallery results land in a temporary file (photoFile),
 * are processed off the main thread and then shown through setImage. setImage also records the
 * shown file's name on the attachment and remembers the file for annotation and for the delete
 * menu. Saving copies the temporary file into the document's attachment directory, stores the note
 * and date through AttachmentRepo, and returns the attachment to the caller.
 */
package com.melvovex.trexa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.melvovex.trexa.common.PermissionRequestListener
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.database.repo.AttachmentRepo
import com.melvovex.trexa.database.tables.Attachment
import com.melvovex.trexa.database.tables.Document
import com.melvovex.trexa.eFormApp.entity.DataParser
import com.melvovex.trexa.utils.Utils

import java.io.File
import java.util.Date

class AddImage:BaseActivity(){
    private val dataParser by lazy {
        DataParser(this)
    }
    private val fileUtils by lazy {
        TrexaFileUtils(this)
    }
    /**
     * The non-null casts on document and imageItem throw on first access if the matching extra is
     * absent, so the activity must always be started with the extras from getIntent.
     */
    private val document:Document by lazy {
        intent.getSerializableExtra("DOC_ITEM") as Document
    }
    /**
     * Falls back to MODE_ADD when the extra is missing.
     */
    private val mode :Int by lazy {
        intent.getIntExtra("MODE", AddImage.MODE_ADD)
    }
    private val attachmentRepo:AttachmentRepo by lazy {
        AttachmentRepo(this);
    }
    /**
     * One instance for the activity's whole life: setImage and the save task write file_name,
     * mimeType, notes and createdDate into it, and finishIntent returns that same object.
     */
    private val imageItem:Attachment by lazy {
        intent.getSerializableExtra("ITEM") as Attachment
    }
    /**
     * The file currently on screen. Only setImage sets it; annotateImage needs it to launch the
     * editor, and refreshDeleteMenu checks that it exists on disk.
     */
    private var currentImageFile:File? = null
    companion object {
        val REQUEST_IMAGE_CAPTURE = 1001
        val REQUEST_IMAGE_PICK = 1002
        val REQUEST_IMAGE_ANNOTATE = 1003
        var MODE_ADD = 1
        var MODE_EDIT = 2
        var MODE_READ_ONLY = 3
        /**
         * The extra keys written here ("ITEM", "DOC_ITEM", "MODE") must match the keys the lazy
         * fields read.
         */
        fun getIntent(context: Context, item: Attachment, document: Document, mode:Int):Intent{
            val i = Intent(context,AddImage::class.java)
            i.putExtra("ITEM", item)
            i.putExtra("DOC_ITEM", document)
            i.putExtra("MODE", mode)
            return i
        }
    }
    /**
     * The temporary file that receives camera or gallery output. While it is non-null, saveBtn
     * copies it into the attachment directory and then deletes it.
     */
    private var photoFile:File? = null
    /**
     * Set whenever a new image is displayed. saveBtn uses it, together with a comparison of the
     * note, to skip saving when nothing changed.
     */
    private var isImageChanged:Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_image)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<ImageView>(R.id.annotate_btn).setOnClickListener { annotateImage() }
        findViewById<ImageView>(R.id.camera_btn).setOnClickListener { captureImage() }
        findViewById<ImageView>(R.id.gallery_btn).setOnClickListener { pickImage() }
        initView()

        if(mode == MODE_ADD){

            // In add mode the image source chooser is posted 500 ms later, not shown directly
            // inside onCreate.
            Handler().postDelayed({
                this.showImageDlg()
            },500)
            setTitle(R.string.title_add_image)
        } else if(mode == MODE_EDIT){
            setTitle(R.string.title_edit_image)
        } else if(mode == MODE_READ_ONLY){
            setTitle("Image")
            findViewById<LinearLayout>(R.id.btn_container).visibility = View.GONE
            findViewById<EditText>(R.id.note_edtx).isEnabled = false
        } else {
            // An unknown mode hides the buttons but keeps the note editable and the default title.
            findViewById<LinearLayout>(R.id.btn_container).visibility = View.GONE
        }

    }
    private fun initView(){
        val item = imageItem;

        // A null note is shown as an empty field.
        findViewById<EditText>(R.id.note_edtx).setText( item.attachment_notes ?: "")
        if(Utils.validStr(item.file_name)){
            setImage(fileUtils.getDocAttachmentFile(document,item.file_name))
        }

    }
    /**
     * After confirmation, deletes the image file first, then the database row. The row is deleted
     * only when _id > 0, so an attachment never saved (_id 0) just loses its file. Both cases
     * finish with RESULT_OK.
     */
    private fun deleteBtn(){

        if(mode != MODE_READ_ONLY){
            u.msgUtils.showCnfDialog(
                    getString(R.string.lbl_delete),
                    getString(R.string.msg_delete_image_msg)){
                dialog ,id ->
                run {

                    if (Utils.validStr(imageItem.file_name)) {
                        fileUtils.getDocAttachmentFile(document,imageItem.file_name).delete()
                    }
                    if(imageItem._id > 0)
                        attachmentRepo.delete(imageItem._id)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }
    private fun showImageDlg(){
        if(mode != MODE_READ_ONLY){

            val builder = AlertDialog.Builder(this,R.style.TrexaDialog)
            builder.setTitle(R.string.lbl_pick_action)
            val options = arrayOf<CharSequence>(resources.getString(R.string.lbl_take_pic)
                    ,resources.getString(R.string.lbl_pic_from_gallery))
            builder.setItems(options) { dialog, which ->
                when (which) {
                    0 -> captureImage()
                    1 -> pickImage()
                    else -> {
                    }
                }
            }

            builder.setNegativeButton(R.string.lbl_cancel) { dialogInterface, i -> }
            builder.show()
        }
    }

    /**
     * Refuses to save without an image file name. If neither the image nor the note changed, it
     * behaves like Back and reports RESULT_CANCELED.
     */
    private fun saveBtn(){
        if(!Utils.validStr(imageItem.file_name)){
            u.msgUtils.showMessageDlg(R.string.err_attach_image_title, R.string.err_attach_image)
            return
        }

        // A null or invalid stored note is compared as "", so an empty field over a null note
        // counts as unchanged.
        val oldNote = if(Utils.validStr(imageItem.attachment_notes)) imageItem.attachment_notes else ""
        val noteTemp = findViewById<EditText>(R.id.note_edtx).text.toString()

        if(!this.isImageChanged && oldNote.equals(noteTemp)){
            onBackPressed()
            return
        }

        // The background task returns either the saved attachment or the caught exception, and
        // onPostExecute tells them apart by type.
        object: AsyncTask<Void,Void,Any?>(){
            override fun doInBackground(vararg params: Void?): Any? {
                try {
                    if(photoFile != null){
                        // The destination keeps the temporary file's name inside the document's
                        // attachment directory. The temporary copy is deleted once it has been
                        // copied.
                        val destFile = File(fileUtils.getDocAttachmentDir(document) ,photoFile?.name)
                        fileUtils.copyFile(photoFile,destFile)
                        imageItem.file_name = destFile.name
                        imageItem.mimeType = Utils.getMimeType(destFile.absolutePath)
                        photoFile?.delete()
                    }

                    imageItem.attachment_notes = findViewById<EditText>(R.id.note_edtx).text.toString()
                    // createdDate is overwritten with the current time on every save, not only on
                    // the first one.
                    imageItem.createdDate = Date();
                    attachmentRepo.save(imageItem)

                    return imageItem
                } catch (e:Exception){
                    return e
                }

            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                if(result is  Exception){
                    u.msgUtils.showError(result)
                } else {
                    // The caller receives the updated attachment under "IMG_ITEM".
                    setResult(Activity.RESULT_OK,finishIntent)
                    closeActivity()
                }

            }
        }.execute()

    }
    private fun closeActivity(){
        finish()
        closeSlideUp()
    }
    /**
     * Builds a new Intent on every access, carrying the current state of imageItem.
     */
    private val finishIntent : Intent get(){
        val i = Intent();
        i.putExtra("IMG_ITEM",imageItem)
        return i
    }

    /**
     * Needs a file name and a displayed file. If currentImageFile is still null, nothing happens
     * and no message is shown.
     */
    private fun annotateImage(){
        if(!Utils.validStr(imageItem.file_name)){
            u.msgUtils.showMessageDlg(R.string.err_msg_attach_img)
            return
        }
        currentImageFile?.let {
            startActivityForResult(ImageEditor.getInstance(this,it, ImageEditor.MODE_EDIT), REQUEST_IMAGE_ANNOTATE)
        }
    }
    /**
     * Runs only once the file permission is granted. It creates the temporary file first, then
     * passes its FileProvider URI as EXTRA_OUTPUT, so the camera writes the full image into
     * photoFile. If no camera app resolves, nothing is launched and photoFile stays set.
     */
    private fun captureImage(){
        getFilePermission(R.string.permission_file_take_pic_title,R.string.permission_file_take_pic_message,
                object : PermissionRequestListener{
                    override fun onGrant() {
                        photoFile = fileUtils.getTempImageFile()
                        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        // Ensure that there's a camera activity to handle the intent
                        if (takePictureIntent.resolveActivity(packageManager) != null) {

                            val photoURI = FileProvider.getUriForFile(this@AddImage,
                                    fileUtils.getFileProviderId(),
                                    photoFile!!)
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                            Utils.addCameraPermission(this@AddImage,photoURI,takePictureIntent)
                            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)


                        }
                    }

                })
    }

    private fun pickImage(){
        getFilePermission(R.string.permission_file_pick_gallery_title,R.string.permission_file_pick_gallery_message,
                object : PermissionRequestListener{
                    override fun onGrant() {
                        // The temporary file is created before picking. The chosen image is copied
                        // into it later, in onActivityResult, through Utils.handleImagePick.
                        photoFile = fileUtils.getTempImageFile()
                        val pickPhoto = Intent(Intent.ACTION_PICK,   android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        if (pickPhoto.resolveActivity(packageManager) != null) {

                            startActivityForResult(pickPhoto, REQUEST_IMAGE_PICK)


                        }
                    }

                })
    }
    /**
     * Routes the three request codes. Capture and pick do their work on an AsyncTask with the
     * progress bar visible, while an annotation result is shown directly.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == REQUEST_IMAGE_CAPTURE){
            if(resultCode == Activity.RESULT_OK && photoFile != null){
                object : AsyncTask<Void,Void,Any?>(){
                    override fun onPreExecute() {
                        findViewById<ProgressBar>(R.id.prg_bar).visibility = View.VISIBLE
                    }

                    override fun doInBackground(vararg p0: Void?): Any?{
                        try{
                            // Quality defaults to 10 unless the document's attachment config has
                            // an imageAttachment, in which case its imageQuality is used.
                            var imgQuality = 10
                            val attachmentConfig = dataParser.getAttachmentConfig(document)
                            if(attachmentConfig != null && attachmentConfig?.imageAttachment!= null){
                                imgQuality = attachmentConfig?.imageAttachment?.imageQuality!!
                            }

                            // Scales in place, since source and destination are both photoFile,
                            // and returns the resulting file for display.
                            val scaledFile = Utils.scaleImage(this@AddImage,photoFile,photoFile,imgQuality)
                            return scaledFile
                        } catch (e:Exception){
                            return e
                        }

                    }
                    override fun onPostExecute(result: Any?) {
                        findViewById<ProgressBar>(R.id.prg_bar).visibility = View.GONE
                        if(result is File){
                            this@AddImage.isImageChanged = true
                            setImage(result)
                        } else if(result is Exception){
                            // On failure photoFile is cleared, so a later save will not copy a
                            // broken file.
                            photoFile = null
                            u.msgUtils.showMessageDlg(result.message)
                        }
                    }
                }.execute()
            }else if(resultCode != Activity.RESULT_OK && photoFile != null){

                photoFile?.delete()
                // An image taken or picked here before stays the one shown and saved.
                photoFile = File(photoFile!!.parentFile, imageItem.file_name ?: "").takeIf { it.isFile }
            }
        } else if(requestCode == REQUEST_IMAGE_PICK){
            if(resultCode == Activity.RESULT_OK ){

                object : AsyncTask<Void,Void,Any?>(){
                    override fun onPreExecute() {
                        findViewById<ProgressBar>(R.id.prg_bar).visibility = View.VISIBLE
                    }
                    override fun doInBackground(vararg p0: Void?): Any?{
                        try{
                            var imgQuality = 10
                            val attachmentConfig = dataParser.getAttachmentConfig(document)
                            if(attachmentConfig != null && attachmentConfig?.imageAttachment!= null){
                                imgQuality = attachmentConfig?.imageAttachment?.imageQuality!!
                            }


                            Utils.handleImagePick(photoFile, this@AddImage, data?.data)
                            // Only a quality below 10 rescales the picked copy. For example, a
                            // config of 6 returns the scaled file, while 10 returns the picked
                            // copy as it is; either is shown.
                            if(imgQuality < 10){
                                val scaledFile = Utils.scaleImage(this@AddImage,photoFile,photoFile,imgQuality)
                                return scaledFile
                            }
                            return photoFile
                        }catch (e:Exception){
                            return e
                        }

                    }
                    override fun onPostExecute(result: Any?) {
                        findViewById<ProgressBar>(R.id.prg_bar).visibility = View.GONE
                        if(result is File){
                            this@AddImage.isImageChanged = true
                            setImage(result)
                        }  else if(result is Exception){
                            photoFile = null
                            u.msgUtils.showMessageDlg(result.message)
                        }
                    }
                }.execute()
            }else if(photoFile != null){

                photoFile?.delete()
                photoFile = File(photoFile!!.parentFile, imageItem.file_name ?: "").takeIf { it.isFile }
            }
        } else if(requestCode == REQUEST_IMAGE_ANNOTATE && resultCode == Activity.RESULT_OK){
            // The editor returns the path of the annotated image under "FILE". Here it is shown
            // and marked as a change without any scaling.
            val filePath = data?.getStringExtra("FILE")
            isImageChanged = true
            setImage(File(filePath))
        }
    }
    /**
     * A null file is ignored. Because of NO_CACHE, a file rewritten in place, such as after
     * scaling photoFile, is loaded again from disk instead of an old bitmap being reused.
     */
    private fun setImage(file:File?){
        if(file != null) {
            Picasso.with(this@AddImage)
                    .load(file)
                    .placeholder(VectorDrawableCompat.create(resources, R.drawable.ic_image_placeholder, theme))
                    .fit()
                    .centerInside()
                    .memoryPolicy( MemoryPolicy.NO_CACHE)
                    .into(findViewById<ImageView>(R.id.image_view))

            // Setting file_name here is what lets saveBtn and annotateImage pass their file name
            // checks after a new capture or pick.
            imageItem.file_name = file.name
            currentImageFile = file
            refreshDeleteMenu()

        }
    }
    /**
     * Stays null until onCreateOptionsMenu runs, so calls to refreshDeleteMenu before then do
     * nothing. onCreateOptionsMenu calls it again once the item exists.
     */
    private var deleteMenu:MenuItem? = null
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_image_menu,menu)
        deleteMenu = menu.findItem(R.id.action_delete)
        // Delete starts hidden in every mode, and only refreshDeleteMenu can show it.
        deleteMenu?.setVisible(false)

        if(mode == MODE_READ_ONLY){
            menu.findItem(R.id.action_save).setVisible(false)
        }
        refreshDeleteMenu()
        return true
    }

    /**
     * Delete is visible only in edit mode, and only while the displayed file exists on disk.
     */
    private fun refreshDeleteMenu(){
        val menu = deleteMenu
        if(mode == MODE_EDIT && menu != null){
            menu?.setVisible(currentImageFile?.exists() == true)
        }
    }
    /**
     * Back always reports RESULT_CANCELED, whatever was changed but not saved.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        closeActivity()
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        when(item?.itemId){
            // Home has no return of its own, so after going back it falls through to the final
            // return true.
            android.R.id.home -> onBackPressed()
            R.id.action_save -> {
                saveBtn()
                return true
            }
            R.id.action_delete -> {
                deleteBtn()
                return true
            }
            else -> return false
        }
        return true
    }
}
