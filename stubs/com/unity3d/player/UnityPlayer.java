// Stand-in for Unity's com.unity3d.player.UnityPlayer: UnitySendMessage delivers a message to a
// GameObject's script in the game. Here each message is recorded and printed, so a run and a test
// can read what the game was told.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    /** Every message sent, in order: {gameObject, method, message}. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
    }
}
