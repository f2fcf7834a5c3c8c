// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient; the app only declares fields of this type.
package com.baidu.location;

/**
 * Has no constructor or methods, unlike the Baidu SDK's LocationClient, which takes a Context and
 * has start and stop.
 */
public class LocationClient {
}
