/*
 * Keeps at most one container per AdPosition over the current activity's content: show replaces
 * whatever that position held, hide takes it off, and the containers map is the only record of
 * what is on screen.
 */
package com.velriren.sdk.business.ad1

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velriren.sdk.common.ActivityHolder

/**
 * Puts an ad view into a container at a position over the current activity's content, one view
 * per position, and takes it out again.
 */
open class AdViewPresenter {
    private val containers = mutableMapOf<AdSettings.AdPosition, FrameLayout>()

    fun show(view: View, position: AdSettings.AdPosition) {
        val activity = ActivityHolder.currentActivity() ?: return
        hide(position)
        (view.parent as? ViewGroup)?.removeView(view)
        val container = FrameLayout(activity)
        container.addView(view)
        activity.addContentView(
            container,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, position.gravity)
        )
        containers[position] = container
    }

    fun hide(position: AdSettings.AdPosition) {
        val container = containers.remove(position) ?: return
        container.removeAllViews()
        (container.parent as? ViewGroup)?.removeView(container)
    }
}
