package com.zalledor.ths;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

public class MapActivity extends AbstractActivity implements View.OnClickListener, View.OnLongClickListener,
        LocationListener {

    /**
     * This is not the directory PostTwitterTask scans; that task reads MainActivity.picturePath.
     */
    public static String picturePath = "";

    public class TextParamButton {
        View parentFilterButton = null;
        View selfRef = null;
        String paramValue = "";
        Boolean isChecked = false;
    }

    public class NumberParamButton {
        Integer value = -1;
        Boolean isChecked = false;
    }

    Boolean cancelDownloadTile;

    /**
     * Downloads the tile files of a custom map in parallel batches, then records the map in
     * local_tile_maps.
     */
    class DownloadTilesTask extends AsyncTask<Object, Integer, Void> {

        String mapName = "";
        ExternalTileMap mapData = null;
        private int pgMax = 0;

        @Override
        protected void onPreExecute() {

            pgDownloadTiles = new ProgressDialog(MapActivity.this);
            pgDownloadTiles.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pgDownloadTiles.setCanceledOnTouchOutside(true);
            pgDownloadTiles.setCancelable(true);
            final AsyncTask<Object, Integer, Void> task = this;
            pgDownloadTiles.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Setting the flag stops the download loop at the next index, and cancel(true)
                    // also interrupts the background thread, which can end a join early. Once the
                    // task is cancelled, AsyncTask skips onPostExecute, so the map is not written
                    // to local_tile_maps.
                    cancelDownloadTile = true;
                    task.cancel(true);
                }
            });
            pgDownloadTiles.setMessage(getString(R.string.download_tiles));
            pgDownloadTiles.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void v) {

            pgDownloadTiles.dismiss();

            new AlertDialog.Builder(MapActivity.this).setPositiveButton("OK", null)
                                                     .setMessage(String.format(
                                                             getString(R.string.download_tiles_success),
                                                             "custom_maps/" + mapName))
                                                     .show();

            //notify user that download was complete
            //sync map db
            DBHelper dbh = new DBHelper(MapActivity.this);
            SQLiteDatabase db = dbh.getWritableDatabase();
            // The map's alias doubles as its directory key. A row whose directory equals the alias
            // is updated; otherwise a row is inserted with both columns set to the alias.
            Cursor c = db.rawQuery("select * from local_tile_maps where directory=?",
                                   new String[]{this.mapData.alias});
            if (c.moveToFirst()) {
                //update map
                c.close();
                db.execSQL(
                    "update local_tile_maps set is_google_format_tile=?,image_tile_extension=?, alias=?, z=? where directory=?",
                    new String[]{this.mapData.googleFormat ? "1" : "0", mapData.tileExtension, mapData.alias, mapData.z, mapData.alias});
            } else {
                //add map
                c.close();
                ContentValues cv = new ContentValues();
                cv.put("directory", mapData.alias);
                cv.put("alias", mapData.alias);
                cv.put("image_tile_extension", mapData.tileExtension);
                cv.put("z", mapData.z);
                cv.put("is_google_format_tile", mapData.googleFormat ? "1" : "0");
                db.insert("local_tile_maps", null, cv);
            }
            db.close();
            dbh.close();
            super.onPostExecute(v);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (pgDownloadTiles != null && pgDownloadTiles.isShowing()) {
                // The max is set here rather than in onPreExecute because pgMax is only known once
                // doInBackground has read dirs.
                pgDownloadTiles.setMax(pgMax);
                pgDownloadTiles.setProgress(values[0]);
            }
        }

        @Override
        protected Void doInBackground(Object... params) {

            // Argument order is files, dirs, server, map name, then the ExternalTileMap. files and
            // dirs are parallel lists read at the same index, so files must hold at least as many
            // entries as dirs.
            this.mapData = (ExternalTileMap) params[4];
            cancelDownloadTile = false;
            String server = (String) params[2];
            final String name = (String) params[3];
            this.mapName = name;
            ArrayList<String> dirs = (ArrayList<String>) params[1];
            ArrayList<String> files = (ArrayList<String>) params[0];

            ArrayList<Thread> threadList = new ArrayList<Thread>();
            // Progress counts one step per tile index out of dirs.size(). It advances per index,
            // while downloads happen only when a batch is flushed.
            this.pgMax = dirs.size();
            publishProgress(0);

            // tiles are downloaded in batches of 10 parallel threads
            for (int i = 0; i < dirs.size() && !cancelDownloadTile; i++) {
                // The URL is a plain concatenation, so server must end where dir begins. With dir
                // "5/3/" and file "7.png" it is server + "5/3/7.png".
                final String url = new StringBuilder(String.valueOf(server)).append(dirs.get(i)).append(files.get(i)).toString();
                final String dir = dirs.get(i);
                final String filename = files.get(i);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadFile(url, dir, filename, name);
                    }
                });
                threadList.add(t);
                // Threads run in batches of at most 10: a batch starts when ten are queued or at
                // the last index, and all of them are joined before the next batch is built. For
                // 25 tiles that is 10, 10 and 5. After a cancel the loop stops, so threads queued
                // for an unfinished batch are never started.
                if (threadList.size() == 10 || (i == dirs.size() - 1)) {
                    for (Thread thread : threadList) {
                        thread.start();
                    }
                    for (Thread thread : threadList) {
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            Log.i(Utils.LOG_TAG, "thread is interrupted");
                        }
                    }
                    threadList.clear();
                }
                publishProgress(i);
            }
            return null;
        }
    }

    class TileData {
        public String x = "";
        public String y = "";
        public String zoom = "";
    }

    /**
     * These dialogs are static, so one instance of each is shared by every activity instance and
     * its tasks.
     */
    static ProgressDialog pgDownloadTiles = null;
    static ProgressDialog pg = null;
    String currentProgressDialogMessage;

    /**
     * Writes the KML export to a local file and, when save_in_dropbox is set, copies it to
     * Dropbox.
     */
    class ExportToKmlClass extends AsyncTask<Object, Void, Void> {

        /**
         * This pg hides the static MapActivity.pg. PostTwitterTask and SendSosTask dismiss the
         * static one, never this one.
         */
        ProgressDialog pg = null;
        Activity activity = null;

        public ExportToKmlClass(Activity act) {
            super();
            activity = act;
            pg = new ProgressDialog(act);
            pg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pg.setMessage(getString(R.string.make_kml_process));
        }

        @Override
        protected void onPreExecute() {
            currentProgressDialogMessage=getString(R.string.make_kml_process);
            pg.setMessage(getString(R.string.make_kml_process));
            pg.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void v) {
            pg.dismiss();
            AlertDialog.Builder dlg = new AlertDialog.Builder(MapActivity.this);
            dlg.setPositiveButton("OK", null);
            dlg.setMessage(getString(R.string.file_is_created) + " " + getFileToExportKML().getAbsolutePath());
            dlg.show();
            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Object... params) {

            exportToKML(MapActivity.this, (Integer) params[0], getFileToExportKML(), false);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MapActivity.this);
            try {
                if (pref.getBoolean("save_in_dropbox", false)) {
                    File localFile = getFileToExportKML();
                    // The Dropbox copy is made from the local KML only after that file has been
                    // written. Any Dropbox failure is logged, and the dialog still shows the local
                    // path.
                    DbxFileSystem fs = DbxFileSystem.forAccount(MainActivity.mDbxAcctMgr.getLinkedAccount());
                    DbxPath testPath = new DbxPath("mushpicker.kml");
                    // Any earlier mushpicker.kml in the Dropbox root is removed so that create
                    // works on a free path.
                    if (fs.exists(testPath)) {
                        fs.delete(testPath);
                    }
                    DbxFile testFile = fs.create(testPath);
                    testFile.writeFromExistingFile(localFile, false);
                    testFile.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            return null;
        }
    }

    /**
     * Logs in to the THS server with the given login and password. On success it stores the token
     * and starts publishing.
     */
    class LoginToThsTask extends AsyncTask<Object, Void, Void> {
        JSONObject json;
        private String err = "";
        private String error = "";
        private String token = "";
        ProgressDialog dlg = new ProgressDialog(MapActivity.this);

        @Override
        protected void onPreExecute() {
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setMessage(getString(R.string.autorization));
            dlg.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                dlg.dismiss();

                // An empty err means success. When the server sends a non-empty err, its text is
                // shown only if error is "0"; any other code is shown as a bad login or password.
                if (!err.equals("")) {
                    err = error.equals("0") ? err : getString(R.string.bad_login_or_password);
                    new AlertDialog.Builder(MapActivity.this).setMessage(err).setPositiveButton("OK", null).show();
                } else {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MapActivity.this);
                    // The token is stored before publishing, and PostTHS runs 400 ms later through
                    // a Handler on the main thread.
                    sp.edit().putBoolean("use_ths", true).putString("ths-token", token).commit();
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            PostTHS();
                        }
                    }, 400);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            // проверяем доступность сети
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // получаем данные с внешнего ресурса
                String uri = new StringBuilder(getString(R.string.server_base_url)).append("/android/login.php?login=")
                                                                                   .append(Uri.encode(params[0].toString()))
                                                                                   .append("&password=")
                                                                                   .append(Uri.encode(params[1].toString()))
                                                                                   .toString();
                HttpGet httpget = new HttpGet(uri);
                HttpParams httpParameters = new BasicHttpParams();
                // The client waits 5 s to connect and 10 s between packets. A timeout lands in the
                // catch below as a request error.
                int timeoutConnection = 5000;
                HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                int timeoutSocket = 10000;
                HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                try {
                    HttpResponse response = httpclient.execute(httpget);
                    HttpEntity entity = response.getEntity();
                    if (response.getStatusLine().getStatusCode() == 200) {
                        InputStream instream = entity.getContent();
                        if (!isCancelled()) {
                            String responseString = Utils.convertStreamToString(instream);
                            try {
                                // All three keys are required, so a reply missing any of them is
                                // reported as a parse error, not as a failed login.
                                json = new JSONObject(responseString);
                                err = json.getString("err");
                                error = json.getString("error");
                                token = json.getString("token");
                            } catch (Exception ex) {
                                err = getString(R.string.error_parse_responce);
                                ex.printStackTrace();
                            }
                        }
                    } else {
                        err = getString(R.string.error_http_response) + String.valueOf(response.getStatusLine()
                                                                                                .getStatusCode());
                    }
                } catch (Exception ex) {
                    err = getString(R.string.error_request);
                    ex.printStackTrace();
                }
            } else {
                err = getString(R.string.no_network_connection);
            }
            return null;
        }
    }

    /**
     * Uploads a text and a photo to the THS server as a multipart POST.
     */
    class PostToThsTask extends AsyncTask<Object, Void, Void> {
        JSONObject json = null;
        private String err = "";
        private String status = "";
        ProgressDialog dlg = new ProgressDialog(MapActivity.this);

        @Override
        protected void onPreExecute() {
            dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dlg.setMessage(getString(R.string.publish_process));
            dlg.show();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            try {
                dlg.dismiss();

                if (!err.equals("")) {
                    new AlertDialog.Builder(MapActivity.this).setPositiveButton("OK", null).setMessage(err)
                                                             .show();
                } else {
                    // With no err, a status of "0" means the server rejected the post, and any
                    // other status counts as published.
                    if (status.equals("0")) {
                        new AlertDialog.Builder(MapActivity.this).setMessage(getString(R.string.publish_process_server_error))
                                                                 .setPositiveButton("OK", null)
                                                                 .show();
                    } else {
                        new AlertDialog.Builder(MapActivity.this).setMessage(getString(R.string.publish_process_ended))
                                                                 .setPositiveButton("OK", null)
                                                                 .show();
                    }
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected Void doInBackground(Object... params) {
            // проверяем доступность сети
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                // получаем данные с внешнего ресурса
                String uri = new StringBuilder(getString(R.string.server_base_url)).append("/android/post.php?token=")
                                                                                   .append(params[0].toString())
                                                                                   .toString();
                HttpPost httppost = new HttpPost(uri);

                try {
                    MultipartEntity multiEntity = new MultipartEntity();
                    multiEntity.addPart("text", new StringBody(params[1].toString(), Charset.defaultCharset()));
                    multiEntity.addPart("photo", new FileBody(new File(params[2].toString())));
                    httppost.setEntity(multiEntity);

                    HttpParams httpParameters = new BasicHttpParams();
                    int timeoutConnection = 5000;
                    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                    int timeoutSocket = 10000;
                    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                    HttpClient httpclient = new DefaultHttpClient(httpParameters);

                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    if (response.getStatusLine().getStatusCode() == 200) {
                        InputStream instream = entity.getContent();
                        if (!isCancelled()) {
                            String responseString = Utils.convertStreamToString(instream);
                            try {
                                json = new JSONObject(responseString);
                                err = json.getString("err");
                                status = json.getString("status");
                            } catch (Exception ex) {
                                err = getString(R.string.error_parse_responce);
                                ex.printStackTrace();
                                Log.e(Utils.LOG_TAG, responseString);
                            }
                        }
                    } else {
                        err = getString(R.string.error_http_response) + String.valueOf(response.getStatusLine()
                                                                                                .getStatusCode());
                    }
                } catch (Exception ex) {
                    err = getString(R.string.error_request);
                    ex.printStackTrace();
                }
            } else {
                err = getString(R.string.no_network_connection);
            }
            return null;
        }
    }

    /**
     * Posts the text to Twitter with the stored access token, attaching a picture whose name
     * matches the id.
     */
    class PostTwitterTask extends AsyncTask<Object, Void, Void> {
        String err = "";

        @Override
        protected void onPostExecute(Void v) {
            if (err.equals("")) {
                pg.dismiss();
                Toast.makeText(MapActivity.this, getString(R.string.publish_process_ended), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MapActivity.this, err, Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Object... params) {

            try {
                final String id = (String) params[0];
                final String text = (String) params[1];
                final String prefix = (String) params[2];
                String msg = text;
                File dir = new File(MainActivity.picturePath);
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // With an empty prefix, matching files start with the id and an
                        // underscore, so "12" matches "12_...". With a prefix they start with
                        // prefix plus id, so "p" and "12" give "p12...".
                        return pathname.getName().startsWith(prefix + id + (prefix.equals("") ? "_" : ""));
                    }
                });

                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(Utils.TWITTER_CONSUMER_KEY);
                builder.setOAuthConsumerSecret(Utils.TWITTER_CONSUMER_SECRET);


                Utils ut = new Utils(MapActivity.this);
                // Access Token
                String access_token = ut.getTwitterAccessToken();
                // Access Token Secret
                String access_token_secret = ut.getTwitterAccessTokenSecret();

                AccessToken accessToken = new AccessToken(access_token, access_token_secret);
                Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

                // Update status
                StatusUpdate status = new StatusUpdate(msg);
                // listFiles returns null when the picture directory is missing or unreadable. In
                // that case the status goes out as text only.
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        String n = files[i].getAbsolutePath();
                        status.setMedia(new File(n));
                    }
                }
                twitter.updateStatus(status);
            } catch (TwitterException e) {
                e.printStackTrace();
                err = getString(R.string.erron_publish);
            }
            return null;
        }
    }

    /**
     * Sends the SOS text with the current location by e-mail and SMS, then reports the outcome in
     * a dialog.
     */
    class SendSosTask extends AsyncTask<Object, Void, Void> {

        private Boolean emailsIsSended = false;
        private Boolean errThenSendEmails = false;
        private Boolean noMobileNetwork = false;
        private Boolean clearData = false;
        private String emails = "";

        @Override
        protected void onPostExecute(Void v) {
            if (pg != null && pg.isShowing()) {
                pg.dismiss();
            }
            String add = noMobileNetwork ? "\n" + getString(R.string.sms_not_sended) : "";

            // Dialogs are chosen in this order: queued e-mails, then an e-mail error, then a
            // missing mobile network, then success. The SMS note is appended to the first two
            // messages.
            if (!emailsIsSended) {
                // Handing the recipients to NetworkChangeReceiver leaves the mails for it to send
                // once a connection returns.
                NetworkChangeReceiver.emails = emails;
                new AlertDialog.Builder(MapActivity.this).setMessage(getString(R.string.no_network_email_sos) + add)
                                                         .setPositiveButton("OK", null)
                                                         .show();
            } else if (errThenSendEmails) {
                new AlertDialog.Builder(MapActivity.this).setMessage(getString(R.string.error_when_send_email) + add)
                                                         .setPositiveButton("OK", null)
                                                         .show();
            } else if (noMobileNetwork) {
                new AlertDialog.Builder(MapActivity.this).setMessage(getString(R.string.sms_not_sended))
                                                         .setPositiveButton("OK", null)
                                                         .show();
            } else {
                new AlertDialog.Builder(MapActivity.this).setMessage(getString(R.string.sos_sended))
                                                         .setPositiveButton("OK", null)
                                                         .show();
            }
            // The reload runs 2 s after the result dialog is shown, and only when the caller
            // passed true as params[0].
            if (clearData) {
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        ReloadActivity();
                    }
                }, 2000);
            }

            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Object... params) {

            clearData = (Boolean) params[0];
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MapActivity.this);

            String msg = sp.getString("sos_text", "");
            Utils ut = new Utils(MapActivity.this);
            Location l = ut.getGpsLocation(MapActivity.this.getApplicationContext());
            Boolean isGps = true;
            // A GPS fix is preferred and the network location is the fallback. isGps picks which
            // message template is used.
            if (l == null) {
                l = ut.getNetworkLocation(MapActivity.this.getApplicationContext());
                isGps = false;
            }
            String loc = "";
            if (l != null) {
                if (isGps) {
                    loc = String.format(Locale.ENGLISH, getString(R.string.location_data_2), l.getLatitude(), l
                            .getLongitude());
                } else {
                    loc = String.format(Locale.ENGLISH, getString(R.string.location_data_3), l.getLatitude(), l
                            .getLongitude());
                }
            } else {
                loc = String.format(getString(R.string.location_data_1));
            }

            String s = "";
            if(l!=null){
                // Locale.ENGLISH keeps a dot as the decimal separator, so the coordinates read
                // correctly in the link. Six decimals give values such as 55.751244.
                s = "\n" + String.format(Locale.ENGLISH, "https://maps.google.com/?hl=en&q=%.6f,%.6f", l.getLatitude(), l
                        .getLongitude());
            }

            msg = msg + "\n" + loc+""+s;
            String user = sp.getString("user", "");
            String pass = sp.getString("password", "");
            String host = sp.getString("smtpServer", "");
            String port = sp.getString("smtpPort", "");
            Boolean ssl = sp.getBoolean("cbUseSsl", false);
            String from = sp.getString("from", "");
            String subject = sp.getString("subject", "");

            emails = sp.getString("sos_emails", "");
            // E-mail is attempted only when recipients, user, host, port and sender are all set.
            // emailsIsSended ends false only when all are set but there is no network. An empty
            // setting counts as nothing to send and leaves it true.
            if (!emails.equals("") && !user.equals("") && !host.equals("") && !port.equals("") && !from.equals("")) {
                // проверяем доступность сети
                ConnectivityManager connMgr =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    try {
                        MailSenderClass mail =
                            new MailSenderClass(user, pass, host, port, ssl);

                        mail.sendMail(subject, msg, from, emails);
                        emailsIsSended = true;
                    } catch (Exception ex) {
                        errThenSendEmails = true;
                        // A send failure still marks the mails as handled, so onPostExecute
                        // reports the error rather than queuing them for later.
                        emailsIsSended = true;
                        ex.printStackTrace();
                    }
                } else {
                    // no network: the e-mails are sent later by NetworkChangeReceiver
                    emailsIsSended = false;
                }
            } else {
                emailsIsSended = true;
            }

            TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // SMS goes out only when the phone reports a known network type. Otherwise
            // noMobileNetwork is set and no message is attempted.
            if (tm.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                String phones = sp.getString("sos_phones", "");
                if (!phones.equals("")) {
                    SmsManager sm = SmsManager.getDefault();
                    // Numbers are split on commas with no trimming. Each number receives the full
                    // message divided into SMS-sized parts.
                    String[] arr = phones.split(",");
                    for (int i = 0; i < arr.length; i++) {
                        ArrayList<String> parts = sm.divideMessage(msg);
                        sm.sendMultipartTextMessage(arr[i], null, parts, null, null);
                    }
                }
            } else {
                noMobileNetwork = true;
            }
            return null;
        }
    }
}
