/*
 * The host's part under Robolectric: a WebView that keeps every script pushed to the page, the
 * system UI's side of a tile's startActivityAndCollapse, and a launch as the launcher does it.
 */
package com.dallanix.recorder;

import android.app.PendingIntent;
import android.content.Intent;
import android.service.quicksettings.TileService;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class Host {

    private Host() {
    }

    /** Keeps each script evaluated in the page, in order. */
    @Implements(WebView.class)
    public static class PageLog extends ShadowWebView {
        public static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Quick Settings sends the tile's pending intent. */
    @Implements(TileService.class)
    public static class TileHost extends ShadowTileService {
        @Implementation(minSdk = 34)
        protected void startActivityAndCollapse(PendingIntent pi) throws PendingIntent.CanceledException {
            pi.send();
        }
    }

    /** A new process: no hub yet, nothing pushed. */
    static void fresh() {
        ReflectionHelpers.setStaticField(RecorderHub.class, "instance", null);
        PageLog.scripts.clear();
    }

    /** Launches MainActivity (create, start, resume) and finishes loading its page. */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        WebView w = c.get().findViewById(R.id.webview);
        ShadowWebView s = Shadow.extract(w);
        s.getWebViewClient().onPageFinished(w, s.getLastLoadedUrl());
        return c;
    }

    /** Calls window.AndroidRec.name(args) as the page does. */
    static Object page(MainActivity a, String name, Object... args) throws Exception {
        ShadowWebView s = Shadow.extract(a.findViewById(R.id.webview));
        Object bridge = s.getJavascriptInterface("AndroidRec");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The argument text of the last call to window.name pushed to the page, or null. */
    static String pushed(String name) {
        String head = "window." + name + "&&window." + name + "(";
        for (int i = PageLog.scripts.size() - 1; i >= 0; i--) {
            String s = PageLog.scripts.get(i);
            if (s.startsWith(head)) return s.substring(head.length(), s.length() - 1);
        }
        return null;
    }
}
