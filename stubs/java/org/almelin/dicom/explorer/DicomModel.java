/*
 * Plain stand-in for the host platform's DICOM model (the loaded patients, studies and series),
 * written so the plug-in can run and be tested.
 */
package org.almelin.dicom.explorer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.almelin.core.api.explorer.model.DataExplorerModel;
import org.almelin.core.api.explorer.model.TreeModel;
import org.almelin.core.api.explorer.model.TreeModelNode;
import org.almelin.core.api.media.data.MediaSeries;
import org.almelin.core.api.media.data.MediaSeriesGroup;
import org.almelin.core.api.media.data.MediaSeriesGroupNode;
import org.almelin.core.api.media.data.Series;
import org.almelin.core.api.media.data.TagW;
import org.almelin.dicom.codec.DicomImageElement;
import org.almelin.dicom.codec.PRSpecialElement;
import org.almelin.dicom.codec.TagD;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;

/** A tree root > patients > studies > series; series of a study in SeriesNumber order. */
public class DicomModel implements TreeModel, DataExplorerModel {

  public static final TreeModelNode patient = new TreeModelNode(1, "patient");
  public static final TreeModelNode study = new TreeModelNode(2, "study");
  public static final TreeModelNode series = new TreeModelNode(3, "series");

  /** Loading runs here, one task after the other. */
  public static final ExecutorService LOADING_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "dicom-loading");
    t.setDaemon(true);
    return t;
  });

  private static final Comparator<MediaSeriesGroup> SERIES_ORDER = Comparator.comparing(
      (MediaSeriesGroup s) -> (Integer) TagD.getTagValue(s, Tag.SeriesNumber, Integer.class),
      Comparator.nullsLast(Comparator.naturalOrder()));

  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  private final MediaSeriesGroupNode root = new MediaSeriesGroupNode();
  private final Map<MediaSeriesGroup, List<MediaSeriesGroup>> children = new HashMap<>();
  private final Map<MediaSeriesGroup, MediaSeriesGroup> parents = new HashMap<>();
  private final Map<MediaSeriesGroup, TreeModelNode> levels = new HashMap<>();
  private final Map<String, MediaSeriesGroup> patients = new HashMap<>();
  private final Map<String, MediaSeriesGroup> studies = new HashMap<>();
  /** Image series by SeriesInstanceUID, PR series by "PR " + SeriesInstanceUID. */
  private final Map<String, Series<?>> seriesByUid = new HashMap<>();
  private final Set<String> sopUids = new HashSet<>();
  /** The PR elements in the order they were loaded. */
  private final List<PRSpecialElement> prs = new ArrayList<>();

  public MediaSeriesGroup getRoot() {
    return root;
  }

  public synchronized MediaSeriesGroup getStudyNode(String studyUid) {
    return studies.get(studyUid);
  }

  /** The image series of that SeriesInstanceUID, or null. */
  synchronized MediaSeries<?> getSeriesNode(String seriesUid) {
    return seriesByUid.get(seriesUid);
  }

  @Override
  public synchronized MediaSeriesGroup getParent(MediaSeriesGroup node, TreeModelNode level) {
    for (MediaSeriesGroup p = parents.get(node); p != null; p = parents.get(p)) {
      TreeModelNode pLevel = levels.get(p);
      if (pLevel == level) {
        return p;
      }
      if (pLevel == null || level == null || pLevel.getDepth() < level.getDepth()) {
        return null; // above the level asked for
      }
    }
    return null;
  }

  @Override
  public synchronized Collection<MediaSeriesGroup> getChildren(MediaSeriesGroup node) {
    return new ArrayList<>(children.getOrDefault(node, List.of()));
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    changes.addPropertyChangeListener(listener);
  }

  /**
   * Adds a DicomImageElement or PRSpecialElement under its patient, study and series (made when
   * missing); an instance whose SOPInstanceUID is already here, or without study or series UID,
   * is skipped. Fires "add" (new value: the series) when added.
   */
  public void addElement(Object element) {
    Series<?> target;
    synchronized (this) {
      target = add(element);
    }
    if (target != null) {
      changes.firePropertyChange("add", null, target);
    }
  }

  @SuppressWarnings("unchecked")
  private Series<?> add(Object element) {
    Attributes h;
    if (element instanceof DicomImageElement img) {
      h = img.getMediaReader().getDicomObject();
    } else if (element instanceof PRSpecialElement pr) {
      h = pr.getMediaReader().getDicomObject();
    } else {
      return null;
    }
    boolean isPr = element instanceof PRSpecialElement;
    String sop = h.getString(Tag.SOPInstanceUID);
    String studyUid = h.getString(Tag.StudyInstanceUID);
    String seriesUid = h.getString(Tag.SeriesInstanceUID);
    if (studyUid == null || seriesUid == null || sop != null && sopUids.contains(sop)) {
      return null;
    }
    MediaSeriesGroup studyNode = studies.get(studyUid);
    if (studyNode == null) {
      String id = h.getString(Tag.PatientID, "");
      String key = id.isBlank() ? "name " + h.getString(Tag.PatientName, "") : id;
      MediaSeriesGroup patientNode = patients.get(key);
      if (patientNode == null) {
        patientNode = node(root, patient, h, Tag.PatientName, Tag.PatientID);
        patients.put(key, patientNode);
      }
      studyNode = node(patientNode, study, h, Tag.StudyInstanceUID, Tag.StudyDescription,
          Tag.StudyDate, Tag.StudyTime, Tag.AccessionNumber);
      studies.put(studyUid, studyNode);
    }
    String key = isPr ? "PR " + seriesUid : seriesUid;
    Series<?> s = seriesByUid.get(key);
    if (s == null) {
      s = new Series<>();
      for (int tag : new int[] {Tag.SeriesInstanceUID, Tag.SeriesDescription, Tag.Modality,
          Tag.SeriesNumber}) {
        s.setTag(TagD.get(tag), h.getString(tag));
      }
      if (isPr) {
        s.setTag(TagD.get(Tag.Modality), h.getString(Tag.Modality, "PR"));
      }
      s.setTag(TagW.ExplorerModel, this);
      List<MediaSeriesGroup> list = children.computeIfAbsent(studyNode, k -> new ArrayList<>());
      int at = list.size();
      while (at > 0 && SERIES_ORDER.compare(list.get(at - 1), s) > 0) {
        at--;
      }
      list.add(at, s);
      parents.put(s, studyNode);
      levels.put(s, series);
      seriesByUid.put(key, s);
      studyNode.setTag(TagD.get(Tag.Modality), modalities(list));
    }
    ((Series<Object>) s).addMedia(element);
    if (sop != null) {
      sopUids.add(sop);
    }
    if (isPr) {
      prs.add((PRSpecialElement) element);
    }
    return s;
  }

  private MediaSeriesGroup node(MediaSeriesGroup parent, TreeModelNode level, Attributes h,
      int... tags) {
    MediaSeriesGroupNode n = new MediaSeriesGroupNode();
    for (int tag : tags) {
      n.setTag(TagD.get(tag), h.getString(tag));
    }
    children.computeIfAbsent(parent, k -> new ArrayList<>()).add(n);
    parents.put(n, parent);
    levels.put(n, level);
    return n;
  }

  /**
   * The distinct modalities of the image series, in series order, joined by "/"; presentation
   * states are no image series and stay out.
   */
  private static String modalities(List<MediaSeriesGroup> seriesList) {
    StringJoiner joined = new StringJoiner("/");
    Set<String> seen = new HashSet<>();
    for (MediaSeriesGroup s : seriesList) {
      Object m = s.getTagValue(TagD.get(Tag.Modality));
      if (m != null && !"PR".equals(m) && seen.add(m.toString())) {
        joined.add(m.toString());
      }
    }
    return joined.toString();
  }

  /**
   * The PR elements of the series' model that reference img (ReferencedSeriesSequence >
   * ReferencedImageSequence > ReferencedSOPInstanceUID), newest first by PresentationCreationDate
   * and Time; of equal ones the one loaded later comes first.
   */
  public static List<PRSpecialElement> getPrSpecialElements(MediaSeries<?> series,
      DicomImageElement img) {
    if (series == null || img == null
        || !(series.getTagValue(TagW.ExplorerModel) instanceof DicomModel model)) {
      return new ArrayList<>();
    }
    String sop = img.getMediaReader().getDicomObject().getString(Tag.SOPInstanceUID);
    List<PRSpecialElement> found = new ArrayList<>();
    if (sop == null) {
      return found;
    }
    synchronized (model) {
      for (int i = model.prs.size() - 1; i >= 0; i--) {
        PRSpecialElement pr = model.prs.get(i);
        if (references(pr.getMediaReader().getDicomObject(), sop)) {
          found.add(pr);
        }
      }
    }
    // A stable sort keeps the later loaded first among equal creation times.
    found.sort(Comparator.comparing(
        (PRSpecialElement pr) -> created(pr.getMediaReader().getDicomObject())).reversed());
    return found;
  }

  private static boolean references(Attributes pr, String sop) {
    Sequence seriesSeq = pr.getSequence(Tag.ReferencedSeriesSequence);
    if (seriesSeq == null) {
      return false;
    }
    for (Attributes seriesItem : seriesSeq) {
      Sequence images = seriesItem.getSequence(Tag.ReferencedImageSequence);
      if (images != null) {
        for (Attributes image : images) {
          if (sop.equals(image.getString(Tag.ReferencedSOPInstanceUID))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** Creation date and time as comparable text, YYYYMMDDHHMMSS.FFFFFF; without date "". */
  private static String created(Attributes pr) {
    String date = pr.getString(Tag.PresentationCreationDate, "").trim();
    String time = pr.getString(Tag.PresentationCreationTime, "").trim().replace(":", "");
    if (date.isEmpty()) {
      return "";
    }
    int dot = time.indexOf('.');
    String whole = dot < 0 ? time : time.substring(0, dot);
    String fraction = dot < 0 ? "" : time.substring(dot + 1);
    return date + (whole + "000000").substring(0, 6) + "." + (fraction + "000000").substring(0, 6);
  }
}
