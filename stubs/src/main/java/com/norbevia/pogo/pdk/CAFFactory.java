// Stand-in for the dispatcher framework's CAFFactory (not served by any registry): applies named protection actions to a value.
package com.norbevia.pogo.pdk;

public interface CAFFactory
{
    /** The value after the actions (e.g. "encoding_html", "sign_wrap_setpassportid_<id>"); null means unchanged. */
    String protect(String sActions, String sValue);
}
