package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class RunJobTest
{
	private final ViewerServer browser = new ViewerServer();

	@Test
	void runShowsTheReportsRendering()
	{
		HttpResponse<String> response = browser.post("ui.action", "run", "ui.object", ViewerServer.SALES);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("<title>Sales - Report Viewer</title>"), response.body());
		assertTrue(response.body().contains(">Revenue</td>"));
	}
}
