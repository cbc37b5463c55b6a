// Stands in for android.graphics.pdf.PdfDocument under Robolectric, whose native PDF writer is absent
// (startPage throws "document is closed!"). Each page's canvas records the text drawn on it
// (drawText(String, x, y, paint)); writeTo writes a real PDF 1.4 file with that text in Helvetica
// at the same positions and sizes. Other drawing is not kept.
// Registered through robolectric.properties (shadows=com.draveren.stub.device.ShadowPdfDocument).
package com.draveren.stub.device

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import dalvik.system.CloseGuard
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Robolectric shadow of PdfDocument writing the pages' text as a plain PDF. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /** A canvas that keeps the text drawn on it. */
    private class TextCanvas(val pageWidth: Int, val pageHeight: Int) : Canvas() {
        val texts = mutableListOf<String>()
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            val s = text.map { if (it.code in 32..255) it else '?' }.joinToString("")
                .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            texts += "BT /F1 ${paint.textSize} Tf $x ${pageHeight - y} Td ($s) Tj ET"
        }
    }

    private val pages = mutableListOf<TextCanvas>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, TextCanvas(info.pageWidth, info.pageHeight)),
        ClassParameter.from(PdfDocument.PageInfo::class.java, info),
    )

    @Implementation
    fun finishPage(page: PdfDocument.Page) { pages += page.canvas as TextCanvas }

    @Implementation
    fun writeTo(out: OutputStream) {
        val objs = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val kids = pages.map { p ->
            val content = p.texts.joinToString("\n")
            objs += "<< /Length ${content.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$content\nendstream"
            objs += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${p.pageWidth} ${p.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${objs.size} 0 R >>"
            "${objs.size} 0 R"
        }
        objs[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${pages.size} >>"
        val buf = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> buf.length.also { buf.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = buf.length
        buf.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { buf.append("%010d 00000 n \n".format(it)) }
        buf.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(buf.toString().toByteArray(Charsets.ISO_8859_1))
    }

    @RealObject private lateinit var real: PdfDocument

    /** Also releases the real document's CloseGuard, which its native-less close cannot reach. */
    @Implementation
    fun close() { pages.clear(); ReflectionHelpers.getField<CloseGuard>(real, "mCloseGuard").close() }
}
