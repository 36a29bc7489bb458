/*
 * The app's start here, with Robolectric as the Android host: launches MainActivity as the
 * launcher does (with -Dauto_start=true as the tile does), lets the page finish loading and
 * prints the URL loaded and each script the activity pushes to the page. Run by the README's
 * start command, not by the test run.
 */
package com.dallanix.recorder;

import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;

import com.dallanix.recorder.stubs.DirDocumentsProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        DirDocumentsProvider.register(new File(Environment.getExternalStorageDirectory(), "Documents"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra(MainActivity.EXTRA_AUTO_START, Boolean.getBoolean("auto_start"));
        MainActivity a = Host.launch(launch).get();
        ShadowWebView w = Shadow.extract((WebView) a.findViewById(R.id.webview));
        System.out.println("page: " + w.getLastLoadedUrl());
        for (String s : Host.PageLog.scripts) System.out.println("push: " + s);
    }
}
