package dev.selvadex.feature.live;

public final class R {
  private R() {
  }
}
