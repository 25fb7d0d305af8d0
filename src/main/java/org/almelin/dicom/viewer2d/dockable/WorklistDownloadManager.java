/*
 * Keeps a local cache of worklist studies by downloading each study's images from a PACS gateway
 * on background threads and recording progress in a JSON file. The constructor loads that file. A
 * Swing timer then polls every ten seconds until the static ready() is called, and after that it
 * pulls queued studies. addStudy either starts a DownloadThread or queues the ID, and each thread
 * calls loadNextStudy as it ends, so the queue drains as slots free up. Threads write progress and
 * finished entries into the shared storage object under the manager's lock and report through
 * WorklistStore.imageDone. A low-space check stops all downloads and raises a warning dialog.
 */
package org.almelin.dicom.viewer2d.dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Downloads worklist studies into per-study folders under %USERPROFILE%\.almelin\worklistCache. Up
 * to three run at once and the rest are queued. State persists as JSON: FinishedStudies holds
 * comma-separated "id:date-time" entries, and every other study key holds a download percentage.
 */
public class WorklistDownloadManager {
    /**
     * Per-study state. STARTED is set when a thread is launched and FINISHED once the study has
     * been recorded as complete. Absent or null means not downloaded, and addStudy treats null and
     * STARTED alike as eligible to start.
     */
    HashMap<String, PROGRESS> downloadState;
    HashMap<String, Date> studyDates;
    /**
     * Last failure reason for each study, written by download threads and read through
     * getFailMessage. A later failure overwrites the earlier reason.
     */
    HashMap<String, String> failMessages;
    public static enum PROGRESS {
        STARTED,
        FINISHED
    }
    /**
     * Root of every cache path, and the location whose partition is measured for free space.
     */
    String userProfile = System.getenv("USERPROFILE");
    /**
     * IDs waiting for a free slot, in arrival order. addStudy skips duplicates, loadNextStudy
     * takes from the head, and stopAll clears it.
     */
    ArrayList<String> downloadQueue;
    /**
     * In-memory mirror of worklistStore.txt. Each change is followed by updateWorklistStore, which
     * rewrites the whole file from this object.
     */
    JSONObject storage;
    /**
     * Number of running download threads. It is incremented in addStudy under the lock and
     * decremented by each thread at the end of run.
     */
    int threadCounter;
    public boolean autoDownload;
    /**
     * Every thread started so far, finished ones included. stopAll therefore checks isAlive before
     * interrupting.
     */
    ArrayList<DownloadThread> threads;
    WorklistStore store;
    /**
     * Static, so it is shared by all instances. It blocks thread starts in addStudy and the timer
     * in checkReady until ready() sets it.
     */
    static boolean ready;
    boolean first;
    /**
     * Percentage of the partition that must still be free after an image is written. Each thread
     * checks it before each download.
     */
    double minimumSpace;
    /**
     * Cleared when the user opens settings from the warning dialog, after which showWarningDialog
     * no longer shows anything.
     */
    boolean showDialog;
    JDialog settingDialog;
    /**
     * Static and built in the constructor, so a later instance replaces the dialog used by all
     * instances.
     */
    static JDialog warningDialog;
    JLabel dialogLabel;
	private static final Logger LOGGER = Logger.getLogger(WorklistDownloadManager.class.getName());


	/**
	 * Order matters: the dialog must exist before any low-space warning, the cache folder before
	 * readWorklistStore may write defaults into it, and storage before the timer in checkReady can
	 * start threads.
	 */
	public WorklistDownloadManager(WorklistStore store) {
        failMessages = new HashMap<>();
        downloadState = new HashMap<>();
        studyDates = new HashMap<>();
        threadCounter = 0;
        downloadQueue = new ArrayList<>();
        threads = new ArrayList<>();
        this.store = store;
        ready = false;
        first = true;
        showDialog = true;
        createWarningDialog();
        new File(userProfile + "/.almelin/worklistCache").mkdirs();
        readWorklistStore();
        checkReady();
    }

    /**
     * Does nothing unless autoDownload is on and the study is not FINISHED. When autoDownload is
     * off, the ID is not even queued. With three threads running or before ready(), the ID joins
     * the queue instead. For example, a fourth ID waits until a thread ends and calls
     * loadNextStudy.
     */
    public synchronized void addStudy(String studyID) {
		LOGGER.log(Level.SEVERE,"addStudy()" );

        if ((downloadState.get(studyID) == null || downloadState.get(studyID) ==PROGRESS.STARTED) && autoDownload) {
			LOGGER.log(Level.SEVERE,"new study : " + studyID );
			LOGGER.log(Level.SEVERE,"threadCounter : " + threadCounter );

            if (threadCounter < 3 && ready) {
				LOGGER.log(Level.SEVERE,"making new thread" );
                downloadState.put(studyID, PROGRESS.STARTED);
                threadCounter++;
				LOGGER.log(Level.SEVERE,"Thread counter increased to " + threadCounter );
                DownloadThread t = new DownloadThread(studyID, store);
                threads.add(t);
                t.start();
                // Only the very first thread started makes the caller sleep two seconds, letting
                // go of the manager meanwhile. Later calls return immediately.
                if (first) {
					LOGGER.log(Level.SEVERE,"FIRST" );
                    try {
						LOGGER.log(Level.SEVERE,"sleeping" );
                        TimeUnit.SECONDS.timedWait(this, 2);
                    } catch (InterruptedException e) {
						LOGGER.log(Level.SEVERE,"sleep exception" );
                        e.printStackTrace();
                    }
					LOGGER.log(Level.SEVERE,"done sleeping" );

                    first = false;
                }

            } else if (!(downloadQueue.contains(studyID))) {
				LOGGER.log(Level.SEVERE,"adding to download Queue : " + studyID );
                downloadQueue.add(studyID);
            }
        }
    }

    /**
     * Takes the head of the queue and passes it to addStudy. If no slot is free, addStudy appends
     * the ID again at the tail. If autoDownload has been turned off, the ID is dropped rather than
     * kept.
     */
    public synchronized void loadNextStudy() {
		LOGGER.log(Level.SEVERE,"loadNextStudy()" );

        if (downloadQueue.size() > 0) {
            String next = downloadQueue.get(0);
            downloadQueue.remove(next);
            addStudy(next);
        }
    }

    /**
     * Only persists the flag. Turning it on starts nothing by itself, and turning it off leaves
     * running threads alone.
     */
    public synchronized void setAutoDownload(boolean state) {
		LOGGER.log(Level.SEVERE,"setting autodownload to " + state );

        autoDownload = state;

        storage.put("AutoDownload", autoDownload);
        updateWorklistStore();
    }

    /**
     * Picks the finished entry with the earliest timestamp, removes that study completely and
     * resets its shown progress to 0. Returns the number of entries that were there, minus one.
     * For example, "a:T1,b:T2" returns 1, and an empty list returns 0.
     */
    public synchronized int removeOldestStudy() {
		LOGGER.log(Level.SEVERE,"removeOldestStudy()" );
        String finishedStudies = ((String)storage.getOrDefault("FinishedStudies", ""));
		LOGGER.log(Level.SEVERE,"finishedStudies : " + finishedStudies );
        String[] studies = finishedStudies.split(",");
		LOGGER.log(Level.SEVERE,"studies : " + studies );
		LOGGER.log(Level.SEVERE,"studies.length : " + studies.length );

        // Splitting an empty string still yields one element, so emptiness is tested on the raw
        // string, not on studies.length. No finished study yet reads as an empty string.
        if (finishedStudies.isEmpty()) {
            // no studies left
			LOGGER.log(Level.SEVERE,"no studies left" );
            return 0;
        }
        ArrayList<LocalDateTime> dates = new ArrayList<>();
        // Keyed by timestamp, so two entries with identical times collapse into the one seen last.
        HashMap<LocalDateTime, String> studyDates = new HashMap<>();
        for(String entry : studies) {
			LOGGER.log(Level.SEVERE,"entry : " + entry );

            if (entry.length() > 1) { // skip blank entries
                // The timestamp itself contains colons, so the split is at the first colon only.
                // The ID is what precedes it and the rest is parsed as the date.
                String date = entry.substring(entry.indexOf(":") + 1);
                String id = entry.substring(0, entry.indexOf(":"));
				LOGGER.log(Level.SEVERE,"date : " + date );

                // Expects the ISO form that LocalDateTime.toString produced when the thread
                // recorded the entry.
                LocalDateTime dateTime = LocalDateTime.parse(date);
                studyDates.put(dateTime, id);
                dates.add(dateTime);
            }

        }
		LOGGER.log(Level.SEVERE,"dates : " + dates );

        // Ascending natural order, so index 0 is the earliest finish.
        Collections.sort(dates );
		LOGGER.log(Level.SEVERE,"dates post : " + dates );

        String oldestStudy = studyDates.get(dates.get(0));
		LOGGER.log(Level.SEVERE,"oldestStudy : " + oldestStudy );

        removeStudy(oldestStudy);
        // Tells the store to show the study as 0 percent now that its files are gone.
        store.imageDone(oldestStudy, 0);


        return studies.length - 1;
    }

    public synchronized String getFailMessage(String id) {
        return failMessages.get(id);
    }

    public synchronized void setFailMessage(String id, String message) {
        failMessages.put(id, message);
    }

    /**
     * Deletes every cache subfolder whose name is not in the given list. The directory filter
     * keeps worklistStore.txt and any other plain files out of the sweep.
     */
    public synchronized void cleanCache(ArrayList<String> studies) {
        String studyCache = userProfile +"/.almelin/worklistCache";
        File file = new File(studyCache);
        String[] directories = file.list(new FilenameFilter() {
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });
        for (String folderName : directories) {
            if (!(studies.contains(folderName))) {
				LOGGER.log(Level.SEVERE,"found study to remove : " + folderName );
                removeStudy(folderName);
            }
        }

    }
    /**
     * Erases all traces of one study: its FinishedStudies entry, its progress key, the saved file,
     * its in-memory state, its WorklistStore.downloadStore entry and the files in its folder.
     */
    public synchronized void removeStudy(String folderName) {
		LOGGER.log(Level.SEVERE,"Removing study : " + folderName );
        String studyCache = userProfile +"/.almelin/worklistCache";

        if (storage.get("FinishedStudies") != null) {
            String finishedStudies = ((String) storage.get("FinishedStudies"));
			LOGGER.log(Level.SEVERE,"found finishedStudies : " + finishedStudies );
            String[] split = finishedStudies.split(",");
            ArrayList<String> splitStudies = new ArrayList<>(Arrays.asList(split));
            String foundStudy = "";
            for (String s : splitStudies) {
                // Matching is by the entry's id, and only the last matching entry is removed.
                if (s.startsWith(folderName + ":")) {
					LOGGER.log(Level.SEVERE,"removing study " + folderName + " from FinishedStudies" );
                    foundStudy = s;
                }

            }
            splitStudies.remove(foundStudy);
			LOGGER.log(Level.SEVERE,"splitStudies : " + splitStudies );

            // Removing the only entry leaves an empty string, which removeOldestStudy then reads
            // as no finished studies.
            String newFinishedStudies = String.join(",",splitStudies);
			LOGGER.log(Level.SEVERE,"newFinishedStudies : " + newFinishedStudies );

            storage.put("FinishedStudies", newFinishedStudies);
        }
        if (storage.get(folderName) != null) {
            storage.remove(folderName);
        }


        // Saves storage before touching files, so the JSON no longer lists the study even if some
        // deletions fail.
        updateWorklistStore();

        // Stores null instead of removing the key. getStatus returns null either way, and addStudy
        // treats the study as never downloaded.
        downloadState.put(folderName, null);
        WorklistStore.downloadStore.remove(folderName);

        File studyFolder = new File(studyCache + "/" +folderName);
        // A missing folder lists as null and becomes an empty array, so the loop and the final
        // delete run harmlessly.
        String[] entries = Objects.requireNonNullElse(studyFolder.list(), new String[0]);
        for(String s: entries){
            File currentFile = new File(studyFolder.getPath(),s);
            currentFile.delete();
        }
        studyFolder.delete();
    }

    public synchronized PROGRESS getStatus(String studyID) {
        return downloadState.get(studyID);
    }

    /**
     * Unsynchronized, so it may list a folder that a thread is still filling. listFiles returns
     * null when the folder does not exist.
     */
    public File[] getFiles(String studyID) {
        String studyCache = userProfile +"/.almelin/worklistCache/"+studyID;
        File studyFolder = new File(studyCache);
        File[] files = studyFolder.listFiles();
        return files;
    }

    /**
     * Loads worklistStore.txt into storage. A missing, empty or unreadable file gives an empty
     * object, and then the defaults AutoDownload=true and MinimumSpace=5 are written back at once.
     */
    public void readWorklistStore() {
        String rawJSON = "";
        try {
            File worklistPrefs = new File(userProfile + "/.almelin/worklistCache/worklistStore.txt");

            // Lines are concatenated without separators, which suits the single-line output of
            // toJSONString.
            Scanner myReader = new Scanner(worklistPrefs);
            while (myReader.hasNextLine()) {
                String line = myReader.nextLine();
                rawJSON += line;

            }
            myReader.close();

        }catch (FileNotFoundException e) {
			LOGGER.log(Level.SEVERE,"readWorklistStore() failed " + e );
            // No file found -> First startup
        }

        JSONObject setup;
        if (!rawJSON.isEmpty()) {
            Object setupParse = new JSONObject();

            try {
                setupParse = new JSONParser().parse(rawJSON);
            } catch (ParseException e) {
				LOGGER.log(Level.SEVERE,"failed parseing downloadmanager json" );

                e.printStackTrace();
            }
            setup = (JSONObject) setupParse;
        } else {
            setup = new JSONObject();
        }

        storage = setup;

        // Finished Studies

        if (setup.get("FinishedStudies") != null) {
            String finishedStudies = ((String)setup.get("FinishedStudies"));
            String[] studies = finishedStudies.split(",");
            for (String entry : studies) {
                if (entry.length() > 1 && entry.contains(":")) { // skip blank or malformed entries
                    String studyID = entry.substring(0, entry.indexOf(":"));
                    downloadState.put(studyID, PROGRESS.FINISHED);
                }
            }
        }

        // Auto Download

        if (setup.get("AutoDownload") != null) {
            // Expects a JSON boolean here. A value of any other type would fail the cast.
            boolean storedAutoDownload = (boolean) setup.get("AutoDownload");
			LOGGER.log(Level.SEVERE,"intial AutoDownload state : " + storedAutoDownload );

            if (storedAutoDownload) {
                autoDownload = true;
            } else {
				LOGGER.log(Level.SEVERE,"setting autodownload to false 1" );

                autoDownload = false;
            }
        }
        else  {
            autoDownload = true;
            storage.put("AutoDownload", autoDownload);
            updateWorklistStore();
        }

        if (setup.get("MinimumSpace") != null) {
            // Read as a double, matching what setMinimumSpace and the default store.
            minimumSpace = (double)setup.get("MinimumSpace");
        }
        else  {
            minimumSpace = 5;
            storage.put("MinimumSpace", minimumSpace);
            updateWorklistStore();
        }

        // Keys other than AutoDownload and FinishedStudies are taken as per-study progress values
        // and rounded into WorklistStore.downloadStore. For example, 33.33 becomes 33.
        for (Object key: setup.keySet()
             ) {
            String keyString = (String) key;

            if (!(keyString.equals("AutoDownload")) && !(keyString.equals("FinishedStudies"))) {
                store.downloadStore.put(keyString, (int) Math.round((double) storage.get(keyString)));
            }
        }

    }


    public void setDialogLabel(JLabel label) {
        dialogLabel = label;
    }

    public void setSettingDialog(JDialog dialog) {
        settingDialog = dialog;
    }

    public synchronized void setMinimumSpace(double newMinimum) {
        storage.put("MinimumSpace", newMinimum);
        minimumSpace = newMinimum;
        updateWorklistStore();
    }

    /**
     * Truncates rather than rounds: a stored 7.9 is shown as "7%".
     */
    public synchronized String getMinimumSpace() {
        return ((Double)storage.get("MinimumSpace")).intValue()+ "%";
    }

    /**
     * The timer fires on the Swing event thread every ten seconds. Once ready is set, it calls
     * loadNextStudy three times to fill the free slots from the queue and then stops itself. Each
     * call that finds no slot sends its ID back to the tail of the queue.
     */
    public void checkReady() {
        ActionListener readyAction = new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if(ready) {
					LOGGER.log(Level.SEVERE,"starting threads" );

                    loadNextStudy();
                    loadNextStudy();
                    loadNextStudy();
                    ((Timer)(evt.getSource())).stop();
                }

            }
        };

        Timer timer = new Timer(10000, readyAction);
        timer.setRepeats(true);
        timer.start();
    }

    /**
     * Expects setSettingDialog to have been called first. Nothing is shown while settings are
     * already open.
     */
    public void showWarningDialog() {
        if(showDialog && !settingDialog.isVisible()) {
            warningDialog.setVisible(true);

        }
    }

    /**
     * The pane offers only the Settings button as its option. That button's listener hides the
     * warning, stops further warnings, writes the current free space into the label set through
     * setDialogLabel, and opens the settings dialog.
     */
    public void createWarningDialog() {

        JButton closeButton = new JButton("Close");
        closeButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
        closeButton.setRequestFocusEnabled(false);
        closeButton.setFocusable(false);

        JButton settingsButton = new JButton("Settings");
        settingsButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
        settingsButton.setRequestFocusEnabled(false);
        settingsButton.setFocusable(false);

        JLabel message = new JLabel("Downloading is paused, clear disc space in Worklist settings");

        final JOptionPane warningPane = new JOptionPane(
                message,
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.YES_NO_CANCEL_OPTION,
                null,
                new JButton[] {settingsButton});

        JDialog warnDialog = warningPane.createDialog(
                null,
                "Disc Space Full");

        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                warningDialog.setVisible(false);
            }
        });

        settingsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                warningDialog.setVisible(false);
                showDialog = false;
                // Rounds to two decimals: 12.3456 is shown as "12.35%".
                dialogLabel.setText(Math.round(getFreeDiscSpace() *100.0)/100.0 + "%" );
                settingDialog.setVisible(true);
            }
        });

        warningDialog= warnDialog;

    }

    /**
     * Static, so one call unblocks every manager instance. The timer notices it on its next tick,
     * up to ten seconds later.
     */
    public static void ready() {
        ready = true;
    }



    /**
     * Measures the partition that holds USERPROFILE. Returns usable space as a percentage of the
     * total: 50 GB of 200 GB gives 25.0.
     */
    public double getFreeDiscSpace() {
        File diskPartition = new File(userProfile);
        long totalCapacity = diskPartition.getTotalSpace();
        double usablePartitionSpace = diskPartition.getUsableSpace()+0.0;
        double percentageFree = (usablePartitionSpace / totalCapacity) * 100;
        return percentageFree;

    }

    /**
     * On a write failure, storage is still changed in memory but the file keeps its old content.
     * The error is only logged.
     */
    public synchronized void updateWorklistStore() {
        try (FileWriter file = new FileWriter(userProfile +"/.almelin/worklistCache/worklistStore.txt")) {
            file.write(storage.toJSONString());
        }catch (IOException e) {
			LOGGER.log(Level.SEVERE,"failed to write to worklist storage : " + e );
        }
    }

    /**
     * Download threads call this on low space while already holding the manager lock. Threads
     * check the interrupt flag only before each image, so an image already downloading completes.
     * The calling thread interrupts itself as well.
     */
    public synchronized void stopAll() {
        downloadQueue.clear();
        for(DownloadThread t : threads) {
            if (t.isAlive()) {
				LOGGER.log(Level.SEVERE,"found thread, interrupting" );
                t.interrupt();
            }
        }
    }

    /**
     * One thread per study. It asks the server for the study's image paths, then downloads each
     * image into the study folder.
     */
    public class DownloadThread extends Thread {
        String[] paths;
        String studyID;
        WorklistStore store;
        boolean pathsRetrieved;
        public DownloadThread(String studyID, WorklistStore store) {
            this.studyID=studyID;
            this.store = store;
            pathsRetrieved = false;
        }

        /**
         * Each image is checked for interruption, folder containment, existence and disc space,
         * then copied. If the copy fails with an I/O error, it is tried once more through the
         * gateway retrieval URL. Each downloaded image adds 100/numImages to the stored progress.
         * At the end the study is either recorded as finished at 100 or reported as -10.
         */
        public void run() {
			LOGGER.log(Level.SEVERE,"\n" );
			LOGGER.log(Level.SEVERE,"starting thread for study : " + studyID );

            getImagePaths(studyID);

            if (paths != null) {
                // An empty path list skips the loop and is recorded as finished straight away.
                int numImages = paths.length;

                String worklistCache = userProfile + "/.almelin/worklistCache/" + studyID;

                String pacsURL = System.getProperty("pacsURL");


                File[] localFiles = new File[paths.length];
                int fileCounter = 0;
                File studyFolder = new File(worklistCache);
                if (!studyFolder.exists()) {
                    studyFolder.mkdir();
                }

                boolean threadSuccess = true;
                for (String s : paths) {
                    if (this.isInterrupted()) {
						LOGGER.log(Level.SEVERE,"Thread Interrupted for study " + studyID );

                        threadSuccess = false;
                        break;
                    }
                    // The file name is the last segment of the server path plus ".dcm". For
                    // example, ".../images/abc" is saved as "abc.dcm".
                    String imageName = s.substring(s.lastIndexOf("/") + 1) + ".dcm";
                    String imageDest = worklistCache + "/" + imageName;
                    String imageSource = s;

                    // The canonical parent of the target must equal the study folder itself. A
                    // name taken from the server path that resolves elsewhere, for example one
                    // containing "../", is skipped and marks the whole study as failed.
                    if (!isInStudyFolder(studyFolder, new File(imageDest))) {
						LOGGER.log(Level.SEVERE,"image name outside of study folder : " + imageName );
                        threadSuccess = false;
                        continue;
                    }

                    // Space is measured again before every image, so earlier downloads in this and
                    // other threads are taken into account.
                    File diskPartition = new File(userProfile);
                    long totalCapacity = diskPartition.getTotalSpace();
                    double usablePartitionSpace = diskPartition.getUsableSpace();
                    int fileSize = 0;

                    // This probe only reads the content length. It stays 0 if the connection
                    // fails, and the server reports -1 when the length is unknown.
                    try {
                        URL url = new URL(imageSource);
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.connect();
                        fileSize = urlConnection.getContentLength();
                    } catch(MalformedURLException e1) {
						LOGGER.log(Level.SEVERE,"Malformed URL exception" );
                    } catch(IOException e) {
						LOGGER.log(Level.SEVERE,"io exception" );
                    }

                    File f = new File(imageDest);
                    // Files already on disk count as downloaded but add no progress, so progress
                    // saved by an earlier run is kept as it was.
                    if (!(f.exists())) {
                        boolean success = true;


                        try {
                            // For example, with 20 GB usable, a 1 GB image and a 200 GB disc, 9.5
                            // percent would remain. That passes a minimum of 5, and any result at
                            // or below the minimum stops all downloads.
                            double newSize = usablePartitionSpace - fileSize +0.0;
                            double percentageFree = (newSize / totalCapacity) * 100;
                            if (!(percentageFree > minimumSpace)) {
								LOGGER.log(Level.SEVERE,"fail not enough disc space to download" );

                                // Not enough space warning
                                stopAll();
                                store.warnAllStudies();
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        showWarningDialog();
                                    }
                                });

                                success = false;
                                threadSuccess = false;
                                break;
                            }
                            try (InputStream in = new URL(imageSource).openStream()) {
                                // Files.copy without options refuses to overwrite. A file that
                                // appears after the exists check is handled by the
                                // FileAlreadyExistsException branch.
                                Files.copy(in, Paths.get(imageDest));
                            }
                            localFiles[fileCounter] = f;
                            fileCounter++;

                        }
                        catch (MalformedURLException e) {
							LOGGER.log(Level.SEVERE,"loadBackground fail : " + e );

                            success = false;
                            threadSuccess = false;
                        }
                        catch (FileAlreadyExistsException e) {
							LOGGER.log(Level.SEVERE,"File already Exists exception: " + e );

                        }
                        catch (IOException e) {
							LOGGER.log(Level.SEVERE,"loadBackground fail 2 : " + e );
							LOGGER.log(Level.SEVERE,"image path from server failed, retrying with pacsURL" );
							LOGGER.log(Level.SEVERE,"imageSource" + imageSource );
							LOGGER.log(Level.SEVERE,"pacsURL" + pacsURL );
                            String imageID = imageSource.substring(imageSource.lastIndexOf("/")+1);
							LOGGER.log(Level.SEVERE,"imageID" + imageID );
                            // The retry URL is built from the pacsURL property and the last path
                            // segment of the original source.
                            imageSource = pacsURL + "/custom/proapi.php/WORKLIST/RETRIEVAL/PVGTWY/"+imageID;
							LOGGER.log(Level.SEVERE,"new image source" + imageSource );

                            try {
                                URL url = new URL(imageSource);
                                URLConnection urlConnection = url.openConnection();
                                urlConnection.connect();
                                fileSize = urlConnection.getContentLength();
								LOGGER.log(Level.SEVERE,"fileSize : " + fileSize );



                                // The space check is repeated with the size reported by the
                                // gateway URL.
                                double newSize = usablePartitionSpace - fileSize +0.0;
                                double percentageFree = (newSize / totalCapacity) * 100;
								LOGGER.log(Level.SEVERE,"percentageFree check: " + percentageFree );
                                if (!(percentageFree > minimumSpace)) {
									LOGGER.log(Level.SEVERE,"fail not enough disc space to download" );

                                    // Not enough space warning
                                    setFailMessage(studyID, "not enough disc space");
                                    stopAll();
									store.warnAllStudies();
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            showWarningDialog();
                                        }
                                    });




                                    success = false;
                                    threadSuccess = false;
                                    break;
                                }
                                try (InputStream in = new URL(imageSource).openStream()) {
                                    Files.copy(in, Paths.get(imageDest));
                                }
                                localFiles[fileCounter] = f;
                                fileCounter++;
                                // The image's progress is counted once, below, as on the first try.
                            }
                            catch (IOException e2) {
								LOGGER.log(Level.SEVERE,"also failed to connect using pacsURL" );
                                setFailMessage(studyID, "can't connect to image gateway");
                                success = false;
                                threadSuccess = false;
                            }

                        }
                        // The lock makes the read-add-write on storage atomic, so concurrent
                        // threads cannot lose each other's increments. With 4 images, progress
                        // moves through 25, 50, 75 and 100.
                        if (success) synchronized (WorklistDownloadManager.this) {
                            double oldValue = 0;
                            Object value = storage.get(studyID);
                            if (value != null ) {
                                oldValue=(double) value;
                            }

                            double increment = 100.0/numImages;
                            double newValue = oldValue + increment;
                            storage.put(studyID, newValue);
                            updateWorklistStore();
                            store.imageDone(studyID, newValue);
                        }
                    }
                    else {
						LOGGER.log(Level.SEVERE,"Download Fail: File already exists" );

                        localFiles[fileCounter] = f;
                        fileCounter++;
                    }



                }
                // Runs only when every image was downloaded or already present and the thread was
                // not interrupted.
                if (threadSuccess) synchronized (WorklistDownloadManager.this) {
                    downloadState.put(studyID, PROGRESS.FINISHED);
					LOGGER.log(Level.SEVERE,"Finished thread : " + studyID );

                    LocalDateTime now = LocalDateTime.now();
                    String newEntry = studyID + ":" + now;

                    String start= (String)storage.get("FinishedStudies");
                    String end;
                    if(start != null) {
                        // A leading comma is added to both sides so the ID must match a whole
                        // entry. Without it, ",12:" would wrongly match inside ",112:...".
                        if(("," + start).contains("," + studyID + ":")) {
                            end=start;
                        } else
                            end =start + "," + newEntry;

                    }

                    else {
                        end = newEntry;
                    }

                    if (end.length()> 1) {
                        storage.put("FinishedStudies", end);
                    }


                    // Sets exactly 100 regardless of summed increments, which may fall short by
                    // rounding. For example, three images add up to 99.99... .
                    store.imageDone(studyID, 100);
                    storage.put(studyID, 100.0);
					LOGGER.log(Level.SEVERE,"thread " + studyID +" was successful" );



                }
                else {
					LOGGER.log(Level.SEVERE,"thread "+ studyID +" Failed" );
                    // Reported to the store as -10. The state stays STARTED, so addStudy can start
                    // the study again later, and files already downloaded are reused.
                    store.imageDone(studyID, -10.0);
                }
                updateWorklistStore();
            } else {
				LOGGER.log(Level.SEVERE,"thread "+ studyID +" Failed : Paths not allowed" );
                setFailMessage(studyID, "your user preference does not allow this modality");
                store.imageDone(studyID, -10.0);
                // Removing the state lets a later addStudy try this study again.
                synchronized (WorklistDownloadManager.this) { downloadState.remove(studyID); }

            }
			LOGGER.log(Level.SEVERE,"End of thread " + studyID );
            // The slot is freed before loadNextStudy, so that call can use it. After stopAll the
            // queue is empty and nothing new starts.
            synchronized (WorklistDownloadManager.this) { threadCounter--; }
			LOGGER.log(Level.SEVERE,"Decreasing threadCounter to " + threadCounter );

            loadNextStudy();


        }

        /**
         * Both sides are canonicalized, so "../" segments and links are resolved before the
         * comparison. If canonicalization fails, the file counts as outside the folder.
         */
        private boolean isInStudyFolder(File folder, File file) {
            try {
                File parent = file.getCanonicalFile().getParentFile();
                return parent != null && parent.equals(folder.getCanonicalFile());
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Leaves paths null unless the reply parses as a JSON object whose "output" is an array.
         * run then treats null as a modality the user's preferences do not allow.
         */
        public void getImagePaths(String studyID) {
            String jsonPaths = queryServer("POST", studyID);
			LOGGER.log(Level.SEVERE,"getimagepaths response : " + jsonPaths );

            Object setupParse = null;
            JSONObject setup;

            try {
                setupParse = new JSONParser().parse(jsonPaths);
                setup = (JSONObject) setupParse;
                if (setup.get("output") instanceof  JSONArray) {
                    JSONArray setupOutput = (JSONArray) setup.get("output");
                    String[] pathHolder = new String[setupOutput.size()];
                    int counter = 0;
                    for(Object s: setupOutput) {
                        pathHolder[counter] = (String) s;
                        counter++;
                    }

                    paths = pathHolder;


                }
                else {
					LOGGER.log(Level.SEVERE,"imagepaths not found" );
                }



            }catch (ParseException e) {
				LOGGER.log(Level.SEVERE,"getImagePaths failed : " + e );
            }

        }

        /**
         * The URL is built from the pacsURL and arg1 system properties and the local host name.
         * The raw UTF-8 study ID is sent as the request body. Any failure is logged and an empty
         * string is returned, which getImagePaths then cannot parse.
         */
        public String queryServer(String action, String studyID) {
            String pacsArg = System.getProperty("arg1");
            String pacsURL = System.getProperty("pacsURL");
            InetAddress addr = null;
            try {
                addr = InetAddress.getLocalHost();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            String hostname = addr.getHostName();

            pacsURL += "/custom/proapi.php/WORKLIST/MANAGEMENT/IMAGEPATHS/MACHINENAME/" + hostname + "/PROVIEW/" + pacsArg;

            String output="";
            try {
                URL url = new URL (pacsURL);
                HttpURLConnection con = (HttpURLConnection)url.openConnection();
                con.setRequestMethod(action);
                con.setDoInput(true);
                con.setDoOutput(true);

                con.setRequestProperty("Content-Type", "application/json; utf-8");
                con.setRequestProperty("Accept", "application/json");

                try(OutputStream os = con.getOutputStream()) {
                    byte[] input = studyID.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                try(BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine = null;
                    while ((responseLine = br.readLine()) != null) {
                        // Each line is trimmed and the lines are joined without separators, which
                        // is harmless for JSON but would merge text that spans lines.
                        response.append(responseLine.trim());
                    }
                    output = response.toString();
                }
            } catch (Exception e1) {
				LOGGER.log(Level.SEVERE,"manageStudies() failed" );
				LOGGER.log(Level.SEVERE,"e1 : " + e1 );
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e1.printStackTrace(pw);
				LOGGER.log(Level.SEVERE,"StackTrace" + sw.toString() );

            }
            return output;


        }
    }
}
