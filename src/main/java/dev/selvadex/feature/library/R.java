package dev.selvadex.feature.library;

public final class R {
  private R() {
  }
}
