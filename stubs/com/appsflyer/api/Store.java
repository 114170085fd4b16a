// Stand-in for the AppsFlyer Purchase Connector: the store whose purchases are observed.
package com.appsflyer.api;

public enum Store { GOOGLE }
