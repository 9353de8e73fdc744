/*
 * Runs each download on a pooled thread and reports to bound clients. A start intent either saves
 * a data: URL directly, or sends a HEAD request to learn the name, type, size and range support,
 * stores the new row and runs a DownloadWorker. A resume intent reloads a row and runs it again.
 * Running downloads are kept in a map by id, so pause, cancel and list requests can reach their
 * workers. Every state change is written to the database before observers hear of it through their
 * Messengers.
 */
package com.zenmevio.adblocker.download.service

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Base64
import android.webkit.CookieManager
import com.zenmevio.adblocker.download.core.model.DownloadInfo
import com.zenmevio.adblocker.download.core.model.DownloadRequest
import com.zenmevio.adblocker.download.http.CommaSeparatedParts
import com.zenmevio.adblocker.download.http.DownloadStatusFormatter
import com.zenmevio.adblocker.download.http.acceptsRanges
import com.zenmevio.adblocker.download.http.getContentLength
import com.zenmevio.adblocker.download.http.getMimeType
import com.zenmevio.adblocker.download.http.resolveFileName
import com.zenmevio.adblocker.download.service.messaging.ServiceEventHandler
import com.zenmevio.adblocker.download.task.DownloadWorker
import com.zenmevio.adblocker.download.task.http.Connection
import com.zenmevio.adblocker.settings.prefs.AppData
import com.zenmevio.adblocker.utils.ErrorLogger
import com.zenmevio.adblocker.utils.FileUtils
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs downloads off the main thread: started with a DownloadTask (EXTRA_TASK) or the id of a row
 * to resume (EXTRA_RESUME); bound clients register observers that get every update (what 2) and
 * the running list (what 3).
 */
class DownloadService : Service(), ServiceEventHandler.ServiceEventListener,
    com.zenmevio.adblocker.download.task.DownloadTask.Listener {
    /**
     * Wraps the handler that turns client messages into the ServiceEventListener calls below.
     * Bound clients get its binder.
     */
    private lateinit var messenger: Messenger
    private lateinit var database: DownloadDatabase
    /**
     * Copy-on-write, so send can remove a dead observer while notifyObservers is still iterating.
     */
    private val observers = CopyOnWriteArrayList<Messenger>()
    /**
     * Downloads whose worker is inside download(), keyed by id. Only these can be paused,
     * cancelled or listed.
     */
    private val running = ConcurrentHashMap<Long, Pair<DownloadInfo, DownloadWorker>>()
    /**
     * A cached pool, since each download holds its thread until the worker returns.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    override fun onCreate() {
        super.onCreate()
        messenger = Messenger(ServiceEventHandler(this))
        database = DownloadDatabase.getInstance(this)
    }

    override fun onBind(intent: Intent): IBinder = messenger.binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.getParcelableExtra<DownloadTask>(EXTRA_TASK)?.let { task -> executor.execute { start(task) } }
        // An intent may carry both extras, and each gets its own task. -1, the default, means no
        // resume.
        intent?.getLongExtra(EXTRA_RESUME, -1)?.takeIf { it >= 0 }?.let { id -> executor.execute { resume(id) } }
        // The service is not restarted with these intents after the system kills it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Workers are aborted first. shutdown then refuses new tasks but does not interrupt
        // running ones.
        running.values.forEach { it.second.abort() }
        executor.shutdown()
        super.onDestroy()
    }

    private fun start(task: DownloadTask) {
        // The folder comes from the download root setting. A file: folder is created on disk if it
        // is missing.
        val root = DownloadStatusFormatter.toDocumentFile(Uri.parse(AppData.DOWNLOAD_ROOT.get()), this)
        root.uri.path?.let { if (root.uri.scheme == "file") java.io.File(it).mkdirs() }
        // data: URLs carry their own content and need no connection.
        if (task.url.startsWith("data:")) {
            saveDataUrl(task, root)
            return
        }
        val request = task.request.prepare()
        // A name given by the task is kept, only made unique. Otherwise the headers decide after
        // connect.
        var name = task.name?.let { FileUtils.uniqueName(root, it, ".magellandownload") }
        var mimeType = "application/octet-stream"
        var size = -1L
        var resumable = false
        var state = 0
        try {
            // A HEAD request sent with the page's cookies, referer and user agent learns about the
            // file without fetching it.
            val connection = Connection.create(task.url, "HEAD")
            connection.setConnectTimeout(15000)
            connection.setFollowRedirects(true)
            connection.setCookie(CookieManager.getInstance().getCookie(task.url))
            connection.setReferer(request.referer)
            connection.setUserAgent(this, request.userAgent)
            connection.connect()
            // "download" is the default when neither the headers nor the URL give a name.
            if (name == null) name = connection.resolveFileName(root, task.url, null, "download")
            mimeType = connection.getMimeType()
            size = connection.getContentLength()
            resumable = connection.acceptsRanges()
        } catch (e: IOException) {
            ErrorLogger.log(e)
            // A connection failure still records the download, as failed (512).
            state = 512
        } catch (e: ClassCastException) {
            // Not an http(s) URL.
            state = 512
        }
        // If the request failed before a name was found, one is built from the URL alone.
        val info = DownloadInfo(-1, task.url, mimeType, root,
            name ?: DownloadStatusFormatter.buildFileName(root, task.url, null, null, "download"),
            size, resumable, System.currentTimeMillis(), state, request)
        // Stored before running, so even a failed start shows in the list.
        database.insert(info)
        // run blocks this pool thread until the worker finishes.
        if (state == 0) run(info) else notifyObservers(info)
    }

    private fun resume(id: Long) {
        // Unknown ids are ignored, and so are downloads that are already running.
        val info = database.getById(id) ?: return
        if (running.containsKey(id)) return
        // Marked running and saved before the worker starts.
        info.status = 0
        database.update(info)
        run(info)
    }

    private fun run(info: DownloadInfo) {
        val worker = DownloadWorker(this, info, info.request)
        worker.setListener(this)
        // Registered before download(), so cancel, pause and the running list can reach it. The
        // finally block always unregisters it.
        running[info.id] = info to worker
        try {
            // Blocks until the download ends. Progress and results arrive through the Listener
            // methods below.
            worker.download()
        } catch (e: IllegalStateException) {
            ErrorLogger.log(e)
            // An IllegalStateException from the worker marks the download as failed.
            info.status = 512
            database.update(info)
            notifyObservers(info)
        } finally {
            running.remove(info.id)
        }
    }

    /** data:[<mime type>][;base64],<data> */
    private fun saveDataUrl(task: DownloadTask, root: android.support.v4.provider.DocumentFile) {
        val parts = CommaSeparatedParts(task.url)
        val value = parts.getValue()
        // The type is the text before the first semicolon: a value of image/png;base64 gives
        // image/png. An empty result means text/plain.
        val mimeType = value.substringBefore(';').ifEmpty { "text/plain" }
        val name = FileUtils.uniqueName(root,
            task.name ?: DownloadStatusFormatter.nameForMimeType("download", mimeType), ".magellandownload")
        // The row starts as failed (512) and becomes done (1) only after every byte is written.
        // Any error, or a URL with no second part, leaves it failed.
        val info = DownloadInfo(-1, task.url, mimeType, root, name, -1, false,
            System.currentTimeMillis(), 512)
        try {
            if (parts.hasSecondPart()) {
                val data = task.url.substringAfter(',')
                // A value ending in ;base64 is Base64-decoded, which throws
                // IllegalArgumentException on bad input. Otherwise the percent-decoded text is
                // stored as UTF-8 bytes.
                val bytes = if (value.endsWith(";base64")) Base64.decode(data, Base64.DEFAULT) else Uri.decode(data).toByteArray()
                val file = root.createFile(mimeType, name) ?: throw IOException("Can not create $name")
                // Renaming sets the exact chosen name, whatever name createFile gave the document.
                file.renameTo(name)
                contentResolver.openOutputStream(file.uri)!!.use { it.write(bytes) }
                // Size and progress both equal the byte count, so the list shows the file as
                // complete.
                info.size = bytes.size.toLong()
                info.downloadedBytes = info.size
                info.status = 1
            }
        } catch (e: IOException) {
            ErrorLogger.log(e)
        } catch (e: IllegalArgumentException) {
            ErrorLogger.log(e)
        }
        // Stored and announced whether or not the save worked.
        database.insert(info)
        notifyObservers(info)
    }

    private fun notifyObservers(info: DownloadInfo) {
        // Message what 2 carries the DownloadInfo itself as obj.
        observers.forEach { send(it, Message.obtain(null, 2, info)) }
    }

    private fun send(observer: Messenger, message: Message) {
        try {
            observer.send(message)
        } catch (e: RemoteException) {
            // A RemoteException means the client's process is gone, so that observer gets no more
            // updates.
            observers.remove(observer)
        }
    }

    override fun onStart(info: DownloadInfo) {
        // Saved first, so the database matches what observers are told.
        database.update(info)
        notifyObservers(info)
    }

    override fun onProgress(info: DownloadInfo, downloaded: Long) = notifyObservers(info)

    override fun onComplete(info: DownloadInfo) {
        // Lifts progress to the full size if the last update fell short: 3900 of 4000 becomes
        // 4000. An unknown size of -1 leaves progress as it is.
        info.downloadedBytes = maxOf(info.downloadedBytes, info.totalBytes)
        database.update(info)
        notifyObservers(info)
    }

    override fun onCancel(info: DownloadInfo) {
        database.update(info)
        notifyObservers(info)
    }

    override fun onError(info: DownloadInfo, message: String?) {
        // Only a running download becomes failed. A status the worker already set, such as
        // interrupted (516), is kept.
        if (info.status == 0) info.status = 512
        database.update(info)
        notifyObservers(info)
    }

    override fun onRegisterObserver(messenger: Messenger) {
        // A Messenger registered twice is kept only once.
        observers.addIfAbsent(messenger)
    }

    override fun onUnregisterObserver(messenger: Messenger) {
        observers.remove(messenger)
    }

    /** A message of a client is passed on to every observer. */
    override fun onMessage(message: Message) {
        // Each observer gets its own copy, because one Message can be sent only once.
        observers.forEach { send(it, Message.obtain(message)) }
    }

    override fun onGetDownloadInfo(messenger: Messenger) {
        // Message what 3 carries the list of the running downloads' infos.
        send(messenger, Message.obtain(null, 3, running.values.map { it.first }))
    }

    override fun onCancelDownload(id: Long) {
        // Ids that are not running are ignored, here and in pause.
        running[id]?.second?.cancel()
    }

    override fun onPauseDownload(id: Long) {
        running[id]?.second?.pause()
    }

    companion object {
        /**
         * The extra holding the DownloadTask parcel to start.
         */
        const val EXTRA_TASK = "com.zenmevio.adblocker.extra.download.task"
        const val EXTRA_RESUME = "com.zenmevio.adblocker.extra.download.resume"
    }
}
