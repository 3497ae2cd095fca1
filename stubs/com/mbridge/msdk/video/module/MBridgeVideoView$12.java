/* Stand-in for the MBridge ad SDK's MBridgeVideoView$12: sets the play-click listener. */
package com.mbridge.msdk.video.module;

final class MBridgeVideoView$12 {
   final MBridgeVideoView this$0;

   MBridgeVideoView$12(MBridgeVideoView view) {
      this.this$0 = view;
      MBridgeVideoView$12$1 listener = new MBridgeVideoView$12$1(this);
      view.textView.setOnClickListener(listener);
      view.setOnClickListener(listener);
   }
}
