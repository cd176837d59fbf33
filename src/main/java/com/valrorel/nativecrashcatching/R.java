package com.valrorel.nativecrashcatching;

public final class R {

  private R() {
  }
}
