// Stands in for Android's print service under Robolectric, where PrintManager.print does nothing
// (no print spooler). This shadow runs the job the way the spooler does, synchronously: onStart,
// onLayout for A4 at 300 dpi, onWrite of all pages into a file, onFinish. The written document is
// kept in `printed` (in the app's cache dir, print/<job name>.pdf) for tests; print returns no PrintJob.
// Registered through robolectric.properties (shadows=com.draveren.stub.device.ShadowPrintManager).
package com.draveren.stub.device

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.RuntimeEnvironment

/** Robolectric shadow of PrintManager acting as the print spooler. */
@Implements(PrintManager::class)
class ShadowPrintManager {
    companion object {
        /** Documents printed so far, oldest first. */
        val printed = mutableListOf<File>()
    }

    @Implementation
    fun print(jobName: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val attrs = attributes ?: PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("default", "300 dpi", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "print").apply { mkdirs() }
        val file = File(dir, "$jobName.pdf")
        var laidOut = false
        adapter.onStart()
        adapter.onLayout(null, attrs, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { laidOut = true }
            override fun onLayoutFailed(error: CharSequence?) {}
        }, Bundle())
        if (laidOut) FileOutputStream(file).use { out ->
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), ParcelFileDescriptor(out.fd), CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { printed += file }
                override fun onWriteFailed(error: CharSequence?) {}
            })
        }
        adapter.onFinish()
        return null
    }
}
