package com.valtavo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void opensDisconnected() {
        MainActivity2 a = MainScreen.open();
        assertEquals("Disconnected", MainActivity2.statusText.getText().toString());
    }
}
