package com.belreza.rcampo2;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * Base of the tests that run the app against the stand-in server: each test starts with the app
 * installed and pointed at a fresh server, and leaves nothing behind for the next one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ComApp {

    protected StubServer server;

    @Before
    public void instalar() throws Exception {
        server = App.install();
    }

    @After
    public void desinstalar() {
        App.uninstall(server);
    }
}
