package com.norbevia.rap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.viewer.ViewerServer;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.DocumentHelper;

/**
 * The report action processor as the viewer joins it, for the RAP tests: modifyReport requests with a spec of
 * src/test/resources/rap and a reportActions XML, sent through the shared test dispatcher.
 */
final class Rap
{
	static final String LIST = spec("list");
	static final String CROSSTAB = spec("crosstab");
	static final String DIMENSIONAL = spec("dimensional");

	private Rap()
	{
	}

	static String spec(String name)
	{
		try (InputStream in = Rap.class.getResourceAsStream("/rap/" + name + ".xml"))
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Posts modifyReport with the spec and the actions (and more fields), as a browser does. */
	static HttpResponse<String> post(String action, String spec, String actions, String... fields)
	{
		List<String> all = new ArrayList<String>(Arrays.asList("ui.action", action, "ui.spec", spec, "cv.actionContext", actions));
		all.addAll(Arrays.asList(fields));
		return new ViewerServer().post(all.toArray(new String[0]));
	}

	/** Applies the actions with run="false" and gives back the changed spec the viewer answers. */
	static String modify(String spec, String actions)
	{
		HttpResponse<String> response = post("modifyReport", spec, "<reportActions run=\"false\">" + actions + "</reportActions>",
			"cv.responseFormat", "xml");
		assertEquals(200, response.statusCode(), response.body());
		try
		{
			return DocumentHelper.parseText(response.body()).getRootElement().getText();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(response.body(), e);
		}
	}

	/** Applies the actions with run="false" and gives back the report information JSON. */
	static String info(String spec, String actions)
	{
		HttpResponse<String> response = post("modifyReport", spec, "<reportActions run=\"false\">" + actions + "</reportActions>",
			"cv.responseFormat", "json");
		assertEquals(200, response.statusCode(), response.body());
		return response.body();
	}

	/** A reportAction element: name, container id and the inner XML. */
	static String action(String name, String id, String inner)
	{
		return "<reportAction name=\"" + name + "\">" + (id == null ? "" : "<id>" + id + "</id>") + inner + "</reportAction>";
	}

	/** A selection of cells, each given as its field elements (e.g. "<name>Revenue</name>"). */
	static String selection(String... cells)
	{
		StringBuilder selection = new StringBuilder("<selection>");
		for (String cell : cells)
			selection.append("<selectedCell>").append(cell).append("</selectedCell>");
		return selection.append("</selection>").toString();
	}
}
