// Stand-in for Google Mobile Ads' ResponseInfo (the details of one ad response).
package com.google.android.gms.ads;

public class ResponseInfo {
}
