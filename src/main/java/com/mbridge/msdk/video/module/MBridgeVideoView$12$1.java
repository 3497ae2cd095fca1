/*
 * Records in the outer video view's click source holder whether a text view was tapped, then fires
 * that view's play-click event.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.ViewClickListener;

final class MBridgeVideoView$12$1 extends ViewClickListener {
   /**
    * Enclosing object, reached through this$1.this$0 to get the video view.
    */
   final MBridgeVideoView$12 this$1;

   MBridgeVideoView$12$1(MBridgeVideoView$12 outer) {
      this.this$1 = outer;
   }

   // A tap on the text counts as click source 1, any other view as source 2.
   @Override
   protected final void onViewClick(View v) {
      if(v instanceof TextView) {
         this.this$1.this$0.clickSourceHolder.setTriggerClickSource(1);
      } else {
         this.this$1.this$0.clickSourceHolder.setTriggerClickSource(2);
      }

      // Runs on every click, after the source has been set.
      this.this$1.this$0.triggerPlayEvent("video_play_click");
   }
}
