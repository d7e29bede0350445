// Stand-in for the analytics service (com.google.android.gms.analytics): it records and sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
}
