package com.lanbevel.GetFonts;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (stubs/run.sh): opens MainActivity on the fonts in /system/fonts, waits for both worker
 * threads, and prints the screen as a user would read it. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GetFontsLauncher {

    /** Opens the screen, then idles the main looper until the archiving and sending threads have ended. */
    static MainActivity openAndWait() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long deadline = System.currentTimeMillis() + 120_000;
        while (!ended(activity.LogList)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the worker threads did not end:\n" + activity.LogList);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs what the threads posted last, then one tick of the log timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(activity.timeLogUpdate));
        return activity;
    }

    /** The send thread's last entry, and the archiving thread's last one or the error that keeps it from starting. */
    private static boolean ended(String log) {
        return log.contains("The cycle of sending files to the server has ended")
                && (log.contains("Error onCreate") || log.contains("The file was created successfully")
                || log.contains("Error: File not created"));
    }

    @Test
    public void run() throws InterruptedException, IOException {
        MainActivity activity = openAndWait();
        StringBuilder screen = new StringBuilder("\n== GetFonts ==\n");
        for (int id : new int[]{R.id.checkBoxFontName, R.id.checkBoxFontHash, R.id.checkBoxPresent,
                R.id.checkBoxSent, R.id.checkBoxTechnicalLog}) {
            CheckBox box = activity.findViewById(id);
            screen.append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append('\n');
        }
        screen.append(text(activity.findViewById(R.id.archivingProgress))).append('\n')
                .append(text(activity.findViewById(R.id.sendingProgress))).append("\n\n");
        for (int r = 0; r < activity.tableLayout.getChildCount(); r++) {
            TableRow row = (TableRow) activity.tableLayout.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                screen.append(text(row.getChildAt(c)).trim()).append(c < 3 ? " | " : "\n");
            }
        }
        screen.append("\n-- Technical log --\n").append(text(activity.findViewById(R.id.technicalLog))).append('\n');
        // Robolectric removes the app's folder when it exits: both files are kept in target/ too.
        for (String name : new String[]{"log.html", "myFile1.zip"}) {
            File written = new File(activity.getExternalFilesDir(null), name);
            Files.copy(written.toPath(), Paths.get("target", name), StandardCopyOption.REPLACE_EXISTING);
            screen.append("\n").append(name).append(" written to ").append(written).append(", kept as target/").append(name);
        }
        System.out.println(screen);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
