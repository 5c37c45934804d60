/*
 * Stand-in for the Google AdMob SDK (com.google.ads), written for this project: no ad server
 * exists here, so a load reports through the listener, on the main looper, that no ad is
 * available. Nothing ever reports a click.
 */
package com.google.ads;

public interface Ad {
}
