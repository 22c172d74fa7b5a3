/*
 * Downloads one file from the selected environment's app server into a local directory, on
 * whatever thread runs this Runnable. run builds the URL from
 * EnvironmentService.currentEnvironment.appUrl plus fileName and percent-encodes its path. It
 * connects and follows at most one 301/302/303 redirect by hand, then streams the body to
 * destinationDir/fileName. Every listener callback is posted through
 * MainActivity.instance.runOnUiThread, so listeners run on the UI thread and never on the download
 * thread.
 */
package com.calderex.minerva;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class DownloadTask implements Runnable
{
	/**
	 * onDownloadProgress receives the size of a single read chunk, not a running total, so a
	 * listener wanting overall progress must add the values itself.
	 */
	interface DownloadListener
	{
		void onDownloadComplete(final DownloadTask task);
		void onDownloadProgress(final DownloadTask task, final int bytesRead);
		void onDownloadFailed(final DownloadTask task);
	}

	/**
	 * Used twice: as the path appended to appUrl and as the relative path under destinationDir.
	 */
	String fileName;
	String destinationDir;
	private DownloadListener listener;

	DownloadTask(DownloadListener listener, String fileName, String destinationDir)
	{
		this.listener = listener;
        this.fileName = fileName;
		this.destinationDir = destinationDir;
	}

    @Override
	public void run()
	{
		OutputStream output = null;
		InputStream input = null;
		HttpURLConnection urlConnection = null;
		try
		{
			// get URL
			String fileUrl = EnvironmentService.currentEnvironment.appUrl + "/" + fileName;
			URL url = new URL(fileUrl);

			try // urlEncode path of fileName
			{
				// The multi-argument URI constructor quotes illegal characters, so a path like
				// "docs/my file.pdf" becomes "docs/my%20file.pdf"; on URISyntaxException the
				// unencoded URL is kept and the download still proceeds.
				url = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toURL();
			}
			catch (URISyntaxException e)
			{
				ConsoleLog.log("DownloadTask.run", "URISyntaxException: " + e.getLocalizedMessage());
			}

			ConsoleLog.log("DownloadTask.run", "downloading: " + url.toString());
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setUseCaches(false);
			// HttpURLConnection does not follow redirects that switch protocol, such as http to
			// https, so those still arrive as 3xx and are handled below.
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setConnectTimeout(7000);
			urlConnection.connect();

			// follow one redirect
			boolean redirect =
				urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ||
				urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM ||
				urlConnection.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER;
			if (redirect)
			{
				String redirectURL = urlConnection.getHeaderField("Location");
				String cookies = urlConnection.getHeaderField("Set-Cookie");
				ConsoleLog.log("DownloadTask.run", "redirect to: " + redirectURL);
				urlConnection.disconnect();
				urlConnection = (HttpURLConnection) new URL(redirectURL).openConnection();
				// The first response's Set-Cookie value is replayed as the Cookie header, so a
				// session set by the redirecting server reaches the target.
				urlConnection.setRequestProperty("Cookie", cookies);
				urlConnection.setConnectTimeout(7000);
				urlConnection.connect();
			}

			// check for HTTP errors
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				// Any status other than 200 ends here, including a second redirect; the finally
				// block still runs and disconnects.
				ConsoleLog.log("DownloadTask.run","http error " + urlConnection.getResponseCode() + " for file: " + url.toString());
				ConsoleLog.sendConsoleLogToServer("DownloadTask failed for: " + url.toString(), null);
				final DownloadTask task = this;
				MainActivity.instance.runOnUiThread(new Runnable()
				{
					public void run() { listener.onDownloadFailed(task); }
				});
				return;
			}

			// copy data to disk
			String filePath = destinationDir + "/" + fileName;
			// FileOutputStream fails when the parent directory is missing, so nested file names
			// need their directories created first.
			FileSystemService.instance.createParentDirectories(filePath);
			input = urlConnection.getInputStream();
			output = new FileOutputStream(filePath);
			byte data[] = new byte[1124];
			int count;
			while ((count = input.read(data)) != -1)
			{
				// The anonymous Runnable can only capture effectively final locals, so each
				// chunk's count is copied; each chunk posts its own Runnable, so the UI thread
				// receives progress calls in read order.
				final int bytesRead = count;
				final DownloadTask task = this;
				MainActivity.instance.runOnUiThread(new Runnable()
				{
					public void run() { listener.onDownloadProgress(task, bytesRead); }
				});
				output.write(data, 0, count);
			}
			final DownloadTask task = this;
			MainActivity.instance.runOnUiThread(new Runnable()
			{
				public void run() { listener.onDownloadComplete(task); }
			});
			ConsoleLog.log("DownloadTask.run", "completed: " + url.toString());
		}
		catch (MalformedURLException e)
		{
			// MalformedURLException is a subclass of IOException, so this catch must come first to
			// log its own message; both paths report failure the same way.
			ConsoleLog.log("DownloadTask.run", "MalformedURLException: " + e.getLocalizedMessage());
			final DownloadTask task = this;
			MainActivity.instance.runOnUiThread(new Runnable()
			{
				public void run() { listener.onDownloadFailed(task); }
			});
		}
		catch (IOException e)
		{
			ConsoleLog.log("DownloadTask.run", "IOException: " + e.getLocalizedMessage());
			final DownloadTask task = this;
			MainActivity.instance.runOnUiThread(new Runnable()
			{
				public void run() { listener.onDownloadFailed(task); }
			});
		}
		finally
		{
			// Runs on success, HTTP error and exception alike, closing whichever streams were
			// opened and releasing the connection.
			try
			{
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			}
			catch (IOException ignored) { }

			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
}
