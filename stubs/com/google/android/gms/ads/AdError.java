// Stand-in for Google Mobile Ads' AdError: what a failed load or show reports; nothing reads its
// details.
package com.google.android.gms.ads;

public class AdError {
}
