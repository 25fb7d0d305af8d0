/*
 * Stand-in for the PACS web API that the plug-in's dockable tools call, written for running and
 * testing this plug-in. It serves the hanging protocols (kept in memory, seeded from
 * <data>/protocols.json), a worklist of the DICOM files under <data>/studies (priority and report
 * state from <data>/worklist.json), image path lists, manifests and the instance files.
 */
package pacs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The constructor reads worklist.json and protocols.json and parses every file under studies once,
 * indexing instances by SOP Instance UID and grouping them by study, before serving on the
 * loopback address with eight threads. Each request has the API prefix cut off and is matched
 * against four path patterns; sendOutput wraps the answers, a null answer gives 405, an unmatched
 * path 404 and a RuntimeException 500. The protocol handlers are synchronized because they share
 * one map, whereas the study and instance maps are filled before start and only read afterwards.
 * Image URLs point back at this server unless the pacs.imageBase property overrides them.
 */
public class PacsServer {

  static final String API = "/custom/proapi.php/";
  static final Pattern PROTOCOLS = Pattern.compile("HANGINGPROTOCOL/PROVIEW(/[^/]*)?");
  static final Pattern STUDIES = Pattern.compile("WORKLIST/RETRIEVAL/STUDIES/PROVIEW(/[^/]*)?");
  static final Pattern PATHS =
      Pattern.compile("WORKLIST/MANAGEMENT/IMAGEPATHS/MACHINENAME/[^/]+/PROVIEW(/[^/]*)?");
  static final Pattern INSTANCE = Pattern.compile("WORKLIST/(?:INSTANCE|RETRIEVAL/PVGTWY)/([^/]+)");

  /** One DICOM file of a study. */
  record Instance(String sopUid, int seriesNumber, int instanceNumber, Path file) {}

  /** One study, with its instances in series and instance order. */
  record Study(String uid, String date, String lastName, String firstName, String patientId,
      String description, String accession, Map<Integer, String> seriesModalities,
      List<Instance> instances) {}

  private final HttpServer server;
  private final ExecutorService executor = Executors.newFixedThreadPool(8);
  private final Map<String, Study> studies = new TreeMap<>();
  private final Map<String, Instance> instances = new LinkedHashMap<>();
  private final JSONObject worklistInfo;
  private final Map<String, JSONObject> protocols = new LinkedHashMap<>();

  private PacsServer(int port, Path dataDir) throws IOException {
    worklistInfo = readObject(dataDir.resolve("worklist.json"));
    for (Object p : readObject(dataDir.resolve("protocols.json")).values()) {
      JSONObject protocol = (JSONObject) p;
      protocols.put(String.valueOf(protocol.get("id")), protocol);
    }
    loadStudies(dataDir.resolve("studies"));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(executor);
    server.start();
  }

  public static PacsServer start(int port, Path dataDir) throws IOException {
    return new PacsServer(port, dataDir);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8042;
    Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
    PacsServer pacs = start(port, dataDir);
    System.out.println("PACS stand-in listening on http://localhost:" + pacs.port());
  }

  private static JSONObject readObject(Path file) throws IOException {
    if (!Files.exists(file)) {
      return new JSONObject();
    }
    try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      return (JSONObject) new JSONParser().parse(in);
    } catch (ParseException e) {
      throw new IOException("Bad JSON in " + file + ": " + e, e);
    }
  }

  private void loadStudies(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) {
      return;
    }
    List<Path> files;
    try (Stream<Path> walk = Files.walk(dir)) {
      files = walk.filter(Files::isRegularFile).sorted().toList();
    }
    Map<String, List<Instance>> byStudy = new TreeMap<>();
    Map<String, Attributes> firstOfStudy = new TreeMap<>();
    Map<String, Map<Integer, String>> modalities = new TreeMap<>();
    for (Path file : files) {
      Attributes a;
      try (DicomInputStream in = new DicomInputStream(file.toFile())) {
        a = in.readDataset();
      } catch (IOException e) {
        System.err.println("PACS stand-in skips " + file + ": " + e.getMessage());
        continue;
      }
      String studyUid = a.getString(Tag.StudyInstanceUID);
      String sopUid = a.getString(Tag.SOPInstanceUID);
      if (studyUid == null || sopUid == null) {
        continue;
      }
      int series = a.getInt(Tag.SeriesNumber, 0);
      Instance instance = new Instance(sopUid, series, a.getInt(Tag.InstanceNumber, 0), file);
      instances.put(sopUid, instance);
      byStudy.computeIfAbsent(studyUid, k -> new ArrayList<>()).add(instance);
      firstOfStudy.putIfAbsent(studyUid, a);
      modalities.computeIfAbsent(studyUid, k -> new TreeMap<>())
          .putIfAbsent(series, a.getString(Tag.Modality, ""));
    }
    for (var e : byStudy.entrySet()) {
      Attributes a = firstOfStudy.get(e.getKey());
      String[] name = a.getString(Tag.PatientName, "").split("\\^", -1);
      String date = a.getString(Tag.StudyDate, "");
      if (date.matches("\\d{8}")) {
        date = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
      }
      List<Instance> list = e.getValue();
      list.sort(Comparator.comparingInt(Instance::seriesNumber)
          .thenComparingInt(Instance::instanceNumber).thenComparing(Instance::sopUid));
      studies.put(e.getKey(), new Study(e.getKey(), date, name[0], name.length > 1 ? name[1] : "",
          a.getString(Tag.PatientID, ""), a.getString(Tag.StudyDescription, ""),
          a.getString(Tag.AccessionNumber, ""), modalities.get(e.getKey()), list));
    }
  }

  private void handle(HttpExchange ex) throws IOException {
    try (ex) {
      route(ex);
    }
  }

  private void route(HttpExchange ex) throws IOException {
    try {
      String path = ex.getRequestURI().getPath();
      String method = ex.getRequestMethod();
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String route = path.startsWith(API) ? path.substring(API.length()) : "";
      Matcher m;
      if (PROTOCOLS.matcher(route).matches()) {
        Object answer = switch (method) {
          case "GET" -> protocolsText();
          case "PUT" -> addProtocol(body);
          case "POST" -> replaceProtocol(body);
          case "DELETE" -> deleteProtocol(body);
          default -> null;
        };
        sendOutput(ex, answer);
      } else if (STUDIES.matcher(route).matches()) {
        sendOutput(ex, switch (method) {
          case "GET" -> worklist();
          case "POST" -> manifest(body);
          default -> null;
        });
      } else if (PATHS.matcher(route).matches()) {
        sendOutput(ex, method.equals("POST") ? imagePaths(body.trim()) : null);
      } else if ((m = INSTANCE.matcher(route)).matches()
          && (method.equals("GET") || method.equals("HEAD"))) {
        sendInstance(ex, instances.get(m.group(1)));
      } else {
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    }
  }

  /** Answers {"output": answer}; a null answer means the method is not allowed. */
  @SuppressWarnings("unchecked")
  private static void sendOutput(HttpExchange ex, Object answer) throws IOException {
    if (answer == null) {
      send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
      return;
    }
    JSONObject out = new JSONObject();
    out.put("output", answer);
    send(ex, 200, "application/json", out.toJSONString().getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body)
      throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    if (ex.getRequestMethod().equals("HEAD")) {
      ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
      ex.sendResponseHeaders(status, -1);
      return;
    }
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private static void sendInstance(HttpExchange ex, Instance instance) throws IOException {
    if (instance == null) {
      send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    } else {
      send(ex, 200, "application/dicom", Files.readAllBytes(instance.file()));
    }
  }

  // Hanging protocols, keyed by their "id"; "jsonid" is the server's own key for updates.

  private synchronized String protocolsText() {
    return JSONValue.toJSONString(protocols);
  }

  @SuppressWarnings("unchecked")
  private synchronized String addProtocol(String body) {
    JSONObject protocol = parseObject(body);
    if (protocol == null) {
      return "error: body is not a JSON object";
    }
    String jsonid = UUID.randomUUID().toString();
    protocol.put("jsonid", jsonid);
    protocol.putIfAbsent("id", UUID.randomUUID().toString());
    protocols.put(String.valueOf(protocol.get("id")), protocol);
    return "ok";
  }

  private synchronized String replaceProtocol(String body) {
    JSONObject protocol = parseObject(body);
    if (protocol == null) {
      return "error: body is not a JSON object";
    }
    String key = keyOf(protocol.get("jsonid"));
    if (key == null || protocol.get("id") == null) {
      return "not found";
    }
    protocols.remove(key);
    protocols.put(String.valueOf(protocol.get("id")), protocol);
    return "ok";
  }

  private synchronized String deleteProtocol(String body) {
    JSONObject holder = parseObject(body);
    String key = holder == null ? null : keyOf(holder.get("jsonid"));
    if (key == null) {
      return "not found";
    }
    protocols.remove(key);
    return "ok";
  }

  private String keyOf(Object jsonid) {
    for (var e : protocols.entrySet()) {
      if (jsonid != null && jsonid.equals(e.getValue().get("jsonid"))) {
        return e.getKey();
      }
    }
    return null;
  }

  private static JSONObject parseObject(String body) {
    try {
      return new JSONParser().parse(body) instanceof JSONObject o ? o : null;
    } catch (ParseException e) {
      return null;
    }
  }

  // Worklist, image paths and manifests.

  @SuppressWarnings("unchecked")
  private JSONArray worklist() {
    JSONArray list = new JSONArray();
    for (Study s : studies.values()) {
      JSONObject row = new JSONObject();
      row.put("uuid", s.uid());
      row.put("studydate", s.date());
      row.put("firstname", s.firstName());
      row.put("lastname", s.lastName());
      row.put("patientid", s.patientId());
      row.put("description", s.description());
      row.put("accessionnum", s.accession());
      row.put("modality", modality(s));
      if (worklistInfo.get(s.uid()) instanceof JSONObject info) {
        for (String key : new String[] {"Priority", "reviewed"}) {
          if (info.get(key) != null) {
            row.put(key, String.valueOf(info.get(key)));
          }
        }
      }
      JSONArray priors = new JSONArray();
      for (Study p : studies.values()) {
        if (p != s && p.patientId().equals(s.patientId())) {
          JSONObject prior = new JSONObject();
          prior.put("StudyInsta", p.uid());
          prior.put("studydate", p.date());
          prior.put("description", p.description());
          prior.put("modality", modality(p));
          prior.put("accessionnum", p.accession());
          priors.add(prior);
        }
      }
      row.put("Priors", priors);
      list.add(row);
    }
    return list;
  }

  /** The modalities of the study's series, each once, in series-number order: "CT/PT". */
  private static String modality(Study s) {
    return String.join("/", new LinkedHashSet<>(s.seriesModalities().values()));
  }

  private String imageBase() {
    String base = System.getProperty("pacs.imageBase",
        "http://localhost:" + port() + API + "WORKLIST/INSTANCE");
    return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
  }

  @SuppressWarnings("unchecked")
  private Object imagePaths(String studyUid) {
    Study s = studies.get(studyUid);
    if (s == null) {
      return "not found";
    }
    JSONArray urls = new JSONArray();
    for (Instance i : s.instances()) {
      urls.add(imageBase() + "/" + i.sopUid());
    }
    return urls;
  }

  private String manifest(String body) {
    StringBuilder text = new StringBuilder();
    for (String uid : body.split(",")) {
      Study s = studies.get(uid.trim());
      if (s != null) {
        for (Instance i : s.instances()) {
          text.append(imageBase()).append('/').append(i.sopUid()).append('\n');
        }
      }
    }
    return text.toString();
  }
}
