/*
 * Base type for values that render themselves as XML text.
 */
package com.norbevia.viewer.utility;

abstract class Value
{
    public abstract String getXML();
}
