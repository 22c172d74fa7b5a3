package com.calderex.minerva;

/**
 * One server environment: the app URL that web app files are downloaded from, and the services
 * server that reports are posted to.
 */
public class Environment {
    final String id;
    final String displayName;
    final String appUrl;
    final String server;

    Environment(String id, String displayName, String appUrl, String server) {
        this.id = id;
        this.displayName = displayName;
        this.appUrl = appUrl;
        this.server = server;
    }
}
