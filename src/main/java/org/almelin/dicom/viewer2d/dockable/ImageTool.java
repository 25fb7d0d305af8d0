/*
 * Holds no state, and its private constructor keeps it from being instantiated.
 */
package org.almelin.dicom.viewer2d.dockable;

/** Anchors the tools' icons: its class literal finds the resources under /icon/16x16. */
public final class ImageTool {

	private ImageTool() {}
}
