package com.seltevel.inappbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.seltevel.inappbrowser.data.DisplayOptions;
import com.seltevel.inappbrowser.unity.EventDispatcher;
import com.seltevel.inappbrowser.unity.EventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/*
 * Example host: plays the Unity game's part (Unity itself is not rebuilt here) and no more.
 * Robolectric is the Android host, and its WebView stands in for the renderer: it runs no pages and no JavaScript.
 * After performSuccessfulPageLoadClientCallbacks() each later load calls the page callbacks, and the JavaScript
 * result is handed to the callback that the activity gave evaluateJavascript, as a renderer would return it.
 * Run alone: mvn test -Dtest=UnityHostExample -Durl=https://example.com/ -Djs=document.title -Dhtml='<h1>Hi</h1>'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<TutoWebViewActivity> controller;

	@Test
	public void run() throws Exception {
		EventDispatcher.event_listener = (EventListener) Proxy.newProxyInstance(EventListener.class.getClassLoader(), new Class<?>[] { EventListener.class },
			(proxy, method, args) -> { System.out.println("event " + method.getName() + (args == null? "" : Arrays.toString(args))); return null; });

		DisplayOptions options = DisplayOptions.getDefault();
		options.subview_close_button_anchor = 2;
		options.subview_close_button_offset_x = 8;
		TutoWebViewActivity.setDisplayOptions(options);
		TutoWebViewActivity.setCloseButtonImage(Files.readAllBytes(Paths.get("src/main/res/drawable/browser_close_button.png")));

		// A phone with a web browser installed, so that web URLs load in the in-app WebView.
		ComponentName browser = new ComponentName("com.android.chrome", "com.android.chrome.Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

		controller = Robolectric.buildActivity(TutoWebViewActivity.class, request("openURL", "url", System.getProperty("url", "https://example.com/"))).setup();
		ShadowWebView web_view = shadowOf((WebView) controller.get().findViewById(R.id.BrowserWebView));
		System.out.println("openURL: WebView loaded " + web_view.getLastLoadedUrl() + ", displayed " + TutoWebViewActivity.is_browser_displayed);
		web_view.performSuccessfulPageLoadClientCallbacks();

		send(request("executeJS", "js_command", System.getProperty("js", "document.title")));
		System.out.println("executeJS: WebView evaluated " + web_view.getLastEvaluatedJavascript());
		// The renderer's stand-in returns the value that a page titled "Example Domain" would.
		web_view.getLastEvaluatedJavascriptCallback().onReceiveValue("\"Example Domain\"");

		send(request("loadHTML", "html", System.getProperty("html", "<h1>Hello from the game</h1>")));
		System.out.println("loadHTML: WebView received " + new String(Base64.decode(web_view.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8)
			+ " as " + web_view.getLastLoadData().mimeType + ", " + web_view.getLastLoadData().encoding);

		send(request("clearCache", "", ""));
		System.out.println("clearCache: cache cleared " + web_view.wasClearCacheCalled());

		send(request("closeBrowser", "", ""));
		controller.pause().stop().destroy();
		System.out.println("closeBrowser: finished " + controller.get().isFinishing() + ", displayed " + TutoWebViewActivity.is_browser_displayed);
	}

	private Intent request(String name, String key, String value) {
		return new Intent(app, TutoWebViewActivity.class).putExtra("request", name).putExtra(key, value);
	}

	private void send(Intent intent) {
		controller.newIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
