/*
 * Builds its whole view in code each time onCreateView runs, from the document name set by the
 * documents list and the DocumentBackup folder under folderName. The name's ending picks the view.
 * pdfView turns each page into a bitmap once, and htmlView gives the file's URL to a WebView.
 * messageView covers a missing name, a missing file, any other ending and a PDF that fails to
 * load. Nothing is cached, so a recreated fragment reads and renders the file again.
 */
package com.renbevik.tddrivetool.presentation.homepage.documents

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.renbevik.tddrivetool.adapters.fileName
import com.renbevik.tddrivetool.presentation.homepage.folderName
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer

import java.io.File

/**
 * Shows the document last opened from the documents list (adapters' fileName), from the
 * DocumentBackup folder: a PDF as its pages, one image per page in a vertical scroll, drawn
 * with pdfbox-android's PDFRenderer; an HTML file in a WebView. The views are built in code.
 */
class ViewDocumentFragment : Fragment() {

    private val TAG = ViewDocumentFragment::class.java.simpleName

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The adapter sets the name before it asks for this screen; without it there is nothing
        // to show.
        val documentName = try {
            // Reading fileName before it is assigned throws UninitializedPropertyAccessException,
            // which becomes an empty name.
            fileName
        } catch (e: UninitializedPropertyAccessException) {
            ""
        }
        // With an empty name this is the DocumentBackup folder itself, which the isFile test below
        // rejects.
        val document = File(folderName, "DocumentBackup/$documentName")

        if (documentName.isEmpty() || !document.isFile) {
            return messageView("Document not found: $documentName")
        }
        (activity as? AppCompatActivity)?.supportActionBar?.title = documentName

        return when {
            // Endings are compared ignoring case, so "Manual.PDF" opens as a PDF.
            documentName.endsWith(".pdf", true) -> pdfView(document)
            documentName.endsWith(".html", true) -> htmlView(document)
            else -> messageView("Only .pdf & .html documents can be shown")
        }
    }

    /**
     * Every page is drawn once, at the screen's width, on a white background (the renderer
     * paints one). The document is closed once all pages are drawn.
     */
    private fun pdfView(document: File): View {
        val pages = LinearLayout(requireContext())
        pages.orientation = LinearLayout.VERTICAL
        pages.setBackgroundColor(Color.LTGRAY)
        val pageGap = dpToPx(8f)
        var pdf: PDDocument? = null
        try {
            // PDFBox reads its font resources through the context's assets.
            PDFBoxResourceLoader.init(requireContext().applicationContext)
            // Loads the whole file; a file PDFBox cannot parse throws and ends in the message
            // view.
            pdf = PDDocument.load(document)
            val renderer = PDFRenderer(pdf)
            val width = resources.displayMetrics.widthPixels
            for (index in 0 until pdf.numberOfPages) {
                // The page keeps its aspect ratio at the screen's width.
                val scale = width / maxOf(1f, pdf.getPage(index).cropBox.width)
                // With a 612-unit-wide page and a 1080 px screen, scale is about 1.76 and the
                // bitmap is 1080 px wide; a crop box narrower than 1 unit counts as 1, so the
                // scale stays finite.
                val bitmap = renderer.renderImage(index, scale)

                val pageView = ImageView(requireContext())
                // Lets the height follow the bitmap's aspect ratio under WRAP_CONTENT.
                pageView.adjustViewBounds = true
                pageView.scaleType = ImageView.ScaleType.FIT_CENTER
                pageView.contentDescription = "Page ${index + 1}"
                pageView.setImageBitmap(bitmap)
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.bottomMargin = pageGap
                pages.addView(pageView, params)
            }
        } catch (e: Exception) {
            Log.d(TAG, "pdfView: ${e.message}")
            // Pages drawn before the failure are dropped; only the message is shown.
            return messageView("The PDF document cannot be opened")
        } finally {
            try {
                // This runs on every path, the early return too, so the document is closed; a
                // failing close is only logged.
                pdf?.close()
            } catch (e: Exception) {
                Log.d(TAG, "pdfView: ${e.message}")
            }
        }
        // A ScrollView takes one child, so the pages sit inside a single vertical LinearLayout.
        val scroll = ScrollView(requireContext())
        scroll.addView(
            pages, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        return scroll
    }

    /**
     * The page is opened from its file, so pictures next to it load too. Links open inside the
     * view; JavaScript stays off.
     */
    private fun htmlView(document: File): View {
        val webView = WebView(requireContext())
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webView.webViewClient = WebViewClient()
        // Loading a file: URL needs file access, which is off by default from Android 11 (API 30).
        webView.settings.allowFileAccess = true
        webView.settings.builtInZoomControls = true
        // Pinch zoom stays, without the on-screen zoom buttons.
        webView.settings.displayZoomControls = false
        webView.loadUrl(Uri.fromFile(document).toString())
        return webView
    }

    private fun messageView(message: String): View {
        val text = TextView(requireContext())
        text.text = message
        text.gravity = Gravity.CENTER
        // Sized in sp, so the message follows the user's font scale.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        text.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return text
    }

    private fun dpToPx(dp: Float): Int {
        // toInt() drops any fraction, so the 8 dp page gap at density 1.33 gives 10 px, not 10.64.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }
}
