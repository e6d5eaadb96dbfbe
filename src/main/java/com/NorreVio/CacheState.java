package com.NorreVio;

/**
 * A cache state that waits for the cache service to connect. Audio475516 only holds and clears
 * it, so it has no members.
 */
final class CacheState {
}
