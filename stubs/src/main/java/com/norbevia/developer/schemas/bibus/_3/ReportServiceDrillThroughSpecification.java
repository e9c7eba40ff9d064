// Stand-in for the SDK data type ReportServiceDrillThroughSpecification (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceDrillThroughSpecification extends AsynchSpecification
{
}
