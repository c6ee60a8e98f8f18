package com.cydara.timelogmanager.info;

/** A point of the ad schedule (a break point or a live ad slot); the player only passes lists of them on. */
public class AdEventPoint {
}
