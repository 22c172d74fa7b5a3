/*
 * Drives one update of the locally installed web app, from manifest through to installation. The
 * constructor resets the session directory and asks WebAppManifest for a remote or dynamic
 * manifest. The manifest's onResourcesChanged reply starts parallel DownloadTasks into that
 * directory, and each task reports progress, completion or failure back here. When every download
 * has completed, the manifest is written beside the files and the whole directory is copied over
 * the installed webapp folder. The finished flag stops the completion and failure paths from
 * notifying the listener twice.
 */
package com.calderex.minerva;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UpdateSession implements DownloadTask.DownloadListener, WebAppManifest.ManifestListener {
    final private UpdateSessionListener listener;

    private int completedFileCount;
    private int totalFileCount;
    private int totalBytes;
    private int bytesDownloaded;

    private final String sessionDir;
    /**
     * Directory name under the files dir; WebAppManifest.loadRemote builds its download path from
     * it too.
     */
    public static String SESSION_NAME = "update_session";
    private final WebAppManifest manifest = new WebAppManifest();
    private final List<ManifestResource> pendingResources = new ArrayList<>();
    private ThreadPoolExecutor executor;
    boolean fromDynamicManifest = false;
    private boolean finished = false;
    /**
     * Counts progress callbacks so the listener hears only every 2000th one.
     */
    private int progressCounter = 0;

    // this interface defines callbacks for listening to the progress of an update session
    interface UpdateSessionListener {
        void onUpdateStarted(UpdateSession session);

        void onUpdateFinished(UpdateSession session);

        void onUpdateProgress(UpdateSession session, int bytesComplete, int bytesTotal);
    }

    /**
     * Canonical paths collapse '..' segments, so '../x.js' resolves outside the directory and
     * fails the prefix test, while 'js/app.js' passes; requiring the trailing separator also
     * rejects the directory itself and siblings such as update_session2.
     */
    private boolean isWithinSessionDir(String fileName) {
        if (fileName == null) return false;
        try {
            String base = new File(sessionDir).getCanonicalPath();
            String target = new File(sessionDir, fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void startDownloads() {
        // Nothing changed, so finished is reported without started ever being reported.
        if(pendingResources.size() == 0) {
            ConsoleLog.log("UpdateSession.allManifestChecksCompleted", "web app is up to date!");
            listener.onUpdateFinished(this);
            return;
        }

        // Every path is checked before any download starts, so one bad entry aborts the whole
        // session before any file is fetched.
        for (ManifestResource resource : pendingResources) {
            if (!isWithinSessionDir(resource.fileName)) {
                ConsoleLog.log("UpdateSession.allManifestChecksCompleted", "invalid resource path: " + resource.fileName);
                failUpdate();
                return;
            }
        }

        listener.onUpdateStarted(this);

        // Five fixed threads; extra tasks wait in the unbounded queue.
        executor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // count all downloads first, so an early completion never meets a partial total
        for (ManifestResource resource : pendingResources) {
            // Both totals are fixed here, before any task is queued.
            totalFileCount++;
            totalBytes += resource.totalBytes;
        }

        // execute the downloads
        for (ManifestResource resource : pendingResources) {
            ConsoleLog.log("UpdateSession.allManifestChecksCompleted", "updating: " + resource.fileName);
            executor.execute(new DownloadTask(this, resource.fileName, sessionDir));
        }

    }

    private void completeUpdate() {
        // Only stops the pool taking new work; every task has already completed by this point.
        executor.shutdown();

        // write the manifest file
        try {
            // Written into the session directory so the copy below installs it with the files,
            // where the next compareWithExisting reads it; a write failure is only logged, and
            // installation goes on.
            manifest.writeManifest(sessionDir);
        } catch(IOException e) {
            ConsoleLog.log("UpdateSession.updateFilesComplete", "failed writing manifest: " +e.getLocalizedMessage());
        }

        ConsoleLog.log("UpdateSession.updateFilesComplete", "installing downloaded files");


        // install the new content
        FileSystemService.instance.copyDirectoryRecursively(
                sessionDir,
                FileSystemService.instance.getFilesDirPath() + "/webapp"
        );

        ConsoleLog.log("UpdateSession.updateFilesComplete", "installing downloaded files complete");


        if(!finished) {
            finished = true;
            listener.onUpdateFinished(this);
        }
    }

    private void failUpdate() {
        if(!finished) {
            ConsoleLog.createError("UpdateSession.updateFilesFailed", "incomplete update");
            finished = true;
            listener.onUpdateFinished(this);
        }
    }

    // recieves a list of all files that have changed in the web app
    // these are what are needed to be redownloaded
    @Override
    public void onResourcesChanged(WebAppManifest manifest, List<ManifestResource> resources) {
        pendingResources.addAll(resources);
        startDownloads();
    }

    // after a file is finised downloading, count it, and if it is the last one, start the copy step
    @Override
    public void onDownloadComplete(DownloadTask task) {
        completedFileCount++;

        ConsoleLog.log("UpdateSession.onDownloadComplete", "files remaining = " + (totalFileCount - completedFileCount));
        // totalFileCount was set before any task ran, so only the last completion matches.
        if(totalFileCount == completedFileCount) {
            completeUpdate();
        }
    }

    @Override
    public void onDownloadProgress(DownloadTask task, int bytesRead) {
        bytesDownloaded += bytesRead;

        progressCounter++;
        // E.g. callbacks 1999 and 2001 return here, while 2000 and 4000 notify with the running
        // totals.
        if(progressCounter % 2000 != 0) return;

        listener.onUpdateProgress(this, bytesDownloaded, totalBytes);
    }

    @Override
    public void onDownloadFailed(DownloadTask task) {
        if(executor != null) {
            executor.shutdown();
        }
        failUpdate();
    }

    @Override
    public void onManifestError(WebAppManifest failedManifest) {
        // Reached when the manifest cannot be downloaded, parsed or compared; the listener then
        // gets onUpdateFinished without onUpdateStarted.
        failUpdate();
    }

    UpdateSession(UpdateSessionListener listener, JSONObject dynamicManifest) {
        ConsoleLog.log(
                "UpdateSession.constructor",
                "initializing session with server " + EnvironmentService.currentEnvironment.server
        );

        // set the delegate with anything that uses this update object
        this.listener = listener;

        // clean possible old dir and create clean folder
        FileSystemService.instance.removeDirectory(SESSION_NAME);
        // Contents of the old session are removed first, so leftover files are not copied into the
        // install.
        sessionDir = FileSystemService.instance.createDirectory(SESSION_NAME);

        // loadDynamic runs synchronously, so listener callbacks, onUpdateFinished included, can
        // fire before this constructor returns.
        if (dynamicManifest != null) {
            fromDynamicManifest = true;
            manifest.loadDynamic(dynamicManifest, this);
        } else {
            // start fresh and kick off the process by downloading the latest manifest
            manifest.loadRemote("manifest.json", this);
        }
    }
}
