/*
 * Displays one PDF from the app's private GermanLibrary folder and offers menu actions to copy it
 * to external storage, open that copy in another app, or print it. onCreate turns the path extra
 * into pdfFile and loads it. Downloading waits for storage permissions, which are asked for
 * through a dialog and the permission callback, before saveAndOpenPdf runs.
 */
package nast.app.germanlibrary.ui.activities

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.github.barteksc.pdfviewer.PDFView
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import library.ui.FilePrintAdapter
import nast.app.germanlibrary.R

class PDFViewActivity : AppCompatActivity() {
    /**
     * Views looked up by id; null results are not stored, so a missing view is searched for again
     * on the next call.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    lateinit var pdfFile: File
    /**
     * Relative name from the path extra; it names both the private file under
     * filesDir/GermanLibrary and the copy under external storage.
     */
    var path: String? = ""
    val fileProviderAuthority = "nast.app.germanlibrary.fileprovider"
    val storagePermissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Compares canonical paths, so .. and links are resolved first, and the added separator
     * rejects the base itself and its siblings. With base /f/GermanLibrary, /f/GermanLibrary/a.pdf
     * passes, while /f/GermanLibrary/../a.pdf becomes /f/a.pdf and fails.
     */
    private fun isInside(base: File, file: File): Boolean {
        return file.canonicalPath.startsWith(base.canonicalPath + File.separator)
    }

    fun saveAndOpenPdf() {
        // Any failure ends in the catch below and is only logged, including pdfFile never having
        // been assigned when the path extra was absent.
        try {
            if (pdfFile.exists() && isInside(File(filesDir, "GermanLibrary"), pdfFile)) {
                val baseDir = Environment.getExternalStorageDirectory().path + "/GermanLibrary/"
                val saveDir = File(baseDir)

                if (!saveDir.exists()) {
                    saveDir.mkdirs()
                }

                val filePath = saveDir.path + "/" + path
                val newFile = File(filePath)
                // Stops silently when path climbs out of the save folder, for example a path of
                // ../x.pdf.
                if (!isInside(saveDir, newFile)) {
                    return
                }
                // Assigned in every branch that reaches show; a chooser that starts returns before
                // that point.
                val toast: Toast

                // A missing copy is created and reported, while an existing one is opened instead,
                // so the first tap saves and a later tap opens.
                if (!newFile.exists()) {
                    val inputStream = FileInputStream(pdfFile)
                    val outputStream = FileOutputStream(newFile)
                    try {
                        val buffer = ByteArray(1024)
                        // read returns -1 at end of file, so a 2500-byte file is written as 1024,
                        // 1024 and 452 bytes.
                        var size = inputStream.read(buffer)

                        while (size != -1) {
                            outputStream.write(buffer, 0, size)
                            size = inputStream.read(buffer)
                        }

                        outputStream.flush()
                    } catch (e: Exception) {
                        // A partial copy would later be taken for a whole one and opened.
                        newFile.delete()
                        throw e
                    } finally {
                        outputStream.close()
                        inputStream.close()
                    }
                    toast = Toast.makeText(this, getString(R.string.saved) + " " + newFile.path, Toast.LENGTH_LONG)
                } else {
                    val pdfIntent = Intent(Intent.ACTION_VIEW)
                    // getUriForFile throws IllegalArgumentException for files outside this
                    // authority's configured paths, and the outer catch logs it.
                    val uri = FileProvider.getUriForFile(this, fileProviderAuthority, newFile)
                    pdfIntent.setDataAndType(uri, "application/pdf")
                    // Lets the chosen viewer read the content URI without storage permission of
                    // its own.
                    pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The viewer activity is not kept on the back stack once the user leaves it.
                    pdfIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    val intent = Intent.createChooser(pdfIntent, getString(R.string.viewbook))

                    try {
                        startActivity(intent)
                        return
                    } catch (e: ActivityNotFoundException) {
                        toast = Toast.makeText(this, R.string.nopdfviewer, Toast.LENGTH_SHORT)
                    }
                }

                toast.show()
            }
        }
        catch (e: Exception)
        {
            Log.d("mal", e.toString())
        }
    }

    fun downloadPdf() {
        // Without both permissions the user is told why first; only the dialog's positive button
        // requests them, and onRequestPermissionsResult continues from there.
        if (!hasPermissions(this, storagePermissions)) {
            val dialog = AlertDialog.Builder(this)
            dialog.setMessage(getString(R.string.need_permission))
                .setTitle(getString(R.string.need_permission_title))
                .setNegativeButton(R.string.cancel) { _, _ ->
                    Log.d("mal", "cancel")
                }
                .setPositiveButton(R.string.ok) {_, _ ->
                    if (!hasPermissions(this, storagePermissions)) {
                        ActivityCompat.requestPermissions(this, storagePermissions, 1)
                    }
                }
            val alert = dialog.create()
            alert.show()
        } else {
            saveAndOpenPdf()
        }
    }

    fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        // Returns false at the first permission not granted; an empty array yields true.
        for (perm in permissions) {
            if (ContextCompat.checkSelfPermission(context, perm)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }

        return true
    }

    fun printPdf() {
        if (pdfFile.exists() && isInside(File(filesDir, "GermanLibrary"), pdfFile)) {
            try {
                val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                // The print job is always named Document, and only the book's path is passed to
                // FilePrintAdapter.
                val bookName = pdfFile.path
                printManager.print("Document", FilePrintAdapter(bookName), PrintAttributes.Builder().build())
            } catch (e: Exception) {
                Log.d("mal", e.toString())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_p_d_f_view)

        //SET TOOLBAR
        val toolbar = findViewById<Toolbar>(R.id.toolbar_main)
        setSupportActionBar(toolbar)

        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar?.setDisplayShowHomeEnabled(true)

        if (intent.hasExtra("path")) {
            path = intent.getStringExtra("path")

            // Resolved under the private folder; isInside below rejects a path extra that escapes
            // it.
            pdfFile = File(filesDir, "GermanLibrary/$path")

            if (pdfFile.exists() && isInside(File(filesDir, "GermanLibrary"), pdfFile)) {
                val pdfView = findCachedView(R.id.pdfView) as PDFView

                pdfView.fromFile(pdfFile)
                    .load()
            }
        }

        if (intent.hasExtra("title")) {
            this.supportActionBar?.setTitle(intent.getStringExtra("title"))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.pdf_menu, menu)

        // PrintManager exists only from API 19 (KitKat), so the print entry is dropped on older
        // devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            menu?.removeItem(R.id.print)
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.download -> downloadPdf()
            R.id.print -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) printPdf()
            android.R.id.home -> onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Ignores the request code and results and rechecks both permissions, so a partial grant
        // does nothing.
        if (hasPermissions(this, storagePermissions)) {
            saveAndOpenPdf()
        }
    }
}
