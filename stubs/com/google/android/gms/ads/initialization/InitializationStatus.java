// Stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization.InitializationStatus
// (not served by any registry here): the state of each mediation adapter after initialization.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, Object> getAdapterStatusMap();
}
