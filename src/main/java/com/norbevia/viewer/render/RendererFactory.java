/*
 * Returns a new REST renderer when the dispatcher reports REST use, otherwise a new SOAP renderer.
 */
package com.norbevia.viewer.render;

import com.norbevia.viewer.controller.NorbeviaViewerDispatcherHandler;

public class RendererFactory {
    public static Renderer getRenderer() {
        if (NorbeviaViewerDispatcherHandler.useRestAPI()) {
            return new CMRestRenderer();
        } else {
            return new CMSoapRenderer();
        }
    }
}
