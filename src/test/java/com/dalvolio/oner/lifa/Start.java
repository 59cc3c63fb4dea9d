package com.dalvolio.oner.lifa;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.GateServer;

/**
 * Starts LiFa as a device would, with Robolectric as the host and the gate stand-in as the gate
 * server, prints what each screen shows, and sends the login. Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (GateServer gate = new GateServer()) {
            Host host = new Host(gate.address());
            Activity screen = Robolectric.buildActivity(LiFa.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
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

    private static void show(Host host, Activity screen) throws Exception {
        host.run(1500);
        System.out.println("SCREEN " + screen.getClass().getSimpleName() + ": " + Host.texts(screen.getWindow().getDecorView()));
    }
}
