/*
 * Fetches the current firmware version name from the firmware server on a background thread, then
 * either reports that name or downloads the matching zip into the app's files directory.
 * doInBackground posts to the version URL and builds the file name from the reply. It then calls
 * downloadFile or sends the name through the callback. downloadFile publishes percentages that
 * onProgressUpdate forwards, and onPostExecute sends the finish code. Every result reaches the
 * caller through the one Callback set with setDownloadFileCallback, and a null callback drops them
 * all.
 */
package com.evmetra.sido.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.evmetra.sido.network.HttpClientUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadFileAsync extends AsyncTask<String, String, String> {

    /**
     * The server base comes from the firmware.server system property when it is set, else from the
     * built-in default, and each URL below is built from it once per instance.
     */
    final String FIRMWARE_SERVER = System.getProperty("firmware.server", "http://firmware.vendor.example");
    final String FIRMWARE_VER_URL = FIRMWARE_SERVER + "/FirmWareDw.php?Status=open&FileName=versionname.txt";
    final String FIRMWARE_VER_URL_DEV = FIRMWARE_SERVER + "/FirmWareDw.php?Status=dev&FileName=versionname.txt";
    final String DOWNLOAD_MAIN_URL = FIRMWARE_SERVER + "/FirmWareDw.php?Status=open&FileName=";
    final String DOWNLOAD_MAIN_URL_DEV = FIRMWARE_SERVER + "/FirmWareDw.php?Status=dev&FileName=";

    public static final String DOWNLOAD_FILE_NAME = "stockholm_";
    public static final String DOWNLOAD_FILE_NAME_EXTENSION = ".zip";

    public static final int DOWNLOAD_RESULT_JUST_NAME = 101; // 이름만 받아오기
    public static final int DOWNLOAD_RESULT_PROGRESS_VALUE = 102; // 진행률 받기
    public static final int DOWNLOAD_RESULT_PROGRESS_FINISH = 103; // 종료하기

    public static final int DOWNLOAD_RESULT_ERROR = 999; // 에러

    /**
     * Holds the last download URL built by downloadFile and stays empty until a download starts.
     */
    String mUrlSt = "";
    Activity activity;
    /**
     * True downloads the firmware zip; false only reports the version name with code 101.
     */
    boolean isDownload = true;

    public DownloadFileAsync(Activity activity, boolean isDownload) {
        this.activity = activity;
        this.isDownload = isDownload;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... param) {
        // The params passed to execute are not read; the version URL is fixed.
        String url = FIRMWARE_VER_URL;

        String strRes;

        try {
            strRes = new HttpClientUtils().sendPost(url, "");
            CLOG.debug("firmware doInBackground()  strRes=" + strRes);
            // When the reply is null nothing is downloaded or reported here, though onPostExecute
            // still sends 103.
            if (strRes != null) {
                // Newlines are stripped, so a reply of 1.2.3 followed by a newline gives the name
                // stockholm_1.2.3.zip.
                strRes = strRes.replace("\n", "");
                String fileName = DOWNLOAD_FILE_NAME + strRes + DOWNLOAD_FILE_NAME_EXTENSION;
                if (isDownload)
                    downloadFile(fileName);
                else {
                    // This call, like the error report below, runs on the background thread, not
                    // the UI thread.
                    if (downloadFileCallback != null)
                        downloadFileCallback.OnCallback(DOWNLOAD_RESULT_JUST_NAME, strRes);
                }
            }
        }  catch (Exception e) {
            CLOG.error(e);
            // Once the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
            // a failed run reports 999 and never 103.
            cancel(false);
            if (downloadFileCallback != null)
                downloadFileCallback.OnCallback(DOWNLOAD_RESULT_ERROR, e.getMessage());
        }
        return null;
    }

    /**
     * Downloads fileName into the files directory unless a file of that name is already there.
     * Failures are thrown to doInBackground, which reports them as 999.
     */
    private void downloadFile(String fileName) throws Exception {
        File filesDir = activity.getFilesDir();
        String saveFirmwarePath = filesDir +"/"+ fileName;
        File fileHex = new File(saveFirmwarePath);

        // Comparing canonical paths with a trailing separator rejects names that resolve outside
        // the files directory, such as one containing ../. It also rejects a sibling directory
        // whose path only starts with the same text.
        String basePath = filesDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!fileHex.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid firmware file name: " + fileName);
        }

        CLOG.debug("doInBackground() saveFirmwarePath=" + saveFirmwarePath + " / fileHex.exists()=" + fileHex.exists());

        // An existing file is reused without contacting the server, and onPostExecute still
        // reports 103.
        if(fileHex.exists() == false ) {

            mUrlSt = DOWNLOAD_MAIN_URL + fileName;

            CLOG.debug("mUrlSt: "+mUrlSt);
            URL url = new URL(mUrlSt);

            URLConnection conn = url.openConnection();
            conn.connect();

            // getContentLength returns -1 when the server sends no length; the bytes themselves
            // are read through a second stream opened from the same URL below.
            int lenghtOfFile = conn.getContentLength();

            CLOG.debug("Firmware doInBackground() Lenght of file: "+ lenghtOfFile);


            InputStream input = new BufferedInputStream(url.openStream());
            // Written under a temporary name and renamed once complete, so an interrupted download
            // never leaves a file that later runs take as the whole firmware.
            File part = new File(saveFirmwarePath + ".part");
            OutputStream output = new FileOutputStream(part);

            byte data[] = new byte[1024];
            long total = 0;
            int count;

            while ((count = input.read(data)) != -1) {
                total += count;

                // Progress needs the length; a server that sends none gives no progress.
                if (lenghtOfFile > 0) {
                    // total is a long, so total * 100 cannot overflow for large files; for
                    // example, 512 of 2048 bytes gives 25.
                    int percent =  (int) (total * 100 / lenghtOfFile);

                    // Sent as a string because the task's progress type is String;
                    // onProgressUpdate parses it back on the UI thread.
                    publishProgress("" + percent);
                }

                output.write(data, 0, count);
            }

            output.flush();

            output.close();
            input.close();
            // Only a fully read file gets the final name that the existence check above looks for.
            part.renameTo(fileHex);
        }
    }

    Callback downloadFileCallback;

    public void setDownloadFileCallback(Callback downloadFileCallback) {
        this.downloadFileCallback = downloadFileCallback;
    }


    @Override
    protected void onProgressUpdate(String... progress) {
        CLOG.debug("onProgressUpdate() progress = " + progress[0]);

        if (downloadFileCallback != null)
            downloadFileCallback.OnCallback(DOWNLOAD_RESULT_PROGRESS_VALUE, Integer.parseInt(progress[0]));
    }

    @Override
    protected void onPostExecute(String result) {
        CLOG.debug("Firmware onPostExecute()");
        if (downloadFileCallback != null) {
            // Sent with 100 whether the file was downloaded, already present or only named, and
            // also when the version reply was null.
            downloadFileCallback.OnCallback(DOWNLOAD_RESULT_PROGRESS_FINISH, 100);
        }
    }

    /**
     * Receives every result; result1 is a String for 101 and 999 and an Integer for 102 and 103.
     */
    public interface Callback {

        /**
         * Callback method
         *
         * @param resultCode result code
         * @param result1  result
         */
        void OnCallback(int resultCode, Object result1);
    }
}
