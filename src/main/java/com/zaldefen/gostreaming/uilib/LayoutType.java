/*
 * Names four screen layouts: single, dual in portrait or landscape, and quad.
 */
package com.zaldefen.gostreaming.uilib;

public enum LayoutType {
	SINGLE,
	DUAL_PORTRAIT,
	DUAL_LANDSCAPE,
	QUAD
}
