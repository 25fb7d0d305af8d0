/*
 * Plain stand-in for the host platform's tree model level (patient, study, series...), written so
 * the plug-in can run and be tested.
 */
package org.almelin.core.api.explorer.model;

/** One level of a tree model; levels are compared by identity. */
public class TreeModelNode {

  private final int depth;
  private final String name;

  public TreeModelNode(int depth, String name) {
    this.depth = depth;
    this.name = name;
  }

  public int getDepth() {
    return depth;
  }

  @Override
  public String toString() {
    return name;
  }
}
