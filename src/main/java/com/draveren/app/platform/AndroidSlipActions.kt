package com.draveren.app.platform

import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import com.draveren.app.data.SlipDoc
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Slip actions through the device: its e-mail app, Android's print service and a PDF in the app's files. */
fun createSlipActions(): SlipActions = object : SlipActions {
    override fun email(slip: SlipDoc, to: String) = AndroidAppContext.context.startActivity(
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            .putExtra(Intent.EXTRA_SUBJECT, "Entry slip ${slip.slipCode}")
            .putExtra(Intent.EXTRA_TEXT, slip.plainText())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )

    /** PrintManager prints only from an Activity, so this uses the resumed one. */
    override fun print(slip: SlipDoc) {
        val activity = AndroidAppContext.activity ?: return
        activity.getSystemService(PrintManager::class.java)!!.print("Slip ${slip.slipCode}", object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes, cancel: CancellationSignal?,
                                  callback: LayoutResultCallback, extras: Bundle?) = callback.onLayoutFinished(
                PrintDocumentInfo.Builder("slip_${slip.slipCode}.pdf")
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), old != new)

            override fun onWrite(pages: Array<out PageRange>, dest: ParcelFileDescriptor, cancel: CancellationSignal?,
                                 callback: WriteResultCallback) {
                try {
                    FileOutputStream(dest.fileDescriptor).use { writePdf(slip, it) }
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (e: IOException) { callback.onWriteFailed(e.message) }
            }
        }, null)
    }

    override fun savePdf(slip: SlipDoc): String? = try {
        val file = File(AndroidAppContext.context.filesDir, "slip_${slip.slipCode}.pdf")
        file.outputStream().use { writePdf(slip, it) }
        file.absolutePath
    } catch (e: IOException) { null }
}

/** One A4 page (in points) with the slip's title and lines. */
private fun writePdf(slip: SlipDoc, out: FileOutputStream) {
    val pdf = PdfDocument()
    try {
        val page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        val paint = Paint().apply { textSize = 14f }
        page.canvas.drawText("DraveRen visitor slip", 40f, 60f, paint.apply { isFakeBoldText = true })
        paint.isFakeBoldText = false
        slip.lines().forEachIndexed { i, (label, value) -> page.canvas.drawText("$label: $value", 40f, 96f + 22f * i, paint) }
        pdf.finishPage(page)
        pdf.writeTo(out)
    } finally { pdf.close() }
}
