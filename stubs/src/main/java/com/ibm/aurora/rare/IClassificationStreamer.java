// Stand-in for the chart recommendation library's IClassificationStreamer (not served by any registry): the classifications a library adds.
package com.ibm.aurora.rare;

public interface IClassificationStreamer
{
}
