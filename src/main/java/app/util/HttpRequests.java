package app.util;

import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.LocalStates;

import com.google.common.net.UrlEscapers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Utility class providing simple HTTP request helpers.
 */
public class HttpRequests {

	/**
	 * Simple wrapper to provide a HTTP get
	 *
	 * @param url                 The URl to request
	 * @param headerAuthorization The value for the Authorization header
	 * @param headerContentType   The value for the Content-Type header
	 * @param headerUserAgent     Not used
	 * @param stateMap            Optional map receiving the result code, result and error states
	 * @return Depending on if the call was successful or not, the body as String or "Error"
	 */
	public static String httpGet(String url, String headerAuthorization, String headerContentType, String headerUserAgent, StringMap stateMap) {
		// The returned value runs three ways: the body on 200 or 201, "Error" on any other status,
		// and "" when an exception is thrown before a response is handled. Callers have to tell ""
		// apart from an empty 200 body through the stateMap error entry, because the return value
		// alone cannot show the difference.
		try {
			HttpURLConnection con;
			URL urln = new URL(url);
			con = (HttpURLConnection) urln.openConnection();
			con.setRequestMethod("GET");

			if (headerAuthorization != null && !headerAuthorization.isEmpty()) {
				con.setRequestProperty("Authorization", headerAuthorization);
			}

			if (headerContentType != null && !headerContentType.isEmpty()) {
				con.setRequestProperty("Content-Type", headerContentType);
			}

			// User-Agent is always set here, after the optional headers, so it cannot be replaced
			// by a caller.
			con.setRequestProperty("User-Agent", "TouchPortal");

			// getResponseCode sends the request and waits for the status. Every setRequestProperty
			// call has to come before it.
			int status = con.getResponseCode();

			if (stateMap != null) {
				stateMap.put(LocalStates.httpGetResultCode.id, "" + status);
			}

			// Only 200 and 201 count as success. Other 2xx codes such as 204 take the error branch
			// and return "Error".
			if (status == HttpURLConnection.HTTP_CREATED
					|| status == HttpURLConnection.HTTP_OK) {
				String result = ReaderUtils.readAll(new BufferedReader(
						new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)));
				if (stateMap != null) {
					stateMap.put(LocalStates.httpGetResult.id, result);
				}
				return result;
			} else {
				// getErrorStream can be null when the server sent no error body. Without this
				// check, reading it would throw, and the catch-all below would record "General
				// Error" in place of the real status outcome.
				if (con.getErrorStream() != null) {
					String response = ReaderUtils.readAll(new BufferedReader(
							new InputStreamReader(con.getErrorStream(),
									StandardCharsets.UTF_8)));
					if (stateMap != null) {
						stateMap.put(LocalStates.httpGetError.id, response);
					}
					return "Error";
				}
				if (stateMap != null) {
					stateMap.put(LocalStates.httpGetError.id, "No Error returned");
				}
				return "Error";
			}

		} catch (ProtocolException ex) {
			Logger.getInstance().logError("HTTP Request", "Error GET request, protocol exception: " + ex.getLocalizedMessage());
			if (stateMap != null) {
				stateMap.put(LocalStates.httpGetError.id, "Bad Protocol");
			}
		} catch (MalformedURLException ex) {
			Logger.getInstance().logError("HTTP Request", "Error GET request, malformed URL: " + ex.getLocalizedMessage());
			if (stateMap != null) {
				stateMap.put(LocalStates.httpGetError.id, "Malformed Url");
			}
		} catch (IOException ex) {
			Logger.getInstance().logError("HTTP Request", "Error GET request, IO: " + ex.getLocalizedMessage());
			if (stateMap != null) {
				stateMap.put(LocalStates.httpGetError.id, "Communication Error");
			}
		} catch (Exception ex) {
			Logger.getInstance().logError("HTTP Request", "Error GET request: " + ex.getLocalizedMessage());
			if (stateMap != null) {
				stateMap.put(LocalStates.httpGetError.id, "General Error");
			}
		}

		return "";
	}


	/**
	 * Simple wrapper to provide a HTTP get with no headers
	 *
	 * @param url The URl to request
	 * @return Depending on if the call was successful or not, the body as String or "Error"
	 */
	public static String httpGetSimple(String url) {
		// Empty strings skip the optional headers, and a null stateMap means no states are
		// recorded.
		return httpGet(url, "", "", "", null);
	}


	/**
	 * Simple wrapper to provide a HTTP Post with no headers
	 *
	 * @param url      The url of the target system
	 * @param postdata The postdata to be written
	 * @return The Response
	 */
	public static String httpPostSimple(String url, String postdata) {
		// Empty header names pass the null and empty checks in httpPost and also let the
		// User-Agent default apply, because "" never equals "user-agent".
		return httpPost(url, "", "", postdata, "", "", "", "", "", "", null);
	}


	/**
	 * Simple wrapper to provide a Http PUT with no header stuff
	 *
	 * @param url      The URL to request
	 * @param postdata The post data
	 * @return The response
	 */
	public static String httpPutSimple(String url, String postdata) {
		return httpPut(url, "", "", postdata, "", "", "", "", "", "", null);
	}

	/**
	 * Simple wrapper to provide a plain HTTP get with only the user agent header
	 *
	 * @param url The URl to request
	 * @return The body as String on HTTP 200, "Error" on another status, "" on failure
	 */
	public static String httpGetPlain(String url) {
		// Unlike httpGet, only 200 is treated as success here, and every exception is swallowed
		// silently, giving "".
		try {
			HttpURLConnection con;
			URL urln = new URL(url);
			con = (HttpURLConnection) urln.openConnection();
			con.setRequestMethod("GET");

			con.setRequestProperty("User-Agent", "TouchPortal");

			int status = con.getResponseCode();
			Logger.getInstance().logInfo("HTTP Request", "GET Response Code :  " + status);
			Logger.getInstance().logInfo("HTTP Request", "GET Response Message : " + con.getResponseMessage());

			if (status == HttpURLConnection.HTTP_OK) {

				BufferedReader in = new BufferedReader(
						new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8));
				String inputLine;
				StringBuffer content = new StringBuffer();
				// Separators are added only while in.ready() reports buffered data. A body that
				// arrives over several network reads can therefore lose line breaks, and the
				// trailing newline is always dropped.
				while ((inputLine = in.readLine()) != null) {

					content.append(inputLine);
					if (in.ready()) {
						content.append(System.lineSeparator());
					}
				}
				in.close();
				return content.toString();

			} else {
				// The error stream is read without a null check. When it is absent, the failure
				// falls through to a catch and the method returns "" rather than "Error".
				String response = ReaderUtils.readAll(new BufferedReader(
						new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8)));
				Logger.getInstance().logError("HTTP Request", "GET request failed: " + response);
				return "Error";
			}
		} catch (ProtocolException ex) {

		} catch (MalformedURLException ex) {

		} catch (IOException ex) {

		} catch (Exception ex) {

		}

		return "";
	}


	/**
	 * Simple wrapper to provide a Http POST
	 *
	 * @param url                 The URL to the server
	 * @param headerAuthorization The value for the Authorization header
	 * @param headerContentType   The value for the Content-Type header
	 * @param postData            The data to be sent
	 * @param headerLine1         Name of the first extra header
	 * @param headerLineAuth1     Value of the first extra header
	 * @param headerLine2         Name of the second extra header
	 * @param headerLineAuth2     Value of the second extra header
	 * @param headerLine3         Name of the third extra header
	 * @param headerLineAuth3     Value of the third extra header
	 * @param stateMap            Optional map receiving the result code, result and error states
	 * @return The response as String
	 */
	public static String httpPost(String url,
								  String headerAuthorization,
								  String headerContentType,
								  String postData,
								  String headerLine1,
								  String headerLineAuth1,
								  String headerLine2,
								  String headerLineAuth2,
								  String headerLine3,
								  String headerLineAuth3,
								  StringMap stateMap) {
		// Status failures return "Error 001". Exceptions return "Error 002" for a malformed URL,
		// "003" for a protocol problem, "004" for other IO errors and "005" for anything else.
		try {
			HttpURLConnection con;
			URL urln = new URL(url);
			con = (HttpURLConnection) urln.openConnection();
			con.setRequestMethod("POST");

			if (headerAuthorization != null && !headerAuthorization.isEmpty()) {
				con.setRequestProperty("Authorization", headerAuthorization);
			}

			if (headerContentType != null && !headerContentType.isEmpty()) {
				con.setRequestProperty("Content-Type", headerContentType);
			}

			if (headerLine1 != null && !headerLine1.isEmpty() && headerLineAuth1 != null && !headerLineAuth1.isEmpty()) {
				con.setRequestProperty(headerLine1, headerLineAuth1);
			}

			if (headerLine2 != null && !headerLine2.isEmpty() && headerLineAuth2 != null && !headerLineAuth2.isEmpty()) {
				con.setRequestProperty(headerLine2, headerLineAuth2);
			}

			if (headerLine3 != null && !headerLine3.isEmpty() && headerLineAuth3 != null && !headerLineAuth3.isEmpty()) {
				con.setRequestProperty(headerLine3, headerLineAuth3);
			}

			// All three extra header names must be non-null at this point even when they are
			// unused. A null name throws a NullPointerException, which is caught as "Error 005",
			// so callers pass "" for unused headers.
			if (!headerLine1.equalsIgnoreCase("user-agent") && !headerLine2.equalsIgnoreCase("user-agent") && !headerLine3.equalsIgnoreCase("user-agent")) {
				con.setRequestProperty("User-Agent", "TouchPortal");
			}

			// setDoOutput must be set before getOutputStream is called. Writing the body commits
			// the request headers, so no header can be added after this point.
			con.setDoOutput(true);
			OutputStream os = con.getOutputStream();
			// postData must not be null. An empty string sends a body of zero length.
			os.write(postData.getBytes(StandardCharsets.UTF_8));
			os.flush();
			os.close();

			int status = con.getResponseCode();

			if (stateMap != null) {
				stateMap.put(LocalStates.httpPostResultCode.id, "" + status);
			}

			Logger.getInstance().logInfo("HTTP Request", "POST Response Code :  " + status);

			if (status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_OK) {

				String response = ReaderUtils.readAll(new BufferedReader(
						new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)));
				if (stateMap != null) {
					stateMap.put(LocalStates.httpPostResult.id, response);
				}
				// Responses containing "mainUpdate" are kept out of the info log, but they are
				// still stored and returned.
				if (!response.contains("\"mainUpdate\":")) {
					Logger.getInstance().logInfo("HTTP Request", response);
				}
				return response;

			} else {
				if (con.getErrorStream() != null) {
					BufferedReader in = new BufferedReader(
							new InputStreamReader(con.getErrorStream(), StandardCharsets.UTF_8));
					String inputLine;
					StringBuilder content = new StringBuilder();
					while ((inputLine = in.readLine()) != null) {
						// Every error line, including the last one, gets "\n" appended. The state
						// value therefore always ends with a newline when any line was read.
						content.append(inputLine + "\n");
					}
					in.close();

					if (stateMap != null) {
						stateMap.put(LocalStates.httpPostError.id, content.toString());
					}

					Logger.getInstance().logError("HTTP Request", content.toString());
				} else {
					if (stateMap != null) {
						stateMap.put(LocalStates.httpPostError.id, "No Error returned");
					}
				}
				Logger.getInstance().logError("HTTP Request", "POST Failed...");
				return "Error 001";

			}
		} catch (MalformedURLException ex) {
			if (stateMap != null) {
				stateMap.put(LocalStates.httpPostError.id, "Malformed Url");
			}
			Logger.getInstance().logError("HTTP Request", "Error POST request, malformed URL: " + ex.getLocalizedMessage());
			ex.printStackTrace();
			return "Error 002";
		} catch (ProtocolException ex) {
			if (stateMap != null) {
				stateMap.put(LocalStates.httpPostError.id, "Bad Protocol");
			}
			Logger.getInstance().logError("HTTP Request", "Error POST request, protocol exception: " + ex.getLocalizedMessage());
			ex.printStackTrace();
			return "Error 003";
		} catch (IOException ex) {
			if (stateMap != null) {
				stateMap.put(LocalStates.httpPostError.id, "Communication Error");
			}
			Logger.getInstance().logError("HTTP Request", "Error POST request: " + ex.getLocalizedMessage());
			ex.printStackTrace();
			return "Error 004";
		} catch (Exception ex) {
			Logger.getInstance().logError("HTTP Request", "Error POST request: " + ex.getLocalizedMessage());
			if (stateMap != null) {
				stateMap.put(LocalStates.httpPostError.id, "General Error");
			}
			return "Error 005";
		}
	}


	/**
	 * Simple wrapper to provide a Http PUT
	 *
	 * @param url                 The URL to the server
	 * @param headerAuthorization The value for the Authorization header
	 * @param headerContentType   The value for the Content-Type header
	 * @param postData            The data to be sent
	 * @param headerLine1         Name of the first extra header
	 * @param headerLineAuth1     Value of the first extra header
	 * @param headerLine2         Name of the second extra header
	 * @param headerLineAuth2     Value of the second extra header
	 * @param headerLine3         Name of the third extra header
	 * @param headerLineAuth3     Value of the third extra header
	 * @param stateMap            Optional map receiving the result code, result and error states
	 * @return The response as String
	 */
	public static String httpPut(String url, String headerAuthorization, String headerContentType, String postData, String headerLine1, String headerLineAuth1, String headerLine2, String headerLineAuth2, String headerLine3,
								 String headerLineAuth3, StringMap stateMap) {
		try {
			HttpURLConnection con;
			URL urln = new URL(url);
			// PUT follows the same header and User-Agent rules as httpPost, but it uses the
			// httpGet return convention: the body on 200 or 201, "Error" on another status, and ""
			// on an exception.
			con = (HttpURLConnection) urln.openConnection();
			con.setRequestMethod("PUT");

			if (headerAuthorization != null && !headerAuthorization.isEmpty()) {
				con.setRequestProperty("Authorization", headerAuthorization);
			}

			if (headerContentType != null && !headerContentType.isEmpty()) {
				con.setRequestProperty("Content-Type", headerContentType);
			}

			if (headerLine1 != null && !headerLine1.isEmpty() && headerLineAuth1 != null && !headerLineAuth1.isEmpty()) {
				con.setRequestProperty(headerLine1, headerLineAuth1);
			}

			if (headerLine2 != null && !headerLine2.isEmpty() && headerLineAuth2 != null && !headerLineAuth2.isEmpty()) {
				con.setRequestProperty(headerLine2, headerLineAuth2);
			}

			if (headerLine3 != null && !headerLine3.isEmpty() && headerLineAuth3 != null && !headerLineAuth3.isEmpty()) {
				con.setRequestProperty(headerLine3, headerLineAuth3);
			}

			if (!headerLine1.equalsIgnoreCase("user-agent") && !headerLine2.equalsIgnoreCase("user-agent") && !headerLine3.equalsIgnoreCase("user-agent")) {
				con.setRequestProperty("User-Agent", "TouchPortal");
			}

			con.setDoOutput(true);

			OutputStream os = con.getOutputStream();
			os.write(postData.getBytes(StandardCharsets.UTF_8));
			os.flush();
			os.close();

			int status = con.getResponseCode();

			if (stateMap != null) {
				stateMap.put(LocalStates.httpPutResultCode.id, "" + status);
			}

			Logger.getInstance().logInfo("HTTP Request", "PUT Response Code :  " + status);
			// getResponseMessage is called after getResponseCode, so it reuses the response that
			// has already been received.
			Logger.getInstance().logInfo("HTTP Request", "PUT Response Message : " + con.getResponseMessage());

			if (status == HttpURLConnection.HTTP_CREATED
					|| status == HttpURLConnection.HTTP_OK) {
				String result = ReaderUtils.readAll(new BufferedReader(
						new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8)));
				if (stateMap != null) {
					stateMap.put(LocalStates.httpPutResult.id, result);
				}
				Logger.getInstance().logInfo("HTTP Request", "JSON String Result PUT " + result);
				return result;
			} else {
				// Unlike GET and POST, a missing error body leaves httpPutError unchanged.
				if (con.getErrorStream() != null) {
					String response = ReaderUtils.readAll(new BufferedReader(
							new InputStreamReader(con.getErrorStream(),
									StandardCharsets.UTF_8)));
					if (stateMap != null) {
						stateMap.put(LocalStates.httpPutError.id, response);
					}
					Logger.getInstance().logError("HTTP Request", "PUT request failed: " + response);
				}
				return "Error";
			}

		} catch (ProtocolException ex) {
			Logger.getInstance().logError("HTTP Request", "Error PUT request, protocol exception: " + ex.getLocalizedMessage());
			if (stateMap != null) {
				stateMap.put(LocalStates.httpPutError.id, "Bad Protocol");
			}
		} catch (MalformedURLException ex) {
			Logger.getInstance().logError("HTTP Request", "Error PUT request, malformed URL: " + ex.getLocalizedMessage());
			if (stateMap != null) {
				stateMap.put(LocalStates.httpPutError.id, "Malformed Url");
			}
		} catch (IOException ex) {
			Logger.getInstance().logError("HTTP Request", "Error PUT request, IO: " + ex.getLocalizedMessage());
			if (stateMap != null) {
				stateMap.put(LocalStates.httpPutError.id, "Communication Error");
			}
		} catch (Exception ex) {
			Logger.getInstance().logError("HTTP Request", "Error PUT request: " + ex.getLocalizedMessage());
			if (stateMap != null) {
				stateMap.put(LocalStates.httpPutError.id, "General Error");
			}
		}
		return "";
	}


	/**
	 * Simple wrapper to provide a Http DELETE
	 *
	 * @param url                 The URL to the server
	 * @param headerAuthorization The value for the Authorization header
	 * @param headerContentType   The value for the Content-Type header
	 * @param postData            The optional body to be sent
	 * @param headerLine1         Name of the first extra header
	 * @param headerLineAuth1     Value of the first extra header
	 * @param headerLine2         Name of the second extra header
	 * @param headerLineAuth2     Value of the second extra header
	 * @param headerLine3         Name of the third extra header
	 * @param headerLineAuth3     Value of the third extra header
	 * @param stateMap            Not used
	 * @return The response as String
	 */
	public static String httpDelete(String url, String headerAuthorization, String headerContentType, String postData, String headerLine1, String headerLineAuth1, String headerLine2, String headerLineAuth2, String headerLine3,
									String headerLineAuth3, StringMap stateMap) {
		try {
			// The fragment escaper percent-encodes characters such as spaces so that new URI can
			// parse the string. For example, "a b" becomes "a%20b". A URL that is already encoded
			// has its '%' escaped again.
			String escapedUrl = UrlEscapers.urlFragmentEscaper().escape(url);

			// A new HttpClient is created on each call. The method returns the body for any status
			// code, so callers cannot tell an HTTP error from a success, and stateMap is never
			// written.
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
					.uri(new URI(escapedUrl))
					.method("DELETE", postData != null && !postData.isBlank() ? HttpRequest.BodyPublishers.ofString(postData) : HttpRequest.BodyPublishers.noBody());

			if (headerAuthorization != null && !headerAuthorization.isEmpty()) {
				requestBuilder.header("Authorization", headerAuthorization);
			}

			if (headerContentType != null && !headerContentType.isEmpty()) {
				requestBuilder.header("Content-Type", headerContentType);
			}

			if (headerLine1 != null && !headerLine1.isEmpty() && headerLineAuth1 != null && !headerLineAuth1.isEmpty()) {
				requestBuilder.header(headerLine1, headerLineAuth1);
			}

			if (headerLine2 != null && !headerLine2.isEmpty() && headerLineAuth2 != null && !headerLineAuth2.isEmpty()) {
				requestBuilder.header(headerLine2, headerLineAuth2);
			}

			if (headerLine3 != null && !headerLine3.isEmpty() && headerLineAuth3 != null && !headerLineAuth3.isEmpty()) {
				requestBuilder.header(headerLine3, headerLineAuth3);
			}

			// As in httpPost, a null header name throws here. It is logged as "generic" and "" is
			// returned.
			if (!headerLine1.equalsIgnoreCase("user-agent") && !headerLine2.equalsIgnoreCase("user-agent") && !headerLine3.equalsIgnoreCase("user-agent")) {
				requestBuilder.header("User-Agent", "TouchPortal");
			}

			HttpResponse<String> response = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString());

			return response.body();
		} catch (IOException e) {
			// The log tag for this HTTP helper reads "Twitch" for every caller.
			Logger.getInstance().logError("Twitch", "Http DELETE failed (io): " + e.getMessage());
		} catch (InterruptedException e) {
			// After InterruptedException the thread's interrupt flag stays cleared, because the
			// exception is only logged.
			Logger.getInstance().logError("Twitch", "Http DELETE failed (ie): " + e.getMessage());
			e.printStackTrace();
		} catch (URISyntaxException e) {
			Logger.getInstance().logError("Twitch", "Http DELETE failed (use): " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Logger.getInstance().logError("Twitch", "Http DELETE failed (generic): " + e.getMessage());
			e.printStackTrace();
		}
		return "";
	}


	/**
	 * Simple wrapper to provide a Http PATCH
	 *
	 * @param url                 The URL to the server
	 * @param headerAuthorization The value for the Authorization header
	 * @param headerContentType   The value for the Content-Type header
	 * @param postData            The optional body to be sent
	 * @param headerLine1         Name of the first extra header
	 * @param headerLineAuth1     Value of the first extra header
	 * @param headerLine2         Name of the second extra header
	 * @param headerLineAuth2     Value of the second extra header
	 * @param headerLine3         Name of the third extra header
	 * @param headerLineAuth3     Value of the third extra header
	 * @param stateMap            Not used
	 * @return The response as String
	 */
	public static String httpPatch(String url, String headerAuthorization, String headerContentType, String postData, String headerLine1, String headerLineAuth1, String headerLine2, String headerLineAuth2, String headerLine3,
								   String headerLineAuth3, StringMap stateMap) {
		try {
			// PATCH follows exactly the same escaping, body and header rules as httpDelete.
			String escapedUrl = UrlEscapers.urlFragmentEscaper().escape(url);

			HttpClient client = HttpClient.newHttpClient();
			HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
					.uri(new URI(escapedUrl))
					.method("PATCH", postData != null && !postData.isBlank() ? HttpRequest.BodyPublishers.ofString(postData) : HttpRequest.BodyPublishers.noBody());

			if (headerAuthorization != null && !headerAuthorization.isEmpty()) {
				requestBuilder.header("Authorization", headerAuthorization);
			}

			if (headerContentType != null && !headerContentType.isEmpty()) {
				requestBuilder.header("Content-Type", headerContentType);
			}

			if (headerLine1 != null && !headerLine1.isEmpty() && headerLineAuth1 != null && !headerLineAuth1.isEmpty()) {
				requestBuilder.header(headerLine1, headerLineAuth1);
			}

			if (headerLine2 != null && !headerLine2.isEmpty() && headerLineAuth2 != null && !headerLineAuth2.isEmpty()) {
				requestBuilder.header(headerLine2, headerLineAuth2);
			}

			if (headerLine3 != null && !headerLine3.isEmpty() && headerLineAuth3 != null && !headerLineAuth3.isEmpty()) {
				requestBuilder.header(headerLine3, headerLineAuth3);
			}

			if (!headerLine1.equalsIgnoreCase("user-agent") && !headerLine2.equalsIgnoreCase("user-agent") && !headerLine3.equalsIgnoreCase("user-agent")) {
				requestBuilder.header("User-Agent", "TouchPortal");
			}

			HttpResponse<String> response = client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString());

			// The response body is returned without any check of the status code.
			return response.body();
		} catch (IOException e) {
			Logger.getInstance().logError("Twitch", "Http PATCH failed (io): " + e.getMessage());
		} catch (InterruptedException e) {
			Logger.getInstance().logError("Twitch", "Http PATCH failed (ie): " + e.getMessage());
			e.printStackTrace();
		} catch (URISyntaxException e) {
			Logger.getInstance().logError("Twitch", "Http PATCH failed (use): " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Logger.getInstance().logError("Twitch", "Http PATCH failed (generic): " + e.getMessage());
			e.printStackTrace();
		}
		return "";
	}
}
