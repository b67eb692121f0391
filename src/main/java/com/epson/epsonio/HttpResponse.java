/*
 * Mutable pair of an HTTPS connection and an error code for one request. The connection starts as
 * null and the code as 255 until a caller sets them.
 */
package com.epson.epsonio;

import javax.net.ssl.HttpsURLConnection;

// Response of a request to the printer and its EPOSIO error code.
public class HttpResponse {
	private HttpsURLConnection	mResponse = null;
	private int					mEpsonIoError = 255;

	public void setResponse(HttpsURLConnection response)
	{
		mResponse = response;
	}

	public HttpsURLConnection getResponse()
	{
		return mResponse;
	}

	public void setEpsonIoError(int epsonIoError)
	{
		mEpsonIoError = epsonIoError;
	}

	public int getEpsonIoError()
	{
		return mEpsonIoError;
	}
}
