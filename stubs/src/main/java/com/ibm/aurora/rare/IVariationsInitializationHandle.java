// Stand-in for the chart recommendation library's IVariationsInitializationHandle (not served by any registry): the recommender's view of one data container.
package com.ibm.aurora.rare;

public interface IVariationsInitializationHandle
{
}
