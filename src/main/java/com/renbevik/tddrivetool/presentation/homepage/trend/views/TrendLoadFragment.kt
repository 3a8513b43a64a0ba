/*
 * Lists the trend text files kept in the TrendData folder and lets the user open, share, delete,
 * import or download them. onStart builds the view model, the adapter and the empty-state views,
 * and the adapter reports row actions back through the FileOptionsSelectedListener callbacks by
 * list position. Imports go through a content picker (request code 3) into DialogTrendLoad and end
 * in onFileSave, which copies the content on a background task; downloads run as an Rx
 * subscription held in disposable. Opening a file parses it into TrendFragment's companion offline
 * data and ranges, saves the channel settings to sharedRepository, then goes back.
 */
package com.renbevik.tddrivetool.presentation.homepage.trend.views

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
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
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.renbevik.tddrivetool.R
import com.renbevik.tddrivetool.adapters.TrendFileLoadAdapter
import com.renbevik.tddrivetool.interfaces.FileOptionsSelectedListener
import com.renbevik.tddrivetool.models.ParamFile
import com.renbevik.tddrivetool.models.TrendSettingsModel
import com.renbevik.tddrivetool.models.WaveformData
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.MainApplication
import com.renbevik.tddrivetool.presentation.homepage.documents.FileDownloader
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
import com.renbevik.tddrivetool.presentation.homepage.trend.viewModels.TrendLoadViewModel
import com.renbevik.tddrivetool.presentation.homepage.trend.views.TrendFragment.Companion.offlineChannelData
import com.renbevik.tddrivetool.presentation.homepage.trend.views.TrendFragment.Companion.offlineRangeSettingData
import com.renbevik.tddrivetool.utils.Constants
import com.renbevik.tddrivetool.utils.VerticalSpacingItemDecoration
import com.google.android.material.floatingactionbutton.FloatingActionButton

import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class TrendLoadFragment : Fragment(), FileOptionsSelectedListener {

    //Variable
    private val TAG = TrendLoadFragment::class.java.simpleName
    /**
     * Assigned in onStart and used to show and hide the progress bar during downloads;
     * onDestroyView also reads it, so it relies on onStart having run first.
     */
    lateinit var mainActivity: HomePageActivity
    /**
     * Obtained from ViewModelProvider(this) on every onStart; it holds the file list, the folder
     * path and the two selected rows with their files.
     */
    private lateinit var trendLoadViewModel: TrendLoadViewModel
    private lateinit var fileAdapter: TrendFileLoadAdapter
    /**
     * Kept so that a repeated onStart can remove the previous decoration before adding a new one;
     * otherwise the spacing would be added again on each start.
     */
    private lateinit var itemDecoration: RecyclerView.ItemDecoration
    /**
     * Reloaded from sharedRepository each time a file is opened; the first four entries are
     * overwritten from the file header and then saved back.
     */
    var trendSettingData: ArrayList<TrendSettingsModel> = arrayListOf()
    /**
     * Starts as an already-disposed instance, so the isDisposed check in onDestroyView and the
     * dispose call in downloadFileFromURL do nothing before the first download.
     */
    private var disposable: Disposable = Disposables.disposed()
    var fileName = ""


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trend_loadfile, container, false)
    }

    /**
     * Cancels a download that is still running and hides the progress bar it showed; the bar is
     * hidden only when there was a live subscription to cancel.
     */
    override fun onDestroyView() {
        if (!disposable.isDisposed) {
            disposable.dispose()
            mainActivity.hideProgressBar()
        }
        super.onDestroyView()
    }

    /**
     * Runs on every start, so the file list is reloaded from storage each time the fragment
     * returns to the foreground; the view already exists because onCreateView has run.
     */
    override fun onStart() {
        super.onStart()
        mainActivity = activity as HomePageActivity
        HomePageActivity.previousScreen = TAG
        trendLoadViewModel = ViewModelProvider(this).get(TrendLoadViewModel::class.java)

        trendLoadViewModel.updateFileList()

        // Only one of the two views is made visible here and neither is reset to GONE, so the
        // other keeps its layout default.
        if (trendLoadViewModel.fileList.isEmpty()) {
            requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.trendtable_header).visibility = View.VISIBLE
        }

        // File Recycler View
        fileAdapter = TrendFileLoadAdapter(trendLoadViewModel, requireContext(), this)
        // Before the first start itemDecoration is not initialized, so nothing is removed; on
        // later starts the old decoration comes off before the fresh one is attached.
        if (::itemDecoration.isInitialized) requireView().findViewById<RecyclerView>(R.id.trendfileList_recycler).removeItemDecoration(itemDecoration)
        itemDecoration = VerticalSpacingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.trendfileList_recycler).addItemDecoration(itemDecoration)
        requireView().findViewById<RecyclerView>(R.id.trendfileList_recycler).adapter = fileAdapter

        //OnClick Listener
        requireView().findViewById<FloatingActionButton>(R.id.fabTrend).setOnClickListener {
            fabTrendClick()
        }
    }

    /**
     * When the device is not connected, the file opens at once. When it is connected, the user
     * must confirm a disconnect first: Yes sets toDisconnect, disconnects the BLE service and then
     * loads; No closes the dialog and loads nothing. mConnectState.value must not be null, or the
     * !! throws.
     */
    override fun onFileViewSelected(position: Int) {
        if (!mConnectState.value!!) {
            loadWaveFormData(position)
        } else {
            val cbuilder = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme).create()
            cbuilder.setTitle(getString(R.string.OFFLINE_TITLE))
            cbuilder.setMessage(getString(R.string.OFFLINE_MESSAGE))
            cbuilder.setCancelable(true)
            cbuilder.setCanceledOnTouchOutside(false)
            cbuilder.setButton(AlertDialog.BUTTON_POSITIVE,resources.getString(R.string.yes)) {cd,_ ->
                HomePageActivity.toDisconnect = true
                (requireActivity().applicationContext as MainApplication).BLEService.disconnect()
                loadWaveFormData(position)
                cd.dismiss()
            }
            cbuilder.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.no)) { cd, _ ->
                cd.dismiss()
            }
            cbuilder.show()
        }
    }

    /**
     * Resolves the row's file inside folderName/TrendData and shares it through a FileProvider
     * content URI; the authority string must match the provider declared for the app, or
     * getUriForFile throws.
     */
    override fun onFileShareSelected(position: Int) {
        val backupFile = File(folderName, "TrendData/" + trendLoadViewModel.getFile(position).fileName)
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireContext(), "com.renbevik.tddrivetool.fileprovider", backupFile))
        startActivity(Intent.createChooser(share, "Share via"))
    }

    /**
     * Deletion needs confirmation. The file is deleted on the thread-pool executor, and the list,
     * the selections and the empty state are updated on the main thread in onPostExecute.
     */
    override fun onFileDeleteSelected(position: Int) {

        val fileDelete = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme).create()
        fileDelete.setTitle(resources.getString(R.string.confirm_delete_head))
        fileDelete.setMessage(resources.getString(R.string.confirm_delete))
        fileDelete.setCancelable(true)
        fileDelete.setCanceledOnTouchOutside(false)
        fileDelete.setButton(AlertDialog.BUTTON_POSITIVE,resources.getString(R.string.yes)) {_, _ ->
            object : AsyncTask<Void, Void, Boolean>() {
                override fun onPreExecute() {
                    super.onPreExecute()
                    // onPreExecute runs on the main thread before the background work, so the
                    // confirmation dialog closes as soon as the delete starts.
                    fileDelete.dismiss()
                }

                override fun doInBackground(vararg p0: Void): Boolean {
                    // The path comes from the view model's backupFolderPath and the row's file
                    // name; File.delete returns false rather than throwing when nothing is
                    // removed.
                    val file = File("${trendLoadViewModel.backupFolderPath}/${trendLoadViewModel.getFile(position).fileName}")
                    return file.delete()
                }

                override fun onPostExecute(del: Boolean?) {
                    super.onPostExecute(del)
                    if (del == true) {
                        // First clears a selection that pointed at the deleted row (position -1,
                        // file null). Then every selection after the deleted row moves up by one.
                        // Example: selections 2 and 5, delete row 3, so selection 2 stays and 5
                        // becomes 4; deleting row 0 turns them into 1 and 4. A cleared selection
                        // of -1 never shifts, because a position is never below -1.
                        if(position == trendLoadViewModel.selectedPosition1){
                            trendLoadViewModel.selectedPosition1=-1
                            trendLoadViewModel.selectedFile1 = null
                        }else if(position == trendLoadViewModel.selectedPosition2){
                            trendLoadViewModel.selectedPosition2=-1
                            trendLoadViewModel.selectedFile2=null
                        }

                        if(position < trendLoadViewModel.selectedPosition1 && position < trendLoadViewModel.selectedPosition2){
                            trendLoadViewModel.selectedPosition1 = trendLoadViewModel.selectedPosition1-1
                            trendLoadViewModel.selectedPosition2 = trendLoadViewModel.selectedPosition2-1
                        }else if(position < trendLoadViewModel.selectedPosition1){
                            trendLoadViewModel.selectedPosition1 = trendLoadViewModel.selectedPosition1-1
                        } else if (position < trendLoadViewModel.selectedPosition2) {
                            trendLoadViewModel.selectedPosition2 = trendLoadViewModel.selectedPosition2 - 1
                        }
                        // The adapter removes the row, and the empty check that follows reads the
                        // view model's list after that call.
                        fileAdapter.onDeleteFile(position)

                        if (trendLoadViewModel.fileList.isEmpty()) {
                            requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.trendtable_header).visibility = View.GONE
                        }

                        Toast.makeText(context, resources.getString(R.string.success_delete), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, resources.getString(R.string.unsuccess_delete), Toast.LENGTH_LONG).show()
                    }

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        fileDelete.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.no)) { cd, _ ->
            cd.dismiss()

        }
        fileDelete.show()
    }

    /**
     * Shows a dialog that picks either a local file or an internet link. internetText starts from
     * the saved setting, follows every edit through the TextWatcher, and is written back when the
     * dialog is dismissed.
     */
    private fun fabTrendClick() {
        var internetText = sharedRepository.getDocumentInternetSetting()
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_file_load, null, false)
        val local = dialogView.findViewById<RadioButton>(R.id.local_btn)
        val onlineFile = dialogView.findViewById<RadioButton>(R.id.internet_btn)
        val internetSite = dialogView.findViewById<EditText>(R.id.internet_site)

        // Makes sure TrendData exists before the picker copy or a download writes into it.
        val folder = File(folderName, "TrendData")
        if (!folder.exists()) {
            folder.mkdirs()
        }

        internetSite.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                internetText = s.toString()
            }
        })

        // Checking the internet option refills the field with the last text and shows it;
        // unchecking hides it and closes the soft keyboard.
        onlineFile.setOnCheckedChangeListener { _, p1 ->
            if (p1) {
                internetSite.setText(internetText)
                internetSite.visibility = View.VISIBLE

            } else {
                internetSite.visibility = View.GONE
                (requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(internetSite.applicationWindowToken, 0)
            }
        }

        val builder = AlertDialog.Builder(requireContext(), R.style.CustomDialogTheme)
                .setView(dialogView)
                .setTitle(resources.getString(R.string.load_dialog))
                .setPositiveButton(resources.getString(R.string.ok), object : DialogInterface.OnClickListener {
                    override fun onClick(p0: DialogInterface?, p1: Int) {
                        p0?.dismiss()

                        if (local.isChecked) {

                            val newFile = Intent(Intent.ACTION_GET_CONTENT)
                            newFile.addCategory(Intent.CATEGORY_OPENABLE)
                            val mimeTypes = arrayOf("text/*")
                            newFile.type = "*/*"
                            newFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                            startActivityForResult(newFile, 3)

                        } else {
                            if (internetText.trim().endsWith(".txt", ignoreCase = true)) {
                                if (!internetText.contains("https:") && !internetText.contains("http:")) {
                                    internetText = "http://$internetText"
                                }
                                downloadFileFromURL(internetText)

                            } else {
                                Toast.makeText(context, "Only .txt link supported", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                })
                .setNegativeButton(resources.getString(R.string.CANCEL)) { p0, _ ->
                    p0.dismiss()
                }.create()

        // Saves the typed link on every dismissal, whether through OK, Cancel or back, so the next
        // dialog starts with the same text.
        builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(p0: DialogInterface?) {
                sharedRepository.setDocumentInternetSetting(internetText)
            }
        })
        builder.setCanceledOnTouchOutside(false)
        builder.setCancelable(true)
        builder.show()
    }


    /**
     * Cancels any earlier download before starting a new one. The target name is the last "/"
     * segment of the link. When a file with that name exists, a counter is added: with log.txt and
     * log(1).txt present, the new file becomes log(2).txt. Renamed files always end in .txt.
     */
    private fun downloadFileFromURL(link: String) {
        disposable.dispose()
        mainActivity.showProgressBar("Downloading File", null)
        // A local lazy delegate, so a new OkHttpClient-backed downloader is built on first use in
        // each call.
        val fileDownloader: FileDownloader by lazy {
            FileDownloader(OkHttpClient.Builder().build())
        }

        val rootPath = File(folderName, "TrendData")
        val fileName = link.split("/")
        var internetFileName = fileName[fileName.size - 1]
        var nameWithoutExt = internetFileName.substringBeforeLast('.')
        var destFile = File(rootPath.absolutePath + "/" + internetFileName)

        var i = 1
        while (destFile.exists()) {
            internetFileName = "$nameWithoutExt($i).txt"
            destFile = File(rootPath.absolutePath + "/" + internetFileName)
            i++
        }

        // throttleFirst passes at most one emission per two seconds and LATEST keeps only the
        // newest under backpressure. The download runs on the io scheduler and the callbacks run
        // on the main thread.
        val downloadObservable = fileDownloader.download(link, destFile).throttleFirst(2, TimeUnit.SECONDS).toFlowable(BackpressureStrategy.LATEST).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        // Emitted items are ignored. On error the message is shown as a toast and the bar is
        // hidden. On completion the list is reloaded from storage and the insertion is reported at
        // the last index of the reloaded list, then the header replaces the empty-state text.
        val downLoadSubscription = downloadObservable.subscribe({}, {
            Toast.makeText(context, it.localizedMessage, Toast.LENGTH_SHORT).show()
            mainActivity.hideProgressBar()
        }, {
            mainActivity.hideProgressBar()
            Toast.makeText(context, "Download Complete", Toast.LENGTH_SHORT).show()
            trendLoadViewModel.updateFileList()
            fileAdapter.notifyItemInserted(trendLoadViewModel.fileList.size - 1)

            if (trendLoadViewModel.fileList.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.trendtable_header).visibility = View.VISIBLE
            }
        })

        // Stored so that onDestroyView, or the next download, can cancel this one.
        disposable = downLoadSubscription
    }

    override fun onFileTransferSelected(position: Int) {}

    /**
     * Acts only on picker results with request code 3 that returned a Uri, and hands the fragment
     * and the Uri to DialogTrendLoad to ask for a name and comments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 3 && resultCode == RESULT_OK && data != null && data.data != null) {
            val dialogFile = DialogTrendLoad(this, data.getData())
            dialogFile.isCancelable = true
            dialogFile.show(requireActivity().supportFragmentManager, "LoadFile")

        }
    }

    /**
     * Compares names in a case-insensitive way (English locale) and ignores surrounding spaces, so
     * "Run1.TXT " matches "run1.txt"; it returns on the first match.
     */
    private fun checkSameFileExist(fileName: String): Boolean {
        trendLoadViewModel.fileList.forEach {
            if (it.fileName.toLowerCase(Locale.ENGLISH).trim() == fileName.toLowerCase(Locale.ENGLISH).trim()) {
                return true
            }
        }
        return false
    }

    /**
     * Handles three cases. A name already in the list only shows a toast. With a Uri, the content
     * is copied into TrendData on the thread-pool executor. With a null Uri, only the name and
     * comments are stored on the view model as backupFileName and backupComments.
     */
    fun onFileSave(fileName: String, comments: String, data: Uri?) {

        if (checkSameFileExist(fileName)) {
            Toast.makeText(context, resources.getString(R.string.same_name_file), Toast.LENGTH_LONG).show()
        } else if (data != null) {
            class LoadFile(private val fileName: String, private val data: Uri, private val comments: String) : AsyncTask<Void, Void, File?>() {

                /**
                 * Runs on the main thread before doInBackground, so the folder exists before the
                 * copy creates the file.
                 */
                override fun onPreExecute() {
                    super.onPreExecute()
                    val folder = File(folderName, "TrendData")
                    if (!folder.exists()) {
                        folder.mkdirs()
                    }
                }

                /**
                 * Creates the target file when it is missing, opens the picked Uri read-only
                 * through the content resolver and copies src.size() bytes from offset 0. Any
                 * exception inside the try returns null, which onPostExecute reports as a failed
                 * load.
                 */
                override fun doInBackground(vararg p0: Void): File? {

                    val backupFilePath = File(folderName, "TrendData/" + fileName)
                    if (!backupFilePath.exists()) {
                        backupFilePath.createNewFile()
                    }
                    val src: FileChannel
                    val dest: FileChannel
                    try {

                        val fd = context!!.contentResolver.openFileDescriptor(data, "r")
                        val fileDes = fd!!.fileDescriptor
                        src = FileInputStream(fileDes).channel
                        dest = FileOutputStream(backupFilePath).channel
                        dest.transferFrom(src, 0, src.size())

                    } catch (e: Exception) {
                        return null
                    }
                    src.close()
                    dest.close()

                    return backupFilePath
                }

                /**
                 * On success, builds a ParamFile with id -1, the file name, its last-modified time
                 * formatted as day-month-year plus 12-hour time with seconds and AM/PM, that same
                 * Date, and the comments, then adds it through loadFileList.
                 */
                override fun onPostExecute(destFile: File?) {
                    super.onPostExecute(destFile)

                    if (destFile != null) {
                        val formatter = SimpleDateFormat("dd-MM-yyyy h:mm:ss a", Locale.ENGLISH)
                        val extFile = ParamFile(-1,destFile.name, formatter.format(Date(destFile.lastModified())).toString(), Date(destFile.lastModified()), comments)
                        loadFileList(extFile)
                        Toast.makeText(context, "$fileName ${resources.getString(R.string.success_save)}", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, resources.getString(R.string.unsuccess_load), Toast.LENGTH_LONG).show()
                    }
                }
            }
            LoadFile(fileName, data, comments).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            trendLoadViewModel.backupFileName = fileName
            trendLoadViewModel.backupComments = comments
        }
    }

    /**
     * Parses a saved trend file into TrendFragment's companion data. It first clears the offline
     * samples, resets offlineDataIndex and reads every line. The file is accepted only with more
     * than 30 lines and exact lines "= SCOPE DATA =" and "= CONTROLLER =". Whatever the outcome,
     * the settings are saved back and the fragment goes back.
     */
    private fun loadWaveFormData(position: Int) {
        trendSettingData = sharedRepository.getTrendSettingsData()
        TrendFragment.offlineChannelData.clear()
        TrendFragment.offlineDataIndex = 0
        val file=FileInputStream("${trendLoadViewModel.backupFolderPath}/"+trendLoadViewModel.getFile(position).fileName)
        val isr = InputStreamReader(file)
        val bufferedReader = BufferedReader(isr)
        val result = StringBuilder()
        val lines = ArrayList<String?>()
        var line: String? = null

        // Read every line of the file
        while ({ line = bufferedReader.readLine(); line }() != null) {
            result.append(line)
            lines.add(line)
        }
        if(lines.size>30 && lines.contains("= SCOPE DATA =") && lines.contains("= CONTROLLER =")){
            try {
            for (i in 0 until lines.size) {
                // Each of the first four lines is tab-separated, and its second field names the
                // parameter for channels 1 to 4. "No Selection" turns the channel off. Fewer than
                // four settings entries, or a missing field, throws and is caught below.
                if (i < 4) {
                    val lineValues = lines[i]!!.trimEnd().split("\t")
                    trendSettingData[i].channelstate = lineValues[1] != "No Selection"
                    trendSettingData[i].parameterName=lineValues[1]
                }

                // Data rows come after index 10 and are non-empty lines without "=". Each holds a
                // space-separated timestamp followed by four raw integers.
                if (i > 10 && lines[i]!="= SCOPE DATA =" && lines[i] != "" && !lines[i]!!.contains("=")) {


                    val lineValues = lines[i]!!.split(" ")
                    // The scale for a channel is looked up by its parameter name. The raw value is
                    // divided by 10^scale and rounded to that many decimals: scale 2 turns 1234
                    // into 12.34, and scale 0 turns 5 into 5.0. A name missing from the map makes
                    // !! throw, which ends in the format toast.
                    val sc1= Constants.trendScaleHashmap[trendSettingData[0].parameterName]!!
                    val ch1Value = String.format(Locale.ENGLISH, "%.${sc1}f", (lineValues[1].toInt()/Math.pow(10.0, sc1.toDouble()))).toDouble()
                    val sc2= Constants.trendScaleHashmap[trendSettingData[1].parameterName]!!
                    val ch2Value =String.format(Locale.ENGLISH, "%.${sc2}f", (lineValues[2].toInt()/Math.pow(10.0, sc2.toDouble()))).toDouble()
                    val sc3= Constants.trendScaleHashmap[trendSettingData[2].parameterName]!!
                    val ch3Value = String.format(Locale.ENGLISH, "%.${sc3}f", (lineValues[3].toInt()/Math.pow(10.0, sc3.toDouble()))).toDouble()
                    val sc4= Constants.trendScaleHashmap[trendSettingData[3].parameterName]!!
                    val ch4Value = String.format(Locale.ENGLISH, "%.${sc4}f", (lineValues[4].toInt()/Math.pow(10.0, sc4.toDouble()))).toDouble()

                    offlineChannelData.add(WaveformData(lineValues[0].toDouble(), ch1Value, ch2Value,  ch3Value, ch4Value))

                }
            }
            // Every axis gets a 10-unit margin. The minimum is the smallest value minus 10 only
            // when that result is negative, and 0 otherwise; the maximum is the largest value plus
            // 10. For timestamps from 0 to 120 the x range becomes 0 to 130, and a channel low of
            // -3 gives -13. With no data rows, minBy returns null and the !! throws.
            val offset = 10.0

            val minX = if ((offlineChannelData.minBy { it.timeStamp }!!.timeStamp - offset) < 0.0) (offlineChannelData.minBy { it.timeStamp }!!.timeStamp - offset) else 0.0
            offlineRangeSettingData.xAxisMinRange = minX

            val minCh1 = if ((offlineChannelData.minBy { it.channel1 }!!.channel1 - offset) < 0.0) (offlineChannelData.minBy { it.channel1 }!!.channel1 - offset) else 0.0
            offlineRangeSettingData.channel1MinRange = minCh1

            val minCh2 = if ((offlineChannelData.minBy { it.channel2 }!!.channel2 - offset) < 0.0) (offlineChannelData.minBy { it.channel2 }!!.channel2 - offset) else 0.0
            offlineRangeSettingData.channel2MinRange = minCh2

            val minCh3 = if ((offlineChannelData.minBy { it.channel3 }!!.channel3 - offset) < 0.0) (offlineChannelData.minBy { it.channel3 }!!.channel3 - offset) else 0.0
            offlineRangeSettingData.channel3MinRange = minCh3

            val minCh4 = if ((offlineChannelData.minBy { it.channel4 }!!.channel4 - offset) < 0.0) (offlineChannelData.minBy { it.channel4 }!!.channel4 - offset) else 0.0
            offlineRangeSettingData.channel4MinRange = minCh4

            offlineRangeSettingData.xAxisMaxRange = offlineChannelData.maxBy { it.timeStamp }!!.timeStamp + offset

            offlineRangeSettingData.channel1MaxRange = offlineChannelData.maxBy { it.channel1 }!!.channel1 + offset

            offlineRangeSettingData.channel2MaxRange = offlineChannelData.maxBy { it.channel2 }!!.channel2 + offset

            offlineRangeSettingData.channel3MaxRange = offlineChannelData.maxBy { it.channel3 }!!.channel3 + offset

            offlineRangeSettingData.channel4MaxRange = offlineChannelData.maxBy { it.channel4 }!!.channel4 + offset

            } catch (e: Exception) {
                // Reloads the settings from sharedRepository, so header values parsed before the
                // failure are not saved, and drops any samples already added.
                trendSettingData = sharedRepository.getTrendSettingsData()
                offlineChannelData.clear()
                Toast.makeText(context,"Loaded trend file format is not correct", Toast.LENGTH_SHORT).show()
            }
        }else {
            Toast.makeText(context,"Loaded trend file format is not correct", Toast.LENGTH_SHORT).show()
        }

        // Runs after success and after both failure paths, so the channel settings on file always
        // match what the trend screen will read.
        sharedRepository.setTrendSettingsdata(trendSettingData)
        file.close()

        // Leaves this screen by simulating back, for both good and bad files.
        requireActivity().onBackPressed()
    }

    /**
     * Adds the new entry through the adapter, then shows the header and hides the empty-state text
     * once the view model's list has items.
     */
    private fun loadFileList(file: ParamFile) {
        fileAdapter.onFileLoad(file)

        if (trendLoadViewModel.fileList.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.trendtable_header).visibility = View.VISIBLE
        }
    }

}
