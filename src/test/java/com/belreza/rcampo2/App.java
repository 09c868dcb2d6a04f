package com.belreza.rcampo2;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.belreza.rcampo2.activities.Splash;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import stubs.host.Start;
import stubs.server.StubServer;

/**
 * Test helper: the app installed on a device that reaches the stand-in server, and the steps a
 * user takes to get past the login.
 */
public final class App {

    private App() {
    }

    /** Starts the stand-in server, installs the app and points it at the server. */
    public static StubServer install() throws java.io.IOException {
        StubServer server = StubServer.start(0, Paths.get("stubs/server/data"));
        Start.install(RuntimeEnvironment.getApplication());
        Start.pointAppAt(RuntimeEnvironment.getApplication(), server.baseUrl());
        return server;
    }

    /** Launches the app from its launcher and returns the first screen that waits for the user. */
    public static Activity launch() throws Exception {
        return Start.run(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
    }

    /** Types the credentials on the login screen, taps the button and follows the app to where it stops. */
    public static Activity login(Activity login, String username, String password) throws Exception {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        Intent next = Start.waitForNextActivity(login, 60000);
        return next == null ? login : Start.run(next);
    }

    /** Launches the app and logs in a user of the seed data; returns the home screen. */
    public static Activity loggedIn(String username, String password) throws Exception {
        return login(launch(), username, password);
    }
}
