// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): the Google
// Play services app is not on these machines. Holds the result code of a connection or check.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
