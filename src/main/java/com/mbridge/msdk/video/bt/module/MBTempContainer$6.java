/*
 * Callback handed out by MBTempContainer that pauses the container on a() and resumes it on
 * a(String) or b(), then calls g.a() with the container's d_3 and the event
 * onFeedbackAlertStatusNotify. Each method builds a JSON object with status 1 after pausing or 2
 * after resuming.
 */
package com.mbridge.msdk.video.bt.module;

import android.util.Base64;

import com.mbridge.msdk.foundation.controller.c;
import com.mbridge.msdk.foundation.d.a_2;
import com.mbridge.msdk.foundation.tools.ad;
import com.mbridge.msdk.mbsignalcommon.windvane.g;

import org.json.JSONObject;

final class MBTempContainer$6 implements a_2 {
    /**
     * Outer container whose lifecycle methods and d_3 field every callback here uses.
     */
    final MBTempContainer this$0;

    MBTempContainer$6(MBTempContainer mBTempContainer) {
        this.this$0 = mBTempContainer;
    }

    @Override
    public final void a() {
        // The pause runs before the payload is built, so status 1 is sent after the container has
        // paused.
        this.this$0.onPause();
        String str = "";
        try {
            JSONObject jSONObject = new JSONObject();
            // When c.l().c() returns null, no status key is added and the object is sent empty.
            if (c.l().c() != null) {
                jSONObject.put("status", 1);
            }
            str = jSONObject.toString();
        } catch (Throwable th) {
            // On failure str stays empty, and the notification below is still sent.
            ad.a(MBTempContainer.a(), th.getMessage(), th);
        }
        // Status is passed to the web view as NO_WRAP Base64 JSON
        g.a().a(this.this$0.d_3, "onFeedbackAlertStatusNotify", Base64.encodeToString(str.getBytes(), Base64.NO_WRAP));
    }

    @Override
    public final void a(String str) {
        // The string argument is ignored; this method does the same as b().
        this.this$0.onResume();
        String str2 = "";
        try {
            JSONObject jSONObject = new JSONObject();
            if (c.l().c() != null) {
                jSONObject.put("status", 2);
            }
            str2 = jSONObject.toString();
        } catch (Throwable th) {
            ad.a(MBTempContainer.a(), th.getMessage(), th);
        }
        g.a().a(this.this$0.d_3, "onFeedbackAlertStatusNotify", Base64.encodeToString(str2.getBytes(), Base64.NO_WRAP));
    }

    @Override
    public final void b() {
        this.this$0.onResume();
        String str = "";
        try {
            JSONObject jSONObject = new JSONObject();
            if (c.l().c() != null) {
                jSONObject.put("status", 2);
            }
            str = jSONObject.toString();
        } catch (Throwable th) {
            ad.a(MBTempContainer.a(), th.getMessage(), th);
        }
        g.a().a(this.this$0.d_3, "onFeedbackAlertStatusNotify", Base64.encodeToString(str.getBytes(), Base64.NO_WRAP));
    }
}
