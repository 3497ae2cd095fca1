/*
 * Stand-in for the MBridge ad SDK's video view: a FrameLayout holding a TextView, whose play events
 * go to android.util.Log with the last click source set.
 */
package com.mbridge.msdk.video.module;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MBridgeVideoView extends FrameLayout {
   static final class ClickSourceHolder {
      int triggerClickSource;

      void setTriggerClickSource(int triggerClickSource) {
         this.triggerClickSource = triggerClickSource;
      }
   }

   final ClickSourceHolder clickSourceHolder = new ClickSourceHolder();
   final TextView textView;

   public MBridgeVideoView(Context context) {
      super(context);
      textView = new TextView(context);
      textView.setText("Play");
      addView(textView);
      new MBridgeVideoView$12(this);
   }

   void triggerPlayEvent(String event) {
      Log.i("MBridgeVideoView", event + " clickSource=" + clickSourceHolder.triggerClickSource);
   }
}
