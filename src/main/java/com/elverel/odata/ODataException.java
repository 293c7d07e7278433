/*
 * Checked exception that keeps an HTTP response code as a decimal string.
 */
package com.elverel.odata;

public class ODataException extends Exception {
	private String responseCode;

	public ODataException(String message, int httpResponseCode) {
		super(message);
		responseCode = Integer.toString(httpResponseCode);
	}

	public String getResponseCode() {
		return responseCode;
	}
}
