// Stand-in for Play services' GooglePlayServicesNotAvailableException: the checked error MapsInitializer declares.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
