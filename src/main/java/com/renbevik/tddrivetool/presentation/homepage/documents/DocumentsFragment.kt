/*
 * Lists the documents kept in the backup folder and lets the user add, open, reorder and delete
 * them. Files come in two ways: a system picker whose result opens DialogDocumentLoad with the
 * picked URI, and a URL that downloadFileFromURL fetches into a temporary file and then renames
 * from the page or PDF title. onFileSave copies a picked URI into the folder. onStart must run
 * before the other methods, since it creates the view model, the adapter and the touch helper they
 * all use. The view model's file list decides whether the table header or the empty-list message
 * is shown, and the add and delete paths update that choice.
 */
package com.renbevik.tddrivetool.presentation.homepage.documents

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.DocumentsAdapter
import com.renbevik.tddrivetool.interfaces.FileOptionsSelectedListener
import com.renbevik.tddrivetool.interfaces.OnStartDragListener
import com.renbevik.tddrivetool.models.ParamFile
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.utils.SimpleItemTouchHelperCallback
import com.renbevik.tddrivetool.utils.VerticalSpacingItemDecoration
import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.io.copyTo

import okhttp3.OkHttpClient

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

class DocumentsFragment: Fragment(), FileOptionsSelectedListener, OnStartDragListener, SimpleItemTouchHelperCallback.OnRecyclerViewItemClickListener{

    /**
     * Log tag used by the error logging below.
     */
    private val TAG = DocumentsFragment::class.java.simpleName

    private lateinit var documentViewModel: DocumentsViewModel
    private lateinit var fileAdapter: DocumentsAdapter

    /**
     * Set in onCreateView by casting the host activity, so the cast throws if the host is not a
     * HomePageActivity; used for the progress bar.
     */
    lateinit var mainActivity: HomePageActivity

    private lateinit var recyclerObserver: RecyclerView.OnItemTouchListener
    /**
     * Kept across onStart calls so the previous helper can be detached before a new one is
     * attached.
     */
    private lateinit var mItemTouchHelper: ItemTouchHelper

    /**
     * Starts as an already disposed instance, so dispose() and isDisposed can be called before any
     * download has begun.
     */
    private var disposable: Disposable = Disposables.disposed()
    /**
     * Built on the first download and reused for later ones.
     */
    private val fileDownloader by lazy {
        FileDownloader(OkHttpClient.Builder().build())
    }
    var fileName = ""

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?
    ): View? {
        mainActivity = activity as HomePageActivity
        return inflater.inflate(R.layout.fragment_documents,
                container,
                false)
    }

    override fun onStart() {
        super.onStart()

        // A ViewModelProvider scoped to this fragment returns the same view model on later starts;
        // updateFileList reloads its list on every start.
        documentViewModel = ViewModelProvider(this).get(DocumentsViewModel::class.java)
        documentViewModel.updateFileList()

        // An empty list shows only the message, otherwise only the header.
        if(documentViewModel.fileList.isEmpty()){
            requireView().findViewById<LinearLayout>(R.id.doctable_header).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.VISIBLE
        }
        else{
            requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.doctable_header).visibility = View.VISIBLE
        }

        fileAdapter = DocumentsAdapter(documentViewModel, requireContext(),this, this)
        // onStart can run many times for the same view, so this check stops a second spacing
        // decoration from being added.
        if (requireView().findViewById<RecyclerView>(R.id.docfileList_recycler).itemDecorationCount == 0) {
            requireView().findViewById<RecyclerView>(R.id.docfileList_recycler).addItemDecoration(VerticalSpacingItemDecoration())
        }
        requireView().findViewById<RecyclerView>(R.id.docfileList_recycler).adapter = fileAdapter

        recyclerObserver = SimpleItemTouchHelperCallback(fileAdapter, this)

        // Detaching the old helper first keeps two helpers from handling the same gesture after a
        // restart.
        if (::mItemTouchHelper.isInitialized) {
            mItemTouchHelper.attachToRecyclerView(null)
        }
        // The cast relies on SimpleItemTouchHelperCallback being an ItemTouchHelper.Callback as
        // well as a touch listener.
        mItemTouchHelper = ItemTouchHelper(recyclerObserver as ItemTouchHelper.Callback)
        mItemTouchHelper.attachToRecyclerView(requireView().findViewById(R.id.docfileList_recycler))

        //FAB click
        requireView().findViewById<FloatingActionButton>(R.id.fabDocument).setOnClickListener{
            fabDocumentClick()
        }
    }

    /**
     * Hands the row to the current touch helper so a drag starts at once; it needs onStart to have
     * created mItemTouchHelper.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        mItemTouchHelper.startDrag(viewHolder)
    }

    private fun downloadFileFromURL(link: String){
        mainActivity.showProgressBar("Downloading", null)
        var outputFilePath = folderName.absolutePath + "/DocumentBackup"
        val selectedFileName = link.split("/")
        val name = selectedFileName[selectedFileName.size - 1]
        var modifiedName = name.substringBeforeLast('.')
        // Other extensions would keep the URL name, but fabDocumentClick only lets .pdf and .html
        // links through, so one of the fixed temporary names below is used.
        var outputFile = File("$outputFilePath/$name")
        if(name.endsWith(".html", true)){
            outputFile = File("$outputFilePath/extraKCFile.html")
        }
        else if(name.endsWith(".pdf", true)){
            outputFile = File("$outputFilePath/extraKCFile.pdf")
        }
        // The subscription is kept so onDestroyView can cancel an unfinished download.
        disposable.dispose()
        // Disposing first stops any earlier download before this one replaces the reference.
        disposable = fileDownloader.download(link, outputFile)
                .throttleFirst(2, TimeUnit.SECONDS)
                .toFlowable(BackpressureStrategy.LATEST)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnComplete {
                    // The page title is fetched here, off the main thread, before the completion
                    // callback picks the final name. If the fetch fails, the name from the URL is
                    // kept.
                    if(name.endsWith(".html", true)){
                        // Jsoup makes its own request to the link, separate from the downloaded
                        // bytes, and reads the page's title element.
                        try {
                            val doc: Document = Jsoup.connect(link).get()
                            val title: String? = doc.title()
                            // isDirectChild rejects titles that would land outside the folder: a
                            // title "a/b" resolves to a parent DocumentBackup/a, so the name from
                            // the URL stays.
                            if (title != null && isDirectChild(outputFilePath, File("$outputFilePath/$title.html"))) {
                                modifiedName = title
                            }
                        } catch (e: Exception) {
                            Log.d(TAG, "downloadFileFromURL: ${e.message}")
                        }
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    //emitted values are ignored
                }, {
                    //error
                    Toast.makeText(context, it.localizedMessage, Toast.LENGTH_SHORT).show()
                    // Both the error and the completion callback hide the progress bar shown at
                    // the start.
                    mainActivity.hideProgressBar()
                }, {
                    //complete
                    if(name.endsWith(".html", true)){
                        // modifiedName was already set from the page title before this callback.
                        // The collision loop below depends on outputFile.
                        outputFile = File("$outputFilePath/$modifiedName.html")
                    }
                    else if(name.endsWith(".pdf", true)){
                        // PDFBox needs its resources loaded with a context before PDDocument.load;
                        // this runs on the main thread, since completion is observed there.
                        PDFBoxResourceLoader.init(requireActivity().applicationContext)
                        // Reads the temporary file, which the download has just finished writing.
                        val document = PDDocument.load(outputFile)
                        val info = document.documentInformation
                        val title: String? = info.title
                        // Same folder check as for HTML titles.
                        if (title != null && isDirectChild(outputFilePath, File("$outputFilePath/$title.pdf"))) {
                            modifiedName = title
                        }
                        outputFile = File("$outputFilePath/$modifiedName.pdf")
                    }
                    // count numbers collisions from 1, and each pass tries the next number until a
                    // free name is found; with guide.pdf and guide(1).pdf taken, the result is
                    // guide(2).pdf.
                    var count = 1
                    while (outputFile.exists()){
                        var newName = ""
                        if(name.endsWith(".pdf", true)) {
                            newName = "$modifiedName($count).pdf"
                            count++
                        }
                        if(name.endsWith(".html", true)) {
                            newName = "$modifiedName($count).html"
                            count++
                        }
                        outputFile =  File("$outputFilePath/$newName")
                    }
                    // The empty file is created and then overwritten by copyTo with overwrite set
                    // to true; the temporary file is deleted afterwards, so the next download can
                    // use the same name.
                    outputFile.createNewFile()
                    if(name.endsWith(".html", true))
                    {
                        File("$outputFilePath/extraKCFile.html").copyTo(outputFile, true)
                        File("$outputFilePath/extraKCFile.html").delete()
                    }
                    else if(name.endsWith(".pdf", true))
                    {
                        File("$outputFilePath/extraKCFile.pdf").copyTo(outputFile, true)
                        File("$outputFilePath/extraKCFile.pdf").delete()
                    }
                    mainActivity.hideProgressBar()
                    Toast.makeText(context, "Download Complete", Toast.LENGTH_SHORT).show()
                    //update view
                    documentViewModel.updateFileList()
                    // Announces an insert at the last index of the reloaded list.
                    fileAdapter.notifyItemInserted(documentViewModel.fileList.size - 1)
                    if(documentViewModel.fileList.isEmpty()){
                        requireView().findViewById<LinearLayout>(R.id.doctable_header).visibility = View.GONE
                        requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.VISIBLE
                    }
                    else{
                        requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.doctable_header).visibility = View.VISIBLE
                    }
                })

    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so "x.pdf" inside the
     * folder gives true and "../x.pdf" gives false.
     */
    private fun isDirectChild(folderPath: String, file: File): Boolean {
        return file.canonicalFile.parentFile == File(folderPath).canonicalFile
    }

    /**
     * Opens the load dialog. internetText starts from the saved setting and follows every edit. It
     * is put back in the field whenever the internet option is checked. It is saved again on any
     * dismiss, by OK or Cancel, so the next dialog shows the last link typed.
     */
    private fun fabDocumentClick(){
        var internetText = sharedRepository.getDocumentInternetSetting()
        val dialogView = (LayoutInflater.from(context)).inflate(R.layout.dialog_file_load, null, false)
        val localBtn = dialogView.findViewById<RadioButton>(R.id.local_btn)
        val internetBtn = dialogView.findViewById<RadioButton>(R.id.internet_btn)
        val internetEnter = dialogView.findViewById<EditText>(R.id.internet_site)
        internetEnter.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                internetText = s.toString()
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                //do nothing
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                //do nothing
            }
        })
        internetBtn.setOnCheckedChangeListener{ _, isChecked ->
            if (isChecked){
                internetEnter.setText(internetText)
                internetEnter.visibility = View.VISIBLE
            }
            else{
                // Hiding the field also closes the keyboard that was open for it.
                internetEnter.visibility = View.GONE
                (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(internetEnter.applicationWindowToken, 0)
            }
        }
        val mAlertDialog = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme)
                .setView(dialogView)
                .setTitle(resources.getString(R.string.load_dialog))
                .setPositiveButton(resources.getString(R.string.ok)) { di, _ ->
                    di.dismiss()
                    // The local choice opens the system picker limited to PDF and HTML; request
                    // code 3 is what onActivityResult matches.
                    if(localBtn.isChecked){
                        val intent = Intent(Intent.ACTION_GET_CONTENT)
                        intent.addCategory(Intent.CATEGORY_OPENABLE)
                        intent.type = "*/*"
                        val mimeTypes = arrayOf("application/pdf", "text/html")
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                        startActivityForResult(intent, 3)
                    }
                    else{
                        // Makes sure the view model's backup folder exists before the download
                        // writes into it.
                        val backupDir = File(documentViewModel.backupFolderPath)
                        if (!backupDir.exists()) {
                            backupDir.mkdirs()
                        }
                        // The suffix is checked after trimming and ignoring case, so "X.PDF "
                        // passes; anything else stops here with a toast.
                        if(!(internetText.trim().endsWith(".pdf", true) or internetText.trim().endsWith(".html", true))){
                            Toast.makeText(context, "Only .pdf & .html link supported", Toast.LENGTH_LONG).show()
                            return@setPositiveButton
                        }
                        if(!(internetText.contains("https:") or internetText.contains("http:"))){
                            internetText = "http://$internetText"
                        }
                        downloadFileFromURL(internetText.trim())
                    }

                }
                .setNegativeButton(resources.getString(R.string.CANCEL)) { di, _ ->
                    di.dismiss()
                }
                .create()
        mAlertDialog?.setOnDismissListener { sharedRepository.setDocumentInternetSetting(internetText) }
        // Touching outside does not close the dialog, but back still does, since it stays
        // cancelable.
        mAlertDialog?.setCanceledOnTouchOutside(false)
        mAlertDialog?.setCancelable(true)
        mAlertDialog?.show()
    }

    /**
     * Navigates to the document view and clears the view model's selected flag.
     */
    override fun onFileViewSelected(position: Int) {
        findNavController().navigate(R.id.from_doc_list_to_view_doc)
        documentViewModel.selected = false
    }

    override fun onFileShareSelected(position: Int) {}

    override fun onFileTransferSelected(position: Int) {}

    /**
     * Asks for confirmation, then, on a pool thread, deletes the file that the view model lists at
     * position, inside backupFolderPath.
     */
    override fun onFileDeleteSelected(position: Int) {
        val alertDialogBuilder = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme).create()
        alertDialogBuilder.setTitle(resources.getString(R.string.confirm_delete_head))
        alertDialogBuilder.setMessage(resources.getString(R.string.confirm_delete))
        alertDialogBuilder.setCancelable(true)
        alertDialogBuilder.setCanceledOnTouchOutside(false)

        alertDialogBuilder.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.yes)) { di, _ ->
            class DeleteFile: AsyncTask<Void, Void, Boolean>(){
                override fun onPreExecute() {
                    super.onPreExecute()
                    di.dismiss()
                }
                override fun doInBackground(vararg voids: Void?): Boolean {
                    return File(documentViewModel.backupFolderPath + "/" + documentViewModel.getFile(position).fileName).delete()
                }

                override fun onPostExecute(del: Boolean?) {
                    super.onPostExecute(del)
                    // Only a successful delete removes the row, and the empty message appears if
                    // that was the last file; a failure keeps the row and shows a toast.
                    if(del == true){
                        fileAdapter.onDeleteFile(position)
                        if(documentViewModel.fileList.isEmpty()){
                            requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.doctable_header).visibility = View.GONE
                        }
                        Toast.makeText(context, resources.getString(R.string.success_delete), Toast.LENGTH_LONG).show()
                    }
                    else{
                        Toast.makeText(context, resources.getString(R.string.unsuccess_delete), Toast.LENGTH_LONG).show()
                    }
                }
            }
            // Running on the thread pool lets the delete go ahead alongside other AsyncTasks
            // instead of waiting in the serial queue.
            DeleteFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        alertDialogBuilder.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.no)) { di, _ ->
            di.dismiss()
        }
        alertDialogBuilder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Only the picker started with request code 3 is handled, and only when it returned OK
            // with a URI; anything else falls through.
            requestCode == 3 && resultCode == Activity.RESULT_OK && data != null && data.data != null -> {
                // The dialog gets this fragment and the picked URI.
                val loadFileDialog = DialogDocumentLoad(this, data.data)
                loadFileDialog.isCancelable = true
                loadFileDialog.show(requireActivity().supportFragmentManager, "LoadFile")
            }
        }
    }

    override fun onItemLongPress(childView: View, position: Int) {}

    /**
     * Matches ignoring case with English rules and trimming both sides, so " Report.PDF" matches
     * "report.pdf".
     */
    private fun checkSameFileExist(fileName: String): Boolean{
        for(file in documentViewModel.fileList){
            if(file.fileName.toLowerCase(Locale.ENGLISH).trim() == fileName.toLowerCase(Locale.ENGLISH).trim())
                return true
        }
        return false
    }

    /**
     * Rejects a name that is already listed. With a URI, the content is copied into DocumentBackup
     * on a pool thread; with null data, only the name and comments are stored in the view model.
     */
    fun onFileSave(fileName: String, comments: String, data: Uri?){
        if(checkSameFileExist(fileName)){
            Toast.makeText(context, resources.getString(R.string.same_name_file), Toast.LENGTH_LONG).show()
            return
        }
        if(data != null){
            class LoadFile(private val fileName: String, private val data: Uri, private val comments: String): AsyncTask<Void, Void, File?>(){

                override fun onPreExecute() {
                    super.onPreExecute()
                    // The folder is created on the main thread in onPreExecute, before the copy
                    // starts.
                    val backupDir = File(folderName,"DocumentBackup")
                    if (!backupDir.exists()) {
                        backupDir.mkdirs()
                    }
                }
                override fun doInBackground(vararg voids: Void?): File?{
                    val destinationFile = File(folderName,"DocumentBackup/${this.fileName}")
                    // A failure to create the file is only logged; the FileOutputStream opened
                    // below creates or truncates it anyway.
                    if(!destinationFile.exists()){ try { destinationFile.createNewFile() } catch (e: Exception){ Log.d(TAG, "onFileSave: ${e.message}") }
                    }
                    val sourceFileChannel: FileChannel
                    val destinationFileChannel: FileChannel
                    // The URI is opened read-only through the content resolver, and transferFrom
                    // copies size bytes starting at position 0; any exception makes the task
                    // return null, which onPostExecute reports as a failed load.
                    try { sourceFileChannel = context!!.contentResolver.openFileDescriptor(this.data, "r")!!.fileDescriptor.let { FileInputStream(it).channel }
                        destinationFileChannel = destinationFile.let { FileOutputStream(it).channel }
                        destinationFileChannel.transferFrom(sourceFileChannel, 0, sourceFileChannel.size())
                    } catch (e: Exception){ return null }
                    sourceFileChannel.close()
                    destinationFileChannel.close()
                    return destinationFile
                }

                override fun onPostExecute(destFile: File?) {
                    super.onPostExecute(destFile)
                    if(destFile == null){
                        Toast.makeText(context, resources.getString(R.string.unsuccess_load), Toast.LENGTH_LONG).show()
                        return
                    }
                    // Builds the list entry with id -1, the file name, the modified time formatted
                    // as day-month-year with 12-hour time and AM/PM, the raw date and the
                    // comments.
                    val file = ParamFile(-1,destFile.name, SimpleDateFormat("dd-MM-yyyy h:mm:ss a", Locale.ENGLISH).format(Date(destFile.lastModified())).toString(), Date(destFile.lastModified()), comments)
                    loadFileList(file)
                    Toast.makeText(context, "${this.fileName} ${resources.getString(R.string.success_save)}", Toast.LENGTH_SHORT).show()
                }
            }
            LoadFile(fileName, data, comments).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        else{
            documentViewModel.setBackupFileName(fileName)
            documentViewModel.setBackupComments(comments)
        }
    }

    /**
     * Adds the entry through the adapter, then shows the header if the view model's list is no
     * longer empty.
     */
    private fun loadFileList(file: ParamFile){
        fileAdapter.onFileLoad(file)
        if(documentViewModel.fileList.isNotEmpty()){
            requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.doctable_header).visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This cancels any running download so its callbacks do not touch a destroyed view.
        if (!disposable.isDisposed) mainActivity.hideProgressBar()
        disposable.dispose()
    }
}
