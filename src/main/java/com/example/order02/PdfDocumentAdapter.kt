/*
 * Sends an existing file at path to the Android print framework. onLayout reports either
 * cancellation or a document with an unknown page count. onWrite then copies the file's bytes
 * unchanged into the descriptor the framework provides and reports every page as written. Both
 * methods expect a non-null cancellation signal.
 */
package com.example.order02

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class PdfDocumentAdapter(context: Context, path: String) : PrintDocumentAdapter() {

    internal var path: String = path
    internal var context: Context? = context

    override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?
                          ,cancellationSignal : CancellationSignal?
                          ,layoutResultCallback : LayoutResultCallback,
                          extras: Bundle?)
    {
        if (cancellationSignal!!.isCanceled)
        {
            layoutResultCallback.onLayoutCancelled()
        }
        else
        {
            // "filename" is the document name given to the print framework.
            val builder = PrintDocumentInfo.Builder("filename")
            builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build()

            // The second argument reports a changed layout whenever the new attributes are not
            // equal to the old ones.
            layoutResultCallback.onLayoutFinished(builder.build(), newAttributes != oldAttributes)
        }
    }

    override fun onWrite(pageRanges: Array<out PageRange>?, parcelFileDescriptor: ParcelFileDescriptor?, cancellationSignal: CancellationSignal?, writeResultCallback: WriteResultCallback?)
    {
        var inp : InputStream? = null
        var out : OutputStream? = null

        try
        {
            val file = File(path)
            inp = file.inputStream()
            out = parcelFileDescriptor?.let { FileOutputStream(it.fileDescriptor) }

            if (!cancellationSignal!!.isCanceled) {
                out?.let { inp.copyTo(it) }
                // ALL_PAGES is reported because the whole file is copied, whatever page ranges
                // were asked for.
                writeResultCallback!!.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            }
            else
            {
                writeResultCallback!!.onWriteCancelled()
            }

        }
        catch (e : Exception)
        {
            // Any exception, such as a missing file when the input stream opens, is reported as a
            // failed write with its message.
            writeResultCallback!!.onWriteFailed(e.message)
            Log.e("MM", e.message.toString());
        }
        finally {
            // Closing runs after a finished, cancelled or failed write; close errors are only
            // logged.
            try
            {
                inp?.close()
                out?.close()
            }
            catch (e : IOException)
            {
                Log.e("MM", e.message.toString());
            }
        }

    }

}
