/*
 * Loads a web-app manifest, either by downloading it or from supplied JSON, and works out which
 * listed resources differ from the installed copy. A remote manifest arrives through DownloadTask
 * callbacks and is parsed on a background task. A dynamic one is parsed on the caller's thread.
 * Both paths then compare it with the manifest under files/webapp and hand the changed entries, or
 * an error, to the ManifestListener. The parsed JSON is kept so that writeManifest can save it
 * under the same file name.
 */
package com.calderex.minerva;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppManifest implements DownloadTask.DownloadListener {
    interface ManifestListener {
        void onResourcesChanged(WebAppManifest manifest, List<ManifestResource> resources);
        void onManifestError(WebAppManifest manifest);
    }

    /**
     * Name used both to read the installed manifest and to write this one.
     */
    String fileName;
    boolean fromDynamic = false;
    ManifestListener listener;

    // json manifest data
    List<ManifestResource> resources;
    JSONObject json;
    /**
     * Taken from the manifest or from a fallback chosen in parseManifest; the two manifests'
     * values decide whether any resource is checked.
     */
    Long timestamp;

    static String DYNAMIC_MANIFEST_PATH = "/dynamicManifest.json";

    private void compareWithExisting() throws IOException, JSONException {
        // read the old manifest, install or update all files
        String localAppPath = FileSystemService.instance.getFilesDirPath();
        String localAppDir = localAppPath + "/webapp";

        // Reads the installed manifest with a missing timestamp treated as 0, so it never blocks
        // an incoming one; a read or parse failure throws to the caller, which reports a manifest
        // error.
        WebAppManifest existingWebApp = new WebAppManifest().loadFromFile(localAppDir, fileName, true);

        List<ManifestResource> resourcesNeedingUpdate = new ArrayList<>();

        // The installed build is as new or newer, e.g. installed 200 against incoming 150 or 200,
        // so an empty list goes to the listener and the session treats the app as up to date.
        if (existingWebApp != null && existingWebApp.timestamp >= timestamp) {
            ConsoleLog.log("WebAppManifest.compareWithExistingManifest", "remote build is older, skipping update.");
        } else {
            // compare each checksum for each resource in the two manifests
            for (ManifestResource resource : resources) {
                // avoid updating files that don't need to be updated on the mobile platform
                if(resource.skipNativeDownload) continue;

                ManifestResource existing = null;
                if (existingWebApp != null) {
                    // The loop has no break, so if the installed manifest lists a name twice, the
                    // last entry is the one compared.
                    for (ManifestResource oldResource : existingWebApp.resources) {
                        if (resource.fileName.equals(oldResource.fileName)) {
                            existing = oldResource;
                        }
                    }
                }

                if (existing != null) {
                    // Checksums are compared as exact strings; a mismatch falls through and queues
                    // the resource.
                    if (!resource.checksum.equals(existing.checksum)) {
                        ConsoleLog.log("WebAppManifest.compareWithExistingManifest", "resource " + resource.fileName + " checksum mismatch");
                        // add the resource to the list of resources needing update if the checksum differs
                    } else {
                        continue;
                    }
                } else {
                    // add the resource to the list of resources needing update
                    ConsoleLog.log("WebAppManifest.compareWithExistingManifest", "resource " + resource.fileName + " is new");
                }

                resourcesNeedingUpdate.add(resource);
            }
        }
        // Called even with an empty list, which UpdateSession treats as up to date.
        listener.onResourcesChanged(this, resourcesNeedingUpdate);
    }

    @Override
    public void onDownloadComplete(DownloadTask t) {
        // Parsing and comparing run off the download thread on AsyncTask's shared executor; parse
        // and compare failures are caught separately, and both end in onManifestError.
        class ManifestParseTask implements Runnable {
            DownloadTask downloader;
            WebAppManifest manifest;

            ManifestParseTask(WebAppManifest manifest, DownloadTask downloader) {
                this.manifest = manifest;
                this.downloader = downloader;
            }

            @Override
            public void run() {
                try {
                    // Passing false means a downloaded manifest without a timestamp gets the
                    // current time.
                    manifest.loadFromFile(downloader.destinationDir, downloader.fileName, false);
                } catch(Exception e) {
                    ConsoleLog.reportError("WebAppManifest.onDownloadComplete.run", "exception parsing downloaded manifest: " + e.getLocalizedMessage());
                    manifest.listener.onManifestError(manifest);
                    return;
                }

                try {
                    manifest.compareWithExisting();
                } catch (Exception e) {
                    ConsoleLog.log("WebAppManifest.onDownloadComplete.run", "couldn't load existing manifest");
                    manifest.listener.onManifestError(manifest);
                }
            }
        }

        AsyncTask.execute(new ManifestParseTask(this, t));
    }

    /**
     * Progress of the manifest download is ignored.
     */
    @Override
    public void onDownloadProgress(DownloadTask task, int bytesRead) {

    }

    @Override
    public void onDownloadFailed(DownloadTask task) {
        listener.onManifestError(this);
    }

    /**
     * Records manifestFileName so a later writeManifest reuses it, reads the file with the
     * platform default charset, and returns this once parsing succeeds.
     */
    WebAppManifest loadFromFile(String dir, String manifestFileName, Boolean useZeroTimestamp) throws IOException, JSONException {
        String localAppDir = dir + "/" + manifestFileName;
        File f = new File(localAppDir);

        fileName = manifestFileName;

        // yes, this could be done without the intermediate strings to save some memory, but do we care?
        String remoteJSONData = FileUtils.readFileToString(f, Charset.defaultCharset());
        return parseManifest(new JSONObject(remoteJSONData), useZeroTimestamp);
    }

    WebAppManifest parseManifest(JSONObject remoteManifest, Boolean useZeroTimestamp) throws JSONException {
        json = remoteManifest;
        // resources, checksum, fileName and totalBytes are required: each getter throws
        // JSONException when its key is absent, which aborts the parse; timestamp and
        // skipNativeDownload are optional.
        JSONArray remoteResources = remoteManifest.getJSONArray("resources");

        try {
            timestamp = remoteManifest.getLong("timestamp");
        } catch(JSONException e) {
            // The installed manifest passes true, so a missing timestamp reads as 0; incoming
            // manifests get the current epoch milliseconds instead.
            if(useZeroTimestamp) {
                timestamp = 0L;
            } else {
                timestamp =  new Date().getTime();
            }
        }

        // Replaced rather than appended, so a reparse drops earlier entries.
        resources = new ArrayList<>();

        for (int i = 0; i < remoteResources.length(); i++) {
            JSONObject remoteResource = remoteResources.getJSONObject(i);

            ManifestResource res = new ManifestResource();
            res.checksum = remoteResource.getString("checksum");
            res.fileName = remoteResource.getString("fileName");
            res.totalBytes = remoteResource.getLong("totalBytes");
            res.skipNativeDownload = false;

            // if the field isn't present, this defaults to false
            if(remoteResource.has("skipNativeDownload")) {
                res.skipNativeDownload = remoteResource.getBoolean("skipNativeDownload");
            }

            resources.add(res);
        }

        return this;
    }

    void loadRemote(String fileName, ManifestListener listener) {
        this.listener = listener;
        this.fileName = fileName;

        // start download the remote manifest
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

        // Downloads into the files dir's update_session folder, named by
        // UpdateSession.SESSION_NAME.
        String sessionDir = FileSystemService.instance.getFilesDirPath() + "/" + UpdateSession.SESSION_NAME;
        executor.execute(new DownloadTask(this, fileName, sessionDir));
        executor.shutdown();
    }

    void loadDynamic(JSONObject dynamicManifest, ManifestListener listener) {
        this.listener = listener;

        // writeManifest resolves fileName inside the directory it is given.
        fileName = DYNAMIC_MANIFEST_PATH;
        fromDynamic = true;

        try {
            // Parsing and comparing run on the caller's thread, so listener callbacks happen
            // before this method returns.
            parseManifest(dynamicManifest, false);
        } catch(Exception e) {
            ConsoleLog.reportError("WebAppManifest.updateWithDynamicManifest", "exception parsing downloaded manifest: " + e.getLocalizedMessage());
            this.listener.onManifestError(this);
            return;
        }

        try {
            compareWithExisting();
        } catch (Exception e) {
            ConsoleLog.reportError("WebAppManifest.updateWithDynamicManifest", "couldn't load existing manifest: " + e.getLocalizedMessage());
            this.listener.onManifestError(this);
        }
    }

    /**
     * Needs json from an earlier parse; writes the stored JSONObject, not one rebuilt from
     * resources, to fileName inside dir, overwriting any existing file.
     */
    public void writeManifest(String dir) throws IOException  {
        ConsoleLog.log("WebAppManifest.writeFromRawData", "writing: " + new File(dir, fileName));

        try (FileWriter file = new FileWriter(new File(dir, fileName))) {
            file.write(json.toString());
        }
    }
}
