/*
 * Lists the font files in /system/fonts, hashes each with SHA-1 and builds a table row per font
 * holding its name, its hash and two status cells, grouping the status cells by hash in the obj
 * map. A worker thread then zips every listed font into the app's external files folder and
 * reports progress through a main-thread Handler. A second worker thread posts all hashes to the
 * server's check endpoint, marks each row present or absent, and uploads every absent font as
 * Base64, comparing the checksum the server returns with the local hash. All three steps append to
 * one shared HTML log, which a main-thread timer mirrors into a TextView and into log.html until
 * it has been idle for a while. The checkbox and button handlers only change the view: they hide
 * table columns or copy the raw log.
 */
package com.lanbevel.GetFonts;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Chunk size for the archiving copy, used both as the BufferedInputStream size and as the
     * length of each read.
     */
    private static final int BUFFER = 2048;
    /**
     * Number of entries listed in /system/fonts, set before the zip thread starts and used as the
     * denominator of the archiving progress text.
     */
    int arrLength;
    /**
     * Alternates row backgrounds: the first row is white, the second keeps the default, and so on.
     */
    boolean backGroundCheck = true;

    /**
     * Columns 0 to 3 are name, hash, present and sent, the indexes checkView collapses.
     */
    TableLayout tableLayout;
    /**
     * Hashes the server reported as absent, in the order of its response; filled by the send
     * thread and read by sendHandler on the main thread to show the progress total.
     */
    ArrayList<String> filesSendServer = new ArrayList<>();

    /**
     * Base URL; both the hash check and the upload endpoints are appended to it.
     */
    String
            DOMAIN = "http://fingerprintdata.example";

    /**
     * Per-hash record. Fonts with identical content share one record, so PresentId and SentId
     * gather the cell ids of every row with that hash and one server verdict updates all of them;
     * path keeps only the last file seen, and that file is the one uploaded.
     */
    class Obj {
        ArrayList  <Integer> PresentId = new ArrayList<>();
        ArrayList <Integer> SentId = new ArrayList<>();
        String path;
    }

    /**
     * Keyed by the 40-character lowercase hex SHA-1. It is filled completely on the main thread
     * before the send thread starts, and both handlers look rows up here.
     */
    Map<String,Obj> obj = new HashMap<>();

    /**
     * Whole log as HTML markup; entries are only ever appended, and the timer, log.html and the
     * clipboard each take the full string.
     */
    String LogList = "";
    /**
     * countLog counts idle timer ticks. LogListLength is the log length at the last refresh, that
     * refresh's own entry included, and starts at 0, so the first tick always refreshes.
     */
    int countLog = 0, LogListLength = LogList.length(), totalWaitingLog = 60000, timeLogUpdate = 2000;
    /**
     * Starts with a slash because it is appended directly to the folder path.
     */
    String FileName = "/myFile1.zip";

    /**
     * Appends one timestamped HTML fragment to LogList. It is called from the main thread and from
     * both worker threads, so appends take turns and none is lost: the log only grows. "hh" is a
     * 12-hour clock with no AM/PM marker. Colours other than the three listed get an empty colour attribute.
     */
    public synchronized void ShowLog(String color, String functionName, String messg){
        String HTMLColor="";
        if(color == "gray"){HTMLColor = "#707070";}
        if(color == "red"){HTMLColor = "#E50000";}
        if(color == "green"){HTMLColor = "#0f9d58";}

        SimpleDateFormat formatForDateNow = new SimpleDateFormat("[hh:mm:ss:SSS] ");
        // Each entry ends in <br>, so Html.fromHtml renders one entry per line.
        LogList = LogList + "<font size='6' color='black'>"+formatForDateNow.format(new Date())+functionName+": </font><font size='6' COLOR='"+HTMLColor+"'>"+messg+"</font><br>";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        String folderPath = getExternalFilesDir(null).getAbsolutePath();

        ShowLog("green", "Main", "Path to the log file: "+folderPath+"/log.html");
        // The no-argument Handler binds to the looper of the thread that creates it, here the main
        // thread, so runnableLog may touch views.
        final Handler handlerLog = new Handler();
        final Runnable runnableLog = new Runnable() {
            @Override

            public void run() {
                // Because the log only grows, a length change means new entries arrived since the
                // last refresh.
                if( LogListLength != LogList.length() ) {
                    //Обновляем количество необходимых для сравнения итераций, задаем переменной LogListLength
                    //текущее количество элементов переменной LogList
                    countLog = 0;
                    LogListLength = LogList.length();

                    TextView textView = findViewById(R.id.technicalLog);

                    // The whole log is parsed again on every refresh, not just the new part.
                    textView.setText(Html.fromHtml(LogList));

                    try {
                        // log.html is overwritten with the full log each time rather than appended
                        // to, so it always matches what is on screen.
                        File fileLog = new File(folderPath+"/log.html");
                        FileOutputStream stream = new FileOutputStream(fileLog);
                        stream.write( LogList.getBytes() );
                        stream.close();

                        // The refresh's own entry is counted as seen, so it is shown with the next
                        // change and does not keep the timer going by itself.
                        synchronized (MainActivity.this) {
                            int before = LogList.length();
                            ShowLog("green", "showLog", "Updated the log file" );
                            LogListLength += LogList.length() - before;
                        }

                        // Asks the media scanner to index log.html so other apps can find it; the
                        // callback only writes to Logcat.
                        MediaScannerConnection.scanFile(MainActivity.this.getBaseContext(),
                                new String[]{ folderPath+"/log.html"}, null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                        Log.i("ExternalStorage", "Scanned " + path + ":");
                                        Log.i("ExternalStorage", "-> uri=" + uri);
                                    }
                                });

                    } catch (IOException e) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        // Same accounting as above, so an error entry about the log file doesn't
                        // by itself trigger another refresh.
                        synchronized (MainActivity.this) {
                            int before = LogList.length();
                            ShowLog("red", "showLog", "Error IOException: "+sw.toString() );
                            LogListLength += LogList.length() - before;
                        }

                        Log.i("FileLog", "Error during file saving");
                    }
                }else{
                    Log.i("runnableLog","The variable with the log has not changed");
                    // With totalWaitingLog 60000 and timeLogUpdate 2000 the limit is 30, so
                    // polling stops after 30 unchanged ticks in a row, about 60 seconds. After
                    // that nothing posts the runnable again, and later entries reach the screen
                    // and log.html only if it is posted anew.
                    countLog += 1;
                }

                //Если количество пустых итераций меньше totalWaitingLog / timeLogUpdate, то запускаем еще одну итерацию через timeLogUpdate
                if ( countLog < totalWaitingLog / timeLogUpdate ){handlerLog.postDelayed(this, timeLogUpdate);}

            }
        };

        // The first run happens right away, then every timeLogUpdate milliseconds while the log
        // keeps changing.
        handlerLog.post(runnableLog);


        tableLayout = findViewById(R.id.tl);

        File myFolder = new File("/system/fonts");
        // listFiles returns null when the folder can't be listed. files.length then throws, and
        // the outer catch logs it, so no table rows and no archive are made, while the send thread
        // still starts with an empty map.
        File[] files = myFolder.listFiles();

        // View ids are handed out from 1, two per row: the odd id is the present cell and the next
        // even id is the sent cell, so the k-th row built (from 0) gets 2k+1 and 2k+2.
        int id=0;
        try {
            // Every index is filled as the first step of its iteration, so a font whose hashing
            // fails later is still archived, though it gets no row.
            final String [] zipSources = new String[files.length];
            arrLength = files.length;

            Log.i(TAG, "Fonts found: "+files.length);
            ShowLog("green", "Main", "Fonts found: "+files.length);

            for(int i = 0; i < files.length; i++){
                try{
                    zipSources[i]=files[i].getAbsolutePath();
                    // A fresh digest per file, so no state carries over between fonts.
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    FileInputStream fis = new FileInputStream(files[i]);
                    byte[] dataBytes = new byte[1024];

                    int nread = 0;
                    // Only the nread bytes actually read go into the digest, so a short last chunk
                    // adds no stale bytes.
                    while ((nread = fis.read(dataBytes)) != -1) {
                        md.update(dataBytes, 0, nread);
                    };
                    fis.close();

                    byte[] mdbytes = md.digest();
                    StringBuffer sb = new StringBuffer("");
                    for (int q = 0; q < mdbytes.length; q++) {
                        // Masking with 0xff turns a negative byte such as -1 into 255, and adding
                        // 0x100 forces three hex digits so the first can be cut off: 0x0a gives
                        // 266, "10a", "0a", and -1 gives 511, "1ff", "ff". The 20-byte digest
                        // becomes 40 characters.
                        sb.append(Integer.toString((mdbytes[q] & 0xff) + 0x100, 16).substring(1));
                    }

                    ShowLog("gray", "Main", files[i].getName()+" : "+sb.toString());


                    TableRow row = new TableRow(this);
                    if(backGroundCheck){row.setBackgroundColor(Color.parseColor("#ffffff"));}
                    backGroundCheck = !backGroundCheck;

                    TextView text1 = new TextView(this);
                    text1.setText(files[i].getName()+" ");
                    text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    row.addView(text1);

                    TextView text2 = new TextView(this);
                    text2.setText(sb.toString()+" ");
                    text2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    row.addView(text2);

                    TextView text3 = new TextView(this);
                    text3.setText("-");
                    text3.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    // id is raised before use, so the first present cell gets id 1; ids only need
                    // to be unique among these cells for findViewById.
                    text3.setId(id += 1);
                    row.addView(text3);

                    TextView text4 = new TextView(this);
                    text4.setText("-");
                    text4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    text4.setId(id += 1);
                    row.addView(text4);

                    // Duplicate content reuses the existing record. Two identical fonts built as
                    // the first and second rows give PresentId [1, 3], SentId [2, 4], and path
                    // points at the second file.
                    Obj h;
                    if (obj.containsKey(sb.toString())) {
                        h = obj.get(sb.toString());
                    } else {
                        h = new Obj();
                    }
                    // id - 1 is the present cell set just above and id is the sent cell.
                    h.PresentId.add(id -1);
                    h.SentId.add(id);
                    h.path = files[i].getAbsolutePath();

                    // A reused record was already changed in place, so only a new one needs to be
                    // stored.
                    if (!obj.containsKey(sb.toString())){obj.put(sb.toString(), h );}

                    tableLayout.addView(row);
                }catch (Exception e){
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    ShowLog("red", "Main", "Error in the hash creation cycle: "+sw.toString());
                    Log.i(TAG, "Error in the hash creation cycle: "+sw.toString());
                }
            }
            ShowLog("green", "Main", "The cycle of obtaining font hashes has ended");

            File fileResult = new File(folderPath+FileName);
            // The old archive is removed first so that the existence check after archiving
            // reflects this run and not a leftover file.
            if(fileResult.delete())
            {
                Log.i(TAG, "true");
            }
            else
            {
                Log.i(TAG, "false");
            }



            // Runs on its own thread, so the file reads and the compression stay off the main
            // thread.
            Runnable runnable = new Runnable() {
                // As a field initializer this Handler is built when the Runnable is created in
                // onCreate on the main thread, so it binds to the main looper and may update the
                // progress view. msg.what is the zero-based file index, shown as index + 1.
                Handler myHandler = new Handler() {
                    public void handleMessage(Message msg) {   // Этот метод будет выполняться в главном потоке (вывод прогресса архивирования)
                        TextView archivingProgress = findViewById(R.id.archivingProgress);
                        archivingProgress.setText("Archiving progress: "+(msg.what+1) + "/" +arrLength);
                    }
                };

                public void run() {
                    ShowLog("green", "Zip", "Starting font archiving" );

                    // The archive is closed even when a font can't be read.
                    try (FileOutputStream dest = new FileOutputStream(folderPath + FileName);
                         ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                                dest))) {
                        BufferedInputStream origin = null;
                        byte data[] = new byte[BUFFER];

                        Log.v("Compress", "obtainMessage");

                        for(int i = 0; i < zipSources.length; i++) {
                            ShowLog("gray", "Zip", "Adding: "+zipSources[i] );

                            // Progress is sent before the entry is written, so "3/N" appears while
                            // the third font is being added.
                            myHandler.sendMessage(myHandler.obtainMessage(i));

                            // A font that can't be opened throws out of the loop into the catch
                            // below, so the fonts after it are not added, though the entries
                            // written so far stay in the archive.
                            FileInputStream fi = new FileInputStream(zipSources[i]);
                            origin = new BufferedInputStream(fi, BUFFER);

                            // Only the part after the last slash becomes the entry name, so the
                            // archive is flat with no folders.
                            ZipEntry entry = new ZipEntry(zipSources[i].substring(zipSources[i].lastIndexOf("/") + 1));
                            out.putNextEntry(entry);
                            int count;

                            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                                out.write(data, 0, count);
                            }
                            origin.close();
                        }

                        // Finishes the archive, writing its trailing directory, before the success
                        // entry is logged.
                        out.close();

                        ShowLog("green", "Zip", "Finished archiving fonts" );

                    } catch (Exception e) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        ShowLog("red", "Zip", sw.toString() );
                    }

                    ShowLog("green", "Zip", "The path to the final file: "+folderPath + FileName );
                    Log.i(TAG, "The path to the final file: "+folderPath + FileName );

                    File file_zip = new File(folderPath + FileName);
                    // Only existence is checked, so an archive that stopped early after an error
                    // still counts as created here.
                    if (file_zip.exists()) {
                        ShowLog("green", "Zip", "The file was created successfully" );
                        Log.i(TAG, "The file was created successfully");
                        // Indexes the archive so it can be found outside the app, as with
                        // log.html.
                        MediaScannerConnection.scanFile(getApplicationContext(),
                                new String[]{new File(folderPath + FileName).getAbsolutePath()}, null,
                                null);

                    } else {
                        ShowLog("red", "Zip", "Error: File not created" );
                        Log.i(TAG, "Error: File not created");
                    }

                }
            };


            // The zip thread runs at the same time as the send thread and the log timer; all three
            // write to LogList through the synchronized ShowLog.
            Thread thread = new Thread(runnable );
            thread.start();



            Log.i(TAG, folderPath+FileName);

        }catch (Exception e){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            ShowLog("red", "Main", "Error onCreate: "+sw.toString() );
            Log.i(TAG, "Error onCreate: "+sw.toString());
        }


        // Expects msg.obj to be a String[] of {hash, status text}, and msg.what to be the number
        // of uploads handled so far. Every sent cell of that hash gets the status text.
        final Handler sendHandler = new Handler() {        // Обработчик результатов отправки файлов
            public void handleMessage(Message msg) {   // Этот метод будет выполняться в главном потоке (вывод прогресса отправки)

                String[] data = (String[]) msg.obj;

                // data[1] is read only when the hash is known. This lets the start message carry a
                // one-element array with a hash that is in no row, so only the progress text
                // changes.
                if(obj.containsKey(data[0])) {
                    Obj p = obj.get(data[0]);
                    for (int counter = 0; counter < p.SentId.size(); counter++) {
                        TextView sentView = findViewById(p.SentId.get(counter));
                        sentView.setText(data[1]);
                    }
                }

                Log.i("HandlerServer", "msg.what: "+msg.what);

                TextView sendingProgress = findViewById(R.id.sendingProgress);
                // By the time any message arrives the check phase has finished filling
                // filesSendServer, so the total shown is final.
                sendingProgress.setText("Sending progress: "+msg.what + "/" +filesSendServer.size());

            }
        };
        // msg.what 1 means present and anything else absent; msg.obj is a hash key taken from the
        // server's response, and every present cell for it is updated.
        final Handler presentHandler = new Handler() {        // Этот метод будет выполняться в главном потоке (получение вердикта по хешу о его наличии на сервере)
            public void handleMessage(Message msg) {

                Obj p = obj.get(msg.obj);

                for(int counter=0; counter<p.PresentId.size(); counter++) {

                    TextView presentView = findViewById(p.PresentId.get(counter));

                    if (msg.what == 1) {
                        presentView.setText("true");
                    } else {
                        presentView.setText("false");
                    }
                };
            }
        };




        // Runs in two phases on a worker thread: one request checking all hashes, then one upload
        // per hash the server lacks. The upload phase runs even if the check failed, in which case
        // the list is empty.
        Runnable runnableSend = new Runnable() {
            public void run() {
                ShowLog("green", "Send", "Launching the function of sending http requests");

                String tag = "SendPost";
                String USER_AGENT = "Mozilla/5.0";

                try {
                    URL urlObj = new URL(DOMAIN+"/fonts/checkhashes");
                    HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("User-Agent", USER_AGENT);

                    // Builds a JSON array by hand. Keys "a1" and "b2" give ["a1","b2"], and an
                    // empty map gives [""]. Hex hashes need no escaping, so plain joining produces
                    // valid JSON.
                    String stringArrHash = "[\""+ String.join("\",\"", obj.keySet().toArray(new String[0])) +"\"]";


                    // Send post request
                    con.setDoOutput(true);
                    OutputStream os = con.getOutputStream();
                    os.write(stringArrHash.getBytes());

                    os.flush();
                    os.close();

                    // getResponseCode sends the request and waits for the server's reply.
                    int responseCode = con.getResponseCode();
                    Log.d(tag, "POST Response Code :: " + responseCode);
                    ShowLog("gray", "Send", "POST Response Code: "+responseCode);

                    // Any other status is written only to Logcat, which leaves filesSendServer
                    // empty so nothing is uploaded.
                    if (responseCode == HttpURLConnection.HTTP_OK) { //OK
                        // 200
                        BufferedReader in = new BufferedReader(new InputStreamReader(
                                con.getInputStream()));
                        String inputLine;
                        StringBuffer response = new StringBuffer();

                        while ((inputLine = in .readLine()) != null) {
                            response.append(inputLine);
                        } in .close();

                        // print result
                        Log.d(tag, response.toString());
                        ShowLog("gray", "Send", "Content of the server response: "+response.toString());



                        //Парсим json
                        try {

                            // Expected shape: {"success":true,"data":{"<hash>":true|false,...}}.
                            // With success false nothing is marked and nothing is queued.
                            JSONObject json = new JSONObject(response.toString());
                            Log.d("SendPostJsonParse", "Success!");
                            ShowLog("gray", "Send", "JsonParse: Done" );

                            if(json.getBoolean("success")){
                                Log.d("SendPostJsonParse", "Если success:true");
                                ShowLog("gray", "Send", "Key success:true" );

                                JSONObject data = json.getJSONObject("data");

                                Iterator<String> iterator = data.keys();

                                ShowLog("gray", "Send", "The cycle of iterating hashes from the response from the server begins" );

                                while(iterator.hasNext()) {
                                    String key = iterator.next();
                                    ShowLog("gray", "Send", "Хеш: " + key );

                                    Message message;
                                    // Each verdict is passed to the main thread for display, and
                                    // absent hashes are also queued for upload below.
                                    if (data.getBoolean(key) == true) {
                                        ShowLog("gray", "Send", "The font is on the server" );
                                        message = presentHandler.obtainMessage(1);
                                    } else {
                                        ShowLog("gray", "Send", "The font is not on the server" );
                                        message = presentHandler.obtainMessage(0);
                                    };

                                    message.obj = key;
                                    presentHandler.sendMessage(message);

                                    if (data.getBoolean(key) == false){
                                        filesSendServer.add(key);
                                    }

                                }

                                ShowLog("gray", "Send", "The cycle of iterating hashes from the response from the server has ended" );

                            }


                        } catch (Exception e) {
                            Log.d("SendPostJsonParse", "JSON parsing error");
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            e.printStackTrace(pw);
                            ShowLog("red", "Send", "JSON parsing error: "+sw.toString() );
                        }

                    } else {
                        Log.d(tag, "POST request did not work.");
                    };

                } catch (MalformedURLException e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    ShowLog("red", "Send", "Error MalformedURLException: "+sw.toString() );
                } catch (ProtocolException e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    ShowLog("red", "Send", "Error ProtocolException: "+sw.toString() );
                } catch (IOException e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    ShowLog("red", "Send", "Error IOException: "+sw.toString() );
                }

            ShowLog("gray", "Send", "The cycle of sending files to the server begins. Total files to send: "+filesSendServer.size() );

            // The start message has what 0, so the screen shows "Sending progress: 0/N" before the
            // first upload.
            Message messageStartLoop = sendHandler.obtainMessage(0);
            messageStartLoop.obj = new String[]{ "Non_existing_hash_for_the_log"};
            sendHandler.sendMessage(messageStartLoop);

            // Each queued hash maps back to its record, and the file at its path is the one
            // uploaded.
            for (int i=0; i < filesSendServer.size(); i++) {
                Obj p = obj.get(filesSendServer.get(i));
                String base64="";

                try{
                    File file = new File(p.path);


                    // The buffer is sized to the file length plus 100, and one read call fills it.
                    // Only readBytesCount bytes are encoded, so the spare room is never sent.
                    byte[] bytes = new byte[(int) file.length()+100];
                    FileInputStream fis = new FileInputStream(file);
                    int readBytesCount = fis.read(bytes);
                    fis.close();
                    // Base64.DEFAULT inserts line breaks into the output, and those are sent as
                    // part of the body.
                    base64 = Base64.encodeToString(bytes, 0, readBytesCount,Base64.DEFAULT);
                } catch(IOException e) {
                    Log.d("base64", "base64 create error");
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    ShowLog("red", "Send", "Error IOException: "+sw.toString() );
                } catch(Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    ShowLog("red", "Send", "Error threadSend: "+sw.toString() );
                    continue;
                }

                try {


                    if(base64 != ""){
                        ShowLog("gray", "Send", "File to send: "+new File(p.path).getName() );

                        URL urlObj = new URL(DOMAIN+"/fonts/upload");
                        HttpURLConnection con = (HttpURLConnection) urlObj.openConnection();

                        con.setRequestMethod("POST");
                        con.setRequestProperty("User-Agent", USER_AGENT);
                        con.setDoOutput(true);
                        OutputStream os = con.getOutputStream();
                        // The body is only the Base64 text, with no file name; the server's reply
                        // identifies the file by checksum.
                        os.write(base64.getBytes());

                        os.flush();
                        os.close();

                        int responseCode = con.getResponseCode();

                        Log.d("SendServer", "POST Response Code :: " + responseCode);

                        if (responseCode == HttpURLConnection.HTTP_OK) { //success
                            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                            String inputLine;
                            StringBuffer response = new StringBuffer();

                            while ((inputLine = in.readLine()) != null) {
                                response.append(inputLine);
                            }
                            in.close();

                            // print result
                            Log.d("SendServer", "File: "+p.path);
                            Log.d("SendServer", response.toString());

                            try{

                                JSONObject json = new JSONObject(response.toString());

                                // Expected shape: {"success":true,"checksum":"<hash>"}. The
                                // returned checksum is compared with the locally computed SHA-1
                                // this file was queued under.
                                if(json.getBoolean("success")){
                                    Log.d("SendServer", "If success:true");
                                    String key = json.getString("checksum");
                                    Message message;
                                    if (key.equals(filesSendServer.get(i))) {
                                        Log.d("SendServer", "the checksum matches");
                                        // msg.what is i + 1, so progress counts 1 to N as each
                                        // file's reply is handled.
                                        message = sendHandler.obtainMessage(i+1);
                                        message.obj = new String [] { filesSendServer.get(i) , "successfully"};
                                        sendHandler.sendMessage(message);
                                        ShowLog("green", "Send", "the checksum matches" );

                                    } else {
                                        Log.d("SendServer", "the checksum does not match");
                                        message = sendHandler.obtainMessage(i+1);
                                        message.obj = new String [] { filesSendServer.get(i) , "checksum does not match"};
                                        sendHandler.sendMessage(message);
                                        ShowLog("red", "Send", "checksum does not match" );
                                    }

                                }

                            } catch (Exception e) {
                                Log.d("SendPostJsonParse", "JSON parsing error");
                                StringWriter sw = new StringWriter();
                                PrintWriter pw = new PrintWriter(sw);
                                e.printStackTrace(pw);
                                ShowLog("red", "Send", "Error Exception: "+sw.toString() );

                                }
                        } else {
                            // A non-200 reply, or success false above, sends no message, so that
                            // font's sent cells stay "-" and the progress text is not updated for
                            // it.
                            Log.d(tag, "POST request did not work.");
                        };


                    }
                    else {
                        ShowLog("red", "Send", "base64 empty. Font: "+new File(p.path).getName() );
                    }

                } catch(Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    ShowLog("red", "Send", "Error threadSend: "+sw.toString() );
                }



            };

            ShowLog("gray", "Send", "The cycle of sending files to the server has ended");
            }
        };

        // The send thread starts without waiting for the zip thread, so uploading and archiving
        // can overlap.
        Thread threadSend = new Thread(runnableSend);
        threadSend.start();



    }
    /**
     * Maps each checkbox to one table column (0 name, 1 hash, 2 present, 3 sent): checked shows
     * the column and unchecked collapses it. The technical-log box uses GONE, which also removes
     * the log from the layout.
     */
    public void checkView(View v){

        boolean checked = ((CheckBox) v).isChecked();

        if(v.getId() == R.id.checkBoxFontName){
            if (checked){tableLayout.setColumnCollapsed(0, false);}
            else{tableLayout.setColumnCollapsed(0, true);}
        }

        if(v.getId() == R.id.checkBoxFontHash){
            if (checked){tableLayout.setColumnCollapsed(1, false);}
            else{tableLayout.setColumnCollapsed(1, true);}
        }

        if(v.getId() == R.id.checkBoxPresent){
            if (checked){tableLayout.setColumnCollapsed(2, false);}
            else{tableLayout.setColumnCollapsed(2, true);}
        }

        if(v.getId() == R.id.checkBoxSent){
            if (checked){tableLayout.setColumnCollapsed(3, false);}
            else{tableLayout.setColumnCollapsed(3, true);}
        }

        if(v.getId() == R.id.checkBoxTechnicalLog){
            TextView technicalLog = findViewById(R.id.technicalLog);
            if (checked){technicalLog.setVisibility(TextView.VISIBLE);}
            else{technicalLog.setVisibility(TextView.GONE);}
        }

    }

    /**
     * Copies LogList as it is, so the clipboard gets the HTML markup with its font tags, not the
     * rendered text.
     */
    public void copyClipboard(View v){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", LogList);
        clipboard.setPrimaryClip(clip);

    }
}
