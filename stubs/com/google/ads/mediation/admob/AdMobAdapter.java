package com.google.ads.mediation.admob;

/** Stand-in for AdMob's adapter class, which only names whose network extras a request carries. */
public class AdMobAdapter {
}
