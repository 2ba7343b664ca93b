/*
 * Downloads a URL into a file named by the caller at the root of external storage, copying the
 * body in 1024-byte chunks. Progress and failure are reported as messages on a caller-supplied
 * Handler, and the boolean result says whether the copy finished without a malformed URL or an I/O
 * error.
 */
package com.evmetra.sido.network;

import android.os.Environment;
import android.os.Handler;

import com.evmetra.sido.util.CLOG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUtils {
	/**
	 * Progress message: arg1 holds the bytes written so far and arg2 the Content-Length value.
	 */
	public static final int UPDATE_DOWNLOAD_PROGRESS = 1000;
	/**
	 * Failure message, sent without arguments just before httpDownload returns false.
	 */
	public static final int UPDATE_DOWNLOAD_ERROR = 9000;
	
	public HttpUtils () {
		
	}
	
	public static boolean httpDownload(Handler parent, String downloadUrl, String saveName) {
		CLOG.debug(">> httpDownload()");

        boolean download_ok = true;

		try {

			URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();


            conn.connect();

            File rootPath = Environment.getExternalStorageDirectory();
            File versionFile = new File (rootPath, saveName);
            FileOutputStream fos = new FileOutputStream(versionFile);

            InputStream is = conn.getInputStream();
            // HttpURLConnection gives -1 when the length is unknown, so the receiver can see -1 as
            // the total in each progress message.
            int file_size = conn.getContentLength();

            CLOG.debug("++ totalSize=" + file_size);

            byte[] tmpByte = new byte[1024];
            int readBytes = 0;
            int size = 0;

            // read returns -1 at end of stream. If each read fills the buffer, a 2500-byte body is
            // written as 1024, 1024 and 452 bytes, with progress at 1024, 2048 and 2500.
            while ((readBytes = is.read(tmpByte)) > 0) {
                fos.write(tmpByte, 0, readBytes);
                size += readBytes;

                // One message per chunk, posted from whatever thread runs the download.
                parent.sendMessage(parent.obtainMessage(UPDATE_DOWNLOAD_PROGRESS, size, file_size));
            }

            fos.close();

		} catch (MalformedURLException e) {
			parent.sendMessage(parent.obtainMessage(UPDATE_DOWNLOAD_ERROR));
            CLOG.error(e);
            download_ok = false;
		}
        catch (IOException e) {
            parent.sendMessage(parent.obtainMessage(UPDATE_DOWNLOAD_ERROR));
            CLOG.error(e);
            download_ok = false;
        }

        return download_ok;
	}
}
