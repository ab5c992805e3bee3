/*
 * Checks the help screen. The help menu item on FindActivity starts HelpActivity, which loads the
 * bundled help asset into its WebView. Its WebViewClient passes web links to an activity that can
 * view them and lets asset links load in place, and the home button finishes the activity.
 */
package com.uk.tsl.rfid.tagfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.uk.tsl.rfid.findatag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpShowsThePageAndSendsWebLinksToTheBrowser() {
        FindActivity find = Robolectric.buildActivity(FindActivity.class).setup().get();
        shadowOf(find).clickMenuItem(R.id.action_help);
        // The intent FindActivity started is reused to build HelpActivity.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(find).getNextStartedActivity()).setup().get();
        WebView page = help.findViewById(R.id.webview);
        assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/manual"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registering a resolver for the VIEW intent gives the package manager an activity to send
        // the web link to.
        shadowOf(help.getPackageManager()).addResolveInfoForIntent(view, browser);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // true means the WebView doesn't load the link itself; a VIEW intent for it is started.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://example.com/manual"));
        Intent started = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/manual", started.getDataString());
        // An asset link returns false, so it loads inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page, "file:///android_asset/other.html"));

        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }
}
