package com.welvanix.tools;

public final class R {
  private R() {}
}
