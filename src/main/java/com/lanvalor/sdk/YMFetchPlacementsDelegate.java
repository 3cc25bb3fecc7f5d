package com.lanvalor.sdk;

import java.util.List;

/**
 * Told when a placements fetch ends: the placements (each failed one carries its exception), or
 * null and the error that stopped the whole fetch.
 */
interface YMFetchPlacementsDelegate {

    void fetchPlacementsCompleted(List<YMPlacement> placements, Exception error);
}
