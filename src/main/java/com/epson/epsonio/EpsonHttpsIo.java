/*
 * Talks to a printer over HTTPS through three endpoints under /tm/escpos on the given device name,
 * returning small integer result codes instead of throwing. modeIn opens a session: it fetches a
 * token from the printer and allocates a local integer handle in a shared static map. write and
 * read carry bytes using that token. modeOut closes the session and frees the handle. Every
 * network exchange runs on a helper thread that the caller joins at once, so each public call
 * blocks until its exchange ends. When verificationFlag is false, each connection gets its own
 * hostname verifier and a socket factory from one shared SSLContext.
 */
package com.epson.epsonio;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class EpsonHttpsIo {
	/**
	 * Marks epsonIoHandle[0] as not yet allocated, and keeps the allocation loop in modeIn running
	 * until a free key is found.
	 */
	private static final int		M_INVALID_HANDLE_INDEX = -1;
	/**
	 * Maps allocated handle numbers to a marker string. modeIn and modeOut share it across
	 * threads, and modeIn locks on the map itself, which is the same lock the synchronized wrapper
	 * uses for each call.
	 */
	private static final Map<Integer, String>	mHandleMap = Collections.synchronizedMap(new HashMap<Integer, String>());


	/**
	 * Filled by reflection in the static initializer. If the logging class is absent, both stay
	 * null and outputLogInfo quietly does nothing.
	 */
	private static Class<?>		mClassOutputLog = null;
	private static Method		mOutputLogInfoMethod = null;
	/**
	 * Runs once when the class loads, so logging is set up before any public method can log. A
	 * missing class is swallowed here so that loading still succeeds.
	 */
	static
	{
		try
		{
			initializeOuputLogFunctions();
		}
		catch(NoClassDefFoundError e)
		{
		}
	}

	/**
	 * Sends a GET to mode_in and copies the printer's Token header into epsonIoToken. It then
	 * allocates a handle into epsonIoHandle[0], which must have at least one element. It returns 1
	 * for null device or token buffer, 6 if the request cannot be built, 2 for no response, and
	 * otherwise the code from requestHttp or 255 when no token came back.
	 */
	public static int modeIn(String epsonIoDeviceName, String epsonIoPrinterId, String epsonIoPrinterPassword,
			StringBuffer epsonIoToken, boolean verificationFlag,int timeout, int[] epsonIoHandle) throws IOException
	{
		// Invalid argument check.
		if( epsonIoDeviceName == null || epsonIoToken == null )
		{
			//Invalid parameter.
			outputLogInfo();
			return 1;
		}


		// Raises short timeouts to a floor of one second, so a timeout of 200 becomes 1000.
		timeout = Math.max(timeout, 1000);

		// Create request url.
		String url = null;
		url = String.format("https://%s/tm/escpos/mode_in", epsonIoDeviceName);
		if( url == null )
		{
			outputLogInfo();
			return 5;
		}

		// Create http request.
		HttpsURLConnection request = null;
		try
		{
			URL urlParam = new URL(url);
			request = (HttpsURLConnection)urlParam.openConnection();
			request.setRequestMethod("GET");
			request.setRequestProperty("Connection","Keep-Alive");

			// Basic authorization is added only when both id and password are given; if either is
			// null, the request goes out without it.
			if( epsonIoPrinterId != null && epsonIoPrinterPassword != null )
			{
				// Create authorization string.
				String authString = createAuthString(epsonIoPrinterId, epsonIoPrinterPassword);

				// Set authorization header.
				request.setRequestProperty("Authorization", "Basic " + authString);
			}
			request.setDoOutput(false);
		}
		catch( Exception e )
		{
			outputLogInfo(e);
			return 6;
		}

		// Request to the printer.
		HttpResponse httpResponse = null;
		// requestHttp sets the timeouts and, when verificationFlag is false, the socket factory,
		// then connects and maps the status code.
		httpResponse = requestHttp(request, timeout, verificationFlag);
		if( httpResponse == null )
		{
			outputLogInfo();
			return 2;
		}

		// Get io error code.
		int ioError = 0;
		ioError = httpResponse.getEpsonIoError();
		if( ioError != 0 )
		{
			outputLogInfo();
			return ioError;
		}

		// Get token from response information
		String token = null;
		// The header is read from the same connection object that requestHttp used and kept inside
		// the response.
		token = httpResponse.getResponse().getHeaderField("Token");

		if( token != null )
		{
			// Return a token.
			epsonIoToken.setLength(0);
			epsonIoToken.append(token);
		}
		else
		{
			// A missing token still lets the code below allocate a handle, so the caller receives
			// 255 together with a valid handle.
			ioError = 255;
		}

		// Register a local handle.
		String handle_string = "HttpsIo";

		epsonIoHandle[0] = M_INVALID_HANDLE_INDEX;
		synchronized( mHandleMap )
		{
			// Takes the lowest free key. For example, with keys 0 and 2 in use, index 0 is taken,
			// index 1 is free, so epsonIoHandle[0] becomes 1 and the loop stops.
			for( int index = 0; M_INVALID_HANDLE_INDEX == epsonIoHandle[0]; index++ )
			{
				if( null == mHandleMap.get( index ) )
				{ // Does not contain key.
					// Register.
					epsonIoHandle[0] = index;
					mHandleMap.put( epsonIoHandle[0], handle_string );
				}
			}
		}

		return ioError;
	}

	/**
	 * Sends a POST to mode_out with the session token, then frees the handle that modeIn
	 * allocated.
	 */
	public static int modeOut(
			String epsonIoDeviceName, String epsonIoToken, boolean verificationFlag,
			int timeout, int epsonIoHandle) throws IOException
	{
		// Check ioHandle.
		String handle_string = mHandleMap.get(epsonIoHandle);
		// A handle that was never allocated, or was already freed, returns 0 without contacting
		// the printer, so calling modeOut twice is harmless.
		if( null == handle_string )
		{ // Unmanaged key.
			// Reject.
			return 0;
		}

		// Invalid argument check.
		if( epsonIoDeviceName == null || epsonIoToken == null )
		{
			//Invalid parameter.
			outputLogInfo();
			return 1;
		}


		timeout = Math.max(timeout, 1000);

		// Create request url.
		String url = null;
		url = String.format("https://%s/tm/escpos/mode_out", epsonIoDeviceName);
		if( url == null )
		{
			outputLogInfo();
			return 5;
		}

		// Create http request.
		HttpsURLConnection request = null;
		try
		{
			URL urlParam = new URL(url);
			request = (HttpsURLConnection)urlParam.openConnection();
			request.setRequestMethod("POST");
			request.setRequestProperty("Connection","Keep-Alive");
			// The token is sent under the lowercase header name token, the same as in write and
			// read.
			request.setRequestProperty("token", epsonIoToken);
			request.setDoOutput(true);
		}
		catch( Exception e )
		{
			outputLogInfo(e);
			return 6;
		}

		// Request to the printer.
		HttpResponse httpResponse = null;
		httpResponse = requestHttp(request, timeout, verificationFlag);
		if( httpResponse == null )
		{
			outputLogInfo();
			return 2;
		}

		// Get io error code.
		int ioError = 0;
		ioError = httpResponse.getEpsonIoError();
		// A failed exchange is only logged. The code is reset to 0, so the handle below is still
		// freed and the caller sees success.
		if( ioError != 0 )
		{
			ioError = 0;
			outputLogInfo();
		}

		if (ioError == 0) {
			// Check ioHandle.
			handle_string = mHandleMap.get(epsonIoHandle);
			// The map is looked up again because another thread may have removed this handle since
			// the first check; in that case the result is 6.
			if (null == handle_string) {
				// Unmanaged key.
				// Failure to close.
				outputLogInfo();
				return 6;
			}
			mHandleMap.remove(epsonIoHandle);
		}

		return ioError;
	}

	/**
	 * Sends data[offset..offset+size) to the command endpoint in POST chunks, retrying each failed
	 * chunk every 10 ms until the timeout budget is spent. The total accepted count goes to
	 * epsonIoWriteSize[0] only when all bytes are sent. epsonIoHandle is accepted but not checked.
	 */
	public static int write(
			byte[] data, int offset, int size,
			int timeout, int[] epsonIoWriteSize,
			String epsonIoDeviceName, String epsonIoToken, boolean verificationFlag,
			int epsonIoHandle ) throws IOException
	{
		// Invalid argument check.
		if( epsonIoDeviceName == null || epsonIoToken == null )
		{
			//Invalid parameter.
			outputLogInfo();
			return 1;
		}

		// Invalid size check.
		if( epsonIoWriteSize == null || 1 > epsonIoWriteSize.length )
		{
			return 1;
		}
		// Cleared before the remaining checks, so every early return below reports 0 bytes
		// written.
		epsonIoWriteSize[ 0 ] = 0;

		// Invalid offset check.
		if( offset < 0 )
		{
			outputLogInfo();
			return 1;
		}

		// Invalid dwBufferSize check.
		if( size < 0 )
		{
			outputLogInfo();
			return 1;
		}

		// Invalid timeout check.
		if( timeout < 0 )
		{
			outputLogInfo();
			return 1;
		}

		if( size == 0 )
		{
			// No need data send.
			outputLogInfo();
			return 0;
		}

		// Invalid dwBufferSize check.
		if( (offset + size) < 0 ) // Detect overflow.
		{
			// offset + size wrapped past Integer.MAX_VALUE. For example, offset 2147483640 plus
			// size 20 gives a negative sum.
			return 255;
		}

		// Bounds are checked only after the sum is known not to overflow, so this comparison is
		// meaningful.
		if( data == null || !(data.length >= offset + size) )
		{
			outputLogInfo();
			return 1;
		}

		// Set default error status.
		int resultIoError = 255;

		// Service http and return saved response.
		int writeSize = 0;
		HttpsURLConnection request = null;

		// A timeout of 0 passes the earlier check and becomes 1000 here. The value then acts both
		// as the per-connection timeout and as the total budget that the loop counts down.
		timeout = Math.max(timeout, 1000);

		for( ; ; )
		{
			// Taking the start time for each pass lets the budget be reduced by the real time each
			// chunk took, retries included.
			int startMilliSec = (int)System.currentTimeMillis();

			// Chunks are capped at mHttpPostMaxSize, which is 65535. For size 150000, the posts
			// are 65535, 65535 and 18930 bytes, assuming the printer accepts each chunk fully.
			int httpPostSize = 0;

			// Set http post size.
			if( size-writeSize <= mHttpPostMaxSize )
			{
				// Set size.
				httpPostSize = size-writeSize;
			}
			else
			{
				// Set max size.
				httpPostSize = mHttpPostMaxSize;
			}

			byte[] httpPostData = null;

			// Create http post data.
			try
			{
				httpPostData = new byte[httpPostSize];
				// The copy starts at offset+writeSize. If the printer accepted only part of a
				// chunk, the next pass begins at the first byte it did not accept.
				System.arraycopy(data, offset+writeSize, httpPostData, 0, httpPostSize);
			}
			catch( Exception e )
			{
				outputLogInfo();
				return 5;
			}

			// Create request url.
			String url = null;
			url = String.format("https://%s/tm/escpos/command", epsonIoDeviceName);
			if( url == null )
			{
				outputLogInfo();
				return 5;
			}

			try
			{
				URL urlParam = new URL(url);
				request = (HttpsURLConnection)urlParam.openConnection();
				request.setRequestMethod("POST");
				request.setRequestProperty("Connection","Keep-Alive");
				request.setRequestProperty("token", epsonIoToken);
				request.setConnectTimeout(timeout);
				request.setReadTimeout(timeout);
				// With verification off, this connection uses the shared context from
				// createSslContext and a hostname verifier that rejects only one fixed placeholder
				// name.
				if( !verificationFlag ){
					SSLContext sslcon = createSslContext();
					// HostName verifier
					HostnameVerifier hv =
							new HostnameVerifier() {
								public boolean verify(String hostname, SSLSession sslSession) {
									try {
										String sslName = sslSession.getPeerHost();
										if (sslName.equals("invalid.hostname.local.invalid")) {
											throw new Exception();
										}
										if (hostname.equals("invalid.hostname.local.invalid")) {
											throw new Exception();
										}
									} catch (Exception e) {
										return false;
									}
									return true;
								}
							};
					request.setHostnameVerifier(hv);
					request.setSSLSocketFactory(sslcon.getSocketFactory());
				}
				request.setRequestProperty("Content-Type", "application/octet-stream");
				request.setRequestProperty("Content-Length", Integer.toString(httpPostSize));
				request.setDoOutput(true);
			}
			catch( Exception e )
			{
				outputLogInfo(e);
				return 6;
			}

			// Create thread and request.
			class RequestHttpThread implements Runnable
			{
				/**
				 * Holds one chunk's connection and bytes. After join, the caller reads the outcome
				 * through the getters.
				 */
				public RequestHttpThread(HttpsURLConnection request, byte[] data)
				{
					this.request = request;
					this.data = data;
				}

				public int getResultEpsonIoError()
				{
					return resultEpsonIoError;
				}

				public int getWriteSize()
				{
					return writeSize;
				}

				/**
				 * Connects, writes the chunk and reads the status. A 2xx status sets the result to
				 * 0 and takes the accepted byte count from x-received-content-length; any other
				 * status leaves the result at 255.
				 */
				public void run()
				{
					BufferedOutputStream httpOs = null;

					try
					{
						// Connect to the printer.
						request.connect();


						// Get output stream.
						httpOs = new BufferedOutputStream(request.getOutputStream());

						// Send data to the printer.
						httpOs.write(data);
						httpOs.flush();

						// Get response code.
						int code = request.getResponseCode();

						// Convert http response status code to EPOSIO return code.
						if( 200 <= code && code <= 299 )
						{
							resultEpsonIoError = 0;

							// Get write size.
							String writeSizeStr = null;
							writeSizeStr = request.getHeaderField("x-received-content-length");
							if( writeSizeStr == null )
							{
								outputLogInfo();
								// A 2xx reply without the count header is treated as a failed
								// chunk, so the loop resends the same bytes.
								resultEpsonIoError = 3;
							}
							else
							{
								writeSize = Integer.parseInt(writeSizeStr);
							}
						}
					}
					catch( Exception e )
					{
						outputLogInfo(e);
						// This includes a NumberFormatException from a header value that is not an
						// integer.
						resultEpsonIoError = 3;
					}
					finally
					{
						// Output stream close.
						try
						{
							// Check not null.
							if( httpOs != null )
							{

								// Flush.
								httpOs.flush();

								// Close.
								httpOs.close();
							}
						}
						catch( Exception e )
						{
							outputLogInfo(e);
							resultEpsonIoError = 3;
						}

						// Socket close.
						try
						{


							// Runs even after success. If disconnect throws, the result becomes 3
							// and the chunk is retried.
							request.disconnect();
						}
						catch( Exception e )
						{
							outputLogInfo(e);
							resultEpsonIoError = 3;
						}
					}
				}


				private HttpsURLConnection request;
				private byte[] data;
				/**
				 * This field shadows the enclosing method's writeSize local. It holds only this
				 * chunk's accepted count, not the running total.
				 */
				private int writeSize = 0;
				private int resultEpsonIoError = 255;
			};



			// Create thread.
			RequestHttpThread requestHttpThreadObject = new RequestHttpThread(request, httpPostData);
			Thread requestHttpThread = new Thread(requestHttpThreadObject);

			// Start thread.
			requestHttpThread.start();

			// Wait for complete.
			try
			{
				// Joining straight after start makes each chunk synchronous, so the fields read
				// next are final for this pass.
				requestHttpThread.join();
			}
			catch( Exception e )
			{
				outputLogInfo(e);
			}

			// Get response
			resultIoError = requestHttpThreadObject.getResultEpsonIoError();

			// Any non-zero result, including 255 from a non-2xx status, retries the same chunk
			// after 10 ms, until the budget goes negative and 4 is returned.
			if( resultIoError != 0 )
			{
				outputLogInfo();
				timeout -= (int)System.currentTimeMillis() - startMilliSec;
				if( timeout < 0 )
				{
					outputLogInfo();
					return 4;
				}
				try
				{
					Thread.sleep(10);
				}
				catch( Exception e )
				{
					outputLogInfo(e);
					return 255;
				}
				continue;
			}

			// Check write size.
			if( requestHttpThreadObject.getWriteSize() > httpPostSize )
			{
				// A count larger than the bytes sent is rejected with 6.
				outputLogInfo();
				return 6;
			}

			// A reported count of 0 makes progress 0, so the same chunk is posted again on the
			// next pass.
			writeSize += requestHttpThreadObject.getWriteSize();

			timeout -= (int)System.currentTimeMillis() - startMilliSec;
			if( timeout < 0 )
			{
				outputLogInfo();
				return 4;
			}

			// The only exit after a successful transfer; this is the only place
			// epsonIoWriteSize[0] is set to a non-zero value.
			if( writeSize >= size )
			{
				epsonIoWriteSize[0] = writeSize;
				break;
			}
		}

		return resultIoError;
	}

	/**
	 * Polls the command endpoint with GET until a 2xx reply has a positive body length or the
	 * timeout passes, then copies the body to data at offset. It returns 5 if the body is larger
	 * than size, and 4 or 3 on timeout or I/O failure. epsonIoHandle is accepted but not checked.
	 */
	public static int read(
			byte[] data, int offset, int size,
			int timeout, int[] epsonIoReadSize,
			String epsonIoDeviceName, String epsonIoToken, boolean verificationFlag,
			int epsonIoHandle ) throws IOException
	{
		// Invalid argument check.
		if( epsonIoDeviceName == null || epsonIoToken == null )
		{
			//Invalid parameter.
			outputLogInfo();
			return 1;
		}


		// Invalid size check.
		if( epsonIoReadSize == null || 1 > epsonIoReadSize.length )
		{
			return 1;
		}
		epsonIoReadSize[ 0 ] = 0;

		// Invalid offset check.
		if( offset < 0 )
		{
			outputLogInfo();
			return 1;
		}

		// Invalid dwBufferSize check.
		if( size< 0 )
		{
			outputLogInfo();
			return 1;
		}

		// Invalid timeout check.
		if( timeout < 0 )
		{
			outputLogInfo();
			return 1;
		}

		// Zero requested bytes returns at once, leaving epsonIoReadSize[0] at 0.
		if( size == 0 )
		{
			// No need data send.
			return 0;
		}

		// Invalid dwBufferSize check.
		if( (offset + size) < 0 ) // Detect overflow.
		{
			outputLogInfo();
			return 255;
		}

		if( data == null || !(data.length >= offset + size) )
		{
			outputLogInfo();
			return 1;
		}


		// A timeout of 0 becomes 1000 here and is passed to the thread as its polling limit.
		timeout = Math.max(timeout, 1000);

		// Create request url.
		String url = null;
		url = String.format("https://%s/tm/escpos/command", epsonIoDeviceName);
		if( url == null )
		{
			outputLogInfo();
			return 5;
		}

		// Create thread and request.
		class RequestHttpThread implements Runnable
		{
			/**
			 * dwBufferSize becomes the upper bound on an acceptable Content-Length.
			 */
			public RequestHttpThread(
					int dwBufferSize, int dwTimeout, String url, String token,
					boolean dVerificationFlag
			)
			{
				this.dataSize = dwBufferSize;
				this.timeout = dwTimeout;
				this.urlString = url;
				this.token = token;
				this.doVerification = dVerificationFlag;
			}

			public int getResultEpsonIoError()
			{
				return resultEpsonIoError;
			}

			public int getReadSize()
			{
				return buffer.size();
			}

			public byte[] getReadData()
			{
				return buffer.toByteArray();
			}

			public void run()
			{
				InputStream in = null;

				try
				{
					// A single start time covers every poll, so dwTimeout bounds the whole loop,
					// not just one request.
					long start = System.currentTimeMillis();

					for( ; ; )
					{
						// Create http request.
						try
						{
							URL url = new URL(urlString);
							request = (HttpsURLConnection)url.openConnection();
							request.setRequestMethod("GET");
							request.setRequestProperty("Connection","Keep-Alive");
							request.setRequestProperty("token", token);
							request.setConnectTimeout(timeout);
							request.setReadTimeout(timeout);
							if( !doVerification ){
								SSLContext sslcon = createSslContext();
								// HostName verifier
								HostnameVerifier hv =
										new HostnameVerifier() {
											public boolean verify(String hostname, SSLSession sslSession) {
												try {
													String sslName = sslSession.getPeerHost();
													if (sslName.equals("invalid.hostname.local.invalid")) {
														throw new Exception();
													}
													if (hostname.equals("invalid.hostname.local.invalid")) {
														throw new Exception();
													}
												} catch (Exception e) {
													return false;
												}
												return true;
											}
										};
								request.setHostnameVerifier(hv);
								request.setSSLSocketFactory(sslcon.getSocketFactory());
							}
							request.setRequestProperty("Content-Type", "application/octet-stream");
							request.setDoOutput(false);
							request.setDoInput(true);
						}
						catch( Exception e )
						{
							outputLogInfo(e);
							resultEpsonIoError = 6;
							throw new Exception();
						}

						// Connect to the printer.
						try
						{
							// Only a connect timeout is mapped to 4 here. Other connect errors
							// fall to the outer catch and become 3.
							request.connect();
						}
						catch( SocketTimeoutException e )
						{
							outputLogInfo(e);
							resultEpsonIoError = 4;
							throw new SocketTimeoutException();
						}

						// Check http status code.
						int code = request.getResponseCode();

						int readLength = 0;

						// Convert http response status code to EPOSIO return code.
						if( 200 <= code && code <= 299 )
						{
							// Set no error.
							resultEpsonIoError = 0;

							// Get content length.
							try
							{
								// getContentLength returns -1 when the header is absent. That
								// value, like 0, skips the receive block and leads to another
								// poll.
								readLength = request.getContentLength();
							}
							catch( Exception e )
							{
								outputLogInfo(e);
								resultEpsonIoError = 3;
								throw new Exception();
							}

							// A body too large for the caller's buffer fails with 5 instead of
							// being cut short. For example, with size 512 and Content-Length 600,
							// the result is 5.
							if( readLength > dataSize )
							{
								// Receive buffer small.
								outputLogInfo();
								resultEpsonIoError = 5;
								throw new Exception();
							}

							// Receive.
							if( readLength > 0 )
							{
								// Get input stream.
								try
								{
									in = request.getInputStream();
								}
								catch( SocketTimeoutException e )
								{
									outputLogInfo(e);
									resultEpsonIoError = 4;
									throw new SocketTimeoutException();
								}
								catch( Exception e )
								{
									outputLogInfo(e);
									resultEpsonIoError = 3;
									throw new Exception();
								}


								// Receive data.
								byte[] tempBuf = new byte[readLength];
								int bytesRead = 0;
								// Reads until end of stream into the shared buffer. The temporary
								// array is sized to the content length, but any number of reads
								// may fill it.
								while( (bytesRead = in.read(tempBuf)) != -1 )
								{
									buffer.write(tempBuf, 0, bytesRead);
								}

								int bufferSize = buffer.size();
								// A body shorter or longer than the declared length ends the poll
								// with 3, so a partial copy is never reported as success.
								if (bufferSize != readLength) {
									// Received size differs from the content length.
									outputLogInfo();
									resultEpsonIoError = 3;
									break;
								}

								// Success to receive.
								break;
							}
						}
						else
						{
							// Set error code.
							resultEpsonIoError = convertStatusCode2Epos(code);
							// A non-2xx status does not end the loop by itself; the poll is
							// repeated until the time limit.
							if( resultEpsonIoError != 0 )
							{
								outputLogInfo(resultEpsonIoError);
							}
						}


						request.disconnect();

						// Once the limit passes, a 2xx reply with a non-zero length becomes a
						// timeout, while an empty or non-2xx reply ends the loop. The result then
						// keeps whatever code the last poll set.
						if( System.currentTimeMillis() - start > this.timeout )
						{
							// Check.
							if ( readLength != 0 )
							{
								resultEpsonIoError = 4;
								throw new Exception();
							}
							break;
						}
						try
						{
							// The pause between polls keeps the loop from hammering the printer
							// while no data is ready.
							Thread.sleep(10);
						}
						catch( Exception e )
						{
							resultEpsonIoError = 255;
							throw new Exception();
						}
					}
				}
				catch( SocketTimeoutException e )
				{
					outputLogInfo(e);
					resultEpsonIoError = 4;
				}
				catch( Exception e )
				{
					outputLogInfo(e);
					resultEpsonIoError = 3;
				}
				finally
				{
					request.disconnect();

					// Input stream close.
					try
					{
						// Check not null.
						if( in != null )
						{
							// Close.
							in.close();
						}
					}
					catch( Exception e )
					{
						outputLogInfo(e);
						resultEpsonIoError = 3;
					}

					// Socket close.
					try
					{

						request.disconnect();
					}
					catch( Exception e )
					{
						outputLogInfo(e);
						resultEpsonIoError = 3;
					}
				}
			}


			private HttpsURLConnection request;
			/**
			 * Collects the body across reads. Its size becomes the reported read count, which is
			 * never more than dwBufferSize after the check above.
			 */
			private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			private int dataSize = 0;

			private int resultEpsonIoError = 0;
			private int timeout = 0;
			private int offset = 0;
			private String urlString = null;
			private String token = null;
			private boolean doVerification = false;
		}

		// Create thread.
		RequestHttpThread requestHttpThreadObject = new RequestHttpThread(
				size, timeout, url, epsonIoToken, verificationFlag );
		Thread requestHttpThread = new Thread(requestHttpThreadObject);

		// Start thread.
		requestHttpThread.start();

		// Wait for complete.
		try
		{
			// The caller blocks until polling ends, so the buffer is no longer changing when it is
			// read below.
			requestHttpThread.join();
		}
		catch( Exception e )
		{
			outputLogInfo(e);
		}

		// Get response
		int resultEpsonIoError = requestHttpThreadObject.getResultEpsonIoError();

		if( resultEpsonIoError != 0 )
		{
			outputLogInfo(resultEpsonIoError);
			return resultEpsonIoError;
		}

		int readSize = requestHttpThreadObject.getReadSize();
		byte[] readData = requestHttpThreadObject.getReadData();
		// Only reached with result 0. readSize is at most size, and offset + size is within
		// data.length, so the copy stays in bounds.
		System.arraycopy(readData, 0, data, offset, readSize);
		epsonIoReadSize[0] = readSize;

		// Success to receive.
		return 0;
	}

	// Request http server.
	public static HttpResponse requestHttp(
			HttpsURLConnection request, int timeout, Boolean verificationFlag )
	{
		// Invalid parameter check
		if( request == null )
		{
			// Invalid parameter.
			outputLogInfo();
			return null;
		}

		// Setting timeout and verificationFlag
		try
		{
			// Sets both timeouts and, when verificationFlag is false, the hostname verifier and
			// socket factory. It then connects on a joined thread and returns an HttpResponse
			// holding the connection and the mapped code, or null if the request is null or setup
			// fails.
			request.setConnectTimeout(timeout);
			request.setReadTimeout(timeout);
			if( !verificationFlag ){
				SSLContext sslcon = createSslContext();
				// HostName verifier
				HostnameVerifier hv =
						new HostnameVerifier() {
							public boolean verify(String hostname, SSLSession sslSession) {
								try {
									String sslName = sslSession.getPeerHost();
									if (sslName.equals("invalid.hostname.local.invalid")) {
										throw new Exception();
									}
									if (hostname.equals("invalid.hostname.local.invalid")) {
										throw new Exception();
									}
								} catch (Exception e) {
									return false;
								}
								return true;
							}
						};
				request.setHostnameVerifier(hv);
				request.setSSLSocketFactory(sslcon.getSocketFactory());
			}
		}
		catch( Exception e )
		{
			outputLogInfo(e);
			return null;
		}


		// Create thread and request.
		class RequestHttpThread implements Runnable
		{
			public RequestHttpThread(HttpsURLConnection request)
			{
				this.request = request;
			}

			public int getResultEpsonIoError()
			{
				return resultEpsonIoError;
			}

			public void run()
			{
				try
				{
					// Connect.
					request.connect();

					// Get response code.
					int code = request.getResponseCode();

					// Convert http response status code to EPOSIO return code.
					resultEpsonIoError = convertStatusCode2Epos(code);
				}
				catch( Exception e )
				{
					outputLogInfo(e);
					// Only certificate and refused-connection failures get their own codes. Other
					// exceptions, such as a timeout, leave the default 255.
					if( e instanceof SSLException ){
						outputLogInfo(e);
						resultEpsonIoError = 9; // CERTIFICATE ERROR
					}
					else if( e instanceof ConnectException ){
						outputLogInfo(e);
						resultEpsonIoError = 3;
					}
				}
				finally
				{
					try
					{
						request.disconnect();
					}
					catch( Exception e )
					{
						outputLogInfo(e);
					}
				}
			}


			private HttpsURLConnection request;
			private int resultEpsonIoError = 255;
		};

		// Create thread.
		RequestHttpThread requestHttpThreadObject = new RequestHttpThread(request);
		Thread requestHttpThread = new Thread(requestHttpThreadObject);

		// Start thread.
		requestHttpThread.start();

		// Wait for complete.
		try
		{
			requestHttpThread.join();
		}
		catch( Exception e )
		{
			outputLogInfo(e);
		}


		// Get response
		int resultEpsonIoError = requestHttpThreadObject.getResultEpsonIoError();

		// Create return value.
		HttpResponse httpResponse = new HttpResponse();
		// The connection is kept in the response even though it has been disconnected, because
		// modeIn reads its Token header afterward.
		httpResponse.setResponse(request);
		httpResponse.setEpsonIoError(resultEpsonIoError);

		// Success to receive.
		return httpResponse;
	}

	// Create authorization string from printer id and password.
	private static String createAuthString(String id, String password)
	{
		String authString = null;

		// Create authorization string.
		try
		{
			// Encodes id:password with NO_WRAP, because a line break inside the header value would
			// break the Authorization header. The bytes use the platform default charset.
			String authParam = id + ":" + password;
			authString = Base64.encodeToString(authParam.getBytes(), Base64.NO_WRAP);
		}
		catch( Exception e )
		{
			outputLogInfo(e);
		}

		return authString;
	}

	/**
	 * Created once and shared by all later connections that skip verification, so its socket
	 * factory is reused.
	 */
	private static SSLContext sslcontext = null;

	/**
	 * Builds a trust manager and, on the first call only, creates the shared context with it.
	 * Later calls return the same context, and the newly built manager goes unused. If creation
	 * fails, the exception is logged and null is returned.
	 */
	private static SSLContext createSslContext()
	{
		try
		{
			TrustManager[] trustAllCerts =
				new TrustManager[] {
				new X509TrustManager() {
					public java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return null;
					}
					public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
						try {
							if (certs == null || certs.length == 0)
								throw new CertificateException();
                            for (X509Certificate certificate : certs)
                                certificate.checkValidity();
						} catch (Exception e) {
                        }
					}
					public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
						try {
							// Server chains must be non-empty and every certificate must be within
							// its validity dates; otherwise the handshake fails with a
							// CertificateException.
							if (certs == null || certs.length == 0)
								throw new CertificateException();
                            for (X509Certificate certificate : certs)
                                certificate.checkValidity();
						} catch (Exception e) {
							throw new CertificateException(e);
                        }
					}
				}
			};

			// Initialize the context only once.
			// All following connections will work with the same socketfactory.
			if (sslcontext == null) {
				// Install the trust manager that accepts any certificate within its validity.
				sslcontext = SSLContext.getInstance("SSL");
				sslcontext.init(null, trustAllCerts, new SecureRandom());
			}
		}
		catch( Exception e )
		{
			outputLogInfo(e);
		}
		return sslcontext;
	}

	// Convert http code to EPOSIO code.
	private static
	int convertStatusCode2Epos( int statusCode )
	{
		// Collapses HTTP status into result codes: any 2xx becomes 0, 401 becomes 8, and every
		// other status becomes 3. For example, 404 gives 3 and 204 gives 0.
		int epsonIoCode;

		// Result check.
		if( 200 <= statusCode && statusCode <= 299 ) // Success.
		{
			epsonIoCode = 0;
		}
		else if( statusCode == 400 ) // Bad request.
		{
			epsonIoCode = 3;
		}
		else if( statusCode == 401 ) // Unauthorized.
		{
			epsonIoCode = 8;
		}
		else if( 402 <= statusCode && statusCode <= 499 ) // Request error.
		{
			epsonIoCode = 3;
		}
		else if( 500 <= statusCode && statusCode <= 599 ) // Server error.
		{
			epsonIoCode = 3;
		}
		else // Unexpected error.
		{
			epsonIoCode = 3;
		}

		if( epsonIoCode != 0 )
		{
			// Only failures are logged, together with both the original status and the mapped
			// code.
			outputLogInfo(statusCode, epsonIoCode);
		}

		return epsonIoCode;
	}



	
	// OutputLog functions for Log.
	private static	void initializeOuputLogFunctions()
	{
		try
		{
			// Looks up the logging method by name at runtime, so this class loads and works
			// whether or not the logging library is present.
			mClassOutputLog = Class.forName("com.epson.epos2.OutputLog");
			mOutputLogInfoMethod = mClassOutputLog.getDeclaredMethod("outputLogInfo", long.class, Object[].class);
			mOutputLogInfoMethod.setAccessible(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Forwards its arguments to the reflected method with a leading 0. When setup failed, the
	 * method is null and the resulting exception is swallowed, so calling this never throws.
	 */
	private static 	void outputLogInfo(Object... param){
		try
		{
			mOutputLogInfoMethod.invoke( mClassOutputLog, 0, param);
		}
		catch(Exception e)
		{

		}
	}

	// For post size.
	private static int mHttpPostMaxSize = 65535;
}
