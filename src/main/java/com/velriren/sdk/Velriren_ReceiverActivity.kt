/*
 * Looks up the link's host in host2ActivityClass, starts the match with the link as its data, and
 * finishes in onCreate whether or not anything matched. CLEAR_TOP with SINGLE_TOP brings a running
 * target to the top instead of making another one. A link without data or host, or with an
 * unregistered host, is dropped, so targets must register before the link arrives.
 */
package com.velriren.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap

/**
 * Receives the SDK's deep links (redirects back from a browser) and hands each to the activity
 * registered for its host, which gets it through onNewIntent.
 */
class Velriren_ReceiverActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        val target = uri?.host?.let { host2ActivityClass[it] }
        if (target != null) {
            startActivity(
                Intent(this, target).setData(uri)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
        finish()
    }

    companion object {
        /** Deep-link host -> the activity that waits for it ("gg_web", "ty"). */
        val host2ActivityClass: MutableMap<String, Class<out Activity>> = ConcurrentHashMap()
    }
}
