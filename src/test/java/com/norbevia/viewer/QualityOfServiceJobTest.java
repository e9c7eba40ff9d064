/*
 * Checks the getQualityOfService JSON for a model path. The answer must begin with exactly the
 * listed calculations, in that order, and must not name MULTIPLE_MEASURE_DIMENSION_CALCULATIONS.
 */
package com.norbevia.viewer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class QualityOfServiceJobTest
{
	private final ViewerServer browser = new ViewerServer();

	@Test
	void supportedCalculationsComeFromTheMetadataAnswer()
	{
		// System.nanoTime gives a modification time that differs from run to run.
		String body = browser.post("ui.action", "getQualityOfService", "cv.responseFormat", "json",
			"modelPath", "/content/package[@name='Sales Data']/model[@name='model']", "metaDataModelModificationTime", Long.toString(System.nanoTime())).body();
		assertTrue(body.startsWith("[ \"AdditionCalculation\",\"SubtractionCalculation\",\"SubtractionCalculationSwapOrder\",\"MultiplicationCalculation\","
			+ "\"DivisionCalculation\",\"DivisionCalculationSwapOrder\",\"PercentDifferenceCalculation\",\"PercentDifferenceCalculationSwapOrder\" ]"), body);
		assertFalse(body.contains("MULTIPLE_MEASURE_DIMENSION_CALCULATIONS"), body);
		assertTrue(body.endsWith("]"), body);
	}
}
