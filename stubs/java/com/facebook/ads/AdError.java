// Stand-in for the ad service's SDK (com.facebook.ads): it serves no ad.
package com.facebook.ads;

public class AdError {
}
