// Stand-in for the Google ads library's AdRequest: an ad service that is not rebuilt here.
package com.google.ads;

public class AdRequest {
}
