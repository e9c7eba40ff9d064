package com.norbevia.viewer;

import com.norbevia.pogo.impl.StandaloneDispatcher;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * The viewer as the start joins it, for the tests: one stand-in dispatcher on a free local port for the
 * whole test run, and a browser-like client that keeps its cookies.
 */
public final class ViewerServer
{
	public static final String SALES = "/content/folder[@name='Samples']/report[@name='Sales']";
	public static final String SALES_BY_REGION = "/content/folder[@name='Samples']/report[@name='Sales by Region']";
	public static final String REVENUE_BY_PRODUCT_LINE = "/content/folder[@name='Samples']/report[@name='Revenue by Product Line']";

	private static StandaloneDispatcher s_dispatcher;

	private final HttpClient m_client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public static synchronized String dispatchURL()
	{
		if (s_dispatcher == null)
		{
			try (ServerSocket socket = new ServerSocket(0))
			{
				System.setProperty("port", Integer.toString(socket.getLocalPort()));
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
			try
			{
				s_dispatcher = new StandaloneDispatcher();
				s_dispatcher.start();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		}
		return "http://localhost:" + s_dispatcher.getPort() + "/p2pd/servlet/dispatch";
	}

	/** Sends the form fields (name, value, name, value, ...) as a browser's form post; b_action defaults to the viewer. */
	public HttpResponse<String> post(String... fields)
	{
		return postWithHeaders(new String[0], fields);
	}

	/** As post, with the request headers given (name, value, ...). */
	public HttpResponse<String> postWithHeaders(String[] headers, String... fields)
	{
		StringBuilder body = new StringBuilder();
		boolean hasAction = false;
		for (int i = 0; i + 1 < fields.length; i += 2)
		{
			hasAction |= "b_action".equals(fields[i]);
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		if (!hasAction)
			body.insert(0, "b_action=norbeviaViewer" + (body.length() > 0 ? "&" : ""));
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(dispatchURL())).header("Content-Type", "application/x-www-form-urlencoded");
		for (int i = 0; i + 1 < headers.length; i += 2)
			request.header(headers[i], headers[i + 1]);
		return send(request.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
	}

	public HttpResponse<String> send(HttpRequest request)
	{
		try
		{
			return m_client.send(request, HttpResponse.BodyHandlers.ofString());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
