package com.belreza.rcampo2.activities.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.belreza.rcampo2.App;
import com.belreza.rcampo2.activities.Index;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = App.install();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aSeedUserLogsInSyncsAndReachesTheHomeScreen() throws Exception {
        Activity home = App.loggedIn("jsilva", "campo123");
        assertEquals(Index.class, home.getClass());
    }
}
