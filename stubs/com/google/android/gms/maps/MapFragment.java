// Stand-in for Google Maps v2's MapFragment: an empty Fragment, used only as a field type.
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
}
