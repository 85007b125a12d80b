/*
 * Stand-in for XCL-Charts (org.xclcharts, not served by any registry): formats a dot's label.
 */
package org.xclcharts.common;

public interface IFormatterTextCallBack {
	String textFormatter(String value);
}
