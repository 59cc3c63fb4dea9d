/*
 * Runs a launch under Robolectric with native graphics, with a Host aimed at a local GateServer.
 * It starts the launcher activity, then shows and follows up to four screens. If the last screen
 * is LogIn, it fills in name and password and presses send. show prints each screen's texts and
 * saves a PNG under target/, and the static counter shots numbers the files in the order taken.
 * Nothing is asserted; the output ends with what the gate received and the latest toast.
 */
package com.dalvolio.oner.lifa;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import standin.GateServer;

/**
 * Starts LiFa as a device would, with Robolectric as the host and the gate stand-in as the gate
 * server, prints what each screen shows (and writes its picture to target/), and sends the login.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        try (GateServer gate = new GateServer()) {
            Host host = new Host(gate.address());
            Activity screen = Robolectric.buildActivity(LiFa.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            // Four rounds. When host.follow returns null, the current screen stays and is shown
            // again in the next round.
            for (int i = 0; i < 4; i++) {
                show(host, screen);
                Activity next = host.follow();
                if (next != null)
                    screen = next;
            }
            if (screen instanceof LogIn) {
                ((EditText) screen.findViewById(R.id.editName)).setText("4711");
                ((EditText) screen.findViewById(R.id.editPW)).setText("HH-LF 42");
                screen.findViewById(R.id.buttLoginSend).performClick();
                System.out.println("SEND pressed");
                show(host, screen);
                System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("GATE received: " + gate.received());
            host.end();
        }
    }

    /**
     * Static, so the numbering carries on across every show call in the same JVM.
     */
    private static int shots = 0;

    /** prints the screen's texts and writes its picture to target/screen-N.png */
    private static void show(Host host, Activity screen) throws Exception {
        host.run(1500);
        View root = screen.getWindow().getDecorView();
        System.out.println("SCREEN " + screen.getClass().getSimpleName() + ": " + Host.texts(root));
        // The decor view must already be laid out, because Bitmap.createBitmap throws for a width
        // or height of 0. Native graphics mode makes draw fill real pixels.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // ++shots runs before the name is built, so files start at screen-1. The target directory
        // must exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen-" + ++shots + "-" + screen.getClass().getSimpleName() + ".png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
