/*
 * Stand-in for XCL-Charts (org.xclcharts, not served by any registry): the styles this app names.
 */
package org.xclcharts.renderer;

public class XEnum {
	public enum CrurveLineStyle { BEZIERCURVE, BEELINE }

	public enum DotStyle { DOT, RECT }

	public enum LabelBoxStyle { RECT, CAPRECT }

	public enum AnchorStyle { RECT, CAPRECT }
}
