/*
 * Starts WXEntryActivity with a request kind and one extra, then checks its response: "get" starts
 * SplashActivity, "show" with "wx_ext_info" toasts that text, and "show" with any other extra
 * neither toasts nor starts anything.
 */
package com.brinetec.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenrario.mobile.helper.home.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** WeChat starts WXEntryActivity with a message (README: the extras the ShareSDK stand-in reads). */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private WXEntryActivity start(String req, String extra, String value) {
        Intent i = new Intent().putExtra("wx_req", req).putExtra(extra, value);
        // setup() runs create, start and resume, so the activity has already handled the intent
        // when it is returned.
        return Robolectric.buildActivity(WXEntryActivity.class, i).setup().get();
    }

    @Test
    public void requestOpensAppAndShownMessageToastsItsText() {
        Intent next = shadowOf(start("get", "wx_text", "hi")).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        start("show", "wx_ext_info", "shared text");
        assertEquals("shared text", ShadowToast.getTextOfLatestToast());

        // Clears the toasts counted so far, so the zero below covers only the third start.
        ShadowToast.reset();
        WXEntryActivity other = start("show", "wx_text", "plain");
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(other).getNextStartedActivity());
    }
}
