/*
 * Plain stand-in for the host platform's remote loader (a manifest of instance URLs fetched and
 * read into the model), written so the plug-in can run and be tested.
 */
package org.almelin.dicom.explorer.wado;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.almelin.core.api.gui.util.AppProperties;
import org.almelin.dicom.explorer.DicomModel;
import org.almelin.dicom.explorer.LoadLocalDicom;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each manifest file is plain text, one instance URL a line; every instance is fetched into
 * AppProperties.APP_TEMP_DIR, then all are loaded as LoadLocalDicom does (opening the viewer).
 */
public class LoadRemoteDicomManifest implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(LoadRemoteDicomManifest.class);

  private final List<String> manifestFiles;
  private final DicomModel model;

  public LoadRemoteDicomManifest(List<String> manifestFiles, DicomModel model) {
    this.manifestFiles = manifestFiles == null ? List.of() : List.copyOf(manifestFiles);
    this.model = model;
  }

  @Override
  public void run() {
    List<File> fetched = new ArrayList<>();
    for (String manifest : manifestFiles) {
      List<String> lines;
      try {
        lines = Files.readAllLines(Path.of(manifest), StandardCharsets.UTF_8);
      } catch (IOException e) {
        LOGGER.warn("Manifest not read: {}", manifest, e);
        continue;
      }
      for (String line : lines) {
        String url = line.trim();
        if (!url.isEmpty()) {
          File file = fetch(url);
          if (file != null) {
            fetched.add(file);
          }
        }
      }
    }
    if (!fetched.isEmpty()) {
      new LoadLocalDicom(fetched.toArray(File[]::new), false, model).run();
    }
  }

  private static File fetch(String url) {
    Path target = null;
    try {
      File dir = AppProperties.APP_TEMP_DIR;
      dir.mkdirs();
      target = Files.createTempFile(dir.toPath(), "wado_", ".dcm");
      URLConnection connection = URI.create(url).toURL().openConnection();
      connection.setConnectTimeout(10_000);
      connection.setReadTimeout(60_000);
      if (connection instanceof HttpURLConnection http && http.getResponseCode() >= 400) {
        throw new IOException("HTTP " + http.getResponseCode());
      }
      try (InputStream in = connection.getInputStream()) {
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
      }
      return target.toFile();
    } catch (IOException | RuntimeException e) {
      LOGGER.warn("Instance not fetched: {} ({})", url, e.getMessage());
      if (target != null) {
        target.toFile().delete();
      }
      return null;
    }
  }
}
