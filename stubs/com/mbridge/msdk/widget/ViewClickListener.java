/* Stand-in for the MBridge ad SDK's ViewClickListener: hands each clicked view to onViewClick. */
package com.mbridge.msdk.widget;

import android.view.View;

public abstract class ViewClickListener implements View.OnClickListener {
   @Override
   public void onClick(View v) {
      onViewClick(v);
   }

   protected abstract void onViewClick(View v);
}
