package com.belreza.rcampo2.account;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The SIA numbers that animal searches and the form compare: typed text is normalised to the
 * country's form, and a search tries each form the number may be stored in.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSiaTest {

    @Test
    public void typedNumbersAreNormalisedByTheirCountry() {
        User user = new User(RuntimeEnvironment.getApplication());
        assertEquals("PT123456789", user.toSIA("pt 123 456 789"));
        assertEquals("PT12", user.toSIA("PPT 12"));
        assertEquals("PT123", user.toSIA("123"));
        assertEquals("PT234567890", user.toSIA("PT1234567890"));
        assertEquals("ES1234", user.toSIA("es 12-34"));
        assertEquals("FR12", user.toSIA("fr 12"));
        assertEquals("", user.toSIA("PT"));
        assertEquals(Arrays.asList("PT 123", "PT123", "123"), user.toSIAs("pt123"));
    }
}
