package com.belreza.rcampo2;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.belreza.rcampo2.activities.Index;
import com.belreza.rcampo2.activities.Splash;
import com.belreza.rcampo2.activities.login.Login;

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

    /** Launches the app and follows it until a screen of the class given is on screen. */
    public static <T extends Activity> T launch(Class<T> until) throws Exception {
        return until.cast(Start.run(new Intent(RuntimeEnvironment.getApplication(), Splash.class), until));
    }

    /**
     * Types the credentials on the login screen and taps the button; follows the app until a screen
     * of the class given is on screen (null: until a screen waits for the user).
     */
    public static Activity login(Activity login, String username, String password, Class<? extends Activity> until) throws Exception {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        Intent next = Start.waitForNextActivity(login, 60000);
        return next == null ? login : Start.run(next, until);
    }

    /** Launches the app and logs in a user of the seed data; returns the home screen. */
    public static Index loggedIn(String username, String password) throws Exception {
        return (Index) login(launch(Login.class), username, password, Index.class);
    }
}
