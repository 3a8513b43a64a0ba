/*
 * Shows a read-only preview of a support email: recipients, subject, message, attachment names and
 * sender. onCreateView copies these values from the argument bundle into a fragment-scoped
 * SupportPreviewViewModel, then fills the labels from it. The view model's getters join the
 * recipient and attachment lists into one entry per line.
 */
package com.renbevik.tddrivetool.presentation.homepage.support

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.renbevik.tddrivetool.R

import java.util.ArrayList

class SupportPreviewFragment : Fragment() {
    private lateinit var supportPreviewViewModel: SupportPreviewViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_support_preview, container, false)
        // Scoped to this fragment, so the same view model instance is returned when the view is
        // created again.
        supportPreviewViewModel = ViewModelProvider(this).get(SupportPreviewViewModel::class.java)
        // If "mailID" is absent, the view model must already hold every value. Reading an unset
        // lateinit property throws.
        if (requireArguments().containsKey("mailID")) {
            supportPreviewViewModel.setMailID(requireArguments().getSerializable("mailID") as Array<String>)
            // Once "mailID" is present, the remaining four keys are read without checks. A missing
            // key or a different type makes its cast throw.
            supportPreviewViewModel.mailSubject = requireArguments().getSerializable("mailSubject") as String
            supportPreviewViewModel.mailMessage = requireArguments().getSerializable("mailMessage") as String
            supportPreviewViewModel.setMailAttachments(requireArguments().getSerializable("attachmentList") as ArrayList<String?>)
            supportPreviewViewModel.mailFrom = requireArguments().getSerializable("mailFrom") as String
        }
        // The arguments are kept, so a view model made again after the process ends reads them.

        // Added underline to the headers
        root.findViewById<TextView>(R.id.head_to).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        root.findViewById<TextView>(R.id.head_subject).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        root.findViewById<TextView>(R.id.head_message).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        root.findViewById<TextView>(R.id.head_attachment).paintFlags = Paint.UNDERLINE_TEXT_FLAG
        root.findViewById<TextView>(R.id.head_from).paintFlags = Paint.UNDERLINE_TEXT_FLAG

        // Recipients are shown one per line; for example, ["a@x", "b@y"] becomes "a@x\nb@y", with
        // no trailing newline.
        root.findViewById<TextView>(R.id.label_to).text = supportPreviewViewModel.getMailID()
        root.findViewById<TextView>(R.id.label_subject).text = supportPreviewViewModel.mailSubject
        root.findViewById<TextView>(R.id.label_message).text = supportPreviewViewModel.mailMessage
        // Attachment names are joined in the same way. An empty list gives an empty label.
        root.findViewById<TextView>(R.id.label_attachments).text =
            supportPreviewViewModel.getMailAttachments()
        root.findViewById<TextView>(R.id.label_from).text = supportPreviewViewModel.mailFrom
        return root
    }

}
