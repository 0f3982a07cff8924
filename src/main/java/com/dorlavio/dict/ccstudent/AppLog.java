package com.dorlavio.dict.ccstudent;

// Logging is disabled: both methods do nothing.
public class AppLog
{
    /**
     * Both arguments are ignored, so a null tag or message is harmless.
     */
    public static void logInfo(final String tag, final String message)
    {
    }

    public static void logWarning(final String tag, final String message)
    {
    }
}
