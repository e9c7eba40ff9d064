// Stand-in for the chart recommendation library's visualization coach handle (not served by any registry): the coach's view of one data container.
package com.ibm.aurora.visCoach.core;

public interface IVariationsInitializationHandle
{
}
