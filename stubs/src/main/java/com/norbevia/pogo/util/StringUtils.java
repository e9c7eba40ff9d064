// Stand-in for the dispatcher framework's StringUtils (not served by any registry): unique strings (e.g. MIME boundaries).
package com.norbevia.pogo.util;

import java.util.UUID;

public class StringUtils
{
    public static String getUniqueValue()
    {
        return UUID.randomUUID().toString();
    }
}
