/*
 * Under Robolectric, clicks the view's first child and then the view itself. It expects two
 * video_play_click log lines under the MBridgeVideoView tag, with clickSource 1 and then 2.
 */
package com.mbridge.msdk.video.module

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MBridgeVideoViewClickTest {
    @Test
    fun textClickIsSourceOneAndViewClickSourceTwo() {
        val videoView = MBridgeVideoView(RuntimeEnvironment.getApplication())
        videoView.getChildAt(0).performClick()
        videoView.performClick()
        assertEquals(
            listOf("video_play_click clickSource=1", "video_play_click clickSource=2"),
            ShadowLog.getLogsForTag("MBridgeVideoView").map { it.msg }
        )
    }
}
