package dev.selvadex.feature.share;

public final class R {
  private R() {
  }
}
