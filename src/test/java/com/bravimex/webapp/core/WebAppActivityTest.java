package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.bravimex.camera.xray.pics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCalls.class)
public class WebAppActivityTest
{
    @Test
    public void startShowsSplashAndLoadsStartPageWithBridge() throws Exception {
        WebAppActivity activity = PageCalls.start(PageCalls.launcher()).get();
        assertTrue(activity.getApplication() instanceof WebAppApplication);
        for(int id : new int[]{R.id.base_layout_view, R.id.ivSplashScreenImage, R.id.tvSplashLoading, R.id.ad_container, R.id.ad_container_upper})
            assertNotNull(activity.findViewById(id));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSplashScreen).getVisibility());
        assertTrue(PageCalls.bridge(activity) instanceof WebAppBridge);
        assertEquals("file:///android_asset/html5/index.html", shadowOf(PageCalls.webView(activity)).getLastLoadedUrl());
    }
}
