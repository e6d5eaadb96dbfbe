package com.NorreVio;

/**
 * Receives the result of deleting a merged cache file. It holds the service and that file's path.
 */
final class AudioCacheDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    AudioCacheDeleteCallback(AudioCacheService service, String path) {
        super();

        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(final boolean deleted) {
        // the result of deleting a merged cache file is ignored
    }
}
