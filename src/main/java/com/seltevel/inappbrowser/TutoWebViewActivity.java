/*
 * Shows web pages or HTML in a full-screen activity and reports page events to a listener held by
 * EventDispatcher. Callers send intents whose "request" extra names an action; handleRequest
 * routes each one to openURL, loadHTML, executeJS, clearCache or closeBrowser. Static fields carry
 * the display options, the close button image and the live instance between calls. The layout
 * stays hidden until a URL or HTML is loaded; closing plays a slide-out animation and then
 * finishes the activity. Links that resolve to other apps are started there instead of loading in
 * the WebView.
 */
package com.seltevel.inappbrowser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.seltevel.inappbrowser.data.DisplayOptions;
import com.seltevel.inappbrowser.unity.EventDispatcher;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class TutoWebViewActivity extends Activity {
	private static final String TAG = "TutoInAppBrowser";

	private RelativeLayout root_layout;
	private WebView web_view;
	/**
	 * Made visible while the open or close animation runs so that taps cannot reach the page
	 * mid-slide.
	 */
	private LinearLayout click_block_overlay;

	private Animation open_browser_anim;
	private Animation close_browser_anim;
	private FrameLayout header;
	private TextView back_text_button;
	private ImageButton close_button;

	/**
	 * Pixels of system bar or cutout inset that the root padding does not already cover; the
	 * insets listener sets them and they are added to the close button margins.
	 */
	private int close_button_safe_extra_left;
	private int close_button_safe_extra_top;
	private int close_button_safe_extra_right;
	private int close_button_safe_extra_bottom;

	/**
	 * True only after openURL or loadHTML has shown content; onCreate and onDestroy reset it to
	 * false.
	 */
	public static boolean is_browser_displayed;
	/**
	 * Static, so it outlives each activity; a later instance and each later applyDisplayOptions
	 * call read whatever setDisplayOptions last stored.
	 */
	private static DisplayOptions display_options = DisplayOptions.getDefault();
	/**
	 * Null until setCloseButtonImage receives a non-empty array; while null, the layout's own
	 * image stays on the button.
	 */
	private static byte[] close_button_image_data;
	/**
	 * Lets the static setCloseButtonImage reach the live activity; onDestroy clears it only if it
	 * still points at that instance.
	 */
	private static TutoWebViewActivity current_instance;

	/**
	 * Set by a load error so that the next onPageFinished skips the success event; onPageFinished
	 * then clears it.
	 */
	private boolean received_error;
	private String current_url;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Content is not shown until a request such as openURL arrives, so the flag starts false
		// for each new instance.
		TutoWebViewActivity.is_browser_displayed = false;
		current_instance = this;

		// If inflating or setting up the layout throws, the activity closes at once and skips
		// listener, client and animation setup.
		try {
			setLayout();
		} catch (Exception e) {
			Log.e(TAG, "setLayout failed: " + e.getMessage(), e);
			closeBrowser();
			return;
		}

		setClickListener();
		setWebClient();
		setAnimations();

		// The intent that started the activity may already carry a request, such as openURL with
		// its "url" extra.
		handleRequest(getIntent());
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		// A request sent to an activity that is already running arrives here rather than in
		// onCreate.
		handleRequest(newIntent);
		super.onNewIntent(newIntent);
	}

	@Override
	protected void onDestroy() {
		TutoWebViewActivity.is_browser_displayed = false;
		if (TutoWebViewActivity.current_instance == this) {
			TutoWebViewActivity.current_instance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		// Runs the slide-out animation instead of finishing at once; its end listener calls
		// closeBrowser, which finishes the activity.
		root_layout.startAnimation(close_browser_anim);
	}

	private void setLayout() throws Exception {
		LayoutInflater inflater = getLayoutInflater();

		// Chooses the layout from the physical screen diagonal that isTablet computes, not from a
		// resource qualifier.
		if (isTablet()) {
			root_layout = (RelativeLayout) inflater.inflate(R.layout.browser_layout_tablet, null, true);
		} else {
			root_layout = (RelativeLayout) inflater.inflate(R.layout.browser_layout_phone, null, true);
		}

		web_view = root_layout.findViewById(R.id.BrowserWebView);
		click_block_overlay = root_layout.findViewById(R.id.ClickBlockOverlay);
		header = root_layout.findViewById(R.id.BrowserHeader);
		back_text_button = root_layout.findViewById(R.id.BrowserHeaderBack);
		close_button = root_layout.findViewById(R.id.BrowserCloseButton);

		// Stays hidden until openURL or loadHTML makes it visible, so nothing shows while no
		// request has arrived.
		root_layout.setVisibility(View.GONE);
		addContentView(root_layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		applyDisplayOptions();
	}

	private void applyDisplayOptions() {
		header.setVisibility(display_options.fullscreen_header_enabled? View.VISIBLE : View.GONE);

		applyCloseButton();
		applySafeArea();
	}

	private void applyCloseButton() {
		// A null result, from no stored data or bytes that do not decode, leaves the current image
		// on the button.
		Bitmap image = decodeCloseButtonImage();
		if (image != null) {
			close_button.setImageBitmap(image);
		}

		updateCloseButtonPosition();

		close_button.setVisibility(display_options.fullscreen_close_button_enabled? View.VISIBLE : View.GONE);
	}

	private void updateCloseButtonPosition() {
		// Margins and rules are set on the existing params, so the button needs params from a
		// RelativeLayout parent; without params it keeps its layout position.
		RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams)close_button.getLayoutParams();
		if (layout_params == null) {
			return;
		}

		// Anchor bit flags: 1 = bottom, 2 = right
		boolean anchor_to_bottom = (display_options.subview_close_button_anchor & 1) != 0;
		boolean anchor_to_right  = (display_options.subview_close_button_anchor & 2)  != 0;

		// Rules from an earlier anchor are removed first, so a switch from top to bottom does not
		// leave both alignments in place.
		layout_params.removeRule(RelativeLayout.ALIGN_TOP);
		layout_params.removeRule(RelativeLayout.ALIGN_BOTTOM);
		layout_params.removeRule(RelativeLayout.ALIGN_LEFT);
		layout_params.removeRule(RelativeLayout.ALIGN_RIGHT);

		float density = getResources().getDisplayMetrics().density;
		// Offsets are in dp; for example 10 at density 2.75 gives 27 px, as the cast truncates
		// 27.5.
		int offset_x_px = (int)(display_options.subview_close_button_offset_x * density);
		int offset_y_px = (int)(display_options.subview_close_button_offset_y * density);

		// All four margins are cleared first, because only the two on the anchored sides are set
		// below and old values would otherwise remain.
		layout_params.setMargins(0, 0, 0, 0);

		if (anchor_to_bottom) {
			layout_params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.BrowserWebView);
			layout_params.bottomMargin = offset_y_px + close_button_safe_extra_bottom;
		} else {
			layout_params.addRule(RelativeLayout.ALIGN_TOP, R.id.BrowserWebView);
			layout_params.topMargin = offset_y_px + close_button_safe_extra_top;
		}

		if (anchor_to_right) {
			layout_params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.BrowserWebView);
			layout_params.rightMargin = offset_x_px + close_button_safe_extra_right;
		} else {
			layout_params.addRule(RelativeLayout.ALIGN_LEFT, R.id.BrowserWebView);
			layout_params.leftMargin = offset_x_px + close_button_safe_extra_left;
		}

		// Size is applied only when a positive width is given; the height then comes from its own
		// field whatever its value, and a width of 0 keeps the layout's size.
		if (display_options.subview_close_button_width > 0) {
			layout_params.width  = (int)(display_options.subview_close_button_width  * density);
			layout_params.height = (int)(display_options.subview_close_button_height * density);
		}

		close_button.setLayoutParams(layout_params);
	}
	
	
	private Bitmap decodeCloseButtonImage() {
		byte[] data = TutoWebViewActivity.close_button_image_data;
		if (data == null || data.length == 0) {
			return null;
		}

		// BitmapFactory returns null for bytes it cannot decode, and applyCloseButton then keeps
		// the current image.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	private void applySafeArea() {
		Window window = getWindow();
		// The window draws behind the system bars, so the insets listener below must supply any
		// padding.
		WindowCompat.setDecorFitsSystemWindows(window, false);

		WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, root_layout);
		if (controller != null) {
			// With the safe area enabled the bars stay shown; otherwise they are hidden and a
			// swipe brings them back briefly.
			if (display_options.fullscreen_safe_area_enabled) {
				controller.show(WindowInsetsCompat.Type.systemBars());
			} else {
				controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				controller.hide(WindowInsetsCompat.Type.systemBars());
			}
		}

		// The cutout mode field exists only from API 28; below that the window keeps its default
		// cutout handling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams layout_params = window.getAttributes();
			layout_params.layoutInDisplayCutoutMode = display_options.fullscreen_safe_area_enabled?
				WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
			window.setAttributes(layout_params);
		}

		ViewCompat.setOnApplyWindowInsetsListener(root_layout, (view, insets) -> {
			// Navigation bar insets are always padded, so page content never lies under the
			// navigation bar.
			Insets pad = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
			int pad_left   = pad.left;
			int pad_top    = pad.top;
			int pad_right  = pad.right;
			int pad_bottom = pad.bottom;

			// Only in safe area mode is the padding widened to cover the status bar and cutout,
			// taking the larger inset on each side.
			if (display_options.fullscreen_safe_area_enabled) {
				Insets extra = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.displayCutout());
				pad_left   = Math.max(pad_left,   extra.left);
				pad_top    = Math.max(pad_top,    extra.top);
				pad_right  = Math.max(pad_right,  extra.right);
				pad_bottom = Math.max(pad_bottom, extra.bottom);
			}

			view.setPadding(pad_left, pad_top, pad_right, pad_bottom);

			// The close button is pushed clear of whatever inset the padding leaves; for example,
			// with the safe area off, a status bar 80 px high and no top navigation inset give a
			// top padding of 0 and an extra top margin of 80.
			Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			close_button_safe_extra_left   = Math.max(0, sys.left   - pad_left);
			close_button_safe_extra_top    = Math.max(0, sys.top    - pad_top);
			close_button_safe_extra_right  = Math.max(0, sys.right  - pad_right);
			close_button_safe_extra_bottom = Math.max(0, sys.bottom - pad_bottom);

			updateCloseButtonPosition();
			// The insets are returned unconsumed, so child views still receive them.
			return insets;
		});
		// Asks for an insets pass now so that padding and button margins are set before the first
		// display.
		ViewCompat.requestApplyInsets(root_layout);
	}

	private void setAnimations() {
		//Open animation
		open_browser_anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_anim);
		// The overlay covers the page only while the slide-in runs, then hides again.
		open_browser_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				click_block_overlay.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				click_block_overlay.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}
		});


		//Close animation
		close_browser_anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_anim);
		// The close slide leaves the overlay shown, because the activity finishes when the slide
		// ends.
		close_browser_anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				click_block_overlay.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				closeBrowser();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
	}

	private void setClickListener() {
		// The header back text and the close button share this listener, so both close with the
		// same animation as the back key.
		final View.OnClickListener close_click_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				root_layout.startAnimation(TutoWebViewActivity.this.close_browser_anim);
			}
		};
		back_text_button.setOnClickListener(close_click_listener);
		close_button.setOnClickListener(close_click_listener);
	}

	private void setWebClient() {
		if (web_view == null) {
			return;
		}

		// Remote WebView debugging is on only when the app is built debuggable.
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		WebSettings web_settings = web_view.getSettings();
		web_settings.setAllowUniversalAccessFromFileURLs(false);
		web_settings.setMediaPlaybackRequiresUserGesture(false);
		web_settings.setAllowFileAccessFromFileURLs(false);
		web_settings.setDefaultTextEncodingName("utf-8");
		web_settings.setDisplayZoomControls(false);
		web_settings.setLoadWithOverviewMode(true);
		web_settings.setBuiltInZoomControls(true);
		web_settings.setAllowContentAccess(true);
		web_settings.setJavaScriptEnabled(true);
		web_settings.setDomStorageEnabled(true);
		web_settings.setAllowFileAccess(true);
		web_settings.setUseWideViewPort(true);
		web_settings.setSupportZoom(true);


		web_view.setWebChromeClient(new WebChromeClient());

		web_view.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.d(TAG, "onPageFinished: " + url);

				// Runs after each page loads, disabling every input element present at that
				// moment; inputs added later by the page stay enabled.
				if (!display_options.input_html_tags_enabled) {
					web_view.evaluateJavascript("document.querySelectorAll(\"input\").forEach(x => x.disabled = true)", null);
				}

				// A page that reported an error still reaches onPageFinished, so the flag stops a
				// success event after the error event.
				if (EventDispatcher.event_listener != null && !received_error) {
					EventDispatcher.event_listener.onBrowserFinishedLoading(url);
				}
				// Cleared after every finish, so one error affects only the load in which it
				// happened.
				received_error = false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Log.d(TAG, "onPageStarted: " + url);

				if (EventDispatcher.event_listener != null) {
					EventDispatcher.event_listener.onBrowserStartedLoading(url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e(TAG, "onReceivedError [" + errorCode + "]: " + description + " \u2014 url: " + failingUrl);

				if (EventDispatcher.event_listener != null) {
					EventDispatcher.event_listener.onBrowserFinishedLoadingWithError(failingUrl, description);
				}
				received_error = true;
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				super.onReceivedHttpError(view, request, errorResponse);
				Log.e(TAG, "onReceivedHttpError [" + errorResponse.getStatusCode() + "]: " + request.getUrl());

				if (EventDispatcher.event_listener != null) {
					// The status code is passed as a string, for example "404".
					EventDispatcher.event_listener.onBrowserHttpResponse(request.getUrl().toString(), String.valueOf(errorResponse.getStatusCode()));
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels the navigation, so with navigation disabled every link
				// the page follows is ignored.
				if (!display_options.navigation_enabled) {
					return true;
				}

				// True means another app took the URL and the WebView does not load it; false lets
				// the WebView load it.
				return tryHandleUrlLoad(url);
			}
		});
	}

	private boolean tryHandleUrlLoad(String url) {
		Context context = web_view.getContext();
		PackageManager package_manager = context.getPackageManager();

		if (url.startsWith("intent://")) {
			try {
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				if (intent != null) {
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// With component and selector cleared and BROWSABLE added, only activities
					// that accept browsable links can be chosen, never a component the URL names
					// itself.
					intent.setComponent(null);
					intent.setSelector(null);
					context.startActivity(intent);
					return true;
				}
			} catch (URISyntaxException | ActivityNotFoundException ex) {
			}
			// On a parse failure or when no activity takes the intent, false hands the URL back to
			// the WebView.
			return false;
		}

		try {
			// Any other URL is resolved as a view intent; for example a mailto: link resolving to
			// a mail app is started there and true is returned.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

			// Open the link in another application unless it resolves to a known web browser, or is a web link for the default browser.
			ActivityInfo activity_info = intent.resolveActivityInfo(package_manager, 0);
			// A web link whose handler is a listed browser or the default browser stays in the
			// WebView; when both this URL and the bare address resolve to the same chooser, it
			// also stays. When nothing resolves, the start throws, the catch swallows it and the
			// WebView loads the URL.
			if ((activity_info == null) || !(isPackageWebBrowser(activity_info.packageName) || (URLUtil.isNetworkUrl(url) && isDefaultBrowser(package_manager, activity_info.packageName)))) {
				context.startActivity(intent);
				return true;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Estimates the physical diagonal in inches from pixel counts and dpi.
	 */
	private boolean isTablet() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// For example 1080 x 1920 px at 440 dpi gives about 2.45 by 4.36 inches, a diagonal near
		// 5.0, so the phone layout is used.
		float  inches_y = metrics.heightPixels / metrics.ydpi;
		float  inches_x = metrics.widthPixels  / metrics.xdpi;
		double diagonal_inches = Math.sqrt(inches_x * inches_x + inches_y * inches_y);

		// At 6.5 inches or more the tablet layout is chosen; 1600 x 2560 px at 240 dpi gives about
		// 12.6.
		return (diagonal_inches >= 6.5);
	}

	/**
	 * Matches exact, case-sensitive package names from a fixed list; any package not listed counts
	 * as not a browser.
	 */
	private boolean isPackageWebBrowser(String package_name) {
		switch (package_name) {
			case "com.UCMobile.intl":
			case "com.android.chrome":
			case "com.hisense.odinbrowser":
			case "com.opera.browser":
			case "com.opera.mini.native":
			case "com.ucturbo":
			case "org.mozilla.firefox":
			case "org.mozilla.focus":
			case "com.naver.whale":
			case "com.brave.browser":
			case "com.duckduckgo.mobile.android":
			case "privacy.explorer.fast.safe.browser":
			case "com.vivaldi.browser":
			case "com.cliqz.browser":
			case "com.mx.browser":
			case "com.sec.android.app.sbrowser":
			case "jp.co.lunascape.android.ilunascape":
			case "com.microsoft.emmx":
			case "com.seraphic.openinet.pre":
			case "org.torproject.android":
			case "org.torproject.torbrowser":
			case "com.tvwebbrowser.v22":
			case "jp.co.fenrir.android.sleipnir":
			case "com.amazon.cloud9":
			case "com.cloudmosa.puffinTV":
			case "cm.browser.privatewindow.download":
				return true;
		}
		return false;
	}

	private boolean isDefaultBrowser(PackageManager package_manager, String package_name) {
		// A bare web address resolves to the default browser, or to the chooser where none is set.
		ActivityInfo browser_info = new Intent(Intent.ACTION_VIEW, Uri.parse("http://")).resolveActivityInfo(package_manager, 0);
		// Compares package names only; a null resolution counts as not the default.
		return (browser_info != null) && package_name.equals(browser_info.packageName);
	}

	public void closeBrowser() {
		current_url = null;
		// Blanks the current document so that its scripts and media stop before the activity goes
		// away.
		web_view.loadUrl("javascript:document.open();document.close();");

		root_layout.setVisibility(View.GONE);
		if (EventDispatcher.event_listener != null) {
			EventDispatcher.event_listener.onBrowserClosed();
		}

		// The listener is told before finish, so every path through here reports the close once.
		finish();
	}

	public void openURL(String url) {
		Log.d(TAG, "openURL: " + url);
		// When another app takes the URL, the activity finishes without showing content and
		// without an onBrowserClosed event.
		if (tryHandleUrlLoad(url)) {
			finish();
			return;
		} else {
			applyDisplayOptions();

			// Showing and animating happen only when hidden, so a second openURL on a visible
			// browser loads without replaying the slide-in.
			if (root_layout.getVisibility() != View.VISIBLE) {
				root_layout.setVisibility(View.VISIBLE);
				root_layout.startAnimation(open_browser_anim);
				// The root was GONE during earlier inset passes, so its padding and button margins
				// are recomputed now it is visible.
				ViewCompat.requestApplyInsets(root_layout);
			}

			web_view.loadUrl(url);
			TutoWebViewActivity.is_browser_displayed = true;
		}
	}

	public void clearCache() {
		web_view.clearCache(true);
	}

	/**
	 * Shows the content at once with no slide-in animation and no link check.
	 */
	public void loadHTML(String html_source) {
		applyDisplayOptions();

		root_layout.setVisibility(View.VISIBLE);
		ViewCompat.requestApplyInsets(root_layout);

		// Base64 encoding keeps characters such as '#' and '%' in the markup from being read as
		// URL syntax by loadData.
		web_view.loadData(Base64.encodeToString(html_source.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
		TutoWebViewActivity.is_browser_displayed = true;
	}

	/**
	 * The script's result arrives as a JSON-encoded string, for example "\"abc\"" for a string or
	 * "null" for no value, and goes to the listener.
	 */
	public void executeJS(String js_command) {
		web_view.evaluateJavascript(js_command, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				if (EventDispatcher.event_listener != null) {
					EventDispatcher.event_listener.onBrowserJSCallback(value);
				}
			}
		});
	}

	/**
	 * A null argument is ignored; new options take effect on the next applyDisplayOptions, which
	 * runs in setLayout, openURL and loadHTML.
	 */
	public static void setDisplayOptions(DisplayOptions options) {
		if (options == null) {
			return;
		}
		// Stores a clone, so changes the caller makes to its object after this call are not seen.
		TutoWebViewActivity.display_options = options.clone();
	}

	/**
	 * Null or empty data is ignored, so once an image is set it cannot be reset to the layout's
	 * default this way.
	 */
	public static void setCloseButtonImage(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}

		// The caller's array itself is kept, not copied, so later writes to it change what the
		// next decode reads.
		TutoWebViewActivity.close_button_image_data = data;

		// A live activity redraws the button now; otherwise the image is applied when the next
		// instance builds its layout.
		TutoWebViewActivity active_instance = TutoWebViewActivity.current_instance;
		if (active_instance != null) {
			active_instance.applyCloseButton();
		}
	}

	/**
	 * Intents without a "request" extra are ignored, as are unknown request names; a missing
	 * "url", "html" or "js_command" extra passes null to its handler.
	 */
	private void handleRequest(Intent intent) {
		String request_name = intent.getStringExtra("request");
		if (request_name == null) {
			return;
		}

		switch (request_name) {
			case "openURL" :
				openURL(intent.getStringExtra("url"));
				break;
			case "closeBrowser" :
				closeBrowser();
				break;
			case "clearCache" :
				clearCache();
				break;
			case "loadHTML" :
				loadHTML(intent.getStringExtra("html"));
				break;
			case "executeJS" :
				executeJS(intent.getStringExtra("js_command"));
				break;
		}
	}
}
