/*
 * Stand-in for the DICOM toolkit (not served by the registries here): a sequence of items.
 */
package org.dcm4che3.data;

import java.util.ArrayList;

/**
 * Items get no parent link here, unlike dcm4che, where adding an item sets it.
 */
public class Sequence extends ArrayList<Attributes> {}
