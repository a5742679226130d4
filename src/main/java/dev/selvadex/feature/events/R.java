package dev.selvadex.feature.events;

public final class R {
  private R() {
  }
}
