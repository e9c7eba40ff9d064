// Stand-in for the dispatcher framework's timing markers' MarkerType (not served by any registry): kinds of marker.
package com.ibm.cognos.pogo.zipi;

public enum MarkerType
{
    DASHBOARD,
    ADHOC
}
