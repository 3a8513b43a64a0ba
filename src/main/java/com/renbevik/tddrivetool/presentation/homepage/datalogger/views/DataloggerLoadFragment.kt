/*
 * Lists the saved datalogger text files and lets the user load one for offline viewing, share it,
 * delete it, or add a new file from a document picker or a web link. onStart builds the view model
 * and adapter and passes this fragment as the adapter's FileOptionsSelectedListener, so row
 * actions come back into the onFile* callbacks. Loading a file writes its parsed samples, path and
 * axis ranges into DataloggerFragment's companion fields and channel names into
 * dataLoggerSettingsList, then pops back. The disposable holds the one running download;
 * onDestroyView cancels it and hides the progress bar it showed.
 */
package com.renbevik.tddrivetool.presentation.homepage.datalogger.views

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.provider.OpenableColumns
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
import com.renbevik.tddrivetool.adapters.DataLoggerLoadAdapter
import com.renbevik.tddrivetool.interfaces.FileOptionsSelectedListener
import com.renbevik.tddrivetool.models.WaveformData
import com.renbevik.tddrivetool.presentation.homepage.HomePageActivity
import com.renbevik.tddrivetool.presentation.homepage.datalogger.viewModels.DataloggerLoadViewModel
import com.renbevik.tddrivetool.presentation.homepage.documents.FileDownloader
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.renbevik.tddrivetool.presentation.homepage.mConnectState
import com.renbevik.tddrivetool.presentation.homepage.sharedRepository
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
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import okhttp3.OkHttpClient

class DataloggerLoadFragment : Fragment(), FileOptionsSelectedListener {

    private lateinit var fileAdapter: DataLoggerLoadAdapter
    private lateinit var dataloggerLoadViewModel: DataloggerLoadViewModel
    private lateinit var itemDecoration: RecyclerView.ItemDecoration
    /**
     * Set when the "= SCOPE DATA =" row is reached while parsing; every row after it is then
     * skipped as a trend sample. Reset to false at the start of each load.
     */
    private var scope=false
    /**
     * Assigned in onStart; downloadFileFromURL and onDestroyView rely on that having run.
     */
    lateinit var mainActivity : HomePageActivity
    /**
     * Starts already disposed, so onDestroyView skips its cleanup and the first dispose() in
     * downloadFileFromURL does nothing.
     */
    private var disposable: Disposable = Disposables.disposed()
    var fileName = ""


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trend_loadfile, container, false)
    }

    /**
     * Only a download that is still active is cancelled here, and only then is the progress bar
     * hidden, since it was shown when that download began.
     */
    override fun onDestroyView() {
        if (!disposable.isDisposed) {
            disposable.dispose()
            mainActivity.hideProgressBar()
        }
        super.onDestroyView()
    }

    /**
     * Runs each time the fragment becomes visible, so the file list is re-read and a fresh adapter
     * is attached each time.
     */
    override fun onStart() {
        super.onStart()
        mainActivity = activity as HomePageActivity
        dataloggerLoadViewModel = ViewModelProvider(this).get(DataloggerLoadViewModel::class.java)
        dataloggerLoadViewModel.updateFileList()

        // Only one of the two views is made visible here; the other keeps whatever visibility the
        // layout or an earlier call gave it.
        if (dataloggerLoadViewModel.fileList.isEmpty()){
            requireView().findViewById<TextView>(R.id.no_fileView).visibility= View.VISIBLE
        }else{
            requireView().findViewById<LinearLayout>(R.id.trendtable_header).visibility= View.VISIBLE
        }
        fileAdapter= DataLoggerLoadAdapter(dataloggerLoadViewModel, requireContext() ,this)
        // onStart can run again on the same view, so the old spacing decoration is removed first;
        // otherwise the spacing would add up on every return.
        if (::itemDecoration.isInitialized) requireView().findViewById<RecyclerView>(R.id.trendfileList_recycler).removeItemDecoration(itemDecoration)
        itemDecoration= VerticalSpacingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.trendfileList_recycler).addItemDecoration(itemDecoration)
        requireView().findViewById<RecyclerView>(R.id.trendfileList_recycler).adapter= fileAdapter

        // FAB click
        requireView().findViewById<FloatingActionButton>(R.id.fabTrend).setOnClickListener { fabTrendClick() }

    }

    /**
     * Acts only while mConnectState holds true. The whole file is read into rowList, one entry per
     * line, before any parsing, so the marker checks below can look at every row.
     */
    override fun onFileViewSelected(position: Int) {
        if (mConnectState.value!!) {
            DataloggerFragment.offlineChannelData.clear()
            scope = false
            DataloggerFragment.fileLoaded=  dataloggerLoadViewModel.backupFolderPath +"/"+ dataloggerLoadViewModel.getFile(position).fileName

            val input = FileInputStream(DataloggerFragment.fileLoaded!!)
            val reader = InputStreamReader(input)
            val buffReader = BufferedReader(reader)
            var inputString: String?
            val stringBuilder = StringBuilder()
            val rowList = ArrayList<String>()

            inputString = buffReader.readLine()
            while (inputString != null) {
                stringBuilder.append(inputString)
                rowList.add(inputString)
                inputString = buffReader.readLine()
            }

            // Files with 30 rows or fewer, or without both marker rows, are rejected and clear
            // fileLoaded in the else branch.
            if (rowList.size > 30 && rowList.contains("= SCOPE DATA =") && rowList.contains("= CONTROLLER =")) {
                try {
                    for (j in rowList.indices) {
                        // Rows 0 to 3 give the four channel settings: each is split on tabs and
                        // field 1 is the parameter name, with "No Selection" switching that
                        // channel off. A row whose second field is "No Selection" yields
                        // channelstate false and that text as parameterName.
                        if (j<4) {
                            val parameterString = rowList[j].trimEnd().split("\t")
                            dataLoggerSettingsList[j].channelstate = parameterString[1] != "No Selection"
                            dataLoggerSettingsList[j].parameterName =parameterString[1]
                        }
                        // Once true, scope stays true for the rest of the loop, so nothing below
                        // the scope marker is read as a sample.
                        if (rowList[j] == "= SCOPE DATA =") {
                            scope = true
                        }
                        // Sample rows are those past index 10, not empty, before the scope marker
                        // and containing no "=", so header rows and marker lines such as "=
                        // CONTROLLER =" are skipped. Each is split on single spaces: field 0 is
                        // the timestamp and fields 1 to 4 are raw integers for channels 1 to 4.
                        if (j>10 && rowList[j] != "= SCOPE DATA =" && rowList[j] != ""  && !scope && !rowList[j].contains("=")) {
                            var rowString = rowList[j].split(" ")
                            // raw channel values are scaled by the decimal places of the channel's parameter
                            val ch1 = String.format(
                                "%.${Constants.trendScaleHashmap[dataLoggerSettingsList[0].parameterName]!!}f",
                                rowString[1].toInt() / 10.0.pow(Constants.trendScaleHashmap[dataLoggerSettingsList[0].parameterName]!!)
                            ).toDouble()
                            // Same scaling as ch1. With a scale of 2, a raw "1234" becomes 1234 /
                            // 100 = 12.34, and formatting to "%.2f" then parsing back keeps
                            // exactly two decimals. A parameter missing from trendScaleHashmap or
                            // a non-integer field throws and lands in the catch below.
                            val ch2 = String.format(
                                "%.${Constants.trendScaleHashmap[dataLoggerSettingsList[1].parameterName]!!}f",
                                rowString[2].toInt() / 10.0.pow(Constants.trendScaleHashmap[dataLoggerSettingsList[1].parameterName]!!)
                            ).toDouble()
                            val ch3 = String.format(
                                "%.${Constants.trendScaleHashmap[dataLoggerSettingsList[2].parameterName]!!}f",
                                rowString[3].toInt() / 10.0.pow(Constants.trendScaleHashmap[dataLoggerSettingsList[2].parameterName]!!)
                            ).toDouble()
                            val ch4 = String.format(
                                "%.${Constants.trendScaleHashmap[dataLoggerSettingsList[3].parameterName]!!}f",
                                rowString[4].toInt() / 10.0.pow(Constants.trendScaleHashmap[dataLoggerSettingsList[3].parameterName]!!)
                            ).toDouble()

                            // Samples are appended in file order; the list was cleared at the
                            // start of this load.
                            DataloggerFragment.offlineChannelData.add(
                                WaveformData(
                                    rowString[0].toDouble(),
                                    ch1,
                                    ch2,
                                    ch3,
                                    ch4
                                )
                            )
                        }
                    }
                    // Each axis range is the data minimum or maximum padded by 10 units.
                    // Timestamps from 0 to 120 give an x range of -10 to 130. With no sample rows
                    // minByOrNull returns null, and the !! throws into the catch.
                    DataloggerFragment.offlineRangeSettingData.xAxisMinRange = DataloggerFragment.offlineChannelData.minByOrNull {
                        it.timeStamp
                    }!!.timeStamp-10.0

                    DataloggerFragment.offlineRangeSettingData.channel1MinRange = DataloggerFragment.offlineChannelData.minByOrNull {
                        it.channel1
                    }!!.channel1-10.0

                    DataloggerFragment.offlineRangeSettingData.channel2MinRange = DataloggerFragment.offlineChannelData.minByOrNull {
                        it.channel2
                    }!!.channel2-10.0

                    DataloggerFragment.offlineRangeSettingData.channel3MinRange = DataloggerFragment.offlineChannelData.minByOrNull {
                        it.channel3
                    }!!.channel3-10.0

                    DataloggerFragment.offlineRangeSettingData.channel4MinRange = DataloggerFragment.offlineChannelData.minByOrNull {
                        it.channel4
                    }!!.channel4-10.0

                    DataloggerFragment.offlineRangeSettingData.xAxisMaxRange = DataloggerFragment.offlineChannelData.maxByOrNull {
                        it.timeStamp
                    }!!.timeStamp+10.0

                    DataloggerFragment.offlineRangeSettingData.channel1MaxRange = DataloggerFragment.offlineChannelData.maxByOrNull {
                        it.channel1
                    }!!.channel1+10.0

                    DataloggerFragment.offlineRangeSettingData.channel2MaxRange = DataloggerFragment.offlineChannelData.maxByOrNull {
                        it.channel2
                    }!!.channel2+10.0

                    DataloggerFragment.offlineRangeSettingData.channel3MaxRange = DataloggerFragment.offlineChannelData.maxByOrNull {
                        it.channel3
                    }!!.channel3+10.0

                    DataloggerFragment.offlineRangeSettingData.channel4MaxRange = DataloggerFragment.offlineChannelData.maxByOrNull {
                        it.channel4
                    }!!.channel4+10.0



                } catch (e: Exception) {
                    // Any parse failure ends here, after part of the samples and settings may
                    // already be written, and fileLoaded stays set to the chosen path.
                    Toast.makeText(context, "Selected channel parameter is different.", Toast.LENGTH_SHORT).show()
                }
            }else{
                // Cleared so the chosen path is not kept as a loaded file when the format check
                // fails.
                DataloggerFragment.fileLoaded = null
                Toast.makeText(context, "Loaded Datalogger file is not proper", Toast.LENGTH_SHORT).show()
            }
            // The readers are closed on both branches before the fragment pops back to the
            // previous screen.
            buffReader.close()
            reader.close()
            input.close()
            requireActivity().onBackPressed()
        }
    }

    /**
     * The path is built from folderName plus "Datalogger/", not from the view model's
     * backupFolderPath. FileProvider only grants a URI when the authority string matches a
     * provider declared for the app and the file lies under one of its configured paths.
     */
    override fun onFileShareSelected(position: Int) {
        val temp= folderName
        val file= File(temp,"Datalogger/" +dataloggerLoadViewModel.getFile((position)).fileName)
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        val contentUri  = FileProvider.getUriForFile(requireContext(), "com.renbevik.tddrivetool.fileprovider", file)
        share.putExtra(Intent.EXTRA_STREAM, contentUri )
        startActivity(Intent.createChooser(share, "Share via"))
    }

    /**
     * Asks for confirmation first; the delete itself runs on AsyncTask's thread pool, and
     * onPostExecute then updates selection and views on the main thread.
     */
    override fun onFileDeleteSelected(position: Int) {
        val builder= AlertDialog.Builder(requireContext(),R.style.CustomDialogTheme).create()
        builder.setTitle(resources.getString(R.string.confirm_delete_head))
        builder.setMessage(resources.getString(R.string.confirm_delete))
        builder.setCancelable(true)
        builder.setCanceledOnTouchOutside(false)
        builder.setButton(AlertDialog.BUTTON_POSITIVE,resources.getString(R.string.yes)) { d, _ ->
            object: AsyncTask<Void, Void, Boolean>() {

                override fun onPreExecute() {
                    super.onPreExecute()
                    d.dismiss()
                }

                @Deprecated("Deprecated in Java")
                override fun doInBackground(vararg voids: Void): Boolean {
                    // The path is rebuilt from the position when the task runs, so it names
                    // whatever file is at that position at that moment.
                    val fileName = dataloggerLoadViewModel.backupFolderPath + "/" + dataloggerLoadViewModel.getFile(position).fileName
                    return File(fileName).delete()
                }

                @Deprecated("Deprecated in Java")
                override fun onPostExecute(result: Boolean?) {
                    super.onPostExecute(result)
                    if (result == true) {
                        // A deleted row that was one of the two selections is unselected first;
                        // its position becomes -1, which the shift below never changes because any
                        // real position is above -1.
                        if (position == dataloggerLoadViewModel.selectedPosition1) {
                            dataloggerLoadViewModel.selectedPosition1 = -1
                            dataloggerLoadViewModel.selectedFile1 = null
                        }
                        else if (position == dataloggerLoadViewModel.selectedPosition2) {
                            dataloggerLoadViewModel.selectedPosition2 = -1
                            dataloggerLoadViewModel.selectedFile2 = null
                        }

                        // Selections below the deleted row move up one place so they keep pointing
                        // at the same files. With selectedPosition1 = 5 and selectedPosition2 = 2,
                        // deleting position 3 turns 5 into 4 and leaves 2 alone.
                        if (position < dataloggerLoadViewModel.selectedPosition1 && position < dataloggerLoadViewModel.selectedPosition2) {
                            dataloggerLoadViewModel.selectedPosition1 -= 1
                            dataloggerLoadViewModel.selectedPosition2 -= 1
                        } else if (position < dataloggerLoadViewModel.selectedPosition1) {
                            dataloggerLoadViewModel.selectedPosition1 -= 1
                        } else if (position < dataloggerLoadViewModel.selectedPosition2) {
                            dataloggerLoadViewModel.selectedPosition2 -= 1
                        }
                        fileAdapter.onDeleteFile(position)
                        // Checked after onDeleteFile, so it sees the list as that call left it; an
                        // empty list swaps the header for the no-file message.
                        if (dataloggerLoadViewModel.fileList.isEmpty())
                        {
                            requireView().findViewById<TextView>(R.id.no_fileView).visibility= View.VISIBLE
                            requireView().findViewById<LinearLayout>(R.id.trendtable_header).visibility= View.GONE
                        }
                        Toast.makeText(context,resources.getString(R.string.success_delete),Toast.LENGTH_LONG).show()
                    }else
                    {
                        Toast.makeText(context,resources.getString(R.string.unsuccess_delete),Toast.LENGTH_LONG).show()
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
        builder.setButton(AlertDialog.BUTTON_NEGATIVE,resources.getString(R.string.no)) { d, _ -> d.dismiss() }
        builder.show()
    }

    override fun onFileTransferSelected(position: Int) {

    }

    /**
     * Request code 3 ties this to the picker started in fabTrendClick. The name falls back to the
     * last segment of the URI path and is replaced by the provider's DISPLAY_NAME when that column
     * exists; File(...).name drops any folder parts from it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picked file is copied into the Datalogger folder under its own name, as the trend
        // list copies into TrendData. A taken name is refused.
        val uri = data?.data
        if (requestCode == 3 && resultCode == RESULT_OK && uri != null) {
            var name = uri.path!!.substringAfterLast("/")
            requireContext().contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && cursor.moveToFirst()) name = File(cursor.getString(nameIndex)).name
            }
            val destFile = File(dataloggerLoadViewModel.backupFolderPath, name)
            if (destFile.exists()) {
                Toast.makeText(context, resources.getString(R.string.same_name_file), Toast.LENGTH_LONG).show()
            } else {
                // Copies the picked content byte for byte; both streams are closed by use even if
                // the copy throws.
                requireContext().contentResolver.openInputStream(uri)!!.use { input -> destFile.outputStream().use { input.copyTo(it) } }
                dataloggerLoadViewModel.updateFileList()
                // The whole list is reloaded from disk, so the adapter is told that all of its
                // data changed rather than one row.
                fileAdapter.notifyDataSetChanged()
                requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.trendtable_header).visibility = View.VISIBLE
                Toast.makeText(context, "$name ${resources.getString(R.string.success_save)}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * text starts from the stored link setting, follows every edit of the link field, and is saved
     * back when the dialog is dismissed by either button or by the back key.
     */
    private fun fabTrendClick() {
        var text = sharedRepository.getDocumentInternetSetting()
        val dialogView= LayoutInflater.from(context).inflate(R.layout.dialog_file_load, null,false)
        val localBtn = dialogView.findViewById<RadioButton>(R.id.local_btn)
        val internetBtn= dialogView.findViewById<RadioButton>(R.id.internet_btn)
        val txtView= dialogView.findViewById<EditText>(R.id.internet_site)

        // The Datalogger folder is created up front so that later imports and downloads have
        // somewhere to write.
        val path= folderName
        val folder= File(path, "Datalogger")
        if (!folder.exists())
            folder.mkdirs()

        txtView.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
                text = s.toString()
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

        })
        // Showing the link field refills it with the current text; hiding it also closes the soft
        // keyboard so the keyboard does not stay open over the dialog.
        internetBtn.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId){
                txtView.setText(text)
                txtView.visibility=View.VISIBLE
            }
            else{
                txtView.visibility=View.GONE
                val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(txtView.applicationWindowToken,0)
            }
        }

        val dialog= AlertDialog.Builder(requireContext(),R.style.CustomDialogTheme)
            .setView(dialogView)
            .setTitle(resources.getString(R.string.load_dialog))
            .setPositiveButton(resources.getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
                if(localBtn.isChecked)
                {
                    // The type is left wide open, and EXTRA_MIME_TYPES narrows the picker's choice
                    // to text documents.
                    var intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent!!.addCategory(Intent.CATEGORY_OPENABLE)
                    val mimeTypes = arrayOf("text/*")
                    intent.type = "*/*"
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    startActivityForResult(intent, 3)
                }
                else
                {
                    if (text.trim().endsWith(".txt",ignoreCase = true))
                    {
                        if(!text.contains("https:") && !text.contains("http:"))
                            text= "http://$text"
                        downloadFileFromURL(text)
                    }else
                    {
                        Toast.makeText(context, "Only .txt link supported",  Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton(resources.getString(R.string.CANCEL)) { dialog, _ ->
                dialog.dismiss()
            }.create()
        // Runs on every dismissal, including Cancel, so the typed link is kept even when nothing
        // is downloaded.
        dialog?.setOnDismissListener {
            sharedRepository.setDocumentInternetSetting(text)
        }
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setCancelable(true)
        dialog?.show()
    }

    /**
     * The progress bar shown here is hidden again by the error or completion handler, or by
     * onDestroyView if the view goes first.
     */
    private fun downloadFileFromURL(link: String)
    {
        mainActivity.showProgressBar("Downloading File", null)
        // Built lazily, so a new OkHttpClient is made only when download is first called below,
        // once for each call of this method.
        val fileDownloader: FileDownloader by lazy {
            FileDownloader(
                OkHttpClient.Builder().build()
            )
        }
        val localFile = File(folderName,  "Datalogger")
        // The file name is the last segment of the link. If it is taken, a counter is added before
        // ".txt" until a free name is found: with log.txt and log(1).txt present, the file becomes
        // log(2).txt.
        val temp = link.split("/")
        var i = 1
        val lastName = temp[temp.size-1]
        val filename = lastName.substringBeforeLast('.')
        var outputFile = File(localFile.absolutePath+ "/"+lastName)
        while (outputFile.exists()) {
            outputFile = File(localFile.absolutePath +"/"+ filename + "($i).txt")
            i++
        }

        // Any earlier download is cancelled before the new subscription replaces it, so at most
        // one download is tracked at a time.
        disposable.dispose()
        // Progress events are cut to the first one in each two-second window, and the work runs on
        // the IO scheduler while every callback runs on the main thread, where toasts and view
        // changes must happen.
        disposable = fileDownloader.download(link, outputFile)
            .throttleFirst(2, TimeUnit.SECONDS)
            .toFlowable(BackpressureStrategy.LATEST)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                },
                { error ->
                    Toast.makeText(context, error.localizedMessage, Toast.LENGTH_SHORT).show()
                    mainActivity.hideProgressBar()
                },
                {
                    mainActivity.hideProgressBar()
                    Toast.makeText(context, "Download Complete", Toast.LENGTH_SHORT).show()
                    dataloggerLoadViewModel.updateFileList()
                    // The list is re-read from disk, and the adapter is told that one row was
                    // inserted at its last index.
                    fileAdapter.notifyItemInserted(dataloggerLoadViewModel.fileList.size - 1)
                    if (dataloggerLoadViewModel.fileList.isNotEmpty()) {
                        requireView().findViewById<TextView>(R.id.no_fileView).visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.trendtable_header).visibility = View.VISIBLE
                    }
                }
            )
    }


}
