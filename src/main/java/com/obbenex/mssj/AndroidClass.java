/*
 * The app's own settings: this APK's version and channel, the key of its line in version.txt, and
 * the addresses of the update server. The version URL is appended to "https://update.example"; the
 * push URL ends with '/' because the user name is appended to it.
 */
package com.obbenex.mssj;

public class AndroidClass {
    public static String m_strAPKVersion = "1.0.0";
    public static String m_strPlatformID = "1";
    public static String m_strPlatformName = "android";
    public static String m_strVersionURL = "/version.txt";
    public static String m_strPostInfoURL = "https://update.example/postinfo";
    public static String m_strPushURL = "https://update.example/push/";
}
