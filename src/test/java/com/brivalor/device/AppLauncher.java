/*
 * Drives the app under Robolectric from the command line. run() builds the launch intent from
 * system properties, launches MainActivity through Device, and reports once after a start wait. It
 * then reads the steps one by one, each acting on the same Device, which a reboot replaces. After
 * each step report prints the activity, the visible texts, the newest toast, and every intent
 * handed on, each described by describe, and saves a numbered screenshot. sToastCount is the one
 * piece of state shared between report calls.
 */
package com.brivalor.device;

import android.content.Intent;
import android.net.Uri;

import com.brivalor.stdapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start command (see README.md): starts the stand-in server, launches StdApp and MainActivity, then runs
 * the steps given in -Dsteps ("click NAME_OR_TEXT", "tap NAME_OR_TEXT X Y [TIMES]" (a touch at that point, as
 * fractions of the view), "swipe NAME_OR_TEXT X1 Y1 X2 Y2" (a finger's move from one point to the other),
 * "wait SECONDS", "advance SECONDS" (the clock jumps ahead), "back", "reboot" (the phone restarts and the launch
 * intent opens the app again), separated by ';'). After the start and after each step it prints the visible texts
 * and saves a screenshot in target/screens. The launch intent takes -Daction, -Ddata (a VIEW link) and -Dextras
 * (name=value,...). Its name keeps surefire's test run off it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /** Toasts already printed. */
    private static int sToastCount;

    @Test
    public void run() throws Exception {
        // A link (-Ddata) comes in a VIEW intent, as a browser hands it on; else the launcher's MAIN one.
        Intent intent = new Intent(System.getProperty("action",
                System.getProperty("data") != null ? Intent.ACTION_VIEW : Intent.ACTION_MAIN));
        // The data is attached even when -Daction overrides the default action.
        if (System.getProperty("data") != null)
            intent.setData(Uri.parse(System.getProperty("data")));
        // No extras gives the single empty string, which has no '=' and is skipped.
        for (String extra : System.getProperty("extras", "").split(",")) {
            // The limit of 2 keeps any later '=' inside the value.
            String[] pair = extra.split("=", 2);
            if (pair.length < 2)
                continue;
            // Only the exact words true and false become booleans; numbers and everything else
            // stay strings.
            if (pair[1].equals("true") || pair[1].equals("false"))
                intent.putExtra(pair[0].trim(), Boolean.parseBoolean(pair[1]));
            else
                intent.putExtra(pair[0].trim(), pair[1]);
        }
        File screens = new File(System.getProperty("screens", "target/screens"));
        Device device = Device.launch(MainActivity.class, intent);
        // A start wait of 3 seconds is the default, so the first report sees the first screen
        // after it settles.
        device.waitSeconds(Double.parseDouble(System.getProperty("startwait", "3")));
        report(device, 0, "start", screens);
        int n = 1;
        // Steps are numbered from 1 in the reports, the start report being 0.
        for (String step : System.getProperty("steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty())
                continue;
            if (step.startsWith("click ")) {
                // Strips the 6-character "click " prefix; a miss is printed and the run goes on.
                if (!device.click(step.substring(6).trim()))
                    System.out.println("!! nothing visible to click: " + step.substring(6).trim());
                device.waitSeconds(0.5);
            } else if (step.startsWith("wait ")) {
                device.waitSeconds(Double.parseDouble(step.substring(5).trim()));
            } else if (step.startsWith("advance ")) {
                // The phone's clock jumps ahead at once (hours for the alarm); due alarms fire.
                device.advanceClock(java.time.Duration.ofMillis((long) (Double.parseDouble(step.substring(8).trim()) * 1000)));
            } else if (step.startsWith("tap ")) {
                // tap NAME X Y [TIMES]: X and Y are fractions of the view's width and height.
                String[] words = step.substring(4).trim().split("\\s+");
                int last = words.length - 1;
                // Traced: "tap Play button 0.5 0.5 3" splits into five words and last is 4; "3" is
                // all digits, so times is 3 and last drops to 3. Without last > 2, "tap Play 0.5
                // 1" would take its Y as a count.
                int times = (last > 2 && words[last].matches("\\d+")) ? Integer.parseInt(words[last--]) : 1;
                // With last at 3 the name is the first two words, "Play button", and X and Y are
                // words 2 and 3.
                String name = String.join(" ", java.util.Arrays.copyOf(words, last - 1));
                for (int i = 0; i < times; i++) {
                    if (!device.tap(name, Float.parseFloat(words[last - 1]), Float.parseFloat(words[last]))) {
                        System.out.println("!! nothing visible to tap: " + name);
                        // The remaining taps are skipped once the view can no longer be found.
                        break;
                    }
                    device.waitSeconds(0.5);
                }
            } else if (step.startsWith("swipe ")) {
                // swipe NAME X1 Y1 X2 Y2: from one point to another, as fractions of the view's width and height.
                String[] words = step.substring(6).trim().split("\\s+");
                int last = words.length - 1;
                // Traced: "swipe List 0.5 0.8 0.5 0.2" gives last 5, so the name is the first 2 -
                // 1 = 1 word and the four numbers follow it.
                String name = String.join(" ", java.util.Arrays.copyOf(words, last - 3));
                if (!device.swipe(name, Float.parseFloat(words[last - 3]), Float.parseFloat(words[last - 2]),
                        Float.parseFloat(words[last - 1]), Float.parseFloat(words[last])))
                    System.out.println("!! nothing visible to swipe: " + name);
                device.waitSeconds(0.5);
            } else if (step.equals("back")) {
                device.back();
            } else if (step.equals("reboot")) {
                // The new Device replaces the old one, so later steps and reports act on the
                // restarted app.
                device = Device.reboot(MainActivity.class, intent);
            } else {
                System.out.println("!! unknown step: " + step);
            }
            // The report runs after unknown steps too, so numbering and screenshots stay one per
            // step.
            report(device, n++, step, screens);
        }
    }

    /** An intent whole: its action, data URI, type, target and each extra (an intent in an extra, the same way). */
    private static String describe(Intent intent, String indent) {
        // String.valueOf turns a missing action into the text null rather than failing.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getDataString() != null)
            text.append(' ').append(intent.getDataString());
        if (intent.getType() != null)
            text.append(" type=").append(intent.getType());
        if (intent.getComponent() != null)
            text.append(" to ").append(intent.getComponent().flattenToShortString());
        android.os.Bundle extras = intent.getExtras();
        if (extras != null) {
            // Keys are sorted so that the same intent always prints the same way.
            for (String key : new java.util.TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                // An intent held in an extra is described recursively with a deeper indent, and
                // line breaks inside a value keep that indent.
                text.append('\n').append(indent).append(key).append(" = ").append(value instanceof Intent
                        ? describe((Intent) value, indent + "   ")
                        : String.valueOf(value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value)
                                .replace("\n", "\n" + indent + "   "));
            }
        }
        return text.toString();
    }

    private static void report(Device device, int n, String step, File screens) throws Exception {
        System.out.println("== " + n + ": " + step + " (" + device.activity() + ")");
        for (String text : device.visibleTexts())
            System.out.println("   " + text.replace('\n', ' '));
        // Only the latest toast text is printed, even if several were shown since the last report.
        if (ShadowToast.shownToastCount() > sToastCount)
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        sToastCount = ShadowToast.shownToastCount();
        for (Intent intent : device.handedOn())
            System.out.println("   -> handed on: " + describe(intent, "      "));
        // Cleared after printing, so each handed-on intent appears in one report only.
        device.handedOn().clear();
        // The name is the step number, then the step text with each run of other characters turned
        // into one underscore: "click Play" gives 01-click_Play.png.
        File png = new File(screens, String.format("%02d-%s.png", n, step.replaceAll("[^A-Za-z0-9]+", "_")));
        device.screenshot(png);
        System.out.println("   screenshot: " + png);
    }
}
