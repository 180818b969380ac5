package com.zennovel.musicplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  private R() {
  }
}
