/*
 * Plain stand-in for the host platform's tree model of media groups, written so the plug-in can
 * run and be tested.
 */
package org.almelin.core.api.explorer.model;

import java.util.Collection;

import org.almelin.core.api.media.data.MediaSeriesGroup;

public interface TreeModel {

  /** The ancestor of node at that level, or null when there is none. */
  MediaSeriesGroup getParent(MediaSeriesGroup node, TreeModelNode level);

  /** The children of node, in order (empty for a leaf or an unknown node). */
  Collection<MediaSeriesGroup> getChildren(MediaSeriesGroup node);
}
