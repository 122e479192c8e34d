/*
 * Turns a widget's colours into a `<style>` block of CSS custom properties named `vscode-*`, so
 * HTML styled against those variables follows the host's light or dark look. `from` samples a
 * control's background and foreground, decides darkness by luminance and swaps in a readable
 * foreground if needed, then stores both as `#rrggbb` strings. `styleTag` derives the panel,
 * hover, selection and border shades by shifting every channel of the background by a fixed step:
 * lighter when dark, darker when light. Instances are immutable values, and
 * `@ConstructorProperties` lets bean-based mappers build them.
 */
package com.lorlania.eclipse.reports;

import java.beans.ConstructorProperties;
import java.util.Objects;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;

public final class ReportHostTheme {

	private final String background;
	private final String foreground;
	private final boolean dark;

	@ConstructorProperties({ "background", "foreground", "dark" })
	public ReportHostTheme(String background, String foreground, boolean dark) {
		this.background = background;
		this.foreground = foreground;
		this.dark = dark;
	}

	public String styleTag() {
		// Example: a dark background of `#1e1e1e` gives a panel of `#282828`, since 30 + 10 = 40
		// in each channel; a light `#ffffff` gives `#fbfbfb`.
		String panel = dark ? shift(background, 10) : shift(background, -4);
		String hover = dark ? shift(background, 24) : shift(background, -16);
		String active = dark ? shift(background, 38) : shift(background, -32);
		String border = dark ? shift(background, 54) : shift(background, -48);
		// The muted text colour moves the foreground toward the background. For the fallback
		// foreground `#1f2328`, adding 72 gives `#676b70`.
		String muted = dark ? shift(foreground, -72) : shift(foreground, 72);
		String link = dark ? "#8cc8ff" : "#0969da";
		String focus = dark ? "#9cdcfe" : "#006ab1";
		// The disabled colour shifts the already muted colour by a further 40 in the same
		// direction, so it sits closer still to the background.
		return "<style>:root{"
			+ token("vscode-font-family", "Segoe UI, Arial, sans-serif")
			+ token("vscode-editor-font-family", "Consolas, 'Courier New', monospace")
			+ token("vscode-font-size", "12px")
			+ token("vscode-foreground", foreground)
			+ token("vscode-descriptionForeground", muted)
			+ token("vscode-disabledForeground", shift(muted, dark ? -40 : 40))
			+ token("vscode-editor-background", background)
			+ token("vscode-panel-background", background)
			+ token("vscode-sideBar-background", panel)
			+ token("vscode-editorWidget-background", panel)
			+ token("vscode-panel-border", border)
			+ token("vscode-focusBorder", focus)
			+ token("vscode-input-background", panel)
			+ token("vscode-input-foreground", foreground)
			+ token("vscode-input-border", border)
			+ token("vscode-dropdown-background", panel)
			+ token("vscode-dropdown-foreground", foreground)
			+ token("vscode-menu-background", panel)
			+ token("vscode-menu-foreground", foreground)
			+ token("vscode-menu-border", border)
			+ token("vscode-menu-selectionBackground", hover)
			+ token("vscode-menu-selectionForeground", foreground)
			+ token("vscode-menu-separatorBackground", border)
			+ token("vscode-list-hoverBackground", hover)
			+ token("vscode-list-activeSelectionBackground", active)
			+ token("vscode-list-activeSelectionForeground", foreground)
			+ token("vscode-list-inactiveSelectionBackground", hover)
			+ token("vscode-toolbar-hoverBackground", hover)
			+ token("vscode-textLink-foreground", link)
			+ token("vscode-textLink-activeForeground", link)
			+ token("vscode-symbolIcon-functionForeground", foreground)
			+ token("vscode-widget-shadow", dark ? "rgba(0,0,0,.45)" : "rgba(0,0,0,.18)")
			+ "}</style>";
	}

	public static ReportHostTheme fallback() {
		return new ReportHostTheme("#ffffff", "#1f2328", false);
	}

	public static ReportHostTheme from(Control control) {
		// Both colours are read from the control itself, so the result follows whatever that
		// control currently paints with.
		var workbenchBg = control.getBackground().getRGB();
		var workbenchFg = control.getForeground().getRGB();
		// Uses Rec. 709 luma weights. A background of RGB(30,30,30) scores 30 and counts as dark;
		// a score of exactly 128 counts as light.
		var dark = luminance(workbenchBg) < 128;
		// If the foreground has the same darkness as the background, it is replaced by a fixed
		// near-white or near-black so text stays readable. A light-mode foreground scoring exactly
		// 128 is kept.
		if (dark && luminance(workbenchFg) < 128) {
			workbenchFg = new RGB(238, 242, 246);
		} else if (!dark && luminance(workbenchFg) > 128) {
			workbenchFg = new RGB(31, 35, 40);
		}
		return new ReportHostTheme(hex(workbenchBg), hex(workbenchFg), dark);
	}

	/**
	 * Builds one declaration, for example `--vscode-font-size:12px;`, to sit inside `:root{...}`.
	 */
	private String token(String name, String value) {
		return "--" + name + ":" + value + ";";
	}

	/**
	 * Expects the `#rrggbb` form produced by `from` and `fallback`. A shorter string throws
	 * `StringIndexOutOfBoundsException`, and non-hex digits throw `NumberFormatException`.
	 */
	private String shift(String hex, int delta) {
		var r = channel(hex, 1);
		var g = channel(hex, 3);
		var b = channel(hex, 5);
		// The same delta is added to each channel and then clamped. For example, `#fafafa` plus 10
		// becomes `#ffffff`, so shades near the limits collapse together.
		return "#" + hex(r + delta) + hex(g + delta) + hex(b + delta);
	}

	private int channel(String hex, int offset) {
		return Integer.parseInt(hex.substring(offset, offset + 2), 16);
	}

	private String hex(int value) {
		// Clamping to 0..255 keeps every channel at exactly two hex digits: 300 becomes `ff` and
		// -5 becomes `00`.
		return String.format("%02x", Math.max(0, Math.min(255, value)));
	}

	private static int luminance(RGB rgb) {
		// The cast truncates, so 127.9 scores 127 and counts as dark.
		return (int) (0.2126 * rgb.red + 0.7152 * rgb.green + 0.0722 * rgb.blue);
	}

	private static String hex(RGB rgb) {
		return "#" + String.format("%02x%02x%02x", rgb.red, rgb.green, rgb.blue);
	}

	/**
	 * Record-style and getter-style accessors return the same fields, so both naming conventions
	 * work.
	 */
	public String background() {
		return background;
	}

	public String getBackground() {
		return background;
	}

	public String foreground() {
		return foreground;
	}

	public String getForeground() {
		return foreground;
	}

	public boolean dark() {
		return dark;
	}

	public boolean getDark() {
		return dark;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Requires the exact same class rather than `instanceof`.
		if (o != null && getClass() == o.getClass()) {
			var other = (ReportHostTheme) o;
			return Objects.equals(background, other.background)
				&& Objects.equals(foreground, other.foreground)
				&& dark == other.dark;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(background, foreground, dark);
	}

	@Override
	public String toString() {
		return "ReportHostTheme[background=" + background + ", foreground=" + foreground + ", dark=" + dark + "]";
	}
}
