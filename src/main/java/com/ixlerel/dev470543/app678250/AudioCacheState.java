package com.ixlerel.dev470543.app678250;

/** Marks the audio cache service; the player screens hold one in a field of this type. */
public interface AudioCacheState {
}
