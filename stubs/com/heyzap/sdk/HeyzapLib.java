// Stand-in for the Heyzap social and ad SDK, an outside service that no registry serves. It keeps
// ReversiActivity's calls compiling and running, and does nothing: no service is reached, and
// nothing answers as if one had been.
package com.heyzap.sdk;

import android.content.Context;

public class HeyzapLib
{
    public static void setFlags(int flags)
    {
    }

    public static void load(Context context)
    {
    }

    public static void checkin(Context context, String message)
    {
    }
}
