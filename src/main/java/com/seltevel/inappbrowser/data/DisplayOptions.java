/*
 * Carries the browser's display settings as plain public fields. getDefault switches on all five
 * booleans and leaves the anchor, offsets and size at zero; clone returns a field-by-field copy of
 * them.
 */
package com.seltevel.inappbrowser.data;

public class DisplayOptions implements Cloneable {
	public boolean fullscreen_header_enabled;
	public boolean fullscreen_close_button_enabled;
	public boolean fullscreen_safe_area_enabled;
	public boolean input_html_tags_enabled;
	public boolean navigation_enabled;

	// Anchor bit flags: 1 = bottom, 2 = right
	public int subview_close_button_anchor;
	// In dp; a width of 0 keeps the layout's own size
	public float subview_close_button_offset_x;
	public float subview_close_button_offset_y;
	public float subview_close_button_width;
	public float subview_close_button_height;

	public static DisplayOptions getDefault() {
		DisplayOptions options = new DisplayOptions();
		options.fullscreen_header_enabled = true;
		options.fullscreen_close_button_enabled = true;
		options.fullscreen_safe_area_enabled = true;
		options.input_html_tags_enabled = true;
		options.navigation_enabled = true;
		return options;
	}

	@Override
	public DisplayOptions clone() {
		try {
			return (DisplayOptions) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen while the class implements Cloneable, so the checked exception
			// becomes an AssertionError and clone needs no throws clause.
			throw new AssertionError(e);
		}
	}
}
