/*
 * Plain stand-in for the host platform's layout model of a viewer (a grid of views), written so
 * the plug-in can run and be tested.
 */
package org.almelin.core.api.image;

/** A grid of rows x columns views; the id reads "<columns>x<rows>" ("2x1": two side by side). */
public class GridBagLayoutModel {

  public final String id;
  private final String title;
  private final int rows;
  private final int cols;

  /** defaultClass names the type of the views; every view here is made by its container. */
  public GridBagLayoutModel(String id, String title, int rows, int cols, String defaultClass) {
    this.id = id;
    this.title = title;
    this.rows = rows;
    this.cols = cols;
  }

  public int getRows() {
    return rows;
  }

  public int getColumns() {
    return cols;
  }

  public String getTitle() {
    return title;
  }

  /** Two models with the same id are the same layout. */
  @Override
  public boolean equals(Object o) {
    return o == this || o instanceof GridBagLayoutModel m && id != null && id.equals(m.id);
  }

  @Override
  public int hashCode() {
    return id == null ? 0 : id.hashCode();
  }

  @Override
  public String toString() {
    return title;
  }
}
