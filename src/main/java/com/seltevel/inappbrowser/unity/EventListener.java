/*
 * Callbacks that the browser reports to its host: load start, finish or error, HTTP status,
 * JavaScript results, and closing.
 */
package com.seltevel.inappbrowser.unity;

public interface EventListener {
	void onBrowserStartedLoading(String url);
	void onBrowserFinishedLoading(String url);
	void onBrowserFinishedLoadingWithError(String url, String error);
	void onBrowserHttpResponse(String url, String status_code);
	void onBrowserJSCallback(String value);
	void onBrowserClosed();
}
