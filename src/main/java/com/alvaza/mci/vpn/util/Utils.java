package com.alvaza.mci.vpn.util;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Utils {
    /** Writes the object to the app's private file of that name. */
    public static void serialize(Context context, String name, Serializable object) {
        // MODE_PRIVATE replaces any earlier file of that name; a failed write is only printed.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Reads back what serialize wrote under that name, or null when there is none. */
    public static Object unserialize(Context context, String name) {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(name))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A missing file, one written by a changed class, or a class no longer there all give
            // null.
            return null;
        }
    }

    public static long getCurrentUnixTime() {
        // Whole seconds, rounded down.
        return System.currentTimeMillis() / 1000;
    }
}
