// Stand-in for the SDK data type ReportServiceMetadataSpecification (the SDK is not served by any registry).
package com.norbevia.developer.schemas.bibus._3;

public class ReportServiceMetadataSpecification extends AsynchSpecification
{
}
