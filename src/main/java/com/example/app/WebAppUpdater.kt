/*
 * Downloads a zipped web app over Wi-Fi only, unpacks it into a fresh cache directory, and then
 * swaps that directory in as "webapp" under filesDir. checkAndUpdate drives the whole flow on a
 * background coroutine, in this order: a Wi-Fi check, a HEAD request whose ETag or Last-Modified
 * header is compared with the stored .version file, a GET download to a temp zip, extraction, then
 * replacement of the old directory. The .version file inside the target directory is the only
 * state kept between runs. getLocalWebAppPath lets callers find the installed copy.
 */
package com.example.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WebAppUpdater(private val context: Context) {
    private val TAG = "WebAppUpdater"
    /**
     * The same URL serves both the HEAD version probe and the GET download. The system property,
     * when set, overrides the built-in default.
     */
    private val zipUrl = System.getProperty("webapp.update.url") ?: "https://updates.example/releases/latest.zip"
    private val targetDirName = "webapp"

    /**
     * Returns at once and does the work on Dispatchers.IO, so both callbacks run on a background
     * thread. onComplete fires from the finally block on every path: a skip for lack of Wi-Fi, an
     * up-to-date skip, success, or failure.
     */
    fun checkAndUpdate(onComplete: (() -> Unit)? = null, onProgress: ((Long, Long) -> Unit)? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            var tmpZip: File? = null
            try {
                if (!hasWifi()) {
                    Log.i(TAG, "no wifi available, skipping update")
                    return@launch
                }

                val remoteVersion = getRemoteVersion(zipUrl)
                val versionFile = File(context.filesDir, "$targetDirName/.version")
                val localVersion = if (versionFile.exists()) versionFile.readText().trim() else ""
                // A null or empty remote version never counts as a match, so a server that sends
                // neither header causes a full download on every Wi-Fi run.
                if (!remoteVersion.isNullOrEmpty() && remoteVersion == localVersion) {
                    Log.i(TAG, "webapp up-to-date (remote version matches)")
                    return@launch
                }

                tmpZip = File.createTempFile("webapp", ".zip", context.cacheDir)
                downloadToFile(zipUrl, tmpZip, onProgress)

                // createTempFile reserves a unique name as a file. Deleting it and calling mkdirs
                // reuses that name for a directory.
                val tmpDir = File.createTempFile("webapptemp", "", context.cacheDir)
                tmpDir.delete()
                tmpDir.mkdirs()
                unzipToDir(tmpZip, tmpDir)

                val target = File(context.filesDir, targetDirName)
                // The old copy is removed before the move because renameTo does not replace a
                // directory that already exists. If renameTo fails, the contents are copied over
                // instead and the temp directory is removed.
                if (target.exists()) {
                    target.deleteRecursively()
                }
                if (!tmpDir.renameTo(target)) {
                    tmpDir.copyRecursively(target, overwrite = true)
                    tmpDir.deleteRecursively()
                }

                if (!remoteVersion.isNullOrEmpty()) {
                    versionFile.parentFile?.mkdirs()
                    versionFile.writeText(remoteVersion)
                } else {
                    versionFile.parentFile?.mkdirs()
                    versionFile.writeText(System.currentTimeMillis().toString())
                }

                Log.i(TAG, "webapp updated")
            } catch (e: Exception) {
                Log.w(TAG, "update failed", e)
            } finally {
                tmpZip?.delete()
                onComplete?.invoke()
            }
        }
    }

    private fun hasWifi(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Prefers ETag over Last-Modified. It returns null on any status outside 2xx (for example, 304
     * / 100 = 3), when neither header is present, or on any exception.
     */
    private fun getRemoteVersion(urlStr: String): String? {
        try {
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.requestMethod = "HEAD"
            conn.setRequestProperty("User-Agent", "Matma-Updater/1.0")
            conn.connect()
            if (conn.responseCode / 100 != 2) return null
            val etag = conn.getHeaderField("ETag")
            if (!etag.isNullOrEmpty()) return etag
            val lm = conn.getHeaderField("Last-Modified")
            if (!lm.isNullOrEmpty()) return lm
        } catch (e: Exception) {
            Log.w(TAG, "failed to get remote version", e)
        }
        return null
    }

    private fun downloadToFile(urlStr: String, outFile: File, onProgress: ((Long, Long) -> Unit)? = null) {
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 20000
        conn.requestMethod = "GET"
        conn.connect()
        if (conn.responseCode / 100 != 2) {
            throw RuntimeException("download failed: ${conn.responseCode}")
        }
        // A length of zero or an unknown length (-1) is reported to onProgress as total -1.
        val total = conn.contentLengthLong.takeIf { it > 0 } ?: -1L
        conn.inputStream.use { input ->
            FileOutputStream(outFile).use { output ->
                val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                var read: Int
                var downloaded = 0L
                // With an 8192-byte buffer and a 20000-byte body, progress is reported as 8192,
                // 16384, then 20000. Exceptions thrown by the callback are swallowed so they
                // cannot abort the download.
                while (input.read(buf).also { read = it } > 0) {
                    output.write(buf, 0, read)
                    downloaded += read
                    try {
                        onProgress?.invoke(downloaded, total)
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    private fun unzipToDir(zipFile: File, targetDir: File) {
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
            var entry: ZipEntry? = zis.nextEntry
            val targetCanonical = targetDir.canonicalFile
            while (entry != null) {
                // Turns backslashes into slashes and strips leading slashes, so "/a\\b.txt"
                // becomes "a/b.txt" under targetDir.
                val name = entry.name.replace('\\', '/').trimStart('/')
                // Zip Slip protection: reject entries with path traversal sequences
                if (name.contains("../") || name.contains("..\\")) {
                    entry = zis.nextEntry
                    continue
                }
                val file = File(targetDir, name)
                val fileCanonical = file.canonicalFile
                // Ensure the file is within the target directory
                if (!fileCanonical.path.startsWith(targetCanonical.path)) {
                    entry = zis.nextEntry
                    continue
                }
                if (entry.isDirectory) {
                    fileCanonical.mkdirs()
                } else {
                    fileCanonical.parentFile?.mkdirs()
                    FileOutputStream(fileCanonical).use { out -> zis.copyTo(out) }
                }
                entry = zis.nextEntry
            }
        }
    }

    /**
     * Returns null until a first update has created the directory.
     */
    fun getLocalWebAppPath(): String? {
        val dir = File(context.filesDir, targetDirName)
        return if (dir.exists()) dir.absolutePath else null
    }
}
