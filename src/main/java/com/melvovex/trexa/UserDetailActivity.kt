/*
 * Lets the user edit their first name, last name, email and profile picture, then sends the
 * changes to the server. onCreate fills the form from the current user and loads the stored
 * profile picture. The picture dialog starts a camera or gallery request behind a permission
 * callback, and the returned image is scaled on a background task and shown through setImage. The
 * photoFile and isPictureDeleted fields carry the pending picture change from those steps into
 * save. save validates the form, uploads either a multipart or a plain request, and on success
 * updates the cached user and the local picture file before finishing.
 */
package com.melvovex.trexa

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.util.Patterns
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView
import com.google.gson.Gson
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.melvovex.trexa.common.InvalidResponse
import com.melvovex.trexa.common.PermissionRequestListener
import com.melvovex.trexa.common.TrexaFileUtils
import com.melvovex.trexa.utils.CircleTransform
import com.melvovex.trexa.utils.Utils
import com.melvovex.trexa.view.MyButton
import com.melvovex.trexa.web.NetWorkUtils
import com.melvovex.trexa.web.request.UpdateUserRequest
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UserDetailActivity : BaseActivity() {
    /**
     * Built on first use, which is in loadData after onCreate has set the layout, so the activity
     * context is ready.
     */
    private val fileUtils: TrexaFileUtils by lazy {
        TrexaFileUtils(this)
    }

    /**
     * The picture that save will upload. It holds a temp file while a camera or gallery request is
     * pending, and the stored profile file (if any) after loadData. It is null after removal; a
     * cancelled capture or pick, or a failed scale, sets it back to the picture on screen.
     */
    private var photoFile: File? = null
    /** The picture on screen, as setImage last showed it. */
    private var shownFile: File? = null
    /**
     * Set to true only by the Remove option and reset to false when a new picture is scaled. It is
     * sent in the request, and on success it makes save delete the local profile file.
     */
    private var isPictureDeleted: Boolean = false

    companion object {
        val REQUEST_IMAGE_CAPTURE: Int = 1001
        val REQUEST_IMAGE_PICK: Int = 1002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail)
        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected, which
        // maps it to back navigation.
        val toolbar = findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The edit button and the picture itself open the same dialog.
        findViewById<MyButton>(R.id.edit_image_button).setOnClickListener {
            showImageDlg()
        }
        findViewById<ImageView>(R.id.user_imgvw).setOnClickListener {
            showImageDlg()
        }

        loadData()
    }

    private fun loadData() {
        val user = u.currentUser
        user?.apply {
            findViewById<EditText>(R.id.first_name_edtx).setText(firstName)
            findViewById<EditText>(R.id.last_name_edtx).setText(lastName)
            findViewById<EditText>(R.id.email_edtx).setText(email)
            findViewById<EditText>(R.id.username_edtx).setText(userName)
            // Shows the stored picture for this user's _id and, through setImage, records that
            // file as photoFile when it exists. If there is no current user or no stored picture,
            // photoFile stays null.
            setImage(fileUtils.getProfilePicFile(_id).takeIf { it.exists() })
        }
    }

    private fun setImage(file: File?) {
        // The same path is rewritten with new picture content, so Picasso's cached bitmap for that
        // file is dropped first. With a null file there is nothing to invalidate.
        if (file != null) {
            Picasso.with(this).invalidate(file)
        }
        // The placeholder appears while loading and stays in place when file is null, as after
        // Remove.
        val placeholder: VectorDrawableCompat? = VectorDrawableCompat.create(
            resources,
            R.drawable.ic_user_placeholder_gray, theme
        )
        // NO_CACHE skips memory-cache lookup and storage, so a rewritten file is decoded fresh.
        // The image is resized to the dimen size, center-cropped, then made circular.
        Picasso.with(this).load(file)
            .memoryPolicy(MemoryPolicy.NO_CACHE)
            .resizeDimen(R.dimen.user_detail_profile_pic_size,R.dimen.user_detail_profile_pic_size)
            .placeholder(placeholder).transform(CircleTransform())
            .centerCrop()
            .into(findViewById<ImageView>(R.id.user_imgvw))
        // Every displayed image passes through here, so photoFile always matches what the
        // ImageView shows.
        photoFile = file
        shownFile = file
    }

    private fun showImageDlg() {
        val builder = AlertDialog.Builder(this, R.style.TrexaDialog)
        builder.setTitle(R.string.lbl_pick_action)
        val actionList = mutableListOf<CharSequence>()
        actionList.add(resources.getString(R.string.lbl_take_pic))
        actionList.add(resources.getString(R.string.lbl_pic_from_gallery))
        // Remove is offered only when a picture is set, so index 2 exists only in that case.
        // Indices 0 and 1 always map to camera and gallery.
        if (photoFile != null)
            actionList.add(resources.getString(R.string.lbl_remove))

        builder.setItems(actionList.toTypedArray()) { dialog, which ->
            when (which) {
                0 -> captureImage()
                1 -> pickImage()
                2 -> {
                    // Clearing the file and raising the flag makes save send the deletion flag
                    // without a file part and delete the local copy on success.
                    photoFile = null
                    isPictureDeleted = true
                    setImage(null)
                }
            }
        }
        // Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.lbl_cancel) { dialog, _ -> }
        builder.show()
    }

    private fun captureImage() {
        getFilePermission(R.string.permission_file_take_pic_title,
            R.string.permission_file_take_pic_message, object : PermissionRequestListener {
                override fun onGrant() {
                    // The temp file is chosen before launch so that onActivityResult knows where
                    // the camera wrote its output.
                    photoFile = fileUtils.tempImageFile
                    val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // Ensure that there's a camera activity to handle the intent
                    if (takePictureIntent.resolveActivity(packageManager) != null) {
                        // The camera runs in another app, so it receives a FileProvider content
                        // URI instead of a file path. The authority must match the provider
                        // declared for the app.
                        val photoURI: Uri = FileProvider.getUriForFile(
                            this@UserDetailActivity,
                            fileUtils.getFileProviderId(),
                            photoFile!!
                        )
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        Utils.addCameraPermission(this@UserDetailActivity,photoURI,takePictureIntent)
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                    }
                }
            })
    }

    private fun pickImage() {
        getFilePermission(R.string.permission_file_pick_gallery_title,
            R.string.permission_file_pick_gallery_message, object : PermissionRequestListener {
                override fun onGrant() {
                    // A temp file is reserved here, and later handed to Utils.handleImagePick
                    // together with the chosen URI.
                    photoFile = fileUtils.tempImageFile
                    val pickPhotoIntent = Intent(
                        Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    )
                    // If no app can handle the pick, nothing is launched, and photoFile keeps the
                    // temp file.
                    if (pickPhotoIntent.resolveActivity(packageManager) != null) {
                        startActivityForResult(pickPhotoIntent, REQUEST_IMAGE_PICK)
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The branches compare against AddImage's request codes, not the constants in this class's
        // companion.
        if (requestCode == AddImage.REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                if (photoFile != null) {
                    // The anonymous task holds a reference to the activity until it finishes, and
                    // the lint warning about this is suppressed.
                    @SuppressLint("StaticFieldLeak")
                    val task = object : AsyncTask<Void, Void, Any>() {
                        override fun onPreExecute() {
                            u.msgUtils.showPrg("")
                        }

                        override fun doInBackground(vararg params: Void): Any {
                            return try {
                                // A returned File means the scale succeeded. Any exception is
                                // returned as the result instead of thrown, so onPostExecute can
                                // branch on its type on the UI thread.
                                Utils.scaleImage(this@UserDetailActivity, photoFile, 7f)
                            } catch (e: Exception) {
                                e
                            }
                        }

                        override fun onPostExecute(result: Any?) {
                            u.msgUtils.hidePrg()
                            if (result is File) {
                                isPictureDeleted = false
                                // Displays photoFile itself, not the value returned by scaleImage.
                                setImage(photoFile)
                            } else if (result is Exception) {
                                photoFile = shownFile
                                u.msgUtils.showMessageDlg(result.message)
                            }

                        }
                    }
                    task.execute()
                }
            } else if (photoFile != null) {
                // On a cancelled or failed capture the unused temp file is deleted, and the
                // picture on screen stays the one to upload.
                photoFile?.delete()
                photoFile = shownFile
            }
        } else if (requestCode == AddImage.REQUEST_IMAGE_PICK) {
            if (resultCode == Activity.RESULT_OK) {
                @SuppressLint("StaticFieldLeak")
                val task = object : AsyncTask<Void, Void, Any>() {
                    override fun onPreExecute() {
                        u.msgUtils.showPrg("")
                    }

                    override fun doInBackground(vararg params: Void): Any {
                        return try {
                            // This runs on the background thread: photoFile is replaced by
                            // whatever handleImagePick produces from the picked URI, and that file
                            // is then scaled.
                            photoFile =
                                    Utils.handleImagePick(photoFile,
                                            this@UserDetailActivity, data?.data)
                            Utils.scaleImage(this@UserDetailActivity, photoFile, 0.5f)
                        } catch (e: Exception) {
                            e
                        }
                    }

                    override fun onPostExecute(result: Any?) {
                        u.msgUtils.hidePrg()
                        if (result is File) {
                            isPictureDeleted = false
                            setImage(photoFile)
                        } else if (result is Exception) {
                            // A failed pick or scale leaves the previous image on screen as the
                            // one to upload.
                            photoFile = shownFile
                            u.msgUtils.showMessageDlg(result.message)
                        }

                    }
                }
                task.execute()
            } else if (photoFile != null) {
                // A cancelled pick deletes the unused temp file, as a cancelled capture does.
                photoFile?.delete()
                photoFile = shownFile
            }
        }
    }


    private fun save() {
        Utils.hideKeyBoard(this)
        if (!validate()) {
            return
        }
        if (!NetWorkUtils.isInternetAvailable(this)) {
            u.msgUtils.showInternetDialog()
            return
        }

        @SuppressLint("StaticFieldLeak")
        val task = object : AsyncTask<Void, Void, Any>() {
            // Built in onPreExecute because it reads EditText views, which must be done on the UI
            // thread. doInBackground only reads the finished object.
            lateinit var requestData: UpdateUserRequest

            override fun onPreExecute() {
                super.onPreExecute()
                u.msgUtils.showPrg("")
                // Requires a current user, and throws here otherwise. Middle name and language are
                // not editable on this screen, so they come from the stored user, with
                // empty-string fallbacks.
                val user = u.currentUser!!

                requestData = UpdateUserRequest(
                    user.userId,
                    findViewById<EditText>(R.id.first_name_edtx).text.toString(),
                    user.middleName ?: "",
                    findViewById<EditText>(R.id.last_name_edtx).text.toString(),
                    findViewById<EditText>(R.id.email_edtx).text.toString(),
                    user.language ?: "",
                    isPictureDeleted
                )
            }

            override fun doInBackground(vararg params: Void): Any {
                try {
                    // With a picture, the JSON goes as a text/plain part alongside a "file" part
                    // whose MIME type comes from the path. Without one, only the JSON is sent.
                    // Example: after Remove, photoFile is null and isPictureDeleted is true, so
                    // updateProfile is called with the flag set to true.
                    val call = if (photoFile != null) {
                        val file = MultipartBody.Part.createFormData(
                            "file", photoFile?.name,
                            RequestBody.create(
                                MediaType.parse(Utils.getMimeType(photoFile?.absolutePath)),
                                photoFile
                            )
                        )
                        val jsonData = RequestBody.create(
                            MediaType.parse("text/plain"), Gson().toJson(requestData)
                        )
                        NetWorkUtils.getInstance(this@UserDetailActivity).webCall.updateProfileWithImage(u.currentUser?.userId, jsonData, file)
                    } else {
                        val jsonData = RequestBody.create(
                            MediaType.parse("text/plain"), Gson().toJson(requestData)
                        )
                        NetWorkUtils.getInstance(this@UserDetailActivity).webCall.updateProfile(u.currentUser?.userId, jsonData)
                    }

                    // A synchronous call, allowed here because doInBackground runs off the main
                    // thread.
                    val response = call.execute()
                    if (response.isSuccessful) {
                        val user = u.currentUser
                        // The local user is changed only after a successful response, and only for
                        // the three edited fields.
                        user?.firstName = requestData.firstName
                        user?.lastName = requestData.lastName
                        user?.email = requestData.email
                        if (photoFile != null) {
                            // Copies the uploaded picture to the per-user profile path, which is
                            // the file loadData shows next time. The stored file itself is not
                            // copied onto itself, which would empty it.
                            val file = fileUtils.getProfilePicFile(
                                user?._id
                            )
                            if (photoFile != file) fileUtils.copyFile(photoFile, file)
                        } else if (isPictureDeleted) {
                            fileUtils.getProfilePicFile(
                                user?._id
                            ).delete()
                        }
                        // Persists the updated user so the changes outlast this screen.
                        u.saveCurrentUser()
                        return true
                    } else {
                        // A non-success response becomes an InvalidResponse carrying the code and
                        // error body. The catch below returns it like any other error.
                        throw InvalidResponse(response.code(), response.errorBody())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return e

                }
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                u.msgUtils.hidePrg()
                // true is the only Boolean produced, so this branch means success: show a toast,
                // report RESULT_OK to the caller and close.
                if (result is Boolean) {
                    u.msgUtils.showToast(R.string.msg_profile_updated)
                    setResult(Activity.RESULT_OK)
                    finish()
                } else if (result is Exception) {
                    // All failures, both transport errors and InvalidResponse, go to
                    // handleNetworkErrors together with the no-internet message resource.
                    u.msgUtils.handleNetworkErrors(
                        result,
                        R.string.err_internet_not_available
                    )
                }
            }
        }

        task.execute()
    }

    /**
     * Checks run in order: first name, last name, email present, then email format. The first
     * failure shows its dialog and stops. Blank means empty or whitespace only, so "  " fails.
     */
    private fun validate(): Boolean {
        if (findViewById<EditText>(R.id.first_name_edtx).text.isNullOrBlank()) {
            u.msgUtils.showMessageDlg(R.string.err_first_name_req)
            return false
        }
        if (findViewById<EditText>(R.id.last_name_edtx).text.isNullOrBlank()) {
            u.msgUtils.showMessageDlg(R.string.err_last_name_req)
            return false
        }
        if (findViewById<EditText>(R.id.email_edtx).text.isNullOrBlank()) {
            u.msgUtils.showMessageDlg(R.string.err_email_req)
            return false
        }
        // Runs only when the email is non-blank, and matches it against Android's built-in email
        // pattern.
        if (!Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.email_edtx).text.toString())
                .matches()
        ) {
            u.msgUtils.showMessageDlg(R.string.err_email_invalid)
            return false
        }
        return true
    }

    //MENU
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // profile_menu provides the action_save item that is handled below.
        menuInflater?.let {
            it.inflate(R.menu.profile_menu, menu)
        }
        return true
    }

    /**
     * Home acts as back and action_save starts save. Any other item returns false, so it is not
     * consumed here.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            if (it.itemId == android.R.id.home) {
                onBackPressed()
                return true
            } else if (it.itemId == R.id.action_save) {
                save()
                return true
            }
        }
        return false
    }


}
