/*
 * Drives the annotation requests (create, update, delete and getAnnotationInfo) through
 * ViewerServer posts against a saved HTML output. Before each test, savedReport adds a fresh
 * report with one version and two outputs to the shared ContentStore, so tests don't see each
 * other's annotations. Annotations are stored beside the outputs under the report version, which
 * is where annotationPath points. getAnnotationInfo reads them back as text for the assertions.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.pogo.impl.service.ContentStore;
import com.norbevia.pogo.impl.service.ContentStore.CMObject;

import java.net.http.HttpResponse;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AnnotationJobTest
{
	/**
	 * Numbers each created report, so every call to savedReport gives a new name in the store
	 * shared by all tests, including CommentJobTest.
	 */
	private static final AtomicInteger s_count = new AtomicInteger();

	private final ViewerServer browser = new ViewerServer();
	/**
	 * Search path of the HTML output of the report made for the current test.
	 */
	private String m_output;

	/**
	 * A report of its own under Samples, with one saved version (annotations allowed) that holds an HTML and a CSV
	 * output; answers the report.
	 */
	static CMObject savedReport(String name) throws Exception
	{
		ContentStore store = ContentStore.getInstance();
		// The running count makes the name unique, for example "Annotated 3".
		CMObject report = store.create(store.find("/content/folder[@name='Samples']"), "report", name + " " + s_count.incrementAndGet());
		CMObject version = store.create(report, "reportVersion", "2024-07-01T08:00:00.000Z");
		// The version allows annotations, which getAnnotationInfo later reports as
		// allowAnnotations true.
		version.setText("allowAnnotations", "booleanProp", "true");
		for (String format : new String[] { "HTML", "CSV" })
		{
			CMObject output = store.create(version, "output", format + " (en-us)");
			output.setText("format", "stringProp", format);
			output.setText("locale", "stringProp", "en-us");
			// The output data is only a short text naming the format and the report.
			output.setText("data", "base64BinaryProp", format + " of " + name);
		}
		return report;
	}

	@BeforeEach
	void saveOutput() throws Exception
	{
		CMObject report = savedReport("Annotated");
		m_output = ContentStore.getInstance().getSearchPath(report) + "/reportVersion/output[@name='HTML (en-us)']";
	}

	private String create(String object, String name, String description)
	{
		return browser.post("ui.action", "createAnnotation", "ui.object", object, "rv.annotationName", name, "rv.annotationDescription", description).body();
	}

	private String info()
	{
		return browser.post("ui.action", "getAnnotationInfo", "ui.object", m_output, "cv.responseFormat", "getAnnotations").body();
	}

	private String annotationPath(String name)
	{
		// Cuts the output step off the path and puts an annotation step in its place. For example
		// ".../reportVersion/output[@name='HTML (en-us)']" becomes
		// ".../reportVersion/annotation[@name='Drop']".
		return m_output.substring(0, m_output.indexOf("/output[")) + "/annotation[@name='" + name + "']";
	}

	@Test
	void twoAnnotationsOnOneOutputAreBothListed()
	{
		assertEquals("<xml><response>success</response></xml>", create(m_output, "First look", "Americas lead"));
		assertEquals("<xml><response>success</response></xml>", create(m_output, "Second look", "Europe lags"));
		String info = info();
		assertTrue(info.contains("\"allowAnnotations\": true"), info);
		assertTrue(info.contains("\"defaultName\": \"First look\"") && info.contains("\"description\": \"Americas lead\""), info);
		assertTrue(info.contains("\"defaultName\": \"Second look\"") && info.contains("\"description\": \"Europe lags\""), info);
		assertTrue(info.contains("\"defaultName\": \"Alex Morgan\""), info);
	}

	@Test
	void updateChangesNameAndDescription()
	{
		create(m_output, "Draft", "to be checked");
		String body = browser.post("ui.action", "updateAnnotation", "ui.object", annotationPath("Draft"), "rv.annotationName", "Checked",
			"rv.annotationDescription", "figures confirmed").body();
		assertEquals("<xml><response>success</response></xml>", body);
		String info = info();
		assertTrue(info.contains("\"defaultName\": \"Checked\"") && info.contains("\"description\": \"figures confirmed\""), info);
		// The old name must no longer appear anywhere in the info once the update has renamed the
		// annotation.
		assertFalse(info.contains("Draft"), info);
	}

	@Test
	void deletedAnnotationIsGone()
	{
		create(m_output, "Keep", "stays");
		create(m_output, "Drop", "goes");
		String body = browser.post("ui.action", "deleteAnnotation", "ui.object", annotationPath("Drop")).body();
		assertEquals("<xml><response>success</response></xml>", body);
		String info = info();
		assertTrue(info.contains("\"defaultName\": \"Keep\""), info);
		assertFalse(info.contains("Drop"), info);
	}

	@Test
	void annotationOnTheReportGoesToItsDefaultOutputAndNamesAreUnique()
	{
		// Cuts at "/reportVersion" to get the report's own path, so the annotation is made on the
		// report and placed on its default output.
		String report = m_output.substring(0, m_output.indexOf("/reportVersion"));
		assertEquals("<xml><response>success</response></xml>", create(report, "On the report", "lands on the output"));
		assertTrue(info().contains("\"defaultName\": \"On the report\""));
		// the add does not overwrite an annotation of the same name
		HttpResponse<String> again = browser.post("ui.action", "createAnnotation", "ui.object", report, "rv.annotationName", "On the report",
			"rv.annotationDescription", "second");
		// The second add with the same name is refused, and the first annotation's description
		// stays.
		assertTrue(again.body().contains("An object named \"On the report\" already exists"), again.body());
		assertFalse(info().contains("second"));
	}
}
