package com.renbevik.tddrivetool.presentation.homepage.support

import androidx.lifecycle.ViewModel

import java.util.ArrayList

class SupportPreviewViewModel : ViewModel() {

    // List of recipient email IDs
    private lateinit var mailIDs: Array<String>
    private var formattedIDs: String? = null

    // List of the attachments that have to be added to as the mail attachment
    private lateinit var mailAttachments: ArrayList<String?>

    private var formattedAttachments: String? = null

    // Holds the Subject to be set to the Email
    lateinit var mailSubject: String

    // Hold the mail message that has to be added to the mail message
    lateinit var mailMessage: String
    lateinit var mailFrom: String
    fun setMailID(ids: Array<String>) {
        mailIDs = ids
    }

    fun setMailAttachments(attachments: ArrayList<String?>) {
        mailAttachments = attachments
    }

    /**
     * Function to format the mail IDs for display
     */
    fun getMailID(): String? {
        // Built only on the first call, so a later setMailID() does not change the returned text.
        // ["a@x", "b@y"] gives "a@x\nb@y", and an empty array gives "". Calling this before
        // setMailID() throws UninitializedPropertyAccessException.
        if (formattedIDs == null) {
            formattedIDs = ""
            for (i in mailIDs.indices) {
                formattedIDs = formattedIDs.plus(
                    if (i == mailIDs.size - 1) mailIDs[i]
                    else "${mailIDs[i]}\n"
                )

            }
        }
        return formattedIDs
    }

    /**
     * Function to format the Attachments for Display
     */
    fun getMailAttachments(): String? {
        if (formattedAttachments == null) {
            formattedAttachments = ""
            for (i in mailAttachments.indices) {
                // A null entry is appended as the text "null". A newline follows every entry
                // except the last.
                formattedAttachments = formattedAttachments.plus(if (i == mailAttachments.size - 1) mailAttachments[i] else "${mailAttachments[i]}\n")
            }
        }
        return formattedAttachments
    }
}
