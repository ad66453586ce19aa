package com.prividex.common.utils;

/**
 * Callers must handle a null thumbnail when loading fails.
 */
public interface IThumbnailConsumer
{
  /**
   * Receives a loaded thumbnail.
   *
   * @param thumbnailObject The thumbnail (type is platform dependent). It is NULL if thumbnail cannot be loaded.
   */
  void onThumbnailReady(Object thumbnailObject);
}
