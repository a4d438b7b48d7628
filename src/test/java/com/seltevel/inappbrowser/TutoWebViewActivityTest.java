/*
 * Robolectric tests drive TutoWebViewActivity through intents whose "request" extra names an
 * action, then check the WebView shadow, the started activities and the recorded listener events.
 * Before each test, setUp resets the display options, registers a Chrome-named handler for http
 * and https, and installs a proxy listener that records calls. Each call to open builds a fresh
 * activity and replaces controller, activity and web_view, so view() and later newIntent requests
 * always target the newest browser. Unresolved activity starts throw, so hand-off paths behave as
 * on a device.
 */
package com.seltevel.inappbrowser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.seltevel.inappbrowser.data.DisplayOptions;
import com.seltevel.inappbrowser.unity.EventDispatcher;
import com.seltevel.inappbrowser.unity.EventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutoWebViewActivityTest {
	private static final String URL = "https://example.com/";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The proxy appends each call here in order as "name[args]", and the tests compare these exact
	 * strings, so the format matters.
	 */
	private final List<String> events = new ArrayList<>();
	private ActivityController<TutoWebViewActivity> controller;
	private TutoWebViewActivity activity;
	private WebView web_view;

	@Before
	public void setUp() {
		// As on a device, starting an activity that nothing resolves throws ActivityNotFoundException.
		shadowOf(app).checkActivities(true);
		installApp("com.android.chrome", "http", "https");
		// The display options are static on the activity, so each test resets them to the
		// defaults; otherwise one test's changes would carry into the next.
		TutoWebViewActivity.setDisplayOptions(DisplayOptions.getDefault());
		// The host hands in a proxy of the listener, as Unity does: each call is recorded as "name[args]".
		EventDispatcher.event_listener = (EventListener) Proxy.newProxyInstance(EventListener.class.getClassLoader(), new Class<?>[] { EventListener.class },
			(proxy, method, args) -> events.add(method.getName() + (args == null? "" : Arrays.toString(args))));
	}

	/**
	 * Registers an activity whose VIEW filter, in the DEFAULT and BROWSABLE categories, matches
	 * the given schemes, so VIEW intents for those schemes resolve to it. The activity is
	 * registered before its filter is attached.
	 */
	private void installApp(String package_name, String... schemes) {
		ComponentName component = new ComponentName(package_name, package_name + ".Main");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		for (String scheme : schemes) {
			filter.addDataScheme(scheme);
		}
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	/**
	 * Builds the intent format the activity reads: "request" names the action and one more extra
	 * carries its argument. clearCache and closeBrowser pass an empty key and value because they
	 * need none.
	 */
	private Intent request(String name, String key, String value) {
		return new Intent(app, TutoWebViewActivity.class).putExtra("request", name).putExtra(key, value);
	}

	/**
	 * setup runs the activity from create through resume with an openURL request; earlier
	 * activities are left as they were.
	 */
	private ShadowWebView open(String url) {
		controller = Robolectric.buildActivity(TutoWebViewActivity.class, request("openURL", "url", url)).setup();
		activity = controller.get();
		web_view = activity.findViewById(R.id.BrowserWebView);
		return shadowOf(web_view);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void openURLLoadsWebPageInBrowser() {
		assertEquals(URL, open(URL).getLastLoadedUrl());
		assertEquals(View.VISIBLE, ((View) web_view.getParent()).getVisibility());
		assertTrue(TutoWebViewActivity.is_browser_displayed);
		assertFalse(activity.isFinishing());
		assertEquals(View.VISIBLE, view(R.id.BrowserHeader).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.BrowserCloseButton).getVisibility());
		// File URLs must reach neither other file URLs nor other origins.
		assertFalse(web_view.getSettings().getAllowUniversalAccessFromFileURLs());
		assertFalse(web_view.getSettings().getAllowFileAccessFromFileURLs());

		// A browser that the list doesn't name, as the default, keeps web pages in the app.
		shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.android.chrome", "com.android.chrome.Main"));
		installApp("org.example.browser", "http", "https");
		assertEquals(URL, open(URL).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void urlsOfOtherAppsAreHandedOff() {
		installApp("com.example.store", "market");
		// Only the store app handles market:, so nothing loads, the activity starts that app with
		// the URL as its data, and then finishes.
		assertNull(open("market://details?id=game").getLastLoadedUrl());
		assertEquals(Uri.parse("market://details?id=game"), shadowOf(app).getNextStartedActivity().getData());
		assertTrue(activity.isFinishing());

		installApp("com.example.scanner", "zxing");
		// The intent: URL is parsed into an intent; the started intent must keep the package named
		// in the URL and carry the BROWSABLE category.
		open("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.example.scanner", started.getPackage());
		assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void urlThatNothingResolvesLoadsInBrowserWhenStartFails() {
		// Nothing handles unknown:, so the start throws and the activity loads the URL in its own
		// WebView instead of finishing.
		assertEquals("unknown://page", open("unknown://page").getLastLoadedUrl());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void loadHTMLLoadsSourceAsUtf8Html() {
		ShadowWebView shadow = open(URL);
		// The source contains quotes, "#" and "%", which unencoded loadData data would read as URL
		// syntax, plus a non-ASCII é. Loading base64 of the UTF-8 bytes keeps all of them, as the
		// decode below checks.
		controller.newIntent(request("loadHTML", "html", "<p style=\"color:#f00\">100% \u00e9</p>"));
		assertEquals("base64", shadow.getLastLoadData().encoding);
		assertEquals("<p style=\"color:#f00\">100% \u00e9</p>", new String(Base64.decode(shadow.getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));
		assertEquals("text/html; charset=utf-8", shadow.getLastLoadData().mimeType);
	}

	@Test
	public void executeJSHandsResultToListener() {
		ShadowWebView shadow = open(URL);
		controller.newIntent(request("executeJS", "js_command", "1 + 1"));
		assertEquals("1 + 1", shadow.getLastEvaluatedJavascript());
		// The test plays the renderer by handing "2" to the callback that the activity gave
		// evaluateJavascript.
		shadow.getLastEvaluatedJavascriptCallback().onReceiveValue("2");
		assertTrue(events.contains("onBrowserJSCallback[2]"));
	}

	@Test
	public void clearCacheClearsWebViewCache() {
		ShadowWebView shadow = open(URL);
		controller.newIntent(request("clearCache", "", ""));
		assertTrue(shadow.wasClearCacheCalled());
	}

	@Test
	public void everyCloseEndsInOneClosedEventAndFinish() {
		// Four ways to close are checked: request, close button, header back button and back key.
		// Each runs on a freshly opened activity, and events is cleared first so the count covers
		// only that trigger.
		for (int trigger = 0; trigger < 4; trigger++) {
			events.clear();
			open(URL);
			switch (trigger) {
				case 0: controller.newIntent(request("closeBrowser", "", "")); break;
				case 1: view(R.id.BrowserCloseButton).performClick(); break;
				case 2: view(R.id.BrowserHeaderBack).performClick(); break;
				case 3: activity.onBackPressed(); break;
			}
			// Advancing the main looper by a second lets any posted or delayed close work run
			// before the asserts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue("trigger " + trigger, activity.isFinishing());
			// Exactly one closed event is allowed: a trigger that reports the close and also sets
			// off a second close path would count two.
			assertEquals("trigger " + trigger, 1, Collections.frequency(events, "onBrowserClosed"));
		}
	}

	@Test
	public void pageEventsReachListenerAndErrorSuppressesFinish() {
		open(URL);
		WebViewClient client = shadowOf(web_view).getWebViewClient();
		client.onPageStarted(web_view, URL, null);
		client.onPageFinished(web_view, URL);
		client.onReceivedError(web_view, -2, "host lookup", URL);
		// Of the two finishes after the error, only the second reports, so the error suppresses
		// just the next finish event.
		client.onPageFinished(web_view, URL);
		client.onPageFinished(web_view, URL);
		// The proxy answers every method with the page's Uri, so getUrl yields URL; the 404 status
		// then reaches the listener as the string "404".
		WebResourceRequest http_request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
			new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> Uri.parse(URL));
		client.onReceivedHttpError(web_view, http_request, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
		assertEquals(Arrays.asList("onBrowserStartedLoading[" + URL + "]", "onBrowserFinishedLoading[" + URL + "]",
			"onBrowserFinishedLoadingWithError[" + URL + ", host lookup]", "onBrowserFinishedLoading[" + URL + "]",
			"onBrowserHttpResponse[" + URL + ", 404]"), events);
	}

	@Test
	public void displayOptionsShapeTheBrowser() {
		DisplayOptions options = DisplayOptions.getDefault();
		options.fullscreen_header_enabled = false;
		options.fullscreen_close_button_enabled = false;
		options.input_html_tags_enabled = false;
		options.navigation_enabled = false;
		TutoWebViewActivity.setDisplayOptions(options);
		// The activity must not see changes made after setDisplayOptions: navigation is switched
		// back on here, yet below it still behaves as disabled.
		options.navigation_enabled = true;
		open(URL);
		assertEquals(View.GONE, view(R.id.BrowserHeader).getVisibility());
		assertEquals(View.GONE, view(R.id.BrowserCloseButton).getVisibility());
		WebViewClient client = shadowOf(web_view).getWebViewClient();
		client.onPageFinished(web_view, URL);
		// With HTML input tags off, the script run after the page finishes contains the statement
		// that disables elements.
		assertTrue(shadowOf(web_view).getLastEvaluatedJavascript().contains("x.disabled = true"));
		// With navigation off, a URL for another app is consumed, so the client returns true, and
		// no activity is started.
		assertTrue(client.shouldOverrideUrlLoading(web_view, "market://details?id=game"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void closeButtonFollowsAnchorOffsetsAndSize() {
		float density = app.getResources().getDisplayMetrics().density;
		DisplayOptions options = DisplayOptions.getDefault();
		options.subview_close_button_offset_x = 10;
		options.subview_close_button_offset_y = 20;
		options.subview_close_button_width = 30;
		options.subview_close_button_height = 40;
		// Anchor 0 places the button top-left; anchor 3 sets both bits for bottom-right.
		for (int anchor : new int[] { 0, 3 }) {
			options.subview_close_button_anchor = anchor;
			TutoWebViewActivity.setDisplayOptions(options);
			open(URL);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view(R.id.BrowserCloseButton).getLayoutParams();
			boolean bottom = (anchor & 1) != 0, right = (anchor & 2) != 0;
			int[] rules = params.getRules();
			// For each axis, exactly one alignment rule points at the WebView, and the opposite
			// rule stays 0, RelativeLayout's value for an unset rule.
			assertEquals(bottom? R.id.BrowserWebView : 0, rules[RelativeLayout.ALIGN_BOTTOM]);
			assertEquals(bottom? 0 : R.id.BrowserWebView, rules[RelativeLayout.ALIGN_TOP]);
			assertEquals(right? R.id.BrowserWebView : 0, rules[RelativeLayout.ALIGN_RIGHT]);
			assertEquals(right? 0 : R.id.BrowserWebView, rules[RelativeLayout.ALIGN_LEFT]);
			// Offsets and size are dp converted by density and truncated to int: at density 2,
			// offset_y 20 becomes a 40 px bottom or top margin.
			assertEquals((int) (20 * density), bottom? params.bottomMargin : params.topMargin);
			assertEquals((int) (10 * density), right? params.rightMargin : params.leftMargin);
			assertEquals((int) (30 * density), params.width);
			assertEquals((int) (40 * density), params.height);
		}
	}

	@Test
	public void closeButtonImageIsSetOnOpenAndLaterBrowsers() {
		open(URL);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The 7-pixel width identifies the image supplied here when it is read back from the
		// button.
		Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Set while a browser is open, the image shows at once and is kept for browsers opened
		// later.
		TutoWebViewActivity.setCloseButtonImage(png.toByteArray());
		assertEquals(7, closeButtonImageWidth());
		open(URL);
		assertEquals(7, closeButtonImageWidth());
	}

	/**
	 * The casts expect an ImageButton that shows a BitmapDrawable.
	 */
	private int closeButtonImageWidth() {
		return ((BitmapDrawable) ((ImageButton) view(R.id.BrowserCloseButton)).getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void screenSizeChoosesPhoneOrTabletLayout() {
		open(URL);
		float density = app.getResources().getDisplayMetrics().density;
		// Under the default qualifiers the header takes the 48 dp height.
		assertEquals((int) (48 * density), view(R.id.BrowserHeader).getLayoutParams().height);
		// Only the browser opened next is inflated under the xlarge 1280x800 dp qualifiers;
		// density is read again because it may change with them.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge");
		open(URL);
		assertEquals((int) (64 * app.getResources().getDisplayMetrics().density), view(R.id.BrowserHeader).getLayoutParams().height);
	}
}
