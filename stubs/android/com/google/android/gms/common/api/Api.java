// Stand-in for Google Play services' Api (com.google.android.gms.common.api): the Google Play
// services app is not on these machines. Names an API that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {
}
