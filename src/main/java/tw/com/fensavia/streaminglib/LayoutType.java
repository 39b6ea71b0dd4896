/*
 * Four layout values: SINGLE, two DUAL orientations, and QUAD.
 */
package tw.com.fensavia.streaminglib;

public enum LayoutType {
    SINGLE, DUAL_PORTRAIT, DUAL_LANDSCAPE, QUAD;
}
