/*
 * Builds an action set from this package's name and reports every spec as supported.
 */
package com.norbevia.rap.actions.v5actionset;

import com.norbevia.rap.actions.ObjectActionSet;

public final class V5ActionSet extends ObjectActionSet {
    public V5ActionSet() {
        super(V5ActionSet.class.getPackage().getName());
    }

    @Override
    public boolean isSpecSupported(String spec) {
        return true;
    }
}
