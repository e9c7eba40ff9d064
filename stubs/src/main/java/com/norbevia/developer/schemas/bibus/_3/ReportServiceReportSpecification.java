// Stand-in for the SDK data type ReportServiceReportSpecification (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceReportSpecification extends AsynchSpecification
{
}
