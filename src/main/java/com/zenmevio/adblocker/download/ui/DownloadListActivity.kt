/*
 * Hosts the download list fragment and a DownloadServiceClient that talks to the download service
 * while the screen is started. The list's pause and cancel row actions pass through this host to
 * the client.
 */
package com.zenmevio.adblocker.download.ui

import android.os.Bundle
import com.zenmevio.adblocker.R
import com.zenmevio.adblocker.download.service.messaging.DownloadServiceClient
import com.zenmevio.adblocker.download.ui.adapter.DownloadListFragment
import com.zenmevio.adblocker.utils.activity.BaseActivity

/** The downloads screen: the list, with the service bound while it shows. */
class DownloadListActivity : BaseActivity(), DownloadListHost {
    private lateinit var client: DownloadServiceClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_base)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            // commitNow adds the fragment at once, so the lookup below finds it; after recreation
            // the restored fragment is found instead.
            supportFragmentManager.beginTransaction().add(R.id.container, DownloadListFragment()).commitNow()
        }
        client = DownloadServiceClient(this, supportFragmentManager.findFragmentById(R.id.container) as DownloadListFragment)
    }

    override fun onStart() {
        super.onStart()
        client.startService()
    }

    override fun onStop() {
        client.unbindService()
        super.onStop()
    }

    /**
     * Both actions delegate straight to the client.
     */
    override fun pauseDownload(id: Long) = client.pauseDownload(id)

    override fun cancelDownload(id: Long) = client.cancelDownload(id)
}
