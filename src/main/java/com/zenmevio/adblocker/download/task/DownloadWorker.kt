/*
 * Downloads one URL into a file from the task's file manager, sending the WebView cookie for that
 * URL, the request's referer and a user agent. Bytes go to a file with an extra suffix, which is
 * renamed to the final name only after an uncancelled copy. On IOException that file is deleted
 * and status becomes 512. pause, cancel and abort each set a status and raise a volatile flag. The
 * copy loop checks that flag between reads, so a call from another thread stops a running
 * download.
 */
package com.zenmevio.adblocker.download.task

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebSettings
import com.zenmevio.adblocker.download.core.model.DownloadInfo
import com.zenmevio.adblocker.download.core.model.DownloadRequest
import com.zenmevio.adblocker.utils.ErrorLogger
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.MalformedURLException
import java.net.URL

class DownloadWorker(private val context: Context, private val taskInfo: DownloadInfo,
		private val request: DownloadRequest) : DownloadTask {
	private var listener: DownloadTask.Listener? = null
	/**
	 * Raised by pause, cancel and abort. Once set, copy stops at its next read, and download
	 * reports a cancel instead of a completion.
	 */
	@Volatile private var cancelled = false

	fun getListener(): DownloadTask.Listener? = listener

	override fun setListener(listener: DownloadTask.Listener?) {
		this.listener = listener
	}

	override fun download(): Boolean {
		val conn = try {
			URL(taskInfo.url).openConnection()
		} catch (e: MalformedURLException) {
			listener?.onError(taskInfo, "unknown url:" + taskInfo.url)
			return false
		}
		conn.setRequestProperty("Connection", "close")
		val cookie = CookieManager.getInstance().getCookie(taskInfo.url)
		if (!cookie.isNullOrEmpty())
			conn.setRequestProperty("Cookie", cookie)
		request.referer.let {
			if (!it.isNullOrEmpty())
				conn.setRequestProperty("Referer", it)
		}
		request.userAgent.let {
			if (it.isNullOrEmpty())
				conn.setRequestProperty("User-Agent", WebSettings.getDefaultUserAgent(context))
			else
				conn.setRequestProperty("User-Agent", it)
		}

		// The suffix keeps a partial file from being taken for a finished one. A leftover file is
		// reused, but it is opened with mode "w", so it is rewritten from the start.
		var fileHandle = taskInfo.fileManager.findFile(taskInfo.fileName + FILE_EXTEND_NAME)
		if (taskInfo.resumable) {
			taskInfo.resumable = false
		}
		if (fileHandle == null) {
			fileHandle = taskInfo.fileManager.createFile(taskInfo.mimeType, taskInfo.fileName + FILE_EXTEND_NAME)
				?: throw IllegalStateException("Can not create file. mimetype:${taskInfo.mimeType}, filename:" +
						taskInfo.fileName + FILE_EXTEND_NAME)
			// The folder may have added the MIME type's extension; findFile above needs the name as given.
			fileHandle.renameTo(taskInfo.fileName + FILE_EXTEND_NAME)
		}

		try {
			conn.connect()
			// A negative total means unknown. contentLength is -1 when the server omits the
			// length, so the total can stay -1.
			if (taskInfo.totalBytes < 0L)
				taskInfo.totalBytes = conn.contentLength.toLong()
			context.contentResolver.openOutputStream(fileHandle.getUri(), "w").use { out ->
				conn.inputStream.use { inS ->
					listener?.onStart(taskInfo)
					copy(inS, out)
				}
			}
			// The stream has been closed by use, so the partial data is already written. Whether
			// it is kept depends on the status set by pause, cancel or abort.
			if (cancelled) {
				deleteIncompleteFile()
				listener?.onCancel(taskInfo)
				return false
			}
			// Dropping the suffix marks the file as complete.
			fileHandle.renameTo(taskInfo.fileName)
			taskInfo.status = 1
			listener?.onComplete(taskInfo)
		} catch (e: IOException) {
			ErrorLogger.log(e)
			fileHandle.delete()
			taskInfo.status = 512
			listener?.onError(taskInfo, null)
			return false
		}
		return true
	}

	private fun copy(inS: InputStream, out: OutputStream) {
		val buffer = ByteArray(2048)
		var bytesRead: Int
		// Counting continues from the stored value, not from zero.
		var downloaded = taskInfo.downloadedBytes
		var lastTime = System.currentTimeMillis()
		while (true) {
			bytesRead = inS.read(buffer, 0, buffer.size)
			if (bytesRead < 0 || cancelled)
				break
			out.write(buffer, 0, bytesRead)
			downloaded += bytesRead
			// report progress and speed at most once per second
			if (System.currentTimeMillis() > lastTime + 1000) {
				val prev = taskInfo.downloadedBytes
				taskInfo.downloadedBytes = downloaded
				val now = System.currentTimeMillis()
				taskInfo.speed = ((downloaded - prev) * 1000.0 / (now - lastTime)).toLong()
				listener?.onProgress(taskInfo, downloaded)
				lastTime = now
			}
		}
		// Stores the bytes read since the last report, which are not counted otherwise.
		taskInfo.downloadedBytes = downloaded
	}

	override fun pause() {
		taskInfo.status = 4
		cancelled = true
	}

	override fun cancel() {
		taskInfo.status = 2
		cancelled = true
	}

	override fun abort() {
		taskInfo.status = 512
		cancelled = true
	}

	private fun deleteIncompleteFile() {
		// Only abort (512) and cancel (2) delete the file. A pause (4) keeps it.
		if (taskInfo.status == 512 || taskInfo.status == 2)
			taskInfo.fileManager.findFile(taskInfo.fileName + FILE_EXTEND_NAME)?.delete()
	}

	companion object {
		private const val FILE_EXTEND_NAME = ".magellandownload"
	}
}
