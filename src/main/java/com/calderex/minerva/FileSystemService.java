/*
 * Manages the app's private files directory through a singleton bound to an Activity by init,
 * which must run before instance is used. Its main job is installing the bundled "webapp" asset
 * tree into that directory. It re-copies only when the bundled manifest.json carries a newer
 * "timestamp" than the installed one, or when either timestamp or dynamicManifest.json is missing.
 * Other helpers create or remove directories relative to the files directory and store the
 * selected environment id under webapp. I/O errors are logged through ConsoleLog and not rethrown,
 * so callers get no exception.
 */
package com.calderex.minerva;

import android.app.Activity;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FileSystemService
{
    /**
     * Null until init runs.
     */
    public static FileSystemService instance;

    /**
     * Both callbacks are invoked synchronously on the calling thread, just before and just after
     * the asset copy.
     */
    interface WebAppInstallListener
    {
        void onBeforeCopy();
        void onAfterCopy();
    }

    private static String webAppDirName = "webapp";

    private Activity activity;

    /**
     * Keeps the asset's own path under the target, e.g. file "webapp/manifest.json" with
     * subdirectory "tmp" lands at files/tmp/webapp/manifest.json; a null subdirectory writes
     * directly under the files directory.
     */
    private void copyFileFromAssets(String file, String subdirectory)
    {
        AssetManager assetManager = activity.getAssets();
        InputStream input = null;
        OutputStream output = null;
        try {
            input = assetManager.open(file);
            String destination = activity.getFilesDir().getPath() + "/" + ((subdirectory != null) ? subdirectory + "/" : "") + file;
            createParentDirectories(destination);
            output = new FileOutputStream(destination);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            input.close();
            output.flush();
            output.close();
        } catch (Exception e) {
            ConsoleLog.log("FileSystemService.copyFileFromAssets", "exception: " + e.getLocalizedMessage());
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (IOException ignored) { }
        }
    }

    /**
     * AssetManager.list returns an empty array for a plain file, so an empty result is copied as a
     * file, while a non-empty one recurses into each child path.
     */
    private void copyFileOrDirFromAssets(String path)
    {
        AssetManager assetManager = activity.getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFileFromAssets(path, null);
            } else {
                for (String asset : assets) {
                    copyFileOrDirFromAssets(path + "/" + asset);
                }
            }
        } catch (IOException e) {
            ConsoleLog.log("FileSystemService.copyFileOrDirFromAssets", "I/O exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * A repeated call keeps the existing object but rebinds it to the newest Activity.
     */
    static void init(Activity activity)
    {
        if (instance == null) {
            instance = new FileSystemService();
        }
        instance.activity = activity;
    }

    /**
     * Deletes everything inside the files directory, not only webapp, while keeping the directory
     * itself.
     */
    private void removeAllFiles()
    {
        File filesDir = activity.getFilesDir();
        try {
            FileUtils.cleanDirectory(filesDir);
        } catch (IOException e) {
            ConsoleLog.log("FileSystemService.removeAllFiles", "exception: " + e.toString());
        }
    }

    public void copyDirectoryRecursively(String sourcePath, String targetPath)
    {
        File source = new File(sourcePath);
        File target = new File(targetPath);
        try {
            FileUtils.copyDirectory(source, target);
        } catch (IOException e) {
            ConsoleLog.log("FileSystemService.copyDirectoryRecursively", "exception: " + e.toString());
        }
    }

    /**
     * The path is relative to the files directory; returns null when it already exists, otherwise
     * the absolute path after mkdirs.
     */
    public String createDirectory(String path)
    {
        String filesPath = activity.getFilesDir().getPath();
        String fullPath = filesPath + "/" + path;
        File directory = new File(fullPath);
        if (directory.exists())
        {
            ConsoleLog.log("FileSystemService.createDirectory", "directory already exists!");
            return null;
        }
        else
        {
            directory.mkdirs();
            return directory.getPath();
        }
    }

    public String getFilesDirPath()
    {
        return activity.getFilesDir().getPath();
    }

    /**
     * Runs the copy synchronously. A first install copies without cleaning, while a detected stale
     * install wipes the whole files directory first.
     */
    public void installWebAppFromResourcesIfNeeded(WebAppInstallListener listener)
    {
        String basePath = getFilesDirPath();

        // check if webapp has been previously installed from resources
        File localManifest = new File(basePath + "/" + webAppDirName + "/manifest.json");
        if (localManifest.exists())
        {
            ConsoleLog.log("FileSystemService.installWebAppFromResourcesIfNeeded", "found existing webapp");

            // extract manifest from app assets (resource)
            copyFileFromAssets(webAppDirName + "/manifest.json", "tmp");
            // Location where copyFileFromAssets placed the bundled manifest for comparison.
            File resourceManifest = new File(basePath + "/" + "tmp" + "/" + webAppDirName + "/manifest.json");
            File dynamicManifest = new File(basePath + "/" + webAppDirName + "/dynamicManifest.json");

            // Boxed so that a failed read leaves null, which forces the reinstall below.
            Long resourceTimestamp = null, localTimestamp = null;
            try {
                // read "timestamp" from both manifest files
                JSONObject resourceManifestObj = new JSONObject(FileUtils.readFileToString(resourceManifest));
                resourceTimestamp = resourceManifestObj.getLong("timestamp");
                JSONObject localManifestObj = new JSONObject(FileUtils.readFileToString(localManifest));
                localTimestamp = localManifestObj.getLong("timestamp");
            } catch (JSONException e) {
                ConsoleLog.log("FileSystemService.installWebAppFromResourcesIfNeeded", "JSONException: " + e.getLocalizedMessage());
            } catch (IOException e) {
                ConsoleLog.log("FileSystemService.installWebAppFromResourcesIfNeeded", "IOException: " + e.getLocalizedMessage());
            } finally {
                // remove extracted manifest file and containing directory (path is relative to the files dir)
                removeDirectory("tmp");
            }

            // if no copy needed, return
            if (resourceTimestamp != null && localTimestamp != null && dynamicManifest.exists() && resourceTimestamp <= localTimestamp)
            {
                // With bundled 100 and installed 100 the copy is skipped; with bundled 101, or an
                // unreadable timestamp, execution falls through to a full wipe and copy.
                ConsoleLog.log("FileSystemService.installWebAppFromResourcesIfNeeded", "copy not needed.");
                return;
            }

            // This also deletes the webapp/environment file written by saveEnvironmentName, so a
            // stored environment choice does not survive a reinstall.
            removeAllFiles();
        }

        //copy files from app assets (resources)
        ConsoleLog.log("FileSystemService.installWebAppFromResourcesIfNeeded", "begin copy");
        // Reached either with no installed manifest or after the wipe above.
        listener.onBeforeCopy();
        copyFileOrDirFromAssets(webAppDirName);
        listener.onAfterCopy();
        ConsoleLog.log("FileSystemService.installWebAppFromResourcesIfNeeded", "completed copy");
    }

    /**
     * Creates every missing ancestor of path; existing directories are left as they are.
     */
    public void createParentDirectories(String path)
    {
        new File(path).getParentFile().mkdirs();
    }

    /**
     * The path is relative to the files directory and is deleted recursively.
     */
    public void removeDirectory(String path)
    {
        String filesPath = activity.getFilesDir().getPath();
        String fullPath = filesPath + "/" + path;
        File directory = new File(fullPath);
        try {
            FileUtils.deleteDirectory(directory);
        } catch (IOException e) {
            ConsoleLog.log("FileSystemService.removeDirectory", "exception: " + e.toString());
        }
    }

    /**
     * Overwrites files/webapp/environment with the id; FileUtils creates the parent directories if
     * webapp does not exist yet.
     */
    public void saveEnvironmentName(String envId)
    {
        File environmentFile = new File(getFilesDirPath() + "/" + webAppDirName + "/environment");
        try {
            FileUtils.writeStringToFile(environmentFile, envId);
        } catch (IOException e) {
            ConsoleLog.log("FileSystemService.getEnvironmentName", "I/O exception: " + e.getLocalizedMessage());
        }
    }
}
