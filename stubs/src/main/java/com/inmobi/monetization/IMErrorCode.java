/*
 * Stand-in for the InMobi SDK (com.inmobi), written for this project: no ad server exists here,
 * so a load reports through the listener, on the main looper, that no ad is available. Nothing
 * ever reports a click or a dismissal.
 */
package com.inmobi.monetization;

public enum IMErrorCode { NO_FILL }
