/*
 * Holds the release and debug server host names as plain strings.
 */
package com.brinodex.transportica;

public class PushNotificationManager {
    String hostName = "app-server.example";
    String debugHostName = "next.app-server.example";
}
