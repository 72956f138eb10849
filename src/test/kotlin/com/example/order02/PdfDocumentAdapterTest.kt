/*
 * Calls PdfDocumentAdapter's layout and write steps directly, as the print framework would, with
 * callbacks that append one string per outcome to events. Layout must report a document of unknown
 * page count, or its cancellation. Write must copy the source file byte for byte, report
 * cancellation, or report failure when the source file is absent.
 */
package com.example.order02

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The print framework's calls into PdfDocumentAdapter (job 24). */
@RunWith(RobolectricTestRunner::class)
class PdfDocumentAdapterTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Records callback calls in order, so one assertion checks both the outcomes and their
     * sequence.
     */
    private val events = mutableListOf<String>()

    private val layout = object : PrintDocumentAdapter.LayoutResultCallback() {
        override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { events += "layout ${info.name} ${info.pageCount} $changed" }
        override fun onLayoutCancelled() { events += "layout cancelled" }
    }
    private val write = object : PrintDocumentAdapter.WriteResultCallback() {
        override fun onWriteFinished(pages: Array<out PageRange>) { events += "written ${pages.toList()}" }
        override fun onWriteCancelled() { events += "write cancelled" }
        override fun onWriteFailed(error: CharSequence?) { events += "failed" }
    }

    private fun adapter(file: File) = PdfDocumentAdapter(RuntimeEnvironment.getApplication(), file.path)
    private fun cancelled() = CancellationSignal().apply { cancel() }

    @Test
    fun layoutReportsTheDocumentOrItsCancellation() {
        val adapter = adapter(folder.newFile("bill.pdf"))
        val a4 = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
        // The first call gets a live signal, and the second a signal cancelled beforehand.
        adapter.onLayout(null, a4, CancellationSignal(), layout, null)
        adapter.onLayout(null, a4, cancelled(), layout, null)
        // The name is always 'filename' whatever the source path, and changed is true.
        assertEquals(listOf("layout filename ${PrintDocumentInfo.PAGE_COUNT_UNKNOWN} true", "layout cancelled"), events)
    }

    @Test
    fun writeCopiesTheFileUnchangedOrReportsCancellationAndFailure() {
        // The source holds bytes including 0 and -1, and the whole array is compared after the
        // write.
        val pdf = folder.newFile("bill.pdf").apply { writeBytes(byteArrayOf(37, 80, 68, 70, 45, 0, -1, 10)) }
        fun target(name: String): Pair<File, ParcelFileDescriptor> = folder.newFile(name).let {
            it to ParcelFileDescriptor.open(it, ParcelFileDescriptor.MODE_WRITE_ONLY)
        }
        val (out, fd) = target("out.pdf")
        // Only page 0 is asked for, yet the finish callback reports ALL_PAGES because the file is
        // copied whole.
        adapter(pdf).onWrite(arrayOf(PageRange(0, 0)), fd, CancellationSignal(), write)
        assertArrayEquals(pdf.readBytes(), out.readBytes())
        adapter(pdf).onWrite(arrayOf(PageRange.ALL_PAGES), target("cancel.pdf").second, cancelled(), write)
        // A path to a file never created makes the write report failure.
        adapter(File(folder.root, "missing.pdf")).onWrite(arrayOf(PageRange.ALL_PAGES), target("none.pdf").second, CancellationSignal(), write)
        assertEquals(listOf("written ${listOf(PageRange.ALL_PAGES)}", "write cancelled", "failed"), events)
    }
}
