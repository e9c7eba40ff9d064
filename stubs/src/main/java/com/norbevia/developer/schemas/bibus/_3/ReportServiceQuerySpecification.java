// Stand-in for the SDK data type ReportServiceQuerySpecification (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceQuerySpecification extends AsynchSpecification
{
}
